/*
 * Builds a form POST for user login. The body is one "data" field holding JSON with the username,
 * verify code, session id and a derived auth code, and the result Bundle carries the username. No
 * files or raw bytes are attached.
 */
package com.calbelix.mobileiq.d.api.request;

import android.os.Bundle;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import com.calbelix.mobileiq.task2.PostFormTask;
import com.calbelix.util.DigestUtil;
import com.calbelix.util.JsonUtils;

public class LoginRequest implements PostFormTask.Request2 {

    private String url;
    private String username;
    private String ntsSeed;
    private String verifyCode;
    private String sessionId;
    private String systemIdentification;

    public LoginRequest(String url, String systemIdentification, String username, String ntsSeed,
                        String verifyCode, String sessionId) {
        this.url = url;
        this.username = username;
        this.ntsSeed = ntsSeed;
        this.verifyCode = verifyCode;
        this.sessionId = sessionId;
        this.systemIdentification = systemIdentification;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Returns a new Bundle on each call, with the username under "username".
     */
    @Override
    public Bundle getResult() {
        Bundle b = new Bundle();
        b.putString("username", username);
        return b;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        headers.put("Referer", "http://localhost/?subsystem="
                + "http://localhost/?systemIdentification="
                + systemIdentification);
        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        JSONObject jo = new JSONObject();

        JsonUtils.putValue(jo, "username", username);
        JsonUtils.putValue(jo, "verifyCode", verifyCode);
        JsonUtils.putValue(jo, "sessionId", sessionId);
        // authCode = MD5(sessionId + "-" + upper-case MD5("nts-" + ntsSeed)); the inner hash is
        // upper-cased, while the outer one is used as DigestUtil.md5 returns it.
        // SessionAuthRequest builds the same value.
        String authCode = sessionId + "-"
                + DigestUtil.md5("nts-" + ntsSeed)
                .toUpperCase(Locale.getDefault());
        authCode = DigestUtil.md5(authCode);
        JsonUtils.putValue(jo, "authCode", authCode);

        // The JSON is sent as text under the single form key "data", not as separate form fields.
        params.put("data", jo.toString());
        return params;
    }

    @Override
    public Map<String, Map<String, File>> getFiles() {
        return null;
    }

    @Override
    public Map<String, Map<String, byte[]>> getBytes() {
        return null;
    }

}
