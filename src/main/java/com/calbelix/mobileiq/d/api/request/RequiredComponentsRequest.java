/*
 * Posts four need flags, all true, for the client, MobileIq, reference and reference Apache agent,
 * with foreign-server auth headers, and logs the timestamp it signed.
 */
package com.calbelix.mobileiq.d.api.request;

import android.os.Bundle;

import com.calbelix.mobileiq.task2.PostJsonTask;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RequiredComponentsRequest implements PostJsonTask.Request2 {

    private String url;

    public RequiredComponentsRequest(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        Boolean trueObject = true;
        JsonUtils.putValue(json, "needClient", trueObject);
        JsonUtils.putValue(json, "needMobileIq", trueObject);
        JsonUtils.putValue(json, "needReference", trueObject);
        JsonUtils.putValue(json, "needReferenceApacheAgent", trueObject);
        return json;
    }

    @Override
    public Bundle getResult() {
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // Milliseconds times 1000, so 1234 ms becomes 1234000.
        long timestamp = System.currentTimeMillis() * 1000;
        headers.put("timestamp", "" + timestamp);
        // Upper-case MD5 hex of "ForeignServer" plus the timestamp text, so 1234 ms signs
        // "ForeignServer1234000".
        String foreignAuth = CommonUtils2.md5HexUpper("ForeignServer" + timestamp);
        headers.put("foreignauth", foreignAuth);
        // Only the timestamp is logged, not the signature.
        Logger.info("foreignauth", "timestamp=" + timestamp);
        return headers;
    }

}
