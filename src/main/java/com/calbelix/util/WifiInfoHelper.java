package com.calbelix.util;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.calbelix.common.SystemManager;

import org.json.JSONObject;

/**
 * The connected Wi-Fi network as JSON: "wifiRssi" ("-55 dBm"), "rate" (link speed, Mbps),
 * "channel" and "frequercy" (band, "2.4G" or "5G").
 */
public class WifiInfoHelper {

    /**
     * Null when Wi-Fi is unavailable or not connected.
     */
    public JSONObject getWifiInfo() {
        WifiManager wifiManager = SystemManager.getInstance().ensureWifiManager();
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (info == null || info.getNetworkId() == -1) {
            return null;
        }
        int frequency = info.getFrequency();
        JSONObject json = new JSONObject();
        JsonUtils.putValue(json, "wifiRssi", info.getRssi() + " dBm");
        JsonUtils.putValue(json, "rate", info.getLinkSpeed());
        JsonUtils.putValue(json, "channel", String.valueOf(SystemManager.frequencyToChannel(frequency)));
        JsonUtils.putValue(json, "frequercy", frequency > 4900 ? "5G" : "2.4G");
        return json;
    }
}
