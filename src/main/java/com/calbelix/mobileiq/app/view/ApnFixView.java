package com.calbelix.mobileiq.app.view;

/**
 * The APN screen: APN lists arrive through onEvent and the fix result through showToast; the fix
 * dialog is asked for when the automatic fix cannot run.
 */
public interface ApnFixView extends BaseView {
    void showFixDialog();

    void showToast(int resId);
}
