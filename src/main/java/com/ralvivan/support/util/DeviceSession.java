package com.ralvivan.support.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake (a partial wake lock) while the ONU is powered.
 */
public final class DeviceSession {
    private static final DeviceSession INSTANCE = new DeviceSession();
    private PowerManager.WakeLock wakeLock;

    public static DeviceSession getInstance() {
        return INSTANCE;
    }

    public synchronized void start(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "onu:session");
            wakeLock.acquire();
        }
    }

    public synchronized void stop() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
