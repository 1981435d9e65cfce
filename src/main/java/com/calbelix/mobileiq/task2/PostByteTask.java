/*
 * Posts a raw byte array with a caller-given content type through the shared HttpService.
 * buildResult then merges into the request's preset bundle, or a new one, the success flag, the
 * body text (only on success), the task name and the response headers. The request supplies the
 * URL, headers, body bytes and content type. It must be set through a constructor or setRequest
 * before execute.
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

public class PostByteTask implements Task {

    private static final String TAG = "PostByteTask";

    private PostByteTask.Request2 request;
    /**
     * Written to "result_token" to tag the result; defaults to the runtime class name.
     */
    private String taskName;

    public PostByteTask() {
        taskName = getClass().getName();
    }

    public PostByteTask(PostByteTask.Request2 request) {
        taskName = getClass().getName();
        this.request = request;
    }

    public PostByteTask(PostByteTask.Request2 request, String taskName) {
        this.taskName = getClass().getName();
        this.request = request;
        // A null or empty name keeps the class-name default.
        if (taskName != null && taskName.length() > 0) {
            this.taskName = taskName;
        }
    }

    @Override
    public Bundle execute() {

        // getBody is called once, here; the logging below re-reads the URL, headers and content
        // type but not the bytes.
        Response2 response = HttpService.Holder.getInstance().postBytes(
                request.getUrl(), request.getHeaders(), request.getBody(), request.getContentType()
        );

        // The preset bundle is fetched after the response arrives and is then overwritten key by
        // key in buildResult.
        return buildResult(response, request.getResult());
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    public void setRequest(PostByteTask.Request2 request) {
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
            // Only a successful response has its body read; otherwise "result_content" is stored
            // as null while headers are still recorded.
            content = response.getBodyString();
        }

        result.putString("result_content", content);
        result.putBoolean("result_success", success);
        result.putString("result_token", getTaskName());
        result.putSerializable("result_headers", (Serializable) response.getHeaders());

        if (Logger.enabled) {
            Logger.debug(TAG, "Execute post byte task:");
            Logger.debug(TAG, "Url: " + request.getUrl());

            Logger.debug(TAG, "Headers: ");
            Logger.json(TAG, CommonUtils2.mapToJson(request.getHeaders()));

            // Only the content type is logged, never the body bytes.
            Logger.debug(TAG, "Content type: " + request.getContentType());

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

        byte[] getBody();

        Map<String, String> getHeaders();

    }

}
