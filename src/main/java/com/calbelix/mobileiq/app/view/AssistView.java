package com.calbelix.mobileiq.app.view;

/**
 * The assist-test status page: agent status bundles arrive through onEvent, progress states with
 * a text through showProgress, and finishPage closes the page after a registration timeout.
 */
public interface AssistView extends BaseView {
    void showProgress(int state, String text);

    void finishPage();
}
