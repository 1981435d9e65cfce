package com.ralvivan.support.util;

import android.util.Log;

/**
 * Log output of the ONU library, on by default; debug lines only while debugging is on.
 */
public final class Logger {
    private static final boolean enabled = true;
    private static final boolean debug = true;

    public static boolean isEnabled() { return enabled; }

    public static boolean isDebug() { return debug; }

    public static void d(String tag, String msg) { if (enabled && debug) Log.d(tag, msg); }

    public static void debug(String tag, String msg) { d(tag, msg); }

    public static void i(String tag, String msg) { if (enabled) Log.i(tag, msg); }

    public static void i(String tag, String msg, Throwable t) { if (enabled) Log.i(tag, msg, t); }

    public static void info(String tag, String msg) { i(tag, msg); }

    public static void v(String tag, String msg) { if (enabled) Log.v(tag, msg); }

    public static void verbose(String tag, String msg) { v(tag, msg); }

    public static void verbose(String tag, String msg, Throwable t) { if (enabled) Log.v(tag, msg, t); }

    public static void warn(String tag, String msg) { if (enabled) Log.w(tag, msg); }

    public static void e(String tag, String msg) { if (enabled) Log.e(tag, String.valueOf(msg)); }

    public static void e(String tag, Throwable t) { if (enabled) Log.e(tag, String.valueOf(t), t); }

    public static void error(String tag, String msg) { e(tag, msg); }
}
