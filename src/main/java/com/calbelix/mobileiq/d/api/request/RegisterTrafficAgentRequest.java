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
        b.putString("username", username + ","
                + username);
        return b;
    }

    @Override
    public JSONObject getJson() {
        JSONObject j = new JSONObject();
        JsonUtils.put(j, "authCode", "");
        JsonUtils.put(j, "linkIpList", "");
        JsonUtils.put(j, "localIpList", "");
        JsonUtils.put(j, "agentPort", 3015);
        JsonUtils.put(j, "attributes", "{}");
        JsonUtils.put(j, "platform", "Android");
        JsonUtils.put(j, "hostName", "Android");
        JsonUtils.put(j, "agentVersion", "V1.0.1");
        JsonUtils.put(j, "userId", username + ","
                + username);
        JsonUtils.put(j, "userIdType", "__nicknameRegister");
        JsonUtils.put(j, "agentType", 3);
        JsonUtils.put(j, "deviceIdKey", "imsi");
        JsonUtils.put(j, "vendorName", Build.MANUFACTURER);
        JsonUtils.put(j, "osVersion", Build.VERSION.RELEASE);
        JsonUtils.put(j, "sessionId", sessionId);
        JsonUtils.put(j, "apkVersion", SystemManager.getInstance().getAppVersionName());
        JsonUtils.put(j, "productModel", SystemManager.getInstance().getProductModel());
        JsonUtils.put(j, "kernelVersion", SystemManager.getInstance().getKernelVersion());
        long osUptime = SystemManager.getInstance().getOsUptimeMicros();
        JsonUtils.put(j, "osUpTime", String.valueOf(osUptime));
        long osUpDuration = CommonUtils2.currentMicros() - SystemManager.getInstance().getOsUptimeMicros();
        JsonUtils.put(j, "osUpDuration", String.valueOf(osUpDuration));

        return j;
    }

    @Override
    public Map<String, String> getHeaders() {
        return null;
    }

}
