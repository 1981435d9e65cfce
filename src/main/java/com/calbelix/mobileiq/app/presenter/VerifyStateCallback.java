/*
 * Connection state callback: an update posts message 11, which calls the view's onDetail.
 * Completion stops the model and posts message 10, which shows error 7.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;

class VerifyStateCallback extends VerifyCodePresenter.Listener {

    final VerifyCodePresenter presenter;

    VerifyStateCallback(VerifyCodePresenter presenter) {
        presenter.super();
        this.presenter = presenter;
    }

    @Override
    public void onUpdate(int status, Bundle data) {
        if (presenter.isDestroyed()) {
            return;
        }
        presenter.getHandler().sendEmptyMessage(11);
    }

    @Override
    public void onComplete(int status, Bundle data) {
        if (presenter.isDestroyed()) {
            return;
        }
        presenter.verifyModel.stop();
        presenter.getHandler().sendEmptyMessage(10);
    }
}
