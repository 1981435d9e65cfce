package com.calbelix.mobileiq.app.contract2;

import android.os.Bundle;

import com.calbelix.mobileiq.app.view.ProgressView;

/**
 * A status contract that attaches a ProgressView; state moves through Bundles in onSave and
 * onLoad.
 */
public interface ViewWithStatus extends BaseView {
    void start();
    void updateStatus(int type, long arg);
    void attachView(ProgressView progress);
    void restoreState(Bundle savedInstanceState);

    boolean isRunning();

    void onSave(Bundle outState);
    void onLoad(Bundle savedInstanceState);

    Bundle getState();

}
