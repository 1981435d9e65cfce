/*
 * Presenter that passes start and stop to an ApnFixModel and turns its notifications into view
 * calls. Notification action 1 forwards the bundle, action 2 shows a toast, and finish action 3
 * opens the fix dialog. Other actions are ignored.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;

import com.calbelix.common.ResourceLoader;
import com.calbelix.mobileiq.app.contract.ServiceController;
import com.calbelix.mobileiq.app.contract2.ViewSimple;
import com.calbelix.mobileiq.app.model.ApnFixModel;
import com.calbelix.mobileiq.app.view.ApnFixView;
import com.calbelix.mobileiq.constants.ApnKeys;

public class ApnFixPresenter extends BasePresenter<ApnFixView, ServiceController>
        implements ViewSimple, ApnKeys {

    public ApnFixPresenter(ApnFixView view) {
        super(view, new ApnFixModel());
    }

    @Override
    public void start() {
        getModel().start();
    }

    @Override
    public void stop() {
        getModel().stop();
    }

    @Override
    protected void onNotify(int action, Bundle data) {
        switch (action) {
            case 1:
                getView().onEvent(data);
                break;
            case 2:
                // The bundle holds a resource key, which ResourceLoader resolves to display text;
                // a missing key falls back to the empty string.
                String message = data.getString("key_update_apn_fix_result", "");
                getView().showToast(ResourceLoader.getString(message));
                break;
        }
    }

    @Override
    protected void onFinished(int action, Bundle data) {
        switch (action) {
            case 3:
                getView().showFixDialog();
                break;
        }
    }
}
