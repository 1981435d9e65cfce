/*
 * Fallback processor used when the full one cannot be created. Requests return empty strings and
 * formatUserInfo returns an empty object, while fillAAAInfoTo applies the same 90% speed check to
 * a bandwidth_bits field.
 */
package com.calbelix.mobileiq.aaa;

import com.calbelix.util.JsonUtils;

import org.json.JSONObject;

class DefaultAAAProcessor implements IAAAUserInfoProcessor {
    @Override
    public JSONObject formatUserInfo(String userInfo) {
        return new JSONObject();
    }

    @Override
    public JSONObject fillAAAInfoTo(JSONObject ipPortInfo, JSONObject aaaInfo) {
        // Unlike the full processor, null info leaves the target untouched and returns it as is.
        if (aaaInfo == null) {
            return ipPortInfo;
        }

        String account = aaaInfo.optString("account", "");
        // With the empty object from formatUserInfo, bandwidth is 0, so isValid is written as 1
        // and bandwidth as 0; resultCode is 0 in every case.
        long bandwidth = aaaInfo.optLong("bandwidth_bits", 0);

        long speed = ipPortInfo.optLong("downloadThroughput", 0) * 8; // 每秒下载流量 bps
        boolean isValid = (bandwidth > 0) && !(speed * 1.0 / bandwidth > 0.9);

        JsonUtils.putValue(ipPortInfo, "isValid", (isValid ? 0 : 1));
        JsonUtils.putValue(ipPortInfo, "bandwidth", bandwidth / 8);

        JsonUtils.putValue(ipPortInfo, "account", account);
        JsonUtils.putValue(ipPortInfo, "resultCode", 0);

        return ipPortInfo;
    }

    @Override
    public String requestAAAUserInfo() {
        return "";
    }

    @Override
    public String requestAAAUserInfoByAccount(String account) {
        return "";
    }
}
