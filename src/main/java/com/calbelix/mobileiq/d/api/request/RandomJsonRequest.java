/*
 * POST whose JSON body is just a "random" number from Math.random, in the range [0, 1), with no
 * headers or result.
 */
package com.calbelix.mobileiq.d.api.request;

import android.os.Bundle;

import com.calbelix.mobileiq.task2.PostJsonTask;
import com.calbelix.util.JsonUtils;

import java.util.Map;

import org.json.JSONObject;

public class RandomJsonRequest implements PostJsonTask.Request2 {

    private String url;

    public RandomJsonRequest(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        // A new value is drawn on each getJson call, so two calls on one instance send different
        // bodies.
        JsonUtils.putValue(json, "random", Math.random());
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
