/*
 * Keeps one shared record of the device's latest position, fed by the Android location service,
 * plus a stored choice about prompting for GPS settings. Callers set a Context on the single
 * instance first; startLocationUpdates then registers it for GPS and network fixes and seeds
 * lastLocation from a cached fix, and onLocationChanged replaces it with each new fix as a
 * GeoPoint. The locationReady flag is shared by the start and stop calls and the provider
 * callbacks, so any of them can change it.
 */
package com.calbelix.common;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.calbelix.preference.Preferences;
import com.calbelix.util.Logger;

/**
 * 位置服务
 *
 */
public class AgentLocationManager implements LocationListener {

    public static final String TAG = "MobileIq:AgentLocationManager";

    /**
     * Format string with two %s slots; String.format(CENTER_AT_SCRIPT, 31.2, 121.5) gives
     * "javascript:centerAt( 31.2, 121.5)".
     */
    public static final String CENTER_AT_SCRIPT = "javascript:centerAt( %s, %s)";

    /**
     * Preference key read by shouldOpenGpsSetting (default true) and written by setOpenGpsSetting.
     */
    public static final String GPS_SETTING_KEY = "isOpenGpsSetting";

    /**
     * Created lazily by getInstance; every caller shares this one object and its fields.
     */
    private static AgentLocationManager instance;

    private Context context;
    private WebView webView;

    private LocationManager locationManager;
    private TelephonyManager telephonyManager;

    // 位置信息
    private boolean locationReady = false;
    private GeoPoint lastLocation = null;

    public static AgentLocationManager getInstance() {
        if (instance == null) {
            instance = new AgentLocationManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public GeoPoint getLastLocation() {
        return this.lastLocation;
    }

    public boolean isLocationReady() {
        return this.locationReady;
    }

    /**
     * Returns true at once when already ready, without registering again. Otherwise it needs
     * setContext first, because the location manager comes from that context.
     */
    public boolean startLocationUpdates() {
        if (!this.locationReady) {
            // 创建位置的查询条件
            final Criteria criteria = new Criteria();
            // 精确度: 高
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // The true flag limits the choice to enabled providers that match the fine-accuracy
            // criteria.
            final String bestProvider = getLocationManager().getBestProvider(criteria, true);

            // Both providers report to this object every 1000 ms or 1 metre of movement; if either
            // call throws, the catch removes all updates and reports false.
            try {
                // Gps定位
                getLocationManager().requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 1000L, 1.0F, this);
                // 网络定位
                getLocationManager().requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 1000L, 1.0F, this);

                Location location = getLocationManager().getLastKnownLocation(bestProvider);
                if (location == null) {
                    // Falls back to the network provider's cached fix when the best provider has
                    // none.
                    location = getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (location == null) {
                    // The update requests stay registered here, so a later fix through
                    // onLocationChanged sets locationReady to true.
                    this.locationReady = false;
                    return false;
                }

                this.lastLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
            }
            catch (Exception e) {
                stopLocationUpdates();
                this.locationReady = false;
                return false;
            }
        }
        this.locationReady = true;

        return true;
    }

    public void stopLocationUpdates() {
        // Without a context getLocationManager would return null, so nothing is removed.
        if (null == this.context){
            return;
        }
        getLocationManager().removeUpdates(this);
        this.locationReady = false;
    }

    private LocationManager getLocationManager() {
        // Stays null until a context is set, which is why callers check for null.
        if (this.locationManager == null && this.context != null) {
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        return this.locationManager;
    }

    private TelephonyManager getTelephonyManager() {
        if (this.telephonyManager == null) {
            this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return this.telephonyManager;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix leaves lastLocation and locationReady unchanged.
        if (location != null) {
            this.lastLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
            this.locationReady = true;
        }
        Logger.verbose(TAG, "Location Changed : " + location.toString());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Fires for any provider, so enabling either GPS or network marks the state ready.
        this.locationReady = true;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Disabling either provider clears readiness, even if the other still delivers fixes.
        this.locationReady = false;
    }

    public void release() {
    }

    public boolean shouldOpenGpsSetting() {
        // True only when the preference is true (true when never written) and GPS is off; e.g.
        // unset preference with GPS off gives true.
        return Preferences.PreferenceFactory.getDefault().getBoolean(GPS_SETTING_KEY, true) && !isGpsEnabled();
    }

    public void setOpenGpsSetting(boolean isOpenGpsSetting) {
        Preferences.PreferenceFactory.getDefault().putBoolean(GPS_SETTING_KEY, isOpenGpsSetting);
    }

    public boolean isGpsEnabled()
    {
        // Reports false when no context has been set.
        if (null == getLocationManager()){
            return false;
        }
        return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void sendGpsSettingsBroadcast()
    {
        // Builds a broadcast aimed at an explicit component in the settings package; the context
        // must already be set.
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        intent.setData(Uri.parse("custom:3"));
        this.context.sendBroadcast(intent);
    }

}
