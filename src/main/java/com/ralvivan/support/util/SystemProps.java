package com.ralvivan.support.util;

import android.os.SystemProperties;

/**
 * System properties of the device (the NIC addresses, the DNS settings, the ONU's telnet address).
 */
public final class SystemProps {
    public static String get(String key) {
        return SystemProperties.get(key, "");
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static void set(String key, String value) {
        SystemProperties.set(key, value);
    }
}
