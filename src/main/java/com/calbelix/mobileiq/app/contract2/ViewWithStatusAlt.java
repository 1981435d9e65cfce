package com.calbelix.mobileiq.app.contract2;

import android.os.Bundle;

import com.calbelix.mobileiq.app.view.DiagnoseView;

/**
 * Attaches a DiagnoseView object, which is different
 * from {@link ViewWithStatus}
 */
public interface ViewWithStatusAlt extends BaseView {
    void start();
    void updateStatus(int type, long arg);
    /**
     * Declares the same methods as ViewWithStatus, with only a different attachView parameter
     * type, so neither interface extends the other.
     */
    void attachView(DiagnoseView progress);
    void restoreState(Bundle savedInstanceState);

    boolean isRunning();

    void onSave(Bundle outState);
    void onLoad(Bundle savedInstanceState);

    Bundle getState();
}
