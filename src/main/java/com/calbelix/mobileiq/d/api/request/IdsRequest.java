/*
 * Sends the request's ids to its URL through GetStringTask as a form parameter. It supplies no
 * headers and no preset bundle, so the task builds its result bundle from scratch.
 */
package com.calbelix.mobileiq.d.api.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.calbelix.mobileiq.task2.GetStringTask;

import java.util.Hashtable;
import java.util.Map;

public class IdsRequest implements GetStringTask.Request2 {

    private String url;
    private String ids;

    public IdsRequest(String url, String ids) {
        this.url = url;
        this.ids = ids;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new Hashtable<>();
        // An empty or null ids string is sent as "-1", so the "ids" key is always present; for
        // example new IdsRequest(u, "") posts ids=-1. Hashtable rejects null values, so this
        // fallback also keeps put from throwing on a null ids.
        params.put("ids", TextUtils.isEmpty(ids) ? "-1" : ids);
        return params;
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
