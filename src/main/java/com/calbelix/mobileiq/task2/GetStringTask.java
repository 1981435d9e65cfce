/*
 * Posts a form through the shared HttpService and turns the response into a result bundle. execute
 * gathers the URL, headers and params from the request. buildResult writes "result_content",
 * "result_success", "result_token" and "result_headers" into the request's preset bundle or a new
 * one. The body is read as text only when the response reports success, so failures carry null
 * content. The request must be set, through a constructor or setRequest, before execute.
 */
package com.calbelix.mobileiq.task2;

import android.os.Bundle;

import com.calbelix.http.HttpService.Response2;
import com.calbelix.http.HttpService;
import com.calbelix.mobileiq.task.Task;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.Logger;

import java.io.Serializable;
import java.util.Map;

public class GetStringTask implements Task {

    private static final String TAG = "GetStringTask";

    private GetStringTask.Request2 request;
    /**
     * Written to "result_token" to tag the result; defaults to the runtime class name.
     */
    private String taskName;

    public GetStringTask() {
        taskName = getClass().getName();
    }

    public GetStringTask(GetStringTask.Request2 request) {
        taskName = getClass().getName();
        this.request = request;
    }

    public GetStringTask(GetStringTask.Request2 request, String taskName) {
        this.taskName = getClass().getName();
        this.request = request;
        // A null or empty name keeps the class-name default.
        if (taskName != null && taskName.length() > 0) {
            this.taskName = taskName;
        }
    }

    @Override
    public Bundle execute() {

        Response2 response = HttpService.Holder.getInstance().postForm(
                request.getUrl(), request.getHeaders(), request.getParams());

        // getResult is called after the HTTP call returns; IdsRequest returns null here, which
        // buildResult replaces with an empty bundle.
        return buildResult(response, request.getResult());
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    public void setRequest(GetStringTask.Request2 request) {
        this.request = request;
    }

    private Bundle buildResult(Response2 response, Bundle preset) {
        Bundle result = preset;

        if (result == null) {
            result = new Bundle();
        }

        boolean success = response.isSuccessful();
        String content = null;
        if (success) {
            // The body is read only on success; on failure content stays null and "result_content"
            // is stored as null.
            content = response.getBodyString();
        }

        result.putString("result_content", content);
        result.putBoolean("result_success", success);
        result.putString("result_token", getTaskName());
        // Response headers are stored for both outcomes, so callers can inspect them even when
        // content is null.
        result.putSerializable("result_headers", (Serializable) response.getHeaders());

        if (Logger.enabled) {
            Logger.debug(TAG, "Execute get string task:");
            // Logging re-queries the request, so its getters run a second time when Logger.enabled
            // is set.
            Logger.debug(TAG, "Url: " + request.getUrl());

            Logger.debug(TAG, "Headers: ");
            Logger.json(TAG, CommonUtils2.mapToJson(request.getHeaders()));

            Logger.debug(TAG, "Parameters: ");
            Logger.json(TAG, CommonUtils2.mapToJson(request.getParams()));

            Logger.debug(TAG, "Response: ");
            Logger.json(TAG, response.toString());

            Logger.debug(TAG, "Response String: ");
            Logger.json(TAG, content);
        }

        return result;
    }

    public interface Request2 {

        String getUrl();

        Bundle getResult();

        Map<String, String> getHeaders();

        Map<String, String> getParams();

    }

}
