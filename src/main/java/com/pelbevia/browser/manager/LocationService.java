package com.pelbevia.browser.manager;

import android.content.Context;
import android.location.Location;

import com.calbelix.util.LocationUtil;

/**
 * The device's last known location for the page's "gps" command.
 */
public class LocationService {

    /** The last fix of the network or GPS provider; null when there is none. */
    public static Location getMyLocation(Context context) {
        return new LocationUtil().getLocation(context);
    }
}
