/*
 * Presenter for an app traffic view backed by a TrafficMonitorModel. onStart starts the model.
 * Each model notification is posted to the presenter's handler as message 1, and handleMessage2
 * forwards it to the view.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;
import android.os.Message;

import com.calbelix.mobileiq.app.contract2.ViewWithHost;
import com.calbelix.mobileiq.app.contract.TrafficPresenter;
import com.calbelix.mobileiq.app.model.TrafficMonitorModel;
import com.calbelix.mobileiq.app.view.AppTrafficView;
import com.calbelix.mobileiq.constants.TrafficKeys;

public class RegisterPresenter extends BasePresenter<AppTrafficView, TrafficPresenter>
        implements ViewWithHost, TrafficKeys {

    public RegisterPresenter(AppTrafficView view) {
        super(view, new TrafficMonitorModel());
    }

    @Override
    public void start() {
        getModel().start();
    }

    @Override
    public void onStart() {
        super.onStart();
        start();
    }

    @Override
    public void handleMessage2(Message msg) {
        switch (msg.what) {
            case 1: {
                AppTrafficView view = getView();
                // The view can be gone by the time the queued message runs, so it is checked for
                // null.
                if (view != null) {
                    view.onEvent((Bundle) msg.obj);
                }
            }
        }
    }

    @Override
    protected void onNotify(int status, Bundle data) {
        Message.obtain(getHandler(), 1, data).sendToTarget();
    }
}
