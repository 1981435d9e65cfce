/*
 * Sends a multipart form through the shared HttpService. execute passes the request's URL,
 * headers, text params, file parts and byte-array parts to postMultipart. buildResult then stores
 * in the request's preset bundle, or a new one, the success flag, the body text (only on success),
 * the task name and the response headers. A request must be set through a constructor or
 * setRequest before execute.
 */
package com.calbelix.mobileiq.task2;

import android.os.Bundle;

import com.calbelix.http.HttpService.Response2;
import com.calbelix.http.HttpService;
import com.calbelix.mobileiq.task.Task;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

public class PostFormTask implements Task {

    private static final String TAG = "PostJsonTask";

    private PostFormTask.Request2 request;
    /**
     * Written to "result_token" to tag the result; defaults to the runtime class name.
     */
    private String taskName;

    public PostFormTask() {
        taskName = getClass().getName();
    }

    public PostFormTask(PostFormTask.Request2 request) {
        taskName = getClass().getName();
        this.request = request;
    }

    public PostFormTask(PostFormTask.Request2 request, String taskName) {
        this.taskName = getClass().getName();
        this.request = request;
        // A null or empty name keeps the class-name default.
        if (taskName != null && taskName.length() > 0) {
            this.taskName = taskName;
        }
    }

    @Override
    public Bundle execute() {

        // Files and raw byte parts travel as separate nested maps, each keyed by strings, with
        // File or byte[] values in the inner maps.
        Response2 response = HttpService.Holder.getInstance().postMultipart(
                request.getUrl(), request.getHeaders(), request.getParams(), request.getFiles(), request.getBytes()
        );

        return buildResult(response, request.getResult());
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    public void setRequest(PostFormTask.Request2 request) {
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
            // Only a successful response has its body read; otherwise content stays null.
            content = response.getBodyString();
        }

        result.putString("result_content", content);
        result.putBoolean("result_success", success);
        result.putString("result_token", getTaskName());
        result.putSerializable("result_headers", (Serializable) response.getHeaders());

        if (Logger.enabled) {
            Logger.debug(TAG, "Execute post form task:");
            Logger.debug(TAG, "Url: " + request.getUrl());

            Logger.debug(TAG, "Headers: ");
            Logger.json(TAG, CommonUtils2.mapToJson(request.getHeaders()));

            // Only the text params are logged; file and byte parts are left out.
            Logger.debug(TAG, "Parameter: ");
            Logger.json(TAG, CommonUtils2.mapToJson(request.getParams()));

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

        Map<String, String> getParams();

        /**
         * File parts as nested string-keyed maps with File values.
         */
        Map<String, Map<String, File>> getFiles();

        /**
         * Byte-array parts in the same nested shape as getFiles, with byte[] values.
         */
        Map<String, Map<String, byte[]>> getBytes();
    }

}
