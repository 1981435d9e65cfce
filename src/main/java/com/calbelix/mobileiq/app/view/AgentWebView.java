package com.calbelix.mobileiq.app.view;

/**
 * The assist-test web page: loads the address the presenter builds; errors arrive through
 * showToast.
 */
public interface AgentWebView extends BaseView {
    void resetNavigation();

    void loadUrl(String url);
}
