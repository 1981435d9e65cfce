/*
 * Registers the agent with a 30-second deadline: reset shows a progress state, posts
 * timeoutRunnable and registers ResetCallback with the model. A non-empty success result arrives
 * as message 14, cancels the timeout and passes the data to the view. If the timeout fires first,
 * the page shows a reset toast, stops the model and finishes. onStop nulls view and model, and the
 * timeout checks isDestroyed first.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;
import android.os.Message;

import com.calbelix.common.ResourceLoader;
import com.calbelix.lang.LanguagePack;
import com.calbelix.mobileiq.app.contract2.ViewWithToggle;
import com.calbelix.mobileiq.app.contract.ModelController;
import com.calbelix.mobileiq.app.model.AssistTestStatusModel;
import com.calbelix.mobileiq.app.view.AssistView;
import com.calbelix.mobileiq.bean.TrafficMonitor;
import com.calbelix.mobileiq.constants.AgentKeys;

public class ResetPresenter extends BasePresenter<AssistView, ModelController>
        implements ViewWithToggle, AgentKeys {

    private AssistView view;
    private ModelController model;

    private Listener resetCallback = new ResetCallback(this);
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDestroyed()) {
                return;
            }

            view.showToast(ResourceLoader.getString("server_reset_info"));
            // Progress state 5 is shown on both the timeout path and the success path.
            view.showProgress(5, null);
            model.stop();
            view.finishPage();
        }
    };

    public ResetPresenter(AssistView view) {
        super(view, new AssistTestStatusModel());
        this.view = view;
        this.model = getModel();
    }

    @Override
    public void reset(boolean byUser) {
        // Only a user-triggered reset zeroes the traffic counters, records a new start time and
        // clears model data.
        if (byUser) {
            TrafficMonitor.resetRxBytes();
            TrafficMonitor.resetTxBytes();
            TrafficMonitor.recordStartTime();
            model.clearData();
        }
        String str = LanguagePack.getInstance().getText("Lang.AppModule.ASSIST_TEST.registeringAgent");
        view.showProgress(6, str);
        // 30000 ms is 30 seconds. Calling reset again posts another copy, and removeCallbacks in
        // message 14 clears all pending copies.
        getHandler().postDelayed(timeoutRunnable, 30000);

        model.registerCallback(resetCallback);
    }

    @Override
    public void start() {
        // start only stops the model; registration is done by reset and onStart.
        model.stop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers the same callback on each start, not only from reset.
        model.registerCallback(resetCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        model.stopStatusUpdates();
    }

    @Override
    protected void handleMessage2(Message msg) {
        switch (msg.what) {
            case 14:
                getHandler().removeCallbacks(timeoutRunnable);
                Bundle data = (Bundle) msg.obj;
                view.onEvent(data);
                view.showProgress(5, null);
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        view = null;
        model = null;
    }

    class Listener implements ResultCallback {
        @Override
        public void onSuccess(int action, Bundle data) {

        }

        @Override
        public void onFailure(int action, Bundle data) {

        }

        @Override
        public void onUpdate(int action, Bundle data) {

        }

        @Override
        public void onComplete(int action, Bundle data) {

        }
    }
}
