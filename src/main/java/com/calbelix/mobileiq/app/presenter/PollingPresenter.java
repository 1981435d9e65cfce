/*
 * Polls device network, system and traffic info once a second and forwards each reply to the scan
 * view. onRestore posts the polling runnable to the presenter's handler, and the runnable then
 * reschedules itself until the presenter is destroyed or onStop removes it. Model notifications 0,
 * 1 and 2 go straight to the view's onEvent.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;

import com.calbelix.mobileiq.app.contract.ViewModel;
import com.calbelix.mobileiq.app.model.DeviceStatusModel;
import com.calbelix.mobileiq.app.contract2.ViewWithCallback;
import com.calbelix.mobileiq.app.view.ScanView;

public class PollingPresenter extends BasePresenter<ScanView, ViewModel> implements ViewWithCallback {
    private static final long POLL_INTERVAL_MS = 1000;

    public PollingPresenter(ScanView view) {
        super(view, new DeviceStatusModel());
    }

    @Override
    public void onRestore(Bundle savedInstanceState) {
        // A second call before onStop posts the runnable again, giving two polling chains;
        // removeCallbacks in stopPolling clears every pending post of it.
        getHandler().post(pollRunnable);
        super.onRestore(savedInstanceState);
    }

    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning here, before rescheduling, is what ends the chain once the presenter is
            // destroyed.
            if (isDestroyed())
                return;
            pollOnce();
            getHandler().postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    @Override
    public void onStop() {
        // Removing callbacks before the base onStop keeps a pending poll from firing after the
        // stop.
        stopPolling();
        super.onStop();
    }

    private void pollOnce() {
        getModel().requestNetworkInfo();
        getModel().requestSystemInfo();
        getModel().requestTrafficInfo();
    }

    private void stopPolling() {
        getHandler().removeCallbacks(pollRunnable);
    }

    @Override
    protected void onNotify(int what, Bundle bundle) {
        // Replies that arrive after destruction are dropped rather than sent to a view that may be
        // gone.
        if (isDestroyed())
            return;
        switch (what) {
            case 0:
            case 1:
            case 2:
                getView().onEvent(bundle);
                break;
        }
    }

}
