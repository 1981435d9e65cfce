/*
 * Uploads a file named by its path through the shared HttpService's patch call, passing the
 * request's URL, headers, file path and content type. buildResult then merges into the request's
 * preset bundle, or a new one, the success flag, the body text (only on success), the task name
 * and the response headers. A request must be set through a constructor or setRequest before
 * execute.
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

public class PostFileTask implements Task {

    private static final String TAG = "PostFileTask";

    private PostFileTask.Request2 request;
    /**
     * Written to "result_token" to tag the result; defaults to the runtime class name.
     */
    private String taskName;

    public PostFileTask() {
        taskName = getClass().getName();
    }

    public PostFileTask(PostFileTask.Request2 request) {
        taskName = getClass().getName();
        this.request = request;
    }

    public PostFileTask(PostFileTask.Request2 request, String taskName) {
        this.taskName = getClass().getName();
        this.request = request;
        // A null or empty name keeps the class-name default.
        if (taskName != null && taskName.length() > 0) {
            this.taskName = taskName;
        }
    }

    @Override
    public Bundle execute() {

        // The file goes to HttpService as a path string, so opening and reading it is left to the
        // service; the request only names the file and its content type.
        Response2 response = HttpService.Holder.getInstance().patch(
                request.getUrl(), request.getHeaders(),
                request.getFilePath(), request.getContentType()
        );

        return buildResult(response, request.getResult());
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    public void setRequest(PostFileTask.Request2 request) {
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
            // The body is read only on success; a failed upload yields null "result_content" but
            // still records its headers and false "result_success".
            content = response.getBodyString();
        }

        result.putString("result_content", content);
        result.putBoolean("result_success", success);
        result.putString("result_token", getTaskName());
        result.putSerializable("result_headers", (Serializable) response.getHeaders());

        if (Logger.enabled) {
            Logger.debug(TAG, "Execute post file task:");
            Logger.debug(TAG, "Url: " + request.getUrl());

            Logger.debug(TAG, "Headers: ");
            Logger.json(TAG, CommonUtils2.mapToJson(request.getHeaders()));

            Logger.debug(TAG, "Content type: " + request.getContentType());

            // The path is logged rather than the file contents.
            Logger.debug(TAG, "File path: " + request.getFilePath());

            Logger.debug(TAG, "Response: ");
            Logger.json(TAG, response.toString());

            Logger.debug(TAG, "Response String: ");
            Logger.json(TAG, content);
        }

        return result;
    }

    public interface Request2{

        String getUrl();

        Bundle getResult();

        Map<String, String> getHeaders();

        String getFilePath();

        String getContentType();
    }

}
