/*
 * Builds the JSON POST that registers this device as an agent for a user and session. The body
 * holds fixed agent settings, the user id, device and OS details from Build and SystemManager, and
 * uptime figures in microseconds. The result Bundle carries the same composite user id.
 */
package com.calbelix.mobileiq.d.api.request;

import android.os.Build;
import android.os.Bundle;

import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.task2.PostJsonTask;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;

import java.util.Map;

import org.json.JSONObject;

public class RegisterTrafficAgentRequest implements PostJsonTask.Request2 {

    private String url;
    private String username;
    private String sessionId;

    public RegisterTrafficAgentRequest(String url, String username,
                                       String sessionId) {
        this.url = url;
        this.username = username;
        this.sessionId = sessionId;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Bundle getResult() {
        Bundle b = new Bundle();
        // The username is joined to itself with a comma, so "bob" gives "bob,bob", matching the
        // userId in the body.
        b.putString("username", username + ","
                + username);
        return b;
    }

    @Override
    public JSONObject getJson() {
        JSONObject j = new JSONObject();
        // authCode, linkIpList and localIpList are sent as empty strings, and attributes as the
        // text "{}" rather than a JSON object.
        JsonUtils.putValue(j, "authCode", "");
        JsonUtils.putValue(j, "linkIpList", "");
        JsonUtils.putValue(j, "localIpList", "");
        JsonUtils.putValue(j, "agentPort", 3015);
        JsonUtils.putValue(j, "attributes", "{}");
        JsonUtils.putValue(j, "platform", "Android");
        JsonUtils.putValue(j, "hostName", "Android");
        JsonUtils.putValue(j, "agentVersion", "V1.0.1");
        JsonUtils.putValue(j, "userId", username + ","
                + username);
        JsonUtils.putValue(j, "userIdType", "__nicknameRegister");
        JsonUtils.putValue(j, "agentType", 3);
        JsonUtils.putValue(j, "deviceIdKey", "imsi");
        JsonUtils.putValue(j, "vendorName", Build.MANUFACTURER);
        JsonUtils.putValue(j, "osVersion", Build.VERSION.RELEASE);
        JsonUtils.putValue(j, "sessionId", sessionId);
        JsonUtils.putValue(j, "apkVersion", SystemManager.getInstance().getAppVersionName());
        JsonUtils.putValue(j, "productModel", SystemManager.getInstance().getProductModel());
        JsonUtils.putValue(j, "kernelVersion", SystemManager.getInstance().getKernelVersion());
        // Both uptime figures are sent as decimal strings rather than numbers.
        long osUptime = SystemManager.getInstance().getOsUptimeMicros();
        JsonUtils.putValue(j, "osUpTime", String.valueOf(osUptime));
        // Current micros minus the SystemManager value, so 5,000,000 now and 2,000,000 gives
        // "3000000". getOsUptimeMicros is called again here, so the two fields come from separate
        // reads.
        long osUpDuration = CommonUtils2.currentMicros() - SystemManager.getInstance().getOsUptimeMicros();
        JsonUtils.putValue(j, "osUpDuration", String.valueOf(osUpDuration));

        return j;
    }

    @Override
    public Map<String, String> getHeaders() {
        return null;
    }

}
