/*
 * Success callback for ResetPresenter: a non-empty result bundle is posted as message 14, while an
 * empty one is dropped and leaves the timeout armed.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;
import android.os.Message;

class ResetCallback extends ResetPresenter.Listener {

    final ResetPresenter presenter;

    ResetCallback(ResetPresenter presenter) {
        presenter.super();
        this.presenter = presenter;
    }

    @Override
    public void onSuccess(int action, Bundle data) {
        if (!data.isEmpty()) {
            Message.obtain(presenter.getHandler(), 14, data).sendToTarget();
        }
    }
}
