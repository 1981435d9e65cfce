/*
 * Posts a JSONObject through the shared HttpService's postJson call with the request's URL and
 * headers. buildResult then merges into the request's preset bundle, or a new one, the success
 * flag, the response body text (only on success), the task name and the response headers. A
 * request must be set through a constructor or setRequest before execute.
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

import org.json.JSONObject;

public class PostJsonTask implements Task {

    private static final String TAG = "PostJsonTask";

    private PostJsonTask.Request2 request;
    /**
     * Written to "result_token" to tag the result; defaults to the runtime class name.
     */
    private String taskName;

    public PostJsonTask() {
        taskName = getClass().getName();
    }

    public PostJsonTask(PostJsonTask.Request2 request) {
        taskName = getClass().getName();
        this.request = request;
    }

    public PostJsonTask(PostJsonTask.Request2 request, String taskName) {
        this.taskName = getClass().getName();
        this.request = request;
        // A null or empty name keeps the class-name default.
        if (taskName != null && taskName.length() > 0) {
            this.taskName = taskName;
        }
    }

    @Override
    public Bundle execute() {

        // The JSONObject goes to postJson as an object, so turning it into request text is left to
        // HttpService.
        Response2 response = HttpService.Holder.getInstance().postJson(
                request.getUrl(), request.getHeaders(), request.getJson()
        );

        return buildResult(response, request.getResult());
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    public void setRequest(PostJsonTask.Request2 request) {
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
            // The body is read only on success; a failed call stores null content with false
            // "result_success".
            content = response.getBodyString();
        }

        result.putString("result_content", content);
        result.putBoolean("result_success", success);
        result.putString("result_token", getTaskName());
        result.putSerializable("result_headers", (Serializable) response.getHeaders());

        if (Logger.enabled) {
            Logger.debug(TAG, "Execute post json task:");
            Logger.debug(TAG, "Url: " + request.getUrl());

            Logger.debug(TAG, "Headers: ");
            Logger.json(TAG, CommonUtils2.mapToJson(request.getHeaders()));

            Logger.debug(TAG, "Content String: ");
            // getJson is called a second time here when Logger.enabled is set, so it should return
            // the same object it returned for sending.
            Logger.jsonObject(TAG, request.getJson());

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

        JSONObject getJson();

        Map<String, String> getHeaders();
    }

}
