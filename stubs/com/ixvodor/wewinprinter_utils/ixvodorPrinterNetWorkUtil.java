package com.ixvodor.wewinprinter_utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Stand-in for the printer vendor SDK's Wi-Fi helper (a device SDK): the adapter state and the current SSID.
 */
public final class ixvodorPrinterNetWorkUtil {

    private ixvodorPrinterNetWorkUtil() {
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isEnableWIFIAdapter(Context context) {
        WifiManager manager = wifiManager(context);
        return manager != null && manager.isWifiEnabled();
    }

    /** The SSID without the quotes Android puts around it; null when there is none. */
    public static String getWifiSSID(Context context) {
        WifiManager manager = wifiManager(context);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
