/*
 * Runs a login flow for a web agent page and hands URLs and toasts to an AgentWebView. A login
 * result of type 2, or an onFinish call, leads through startLogin to controller.requestLogin. The
 * model's type 2 result then calls login, which starts beginLogin with AssistLoginCallback; that
 * callback's update starts the connection with AssistUrlCallback to build the page URL. Every view
 * call is posted to UiHandler as message 0 (load URL) or 1 (toast). onStop nulls view and
 * controller, so the callbacks and the handler check isDestroyed first.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.contract2.WebAgentPresenter;
import com.calbelix.mobileiq.app.contract.ApnController;
import com.calbelix.mobileiq.app.model.AssistTestLoginModelImpl;
import com.calbelix.mobileiq.app.view.AgentWebView;
import com.calbelix.mobileiq.bean.LoginInfo;
import com.calbelix.mobileiq.constants.ExtendedAgentKeys;
import com.calbelix.util.Logger;

public class AssistTestWebPresenter extends BasePresenter<AgentWebView, ApnController>
        implements WebAgentPresenter, ExtendedAgentKeys {

    String TAG = "AssistTestWebFragmentPresenter";
    String serverUrl = "";


    LoginInfo userInfo;
    LoginInfo deviceInfo;

    /**
     * A Handler made with the no-argument constructor binds to the constructing thread's Looper,
     * so the presenter must be created on a thread that has one.
     */
    UiHandler uiHandler = new UiHandler();
    Listener urlCallback = new AssistUrlCallback(this);
    private Listener loginCallback = new AssistLoginCallback(this);

    /**
     * Kept alongside the base class's getView and getModel; onStop sets both to null.
     */
    AgentWebView view;
    ApnController controller;

    public AssistTestWebPresenter(AgentWebView view) {
        super(view, new AssistTestLoginModelImpl());
        this.view = view;
        this.controller = getModel();
    }

    @Override
    public void refresh() {
        controller.requestAgentInfo();
    }

    @Override
    public void cancel() {
        controller.markCancelled();
    }

    @Override
    public void onResult(int loginType, LoginInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        // A null deviceInfo fails here with NullPointerException; only type 2 goes on to log in.
        this.deviceInfo.loginType = loginType;
        switch (loginType) {
            case 2:
                startLogin();
                break;
        }
    }

    private void startLogin() {
        // Both branches post a blank URL load first; only complete credentials continue to
        // requestLogin.
        if (userInfo == null || TextUtils.isEmpty(userInfo.account) || TextUtils.isEmpty(userInfo.password)) {
            Message.obtain(uiHandler, 0, "").sendToTarget();
            return;
        }

        Message.obtain(uiHandler, 0, "").sendToTarget();
        controller.requestLogin(userInfo);
    }

    @Override
    public void onFinish(ResultCallback callback) {
        // The callback argument is not used. After stopping, a fresh LoginInfo is passed as type
        // 2, which replaces deviceInfo and retries the login with the stored user info.
        controller.stop();
        view.resetNavigation();
        onResult(2, new LoginInfo());
    }

    @Override
    public void reload() {
        Message.obtain(uiHandler, 0, "").sendToTarget();
    }

    @Override
    public String getServerUrl() {
        return serverUrl;
    }

    @Override
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public void setUserInfo(LoginInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public void onStop() {
        controller.stop();
        view.resetNavigation();
        super.onStop();
        // Callbacks and handler messages that arrive later check isDestroyed before using these
        // fields.
        controller = null;
        view = null;
        Logger.debug(TAG, TAG + " destroyed");
    }

    @Override
    protected void onResult(int type, Bundle data) {
        if (isDestroyed()) {
            return;
        }

        switch (type) {
            case 2:
                // Uses the deviceInfo stored by the last onResult(int, LoginInfo); if none was
                // stored, login throws NullPointerException.
                login(deviceInfo);
                break;
        }
    }

    private void login(LoginInfo info) {
        Message.obtain(uiHandler, 0, "").sendToTarget();
        deviceInfo = info;
        // Stamps the current serverUrl onto the device info sent with the login.
        deviceInfo.serverUrl = serverUrl;

        controller.beginLogin(MobileIQApplication.getInstance(), deviceInfo, loginCallback);
    }

    @Override
    protected void onFinished(int action, Bundle data) {
        if (isDestroyed()) {
            return;
        }

        switch (action) {
            case 3:
                controller.stop();
                view.resetNavigation();
                Message.obtain(uiHandler, 0, "").sendToTarget();
                break;
        }
    }

    /**
     * No-op ResultCallback base, so each callback subclass overrides only the events it handles.
     */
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

    class UiHandler extends Handler {
        private UiHandler() {
        }

        public void handleMessage(Message msg) {
            if (isDestroyed()) {
                return;
            }

            switch (msg.what) {
                case 0:
                    view.loadUrl((String) msg.obj);
                    break;
                case 1:
                    view.showToast((String) msg.obj);
                    break;
            }
        }
    }
}
