/*
 * Reads a cached device location from the best enabled provider and reverse-geocodes it to a
 * one-line address. getLocation must run before getAddress, because it stores the context that
 * getAddress hands to Geocoder.
 */
package com.calbelix.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public class LocationUtil {
    private Context context;

    public Location getLocation(Context context) {
        this.context = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        String locationProvider = null;
        // Network is preferred over GPS when both are enabled; with neither, a toast is shown and
        // null is returned.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;//网络定位
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;//GPS定位
        } else {
            Toast.makeText(context, "没有可用的位置提供器", Toast.LENGTH_SHORT).show();
            return null;
        }
        // Updates (3000 ms minimum interval, 1 m minimum distance) are registered and removed
        // around the lookup. The result is therefore only the last fix the provider already held,
        // which may be null.
        locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);
        Location location = locationManager.getLastKnownLocation(locationProvider);
        locationManager.removeUpdates(locationListener);
        return location;
    }

    /**
     * Every callback is empty, so any update delivered during the short registration is discarded.
     */
    LocationListener locationListener = new LocationListener() {

        // Provider的转态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        // Provider被enable时触发此函数，比如GPS被打开
        @Override
        public void onProviderEnabled(String provider) {

        }

        // Provider被disable时触发此函数，比如GPS被关闭
        @Override
        public void onProviderDisabled(String provider) {

        }

        //当坐标改变时触发此函数
        @Override
        public void onLocationChanged(Location location) {
        }

    };

    //根据坐标获取地址
    public String getAddress(Location location) {
        if (location != null) {
            try {
                Geocoder gc = new Geocoder(context, Locale.getDefault());
                List<Address> locationList = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                // Only the first line of the first match is used; no match, a null location or any
                // geocoder exception gives null.
                if (locationList != null && locationList.size() != 0 && locationList.get(0) != null) {
                    return locationList.get(0).getAddressLine(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
