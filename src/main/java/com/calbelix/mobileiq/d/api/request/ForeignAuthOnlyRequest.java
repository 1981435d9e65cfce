/*
 * Carries only the foreign-server auth headers on a POST with a null JSON body, and builds the
 * same headers as ForeignAuthHeaderRequest.
 */
package com.calbelix.mobileiq.d.api.request;

import android.os.Bundle;

import com.calbelix.mobileiq.task2.PostJsonTask;
import com.calbelix.util.CommonUtils2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForeignAuthOnlyRequest implements PostJsonTask.Request2 {

    private String url;

    public ForeignAuthOnlyRequest(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // Each call reads the clock again, so two getHeaders calls give different timestamps and
        // signatures; keep the pair from one map together.
        long timestamp = System.currentTimeMillis() * 1000;
        headers.put("timestamp", "" + timestamp);
        headers.put("foreignauth", CommonUtils2.md5HexUpper("ForeignServer" + timestamp));
        return headers;
    }

    @Override
    public Bundle getResult() {
        return null;
    }

    @Override
    public JSONObject getJson() {
        return null;
    }

}
