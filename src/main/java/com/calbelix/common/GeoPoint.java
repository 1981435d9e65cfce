/*
 * Latitude and longitude pair stamped with the time it was built.
 */
package com.calbelix.common;

import com.calbelix.util.CommonUtils2;

/**
 * GeoPoint
 */

public class GeoPoint {

    public double latitude;
    public double longitude;

    public long timestamp; // 定位时间

    public GeoPoint(final double latitude, final double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
        // The timestamp is taken here from CommonUtils2.nowMillis() and cannot be passed in.
        this.timestamp = CommonUtils2.nowMillis();
    }

    public String getLatitudeString() {
        // Uses Java's double text, so 31.0 gives "31.0".
        return String.valueOf(this.latitude);
    }

    public String getLongitudeString() {
        return String.valueOf(this.longitude);
    }

    public long getTimestamp() {
        return timestamp;
    }
}
