/*
 * Builds the agent page URL once the connection reports progress, and posts it to the presenter's
 * UiHandler for loading. On completion it stops the controller and resets navigation.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;
import android.os.Message;

import com.calbelix.util.Logger;

class AssistUrlCallback extends AssistTestWebPresenter.Listener {

    final AssistTestWebPresenter presenter;

    AssistUrlCallback(AssistTestWebPresenter presenter) {
        presenter.super();
        this.presenter = presenter;
    }

    @Override
    public void onUpdate(int action, Bundle data) {
        if (presenter.isDestroyed()) {
            return;
        }

        // With serverUrl S, webDeviceId 7, operatorId 3 and sessionId abc, the result is
        // S?webdeviceid=7&operatorid=3&sessionid=abc; deviceInfo and userInfo must both be set.
        String params = "";
        params += "?webdeviceid=" + presenter.deviceInfo.webDeviceId;
        params += "&operatorid=" + presenter.deviceInfo.operatorId;
        params += "&sessionid=" + presenter.userInfo.sessionId;

        String url = presenter.serverUrl + params;

        // the session id is left out of the log
        Logger.debug(presenter.TAG, "Server url is " + presenter.serverUrl);
        Message.obtain(presenter.uiHandler, 0, url).sendToTarget();
    }

    @Override
    public void onComplete(int action, Bundle data) {
        if (presenter.isDestroyed()) {
            return;
        }
        presenter.controller.stop();
        presenter.view.resetNavigation();

        Message.obtain(presenter.uiHandler, 2, "").sendToTarget();
    }
}
