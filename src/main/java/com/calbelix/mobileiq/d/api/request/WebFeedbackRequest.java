package com.calbelix.mobileiq.d.api.request;

import android.os.Bundle;

import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.task2.PostJsonTask;
import com.calbelix.util.JsonUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebFeedbackRequest implements PostJsonTask.Request2 {

    private String url;
    private JSONObject extraData;
    private String description;
    private String type;
    private int feedType;

    public WebFeedbackRequest(String url, int feedType, String type,
                              String description, JSONObject extraData) {
        this.url = url;
        this.feedType = feedType;
        this.type = type;
        this.description = description;
        this.extraData = extraData;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public JSONObject getJson() {
        JSONObject j = new JSONObject();
        JSONArray ja = new JSONArray();
        JSONObject jo = SystemManager.getInstance()
                .buildStatsJson();
        JsonUtils.put(j, "submit", true);
        JsonUtils.put(j, "items", ja);
        JsonUtils.put(ja, jo);
        JsonUtils.put(jo, "id", 0);
        JsonUtils.put(jo, "feedType", feedType);
        JsonUtils.put(jo, "type", type);
        JsonUtils.put(jo, "username", "");
        JsonUtils.put(jo, "description", description);
        JsonUtils.put(jo, "destination", " ");
        JsonUtils.put(jo, "extraData", extraData);
        JsonUtils.put(jo, "contactType", "");
        JsonUtils.put(jo, "contactNumber", " ");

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
