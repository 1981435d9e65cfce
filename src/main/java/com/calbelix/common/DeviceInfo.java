package com.calbelix.common;

import android.content.Context;

/**
 * Holds the application context for device queries; AppInitializer initialises it at start.
 */
public class DeviceInfo {
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    private Context context;

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
