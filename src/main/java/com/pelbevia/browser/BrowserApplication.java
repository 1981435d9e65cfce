package com.pelbevia.browser;

import android.view.View;

/**
 * Static holder that ScanActivity fills and WebViewActivity reads: the id of the page's scan request,
 * and the scan screen's marker view.
 */
public class BrowserApplication {

    private static String id;
    private static View view;

    public static String getId() {
        return id;
    }

    public static void setId(String id) {
        BrowserApplication.id = id;
    }

    public static void setView(View view) {
        BrowserApplication.view = view;
    }
}
