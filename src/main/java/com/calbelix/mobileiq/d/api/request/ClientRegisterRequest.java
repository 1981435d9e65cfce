/*
 * Builds the client registration POST body. It holds one item with the target id, context data,
 * app type, client id, Wi-Fi MAC and app version, and can also carry the last login account and
 * location read from shared preferences. The body is rebuilt on each getJson call.
 */
package com.calbelix.mobileiq.d.api.request;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.calbelix.common.SystemManager;
import com.calbelix.common2.NetConstants;
import com.calbelix.mobileiq.task2.PostJsonTask;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientRegisterRequest implements PostJsonTask.Request2 {

    /**
     * Private preferences file that holds the last login username and the location codes.
     */
    private static final String USER_INFORMATION_PREFS = "user_information";
    private static final String USERNAME_KEY = "username";
    private static final String countyCodeKey = "county_code";
    private static final String CITY_CODE_KEY = "city_code";
    private String url;
    private JSONArray contextData;
    private long clientId;
    private int targetId;
    /**
     * When true, getJson adds "account" and "locationId" to the item.
     */
    private boolean includeAccount;

    public ClientRegisterRequest(String url, int targetId, JSONArray contextData, long clientId, boolean includeAccount) {
        this.url = url;
        this.contextData = contextData;
        this.clientId = clientId;
        this.targetId = targetId;
        this.includeAccount = includeAccount;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public JSONObject getJson() {
        JSONArray ja = new JSONArray();
        JSONObject j = new JSONObject();
        JSONObject jo = new JSONObject();
        // jo is appended before its fields are set, and this order holds only while appendValue
        // keeps the object itself rather than a copy.
        JsonUtils.appendValue(ja, jo);
        JsonUtils.putValue(j, "items", ja);
        // groupIds is sent as "" and sourceId as 0, while sourceType and applicationType both use
        // NetConstants.appType.
        JsonUtils.putValue(jo, "groupIds", "");
        JsonUtils.putValue(jo, "sourceId", 0);
        JsonUtils.putValue(jo, "targetId", targetId);
        JsonUtils.putValue(jo, "contextData", contextData);
        JsonUtils.putValue(jo, "sourceType", NetConstants.appType);
        JsonUtils.putValue(jo, "applicationType", NetConstants.appType);
        JsonUtils.putValue(jo, "clientId", clientId);
        JsonUtils.putValue(jo, "hardwareIdentify", CommonUtils2.getWifiMacAddressString());
        JsonUtils.putValue(jo, "clientVersion", SystemManager.getInstance().getAppVersionName());
        if (includeAccount) {
            SharedPreferences sh = CommonUtils2.getApplication().getSharedPreferences(USER_INFORMATION_PREFS, Activity.MODE_PRIVATE);
            // A missing username is sent as "".
            String lastLoginUsername = sh.getString(USERNAME_KEY, "");
            // county code if present, else city code
            int countyCode = sh.getInt(countyCodeKey, -1);
            if (countyCode < 0) {
                countyCode = sh.getInt(CITY_CODE_KEY, -1);
            }
            JsonUtils.putValue(jo, "account", lastLoginUsername); //上传最后一次登录的账号
            JsonUtils.putValue(jo, "locationId", countyCode); //上传最后一次登录的账号选中地市
        }
        return j;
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
