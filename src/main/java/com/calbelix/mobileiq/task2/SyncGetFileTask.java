/*
 * Fetches through the shared HttpService's put call with the request's URL, headers and params.
 * The response body stream goes to the request's readStream. The body, success flag, task name and
 * headers are then merged into the bundle getResult returns, or a new one. readStream runs before
 * getResult, so a request can place what it read into its preset bundle. A request must be set
 * through a constructor or setRequest before execute.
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

public class SyncGetFileTask implements Task {

    private static final String TAG = "GetFileTask";

    private SyncGetFileTask.Request2 request;
    /**
     * Written to "result_token" to tag the result; defaults to the runtime class name.
     */
    private String taskName;

    public SyncGetFileTask() {
        taskName = getClass().getName();
    }

    public SyncGetFileTask(SyncGetFileTask.Request2 request) {
        taskName = getClass().getName();
        this.request = request;
    }

    public SyncGetFileTask(SyncGetFileTask.Request2 request, String taskName) {
        this.taskName = getClass().getName();
        this.request = request;
        // A null or empty name keeps the class-name default.
        if (taskName != null && taskName.length() > 0) {
            this.taskName = taskName;
        }
    }

    @Override
    public Bundle execute() {

        Response2 response = HttpService.Holder.getInstance().put(
                request.getUrl(), request.getHeaders(), request.getParams());

        // The stream is handed over before getResult below, so the request's preset bundle can
        // already hold what was read from it.
        request.readStream(response.getBodyStream());

        return buildResult(response, request.getResult());
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    public void setRequest(SyncGetFileTask.Request2 request) {
        this.request = request;
    }

    private Bundle buildResult(Response2 response, Bundle preset) {
        // The request's bundle is reused and the keys below overwrite any preset entries of the
        // same name.
        Bundle result = preset;

        if (result == null) {
            result = new Bundle();
        }

        boolean success = response.isSuccessful();

        // The body is stored whatever the success flag says, so a failed response still carries
        // its body.
        result.putString("result_content", response.getBody());
        result.putBoolean("result_success", success);
        result.putString("result_token", getTaskName());
        result.putSerializable("result_headers", (Serializable) response.getHeaders());

        // Logging calls getUrl, getHeaders and getParams a second time when Logger.enabled is set.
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
