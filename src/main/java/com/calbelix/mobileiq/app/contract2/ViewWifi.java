/*
 * Wi-Fi contract whose start receives a WifiManager and whose isScanning reports scan activity.
 */
package com.calbelix.mobileiq.app.contract2;

import android.net.wifi.WifiManager;

import com.calbelix.mobileiq.app.LifecycleObserver;

public interface ViewWifi extends BaseView, LifecycleObserver {
    boolean isScanning();

    void start(WifiManager wifiManager);
}
