/*
 * Answers connectivity, Wi-Fi, signal, CPU, RAM and traffic queries for NetworkService, and keeps
 * a settings store that getters, setters and sticky EventBus messages share. Events under the
 * system action key titled net_ip or attribution_area fill the same keys that setNetIp and
 * setAttributionArea write. Wi-Fi scans and connectivity listening each register a broadcast
 * receiver only when needed. Scan results go back out as a sticky event and, with auto-scan
 * configured, start the next scan on the main-thread handler. close unregisters everything and
 * nulls the context, so it must be the last call.
 */
package com.calbelix.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calbelix.common.SystemManager;
import com.calbelix.event.EventMessage;
import com.calbelix.preference.Preferences.PreferenceFactory;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SystemManagerImpl implements NetworkService {

    private static final String TAG = "SystemManagerImpl";

    /**
     * Store behind getNetIp, getAttributionArea, getLastUpdate and the auto-scan options;
     * getConfig hands out a copy and setConfig merges into it, so this object itself is never
     * replaced.
     */
    private final SystemConfigImpl settings;
    /**
     * Passed to SystemUtils on every getApps call, which reads the earlier entries to compute
     * per-app rates and then appends new ones.
     */
    private final List<AppInfo> appTrafficList;
    /**
     * Changed by tasks posted to the main-thread handler and read by the connectivity receiver,
     * which also runs on the main thread because it is registered without a handler.
     */
    private final List<NetworkListener> networkCallbacks;
    private Context context;
    private Handler handler;
    /**
     * Both receivers are null whenever unregistered, and every register and unregister path checks
     * that first, so each is registered at most once and never unregistered twice.
     */
    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver wifiScanReceiver;

    SystemManagerImpl(Context context) {
        super();
        this.context = context.getApplicationContext();
        this.settings = new SystemConfigImpl();
        this.appTrafficList = new LinkedList<>();
        this.networkCallbacks = new LinkedList<>();
        this.handler = new Handler(Looper.getMainLooper());

        PreferenceFactory.get(this.context);

        // Registration comes last because the sticky subscription can deliver the latest matching
        // EventMessage during this call, and onSystemEvent needs settings to exist.
        EventBus.getDefault().register(this);
    }

    /**
     * POSTING runs this on the poster's thread. Wi-Fi scan results posted by this class use the
     * same key but carry no result_title, so getString returns null and they change nothing here.
     */
    @Subscribe(threadMode = ThreadMode.POSTING, sticky = true)
    public void onSystemEvent(EventMessage event) {
        if (!"com.calbelix.manager.system.ACTION_SYSTEM".equals(event.key)) {
            return;
        }

        String title = event.extras.getString("result_title");
        if ("net_ip".equals(title)) {
            settings.put("netIp", event.extras.getString("result_content"));
        } else if ("attribution_area".equals(title)) {
            settings.put("attributionArea", event.extras.getString("result_content"));
        }

        ConnectivityManager manager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);

    }

    @Override
    public void close() {
        // EventBus and the pending scan are cancelled before fields are nulled, since a queued
        // scanRunnable would call startWifiScan and read context.
        NetworkServiceFactory.reset();
        EventBus.getDefault().unregister(this);

        handler.removeCallbacks(scanRunnable);

        if (null != this.connectivityReceiver) {
            this.context.unregisterReceiver(this.connectivityReceiver);
            this.connectivityReceiver = null;
        }
        if (null != this.wifiScanReceiver) {
            this.context.unregisterReceiver(this.wifiScanReceiver);
            this.wifiScanReceiver = null;
        }

        this.networkCallbacks.clear();
        this.handler = null;

        // With context null, listener tasks already posted and late scan broadcasts return early
        // through their guards; methods that read context or handler cannot be used afterwards.
        this.context = null;
    }

    @Override
    public ConfigStore getConfig() {
        return this.settings.copy();
    }

    @Override
    public boolean startWifiScan() {
        // startScan's result decides the receiver's lifetime: a started scan ensures one receiver
        // is listening, a refused one unregisters it, which also ends any auto-scan chain because
        // only the receiver schedules the next scan.
        WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        boolean scanStarted = wifiManager.startScan();

        if (scanStarted) {
            if (null == this.wifiScanReceiver) {
                this.wifiScanReceiver = new WifiScanReceiver();

                IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                this.context.registerReceiver(this.wifiScanReceiver, intentFilter);
            }
        } else {
            if (null != this.wifiScanReceiver) {
                this.context.unregisterReceiver(this.wifiScanReceiver);
                this.wifiScanReceiver = null;
            }
        }

        return scanStarted;
    }

    @Override
    public List<AppInfo> getApps() {
        return SystemUtils.getAppTrafficList(context, appTrafficList);
    }

    @Override
    public void setConfig(ConfigStore config) {
        this.settings.merge((SystemConfigImpl) config);
    }

    @Override
    public long getLastUpdate() {
        // Creates the clientId setting on first use: CommonUtils2.nowMillis() times 1000 plus a
        // random value below 1000, truncated; for example 5 and 437.2 give 5437. Later calls
        // return the stored value.
        long clientId = this.settings.getOrDefault("clientId", ConfigStore.NO_VALUE);
        if (ConfigStore.NO_VALUE == clientId) {
            clientId = (long) (CommonUtils2.nowMillis() * 1000 + Math.random() * 1000);
            this.settings.put("clientId", clientId);
        }
        return clientId;
    }

    @Override
    public String getClientId() {
        // Keeps the last non-loopback IPv4 address seen, but returns at once for one on an
        // interface whose display name starts with eth; empty when none is found or enumeration
        // throws.
        String hostAddress = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        String name = intf.getDisplayName();

                        hostAddress = addr.getHostAddress();

                        // an ethernet interface wins over any other one
                        if (!TextUtils.isEmpty(name) && name.startsWith("eth")) {
                            return hostAddress;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.errorWithStack(TAG, ex);
            return "";
        }

        if (null == hostAddress) {
            hostAddress = "";
        }

        return hostAddress;
    }

    @Override
    public void setNetIp(String netIp) {
        settings.put("netIp", netIp);
    }

    @Override
    public String getNetIp() {
        // Empty string until an event or setNetIp supplies a value; getAttributionArea defaults
        // the same way.
        return settings.getOrDefault("netIp", "");
    }

    @Override
    public NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void setAttributionArea(String attributionArea) {
        this.settings.put("attributionArea", attributionArea);
    }

    @Override
    public String getAttributionArea() {
        return this.settings.getOrDefault("attributionArea", "");
    }

    @Override
    public int getAppUid() {
        return context.getApplicationInfo().uid;
    }

    @Override
    public boolean isWifiEnabled() {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.isWifiEnabled();
    }

    @Override
    public boolean isNetworkConnected() {
        return CommonUtils2.isNetworkConnected(context);
    }

    @Override
    public boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing ConnectivityManager reports not connected; the mobile and ethernet checks
        // follow the same pattern.
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public boolean isMobileConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public boolean isEthernetConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public boolean disableWifi() {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm != null && wm.isWifiEnabled()) {
            return wm.setWifiEnabled(false);
        }

        return false;
    }

    @Override
    public boolean enableWifi() {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm != null && !wm.isWifiEnabled()) {
            return wm.setWifiEnabled(true);
        }

        return false;
    }

    @Override
    public int getSignalStrength() {
        // RSSI in dBm maps to 0–3: -50 or more gives 3, -70 to -51 gives 2, -90 to -71 gives 1,
        // lower gives 0, so -65 returns 2. -1 means no Wi-Fi connection or no WifiManager.
        if (isWifiConnected()) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return -1;
            }
            WifiInfo wi = wm.getConnectionInfo();
            int signalStrength = wi.getRssi();

            if (signalStrength >= -50) {
                return 3;
            } else if (signalStrength >= -70) {
                return 2;
            } else if (signalStrength >= -90) {
                return 1; // 设置立柱的数量
            } else {
                return 0;
            }
        }
        return -1;
    }

    @Override
    public double getCpuUsagePercent() {
        // Clamped to 0..100, so 104.2 reads as 100.0 and -3 as 0.0.
        double cpuUsagePercent = SystemManager.getInstance().getCpuUsagePercent();
        if (cpuUsagePercent > 100f) {
            return 100.0;
        } else if (cpuUsagePercent < .0f) {
            return 0.0;
        }

        return cpuUsagePercent;
    }

    @Override
    public double getRamUsedPercent() {
        // Refreshed before reading so each call reports current usage.
        SystemManager.getInstance().refreshRamUsage();
        double ramUsedPercent = SystemManager.getInstance().getRamUsedPercent();

        if (ramUsedPercent > 100f) {
            return 100.0;
        } else if (ramUsedPercent < .0) {
            return 0.0;
        }

        return ramUsedPercent;
    }

    @Override
    public String getCarrierName() {
        return SystemManager.getInstance().getNetworkLabel();
    }

    @Override
    public long getRxBytes() {
        return TrafficStats.getUidRxBytes(this.getAppUid());
    }

    @Override
    public long getTxBytes() {
        return TrafficStats.getUidTxBytes(this.getAppUid());
    }

    @Override
    public void addListener(final NetworkListener listener) {
        // Null is rejected on the caller's thread; the rest is posted so the list and receiver
        // change only on the main thread.
        if (null == listener) {
            throw new NullPointerException("connectivity changed callback can't be null");
        }

        this.handler.post(new Runnable() {
            // while a network is connected, the sticky broadcast delivered on registration is ignored
            boolean skipNext = !isNetworkConnected();

            @Override
            public void run() {
                // close may have run after this task was posted; the instance is then unusable.
                if (null == context) {
                    return;
                }
                // A listener added twice is stored and notified twice; each removeListener call
                // takes out one occurrence.
                networkCallbacks.add(listener);

                if (null == connectivityReceiver) {
                    connectivityReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // CONNECTIVITY_ACTION is sticky, so registering replays the last
                            // broadcast. If a network was up when the task was created, skipNext
                            // starts false and that replay only flips it; otherwise the replay is
                            // handled as a change. Only the task that creates the receiver has its
                            // flag read.
                            if (!skipNext) {
                                skipNext = true;
                                return;
                            }
                            if (!ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(intent.getAction())) {
                                return;
                            }

                            if (networkCallbacks.isEmpty()) {
                                return;
                            }

                            // One snapshot of all four states per broadcast is shared by every
                            // callback.
                            NetworkState state = new NetworkState(isNetworkConnected(), isWifiConnected(), isMobileConnected(), isEthernetConnected());
                            for (NetworkListener callback : networkCallbacks) {
                                callback.onNetworkChanged(state);
                            }
                        }
                    };

                    IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                    context.registerReceiver(connectivityReceiver, intentFilter);
                }
            }
        });
    }

    @Override
    public void removeListener(final NetworkListener listener) {
        if (null == listener) {
            return;
        }

        // Using the same handler as addListener keeps tasks in submission order, so a remove
        // issued after an add from one thread runs after it.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                networkCallbacks.remove(listener);

                if (networkCallbacks.isEmpty() && null != connectivityReceiver) {
                    context.unregisterReceiver(connectivityReceiver);
                    connectivityReceiver = null;
                }
            }
        });
    }

    private void scheduleWifiScan() {
        // The delay, in milliseconds, is raised to ConfigStore.DEFAULT_SCAN_MIN when smaller, so a
        // configured 0 still waits that minimum.
        boolean isWifiAutoScan = this.settings.getOrDefault("scan_wifi_auto", false);
        if (isWifiAutoScan) {
            long minDelay = this.settings.getOrDefault("scan_wifi_min", ConfigStore.DEFAULT_SCAN_MIN);
            if (minDelay < ConfigStore.DEFAULT_SCAN_MIN) {
                minDelay = ConfigStore.DEFAULT_SCAN_MIN;
            }

            this.handler.postDelayed(this.scanRunnable, minDelay);
        }
    }

    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            startWifiScan();
        }
    };

    private void postSystemEvent(String key, Bundle data) {
        // Sticky posting keeps the latest event for subscribers that register later, including
        // this class's own.
        EventBus.getDefault().postSticky(new EventMessage(key, data));
    }

    private class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving after close stop here instead of using a null context.
            if (null == SystemManagerImpl.this.context) {
                return;
            }

            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                WifiManager manager = (WifiManager) SystemManagerImpl.this.context.getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> results = manager.getScanResults();

                Bundle data = new Bundle();
                data.putParcelableArrayList("result_content", (ArrayList<? extends Parcelable>) results);

                SystemManagerImpl.this.postSystemEvent("com.calbelix.manager.system.ACTION_SYSTEM", data);

                // Scheduling only after results arrive means at most one auto-scan is pending at a
                // time.
                scheduleWifiScan();
            }
        }
    }
}
