/*
 * Posts the account and reference IPs taken from a caller's JSON object, with foreign-server auth
 * headers, and logs the body before returning it.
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

public class ReportReferenceRequest implements PostJsonTask.Request2 {

    private String url;
    private JSONObject referenceParams;

    public ReportReferenceRequest(String url, JSONObject referenceParams) {
        this.url = url;
        this.referenceParams = referenceParams;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // Microseconds; foreignauth hashes "ForeignServer" plus this text.
        long timestamp = System.currentTimeMillis() * 1000;
        headers.put("timestamp", "" + timestamp);
        headers.put("foreignauth", CommonUtils2.md5HexUpper("ForeignServer" + timestamp));
        return headers;
    }

    @Override
    public JSONObject getJson() {
        JSONObject json = new JSONObject();

        // optString gives "" when a key is absent, so a missing account or referIps is sent as "".
        String account = referenceParams.optString("account");
        String referIps = referenceParams.optString("referIps");
        JsonUtils.putValue(json, "account", account);
        // The input key is "referIps" but the body key is "referIp"; keep both spellings when
        // changing either side.
        JsonUtils.putValue(json, "referIp", referIps);
        Logger.info("downloadRefrenceData", "reportFaildReference body" + json.toString());

        return json;
    }

    @Override
    public Bundle getResult() {
        return null;
    }
}
