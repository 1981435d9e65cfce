/*
 * Handles login outcomes for VerifyCodePresenter. An update reports success, starts the connection
 * with the state callback and posts message 4. Completion reports failure and picks a message by
 * status.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;
import android.os.Message;

import com.calbelix.mobileiq.sdk.IManager.ManagerHolder;
import com.calbelix.util.Logger;

class VerifyLoginCallback extends VerifyCodePresenter.Listener {

    final VerifyCodePresenter presenter;

    VerifyLoginCallback(VerifyCodePresenter presenter) {
        presenter.super();
        this.presenter = presenter;
    }

    @Override
    public void onUpdate(int status, Bundle data) {
        if (presenter.isDestroyed()) {
            return;
        }
        presenter.verifyModel.reportLoginSuccess(ManagerHolder.requireInstance().getContext());
        presenter.verifyModel.startConnect(presenter.stateCallback);
        Message.obtain(presenter.getHandler(), 4, data).sendToTarget();
    }

    @Override
    public void onComplete(int status, Bundle data) {
        if (presenter.isDestroyed()) {
            return;
        }
        presenter.verifyModel.reportLoginFailure(ManagerHolder.requireInstance().getContext());

        // Status 0 is only logged; status 1 becomes message 6, shown as a network error; any other
        // status becomes message 5, which passes the data to the view as result 3.
        switch (status) {
            case 0:
                Logger.debug(VerifyCodePresenter.TAG, "login to server failed, data is " + data);
                break;
            case 1:
                Message.obtain(presenter.getHandler(), 6, data).sendToTarget();
                break;
            default:
                Message.obtain(presenter.getHandler(), 5, data).sendToTarget();
                break;
        }
    }
}
