package com.calbelix.network;

import android.content.Context;
import android.net.NetworkInfo;

import com.calbelix.common.Releasable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * System services for networking
 */
public interface NetworkService extends Releasable {

    void setConfig(ConfigStore config);

    ConfigStore getConfig();

    void addListener(NetworkListener listener);

    void removeListener(NetworkListener listener);

    String getClientId();

    String getNetIp();

    void setNetIp(String netIp);

    void setAttributionArea(String area);

    NetworkInfo getActiveNetwork();

    boolean startWifiScan();

    /**
     * Checks whether Wi-Fi is on, so that access points can be scanned.
     *
     * @return true, if Wi-Fi is enabled
     */
    boolean isWifiEnabled();

    /**
     * Checks if the active network is connected.
     *
     * @return true, if the active network is connected
     */
    boolean isNetworkConnected();

    /**
     * Checks if the mobile network is connected.
     *
     * @return true, if the mobile network is connected
     */
    boolean isMobileConnected();

    /**
     * Checks if the Wi-Fi network is connected.
     *
     * @return true, if the Wi-Fi network is connected
     */
    boolean isWifiConnected();

    /**
     * Checks if the ethernet network is connected.
     *
     * @return true, if the ethernet network is connected
     */
    boolean isEthernetConnected();

    /**
     * Turns Wi-Fi off if it is on.
     *
     * @return true, if Wi-Fi was on and turning it off succeeded
     */
    boolean disableWifi();

    /**
     * Turns Wi-Fi on if it is off.
     *
     * @return true, if Wi-Fi was off and turning it on succeeded
     */
    boolean enableWifi();

    /**
     * The uid of this app, whose traffic the home screen counts.
     *
     * @return the app's uid
     */
    int getAppUid();

    /**
     * Gets the signal strength
     *
     * @return the signal strength
     */
    int getSignalStrength();

    /**
     * Gets the CPU usage
     *
     * @return the CPU usage in percent, 0 to 100
     */
    double getCpuUsagePercent();

    /**
     * Gets the RAM usage
     *
     * @return the used RAM in percent, 0 to 100
     */
    double getRamUsedPercent();

    /**
     * Returns the alphabetic name of current registered operator.
     * @return the alphabetic name of current registered operator.
     */
    String getCarrierName();

    /**
     * Gets the attribution area, as setAttributionArea stored it.
     *
     * @return the attribution area, or "" if none is stored
     */
    String getAttributionArea();

    /**
     * Gets the received bytes for current network
     *
     * @return number of bytes received
     */
    long getRxBytes();

    /**
     * Gets the transmitted bytes for current network
     *
     * @return number of bytes transmitted
     */
    long getTxBytes();

    /**
     * Gets the last update timestamp.
     *
     * @return the last update
     */
    long getLastUpdate();

    /**
     * Gets the current apps with network usages or network access
     *
     * @return the apps
     */
    List<AppInfo> getApps();

    /**
     * Keys and accessors for system wide preferences
     */
    interface ConfigStore {
        /**
         * Interface fields are implicitly public static final. SystemConfigImpl reads them
         * unqualified because it implements this interface.
         */
        String CLIENT_ID = "clientId";
        String NET_IP = "netIp";
        String ATTRIBUTION_AREA = "attributionArea";
        /**
         * These two keys use snake_case, unlike the camelCase keys above; lookups match the exact
         * string.
         */
        String SCAN_WIFI_AUTO = "scan_wifi_auto";
        String SCAN_WIFI_MIN = "scan_wifi_min";

        long NO_VALUE = -1L;
        /**
         * 10 * 1000 = 10000, as a long. SystemConfigImpl seeds SCAN_WIFI_MIN with it.
         */
        long DEFAULT_SCAN_MIN = 10 * 1000;

        /**
         * Reads a value from storage.
         *
         * @param key the key
         * @return the value, or {@code null} if not found
         */
        <T> T get(String key);

        /**
         * Gets the value or the default.
         *
         * @param key the key
         * @param def the default value
         * @return the value, or the default if not found
         */
        <T> T getOrDefault(String key, T def);

        /**
         * The Interface ConfigMarker.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface ConfigMarker {
        }
    }

    /**
     * The listener interface for receiving network related status events.
     */
    interface NetworkListener {

        /**
         * On network changed.
         *
         * @param networkState the network state
         */
        void onNetworkChanged(NetworkState networkState);

    }

    /**
     * The Class NetworkState.
     */
    class NetworkState {

        /**
         * An immutable snapshot. The package-private constructor means only code in
         * com.calbelix.network creates states.
         */
        public final boolean connected;
        public final boolean wifi;
        public final boolean mobile;
        public final boolean roaming;

        NetworkState(boolean connected, boolean wifi, boolean mobile, boolean roaming) {
            this.connected = connected;
            this.wifi = wifi;
            this.mobile = mobile;
            this.roaming = roaming;
        }

    }

    /**
     * A factory for creating NetworkService objects.
     */
    class NetworkServiceFactory {

        private static NetworkService instance;

        /**
         * The first caller's context builds the single SystemManagerImpl. Contexts passed on later
         * calls are ignored until reset.
         */
        public static synchronized NetworkService getOrCreate(Context context) {
            if (instance == null) {
                instance = new SystemManagerImpl(context);
            }

            return instance;
        }

        /**
         * Returns null before the first getOrCreate and after reset.
         */
        public static synchronized NetworkService getCurrent() {
            return instance;
        }

        /**
         * Only drops the reference; the old instance is not released, and the next getOrCreate
         * builds a new one.
         */
        static void reset() {
            instance = null;
        }

    }

}
