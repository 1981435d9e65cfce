/*
 * Builds the JSON body for session authentication: the username, verify code, session id and an
 * auth code derived from the session id and seed, plus fixed group bounds and a random number. The
 * result Bundle carries the username.
 */
package com.calbelix.mobileiq.d.api.request;

import android.os.Bundle;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import com.calbelix.mobileiq.task2.PostJsonTask;
import com.calbelix.util.DigestUtil;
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
        String params = DigestUtil.md5("nts-" + ntsSeed)
                .toUpperCase(Locale.getDefault());
        // For sessionId "s", this gives MD5("s-" + upper-case MD5("nts-" + ntsSeed)), the same
        // authCode LoginRequest builds.
        String authCode = DigestUtil.md5(x + "-" + params);

        JSONObject jo = new JSONObject();
        // Group ids 1 and 5 are fixed, and the SMS verify code is always sent empty.
        JsonUtils.putValue(jo, "upGroupId", 1);
        JsonUtils.putValue(jo, "leastGroupId", 5);
        JsonUtils.putValue(jo, "username", username);
        // A fresh random number is drawn on each call, so repeated getJson calls differ.
        JsonUtils.putValue(jo, "random", Math.random());

        JsonUtils.putValue(jo, "verifyCode", verifyCode);
        JsonUtils.putValue(jo, "verifySMSVerifyCode", "");
        JsonUtils.putValue(jo, "sessionId", sessionId);
        JsonUtils.putValue(jo, "authCode", authCode);
        return jo;
    }
}
