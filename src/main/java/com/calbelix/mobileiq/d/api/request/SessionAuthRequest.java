package com.calbelix.mobileiq.d.api.request;

import android.os.Bundle;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import com.calbelix.mobileiq.task2.PostJsonTask;
import com.calbelix.util.HashUtils;
import com.calbelix.util.JsonUtils;

public class SessionAuthRequest implements PostJsonTask.Request2 {

    private String url;
    private String username;
    private String ntsSeed;
    private String verifyCode;
    private String sessionId;

    public SessionAuthRequest(String url, String username, String ntsSeed,
                              String verifyCode, String bssSessionId) {
        this.url = url;
        this.username = username;
        this.ntsSeed = ntsSeed;
        this.verifyCode = verifyCode;
        this.sessionId = bssSessionId;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Bundle getResult() {
        Bundle b = new Bundle();
        b.putString("username", username);
        return b;
    }

    @Override
    public Map<String, String> getHeaders() {
        return null;
    }

    @Override
    public JSONObject getJson() {
        String x = sessionId;
        String params = HashUtils.hash("nts-" + ntsSeed)
                .toUpperCase(Locale.getDefault());
        String authCode = HashUtils.hash(x + "-" + params);

        JSONObject jo = new JSONObject();
        JsonUtils.put(jo, "upGroupId", 1);
        JsonUtils.put(jo, "leastGroupId", 5);
        JsonUtils.put(jo, "username", username);
        JsonUtils.put(jo, "random", Math.random());

        JsonUtils.put(jo, "verifyCode", verifyCode);
        JsonUtils.put(jo, "verifySMSVerifyCode", "");
        JsonUtils.put(jo, "sessionId", sessionId);
        JsonUtils.put(jo, "authCode", authCode);
        return jo;
    }
}
