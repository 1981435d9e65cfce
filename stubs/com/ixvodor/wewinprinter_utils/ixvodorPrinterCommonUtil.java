package com.ixvodor.wewinprinter_utils;

import android.content.Context;

/**
 * Stand-in for the printer vendor SDK's context helper (a device SDK).
 */
public final class ixvodorPrinterCommonUtil {

    private ixvodorPrinterCommonUtil() {
    }

    public static Context getApplicationContext(Context context) {
        if (context == null || context.getApplicationContext() == null) {
            return context;
        }
        return context.getApplicationContext();
    }
}
