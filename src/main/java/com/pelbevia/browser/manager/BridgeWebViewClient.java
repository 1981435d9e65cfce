package com.pelbevia.browser.manager;

import com.qmuiteam.qmui.widget.webview.QMUIBridgeWebViewClient;

/**
 * WebViewClient that injects the bridge script when a page finishes and hands the bridge's
 * "has message" URLs to the WebViewBridgeHandler; other URLs go to onShouldOverrideUrlLoading.
 */
public class BridgeWebViewClient extends QMUIBridgeWebViewClient {

    public BridgeWebViewClient(boolean needDispatchSafeAreaInset, boolean disableVideoFullscreenBtnAlways,
                               WebViewBridgeHandler webViewBridgeHandler) {
        super(needDispatchSafeAreaInset, disableVideoFullscreenBtnAlways, webViewBridgeHandler);
    }
}
