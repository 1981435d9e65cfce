/*
 * POST whose JSON body holds the session id and a random number from [0, 1), with no headers or
 * result.
 */
package com.calbelix.mobileiq.d.api.request;

import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

import com.calbelix.mobileiq.task2.PostJsonTask;
import com.calbelix.util.JsonUtils;

public class SessionRandomRequest implements PostJsonTask.Request2 {

    private String url;
    private String sessionId;

    public SessionRandomRequest(String url, String sessionId) {
        this.url = url;
        this.sessionId = sessionId;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        // Drawn again on each getJson call, so one instance sends a different body each time.
        JsonUtils.putValue(json, "random", Math.random());
        JsonUtils.putValue(json, "sessionId", sessionId);

        return json;
    }

    @Override
    public Bundle getResult() {
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        return null;
    }

}
