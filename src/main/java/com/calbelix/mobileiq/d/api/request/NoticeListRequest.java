/*
 * GET request for the notice list that asks for the first entry only (start 0, limit 1), from time
 * 0 up to now, for this device's Wi-Fi MAC.
 */
package com.calbelix.mobileiq.d.api.request;

import android.os.Bundle;

import com.calbelix.mobileiq.task2.GetStringTask;
import com.calbelix.util.CommonUtils2;

import java.util.HashMap;
import java.util.Map;

public class NoticeListRequest implements GetStringTask.Request2 {

    private String url;

    public NoticeListRequest(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("start", "0");
        params.put("limit", "1");
        params.put("beginTime", "0");
        // This is a string join, not an addition: the microsecond value gets "999" appended, so
        // 1234 ms gives "1234000999".
        params.put("endTime", (System.currentTimeMillis() * 1000) + "999");
        params.put("hardwareIdentify", CommonUtils2.getWifiMacAddressString());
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
