/*
 * Posts a text body with a caller-given content type through the shared HttpService's postText
 * call. buildResult then merges into the request's preset bundle, or a new one, the success flag,
 * the response body text (only on success), the task name and the response headers. The request
 * supplies the URL, headers, content and content type. It must be set through a constructor or
 * setRequest before execute.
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

public class PostStringTask implements Task {

    private static final String TAG = "PostStringTask";

    private PostStringTask.Request2 request;
    /**
     * Written to "result_token" to tag the result; defaults to the runtime class name.
     */
    private String taskName;

    public PostStringTask() {
        taskName = getClass().getName();
    }

    public PostStringTask(PostStringTask.Request2 request) {
        taskName = getClass().getName();
        this.request = request;
    }

    public PostStringTask(PostStringTask.Request2 request, String taskName) {
        this.taskName = getClass().getName();
        this.request = request;
        // A null or empty name keeps the class-name default.
        if (taskName != null && taskName.length() > 0) {
            this.taskName = taskName;
        }
    }

    @Override
    public Bundle execute() {

        // The content string and its content type are passed separately, so the request decides
        // the media type of the text it sends.
        Response2 response = HttpService.Holder.getInstance().postText(
                request.getUrl(), request.getHeaders(), request.getContent(), request.getContentType()
        );

        return buildResult(response, request.getResult());
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    public void setRequest(PostStringTask.Request2 request) {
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
            // The body is read only on success; otherwise "result_content" is stored as null while
            // headers are still kept.
            content = response.getBodyString();
        }

        result.putString("result_content", content);
        result.putBoolean("result_success", success);
        result.putString("result_token", getTaskName());
        result.putSerializable("result_headers", (Serializable) response.getHeaders());

        if (Logger.enabled) {
            Logger.debug(TAG, "Execute post string task:");
            Logger.debug(TAG, "Url: " + request.getUrl());

            Logger.debug(TAG, "Headers: ");
            Logger.json(TAG, CommonUtils2.mapToJson(request.getHeaders()));

            Logger.debug(TAG, "Content String: ");
            // The request content is fetched again for logging, so getContent runs twice when
            // Logger.enabled is set.
            Logger.json(TAG, request.getContent());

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

        String getContentType();

        String getContent();

        Map<String, String> getHeaders();
    }

}
