/*
 * Forwards a new verification code image from the model to the presenter handler as message 0,
 * unless the presenter is destroyed.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;
import android.os.Message;

class VerifyImageCallback extends VerifyCodePresenter.Listener {

    final VerifyCodePresenter presenter;

    VerifyImageCallback(VerifyCodePresenter presenter) {
        presenter.super();
        this.presenter = presenter;
    }

    @Override
    public void onUpdate(int status, Bundle data) {
        if (!presenter.isDestroyed()) {
            // handleMessage2 casts this value to Bitmap.
            Message.obtain(presenter.getHandler(), 0, data.getParcelable("key_verify_code_image")).sendToTarget();
        }
    }
}
