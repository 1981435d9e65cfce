/*
 * Login callback for AssistTestWebPresenter. A progress update starts the connection, using the
 * presenter's urlCallback to build the web URL. Completion stops the controller, resets navigation
 * and loads a blank URL, and adds a network error toast when the action is 1.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;
import android.os.Message;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;

class AssistLoginCallback extends AssistTestWebPresenter.Listener {

    final AssistTestWebPresenter presenter;

    AssistLoginCallback(AssistTestWebPresenter presenter) {
        // Listener is an inner class, so its superclass constructor needs the enclosing presenter
        // instance.
        presenter.super();
        this.presenter = presenter;
    }

    @Override
    public void onUpdate(int action, Bundle data) {
        if (presenter.isDestroyed()) {
            return;
        }
        presenter.controller.startConnect(presenter.urlCallback);
    }

    @Override
    public void onComplete(int action, Bundle data) {
        if (presenter.isDestroyed()) {
            return;
        }

        presenter.controller.stop();
        presenter.view.resetNavigation();

        Message.obtain(presenter.uiHandler, 0, "").sendToTarget();

        if (action == 1) {
            String message = MobileIQApplication.getInstance().getString(R.string.network_error);
            Message.obtain(presenter.uiHandler, 1, message).sendToTarget();
        }
    }
}
