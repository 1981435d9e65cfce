/*
 * Builds the feedback submission POST: a body with submit set to true and one item. The item
 * starts from SystemManager's stats JSON and gets the feedback type, description and extra data,
 * plus fixed contact fields.
 */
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
        // The item is the stats object itself, so its stats fields sit beside the feedback fields
        // set below.
        JSONObject jo = SystemManager.getInstance()
                .buildStatsJson();
        JsonUtils.putValue(j, "submit", true);
        JsonUtils.putValue(j, "items", ja);
        // jo is appended after ja is put into j and before its fields are set; this order works
        // only while putValue and appendValue keep the objects themselves.
        JsonUtils.appendValue(ja, jo);
        JsonUtils.putValue(jo, "id", 0);
        JsonUtils.putValue(jo, "feedType", feedType);
        JsonUtils.putValue(jo, "type", type);
        // username and contactType are sent as "", while destination and contactNumber are a
        // single space.
        JsonUtils.putValue(jo, "username", "");
        JsonUtils.putValue(jo, "description", description);
        JsonUtils.putValue(jo, "destination", " ");
        JsonUtils.putValue(jo, "extraData", extraData);
        JsonUtils.putValue(jo, "contactType", "");
        JsonUtils.putValue(jo, "contactNumber", " ");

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
