package com.pelbevia.browser.manager;

import android.webkit.WebView;

import com.qmuiteam.qmui.widget.webview.QMUIWebViewBridgeHandler;

/**
 * The page's JS bridge: QMUI's message queue protocol (QMUIWebviewBridge.js), with the commands and their
 * handling left to the subclass.
 */
public abstract class WebViewBridgeHandler extends QMUIWebViewBridgeHandler {

    public WebViewBridgeHandler(WebView webView) {
        super(webView);
    }
}
