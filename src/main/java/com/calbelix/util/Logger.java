/*
 * Static logging facade that sends tagged messages at numbered levels to the Log2 logger, through
 * its console methods, its file method or both. Every public method funnels into the synchronized
 * log, which drops empty messages and routes by the mode field. setEnabled is the public switch:
 * it sets the mode and re-initialises Log2 with a new timestamped file name. The static
 * initialiser needs CommonUtils2's application and prepares a cache log directory before settling
 * the initial mode.
 */
package com.calbelix.util;

import android.text.TextUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class Logger {

    public final static int LEVEL_VERBOSE = 1;
    public final static int LEVEL_DEBUG = 2;
    public final static int LEVEL_INFO = 3;
    public final static int LEVEL_WARN = 4;
    public final static int LEVEL_ERROR = 5;
    public final static int LEVEL_ASSERT = 6;

    /**
     * Starts false because it has no initializer, so the static block's setEnabled call leaves
     * logging off until setEnabled(true).
     */
    public static boolean enabled;
    /**
     * setEnabled only ever stores MODE_BOTH or MODE_OFF, so log's console-only and file-only
     * branches are not reached through it.
     */
    private static int mode; // -1 - off, 0 - console, 1 - file, 2 - both

    /**
     * Internal levels beyond the public 1..6 range, used by the JSON and note helpers.
     */
    private final static int LEVEL_JSON = 7;
    private final static int LEVEL_NOTE = 8;

    private static final int MODE_OFF = -1;
    private static final int MODE_CONSOLE = 0;
    private static final int MODE_FILE = 1;
    private static final int MODE_BOTH = 2;

    private static final String TAG = "LogUtils";
    public static final File LOG_DIR;
    static {
        // Needs CommonUtils2's application to be available when this class first loads. A plain
        // file at the log path is replaced by the directory.
        File cacheDir = CommonUtils2.getApplication().getCacheDir();
        LOG_DIR = new File(cacheDir, "log");
        if (LOG_DIR.exists()) {
            if (LOG_DIR.isFile()) {
                LOG_DIR.delete();
                LOG_DIR.mkdirs();
            }
        } else
            LOG_DIR.mkdirs();
        // Overwritten at once by setEnabled(enabled); with enabled still false, mode ends at
        // MODE_OFF.
        mode = MODE_BOTH;
        setEnabled(enabled);
    }

    public static void setEnabled(boolean en) {
        enabled = en;
        mode = enabled ? MODE_BOTH : MODE_OFF;
        // Log2 is enabled exactly when mode is not MODE_OFF. Each call passes a file name built
        // from the current time, so every toggle supplies a new name.
        com.calbelix.log.Log2.init(
                mode > -1,
                "/sdcard/mobileiq/log/" + CommonUtils2.formatCurrentTime("yyyy-MM-dd_HH-mm-ss") + ".log",
                "LogUtils");
    }

    /*-------------------- Keep TAG --------------------*/

    public static void verbose(String tag, String msg) {
        log(tag, msg, LEVEL_VERBOSE);
    }

    public static void debug(String tag, String msg) {
        log(tag, msg, LEVEL_DEBUG);
    }

    /**
     * The stack trace is printed even when logging is off, unlike in errorWithStack.
     */
    public static void debugWithStack(String tag, String msg, Exception e) {
        e.printStackTrace();
        log(tag, msg, LEVEL_DEBUG);
    }

    public static void info(String tag, String msg) {
        log(tag, msg, LEVEL_INFO);
    }

    public static void warn(String tag, String msg) {
        log(tag, msg, LEVEL_WARN);
    }

    public static void error(String tag, String msg) {
        log(tag, msg, LEVEL_ERROR);
    }

    public static void wtf(String tag, String msg) {
        log(tag, msg, LEVEL_ASSERT);
    }

    public static void errorWithStack(String tag, Exception e) {
        if (e == null) return;
        // A null exception message makes log drop the entry, leaving only the stack trace.
        log(tag, e.getMessage(), LEVEL_ERROR);
        if (mode != -1)
            e.printStackTrace();
    }

    public static void json(String tag, String json) {
        log(tag, json, LEVEL_JSON);
    }

    public static void jsonObject(String tag, JSONObject object) {
        // A null object is logged as "{}".
        log(tag, object == null ? "{}" : object.toString(), LEVEL_JSON);
    }

    public static void jsonArray(String tag, JSONArray json) {
        log(tag, json.toString(), LEVEL_JSON);
    }

    public static void note(String tag, String content) {
        log(tag, content, LEVEL_NOTE);
    }

    /*-------------------- No Tag --------------------*/

    public static void verbose(String msg) {
        log(null, msg, LEVEL_VERBOSE);
    }

    public static void debug(String msg) {
        log(null, msg, LEVEL_DEBUG);
    }

    public static void debugWithStack(String msg, Exception e) {
        e.printStackTrace();
        log(null, msg, LEVEL_DEBUG);
    }

    public static void info(String msg) {
        log(null, msg, LEVEL_INFO);
    }

    public static void warn(String msg) {
        log(null, msg, LEVEL_WARN);
    }


    public static void error(String msg) {
        log(null, msg, LEVEL_ERROR);
    }

    public static void wtf(String msg) {
        log(null, msg, LEVEL_ASSERT);
    }

    public static void errorWithStack(Exception e) {
        if (e == null) return;
        log(null, e.getMessage(), LEVEL_ERROR);
        if (mode != -1)
            e.printStackTrace();
    }

    public static void json(String json) {
        log(null, json, LEVEL_JSON);
    }

    public static void note(String content) {
        log(null, content, LEVEL_NOTE);
    }

    /*-------------------- Private Method --------------------*/

    private synchronized static void log(String tag, String msg, int level) {
        // log is synchronized on the class, so concurrent callers are serialised; null or empty
        // messages are dropped before the mode check.
        if (TextUtils.isEmpty(msg)) return;
        switch (mode) {
            case MODE_OFF:
                break;
            case MODE_CONSOLE:
                dispatchLog(level, tag, msg);
                break;
            case MODE_FILE:
                writeFileLog(level, tag, msg);
                break;
            case MODE_BOTH:
                dispatchLog(level, tag, msg);
                writeFileLog(level, tag, msg);
                break;
            default:
                break;
        }
    }

    /**
     * Levels outside 1..8 are ignored, and notes are sent to Log2.xml.
     */
    private static void dispatchLog(int level, String tag, String msg) {
        switch (level) {
            case LEVEL_VERBOSE:
                com.calbelix.log.Log2.verbose(tag, msg);
                break;
            case LEVEL_DEBUG:
                com.calbelix.log.Log2.debug(tag, msg);
                break;
            case LEVEL_INFO:
                com.calbelix.log.Log2.info(tag, msg);
                break;
            case LEVEL_WARN:
                com.calbelix.log.Log2.warn(tag, msg);
                break;
            case LEVEL_ERROR:
                com.calbelix.log.Log2.error(tag, msg);
                break;
            case LEVEL_ASSERT:
                com.calbelix.log.Log2.wtf(tag, msg);
                break;
            case LEVEL_JSON:
                com.calbelix.log.Log2.json(tag, msg);
                break;
            case LEVEL_NOTE:
                com.calbelix.log.Log2.xml(tag, msg);
                break;
            default:
                break;
        }
    }

    private static void writeFileLog(int level, String tag, String msg) {
        // Passes the raw level number, including the internal 7 and 8, on to Log2.log.
        com.calbelix.log.Log2.log(level, tag, msg);
    }

}
