/*
 * Runs a form POST through the shared HttpService and hands the response body stream to the
 * request for reading. It then merges the response body, success flag, task name and headers into
 * a result bundle. The request supplies the URL, headers and params, and can preload the bundle
 * through getResult. getResult is called only after readStream, so it can include what was read. A
 * request must be set, through a constructor or setRequest, before execute.
 */
package com.calbelix.mobileiq.task2;

import android.os.Bundle;

import com.calbelix.http.HttpService.Response2;
import com.calbelix.http.HttpService;
import com.calbelix.mobileiq.task.Task;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.Logger;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

public class GetFileTask implements Task {

    private static final String TAG = "GetFileTask";

    private GetFileTask.Request2 request;
    /**
     * Written to "result_token" so callers can tell which task a result belongs to; defaults to
     * the runtime class name.
     */
    private String taskName;

    public GetFileTask() {
        taskName = getClass().getName();
    }

    public GetFileTask(GetFileTask.Request2 request) {
        taskName = getClass().getName();
        this.request = request;
    }

    public GetFileTask(GetFileTask.Request2 request, String taskName) {
        this.taskName = getClass().getName();
        this.request = request;
        // A null or empty name keeps the class-name default, so new GetFileTask(r, "") is named
        // like new GetFileTask(r).
        if (taskName != null && taskName.length() > 0) {
            this.taskName = taskName;
        }
    }

    @Override
    public Bundle execute() {

        Response2 response = HttpService.Holder.getInstance().postForm(
                request.getUrl(), request.getHeaders(), request.getParams());

        // The stream is consumed before getResult is called below, because requests such as
        // ImageRequest build their result from what readStream stored.
        request.readStream(response.getBodyStream());

        return buildResult(response, request.getResult());
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    public void setRequest(GetFileTask.Request2 request) {
        this.request = request;
    }

    private Bundle buildResult(Response2 response, Bundle preset) {
        // The request's bundle is reused and the keys below are written into it, so any preset
        // entry under the same key is replaced.
        Bundle result = preset;

        if (result == null) {
            result = new Bundle();
        }

        boolean success = response.isSuccessful();

        // The body is stored whatever the success flag says, so a failed response still carries
        // its body here.
        result.putString("result_content", response.getBody());
        result.putBoolean("result_success", success);
        result.putString("result_token", getTaskName());
        result.putSerializable("result_headers", (Serializable) response.getHeaders());

        // Logging queries the request again, so getUrl, getHeaders and getParams each run a second
        // time when Logger.enabled is set.
        if (Logger.enabled) {
            Logger.debug(TAG, "Execute get file task:");
            Logger.debug(TAG, "Url: " + request.getUrl());

            Logger.debug(TAG, "Headers: ");
            Logger.json(TAG, CommonUtils2.mapToJson(request.getHeaders()));

            Logger.debug(TAG, "Parameters: ");
            Logger.json(TAG, CommonUtils2.mapToJson(request.getParams()));

            Logger.debug(TAG, "Response: ");
            Logger.json(TAG, response.toString());
        }

        return result;
    }

    public interface Request2 {

        String getUrl();

        void readStream(InputStream in);

        Bundle getResult();

        Map<String, String> getHeaders();

        Map<String, String> getParams();
    }

}
