package com.calbelix.log;

import android.util.Log;

/**
 * The box lines printed above and below a grouped (json or xml) log entry.
 */
class LogGroup {

    static void printBorder(String tag, boolean top) {
        if (top) {
            Log.d(tag, "╔═══════════════════════════════════════════════════════════════════════════════════════");
        } else {
            Log.d(tag, "╚═══════════════════════════════════════════════════════════════════════════════════════");
        }
    }
}
