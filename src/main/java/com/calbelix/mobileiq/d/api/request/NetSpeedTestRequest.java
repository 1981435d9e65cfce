/*
 * GET request for the home gateway speed result of one account, under a fixed REST path on the
 * given base.
 */
package com.calbelix.mobileiq.d.api.request;

import android.os.Bundle;

import com.calbelix.mobileiq.task2.GetStringTask;

import java.util.HashMap;
import java.util.Map;

public class NetSpeedTestRequest implements GetStringTask.Request2 {

    private String url;
    private String account;

    public NetSpeedTestRequest(String basePath, String account) {
        this.url = basePath + "/rest/cmcc_softprobe/v1/home_gateway/net_diagnose_hgu/hguNetSpeed?account=" + account;
        this.account = account;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", account);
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
