package com.zenritor.network.sdk.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The current Wi-Fi connection and the scan list, read from WifiManager.
 */
public class WiFiUtil {
    private final WifiManager wifiManager;
    private List<ScanResult> wifiList;

    public WiFiUtil(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Requests a new scan and keeps the list the system holds now; getWifiList() returns it.
     */
    public void startScan(Context context) {
        wifiManager.startScan();
        wifiList = wifiManager.getScanResults();
    }

    public List<ScanResult> getWifiList() {
        return wifiList;
    }

    private WifiInfo info() {
        return wifiManager.getConnectionInfo();
    }

    public String getBSSID() {
        return info().getBSSID();
    }

    public String getSSID() {
        return info().getSSID();
    }

    /** Signal level in dBm. */
    public int getCurrentLevel(Context context) {
        return info().getRssi();
    }

    /** Link speed in Mbps. */
    public int getLinkSpeed() {
        return info().getLinkSpeed();
    }

    /** Frequency in MHz. */
    public int getCurrentFrequency(Context context) {
        return info().getFrequency();
    }

    public int getCurrentChannel(Context context) {
        return getChannelByFrequency(getCurrentFrequency(context));
    }

    public static boolean is24GHz(int frequency) {
        return frequency > 2400 && frequency < 2500;
    }

    /**
     * 2412 to 2472 MHz give channels 1 to 13 and 2484 gives 14; 5 GHz gives (f - 5000) / 5, e.g. 5180 gives
     * 36; anything else gives -1.
     */
    public static int getChannelByFrequency(int frequency) {
        if (frequency == 2484) {
            return 14;
        }
        if (frequency >= 2412 && frequency <= 2472) {
            return (frequency - 2407) / 5;
        }
        if (frequency >= 5000 && frequency < 6000) {
            return (frequency - 5000) / 5;
        }
        return -1;
    }
}
