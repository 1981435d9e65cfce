/*
 * Builds a JSON POST of a client id plus a list of items, signed with the foreign-server timestamp
 * headers.
 */
package com.calbelix.mobileiq.d.api.request;

import android.os.Bundle;

import com.calbelix.mobileiq.task2.PostJsonTask;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientItemsRequest implements PostJsonTask.Request2 {

    private String url;
    private JSONArray items;
    private long clientId;

    public ClientItemsRequest(String url, JSONArray items, long clientId) {
        this.url = url;
        this.items = items;
        this.clientId = clientId;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // Milliseconds times 1000 gives a microsecond value; for example, 1234 ms becomes
        // "1234000".
        long timestamp = System.currentTimeMillis() * 1000;
        headers.put("timestamp", "" + timestamp);
        // The signature is the upper-case MD5 hex of "ForeignServer" followed by this same
        // timestamp text, so both headers must come from one timestamp value.
        headers.put("foreignauth", CommonUtils2.md5HexUpper("ForeignServer" + timestamp));
        return headers;
    }

    @Override
    public JSONObject getJson() {
        JSONObject j = new JSONObject();
        // The body gets a fresh array filled from items, not the caller's items array itself.
        JSONArray ja = new JSONArray();
        JsonUtils.appendAll(ja, items);
        JsonUtils.putValue(j, "items", ja);
        JsonUtils.putValue(j, "clientId", clientId);

        return j;
    }

    @Override
    public Bundle getResult() {
        return null;
    }
}
