/*
 * Presenter for a device login screen that shows a verification code image. refresh requests agent
 * info and a new image. onResult starts auto login (type 1) or normal login (type 2) with
 * VerifyLoginCallback, which on success starts the connection with VerifyStateCallback. The
 * callback classes post numbered messages to the presenter handler, and handleMessage2 maps them
 * onto DeviceView calls. onStop nulls the model and view, hence the isDestroyed checks.
 */
package com.calbelix.mobileiq.app.presenter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.calbelix.common.ResourceLoader;
import com.calbelix.mobileiq.app.ModelListener;
import com.calbelix.mobileiq.app.contract2.ViewWithHandle;
import com.calbelix.mobileiq.app.model.VerifyCodeModel;
import com.calbelix.mobileiq.app.view.DeviceView;
import com.calbelix.mobileiq.bean.LoginInfo;
import com.calbelix.mobileiq.constants.AgentKeys;
import com.calbelix.mobileiq.sdk.IManager.ManagerHolder;

/**
 * The model contract shares this class's simple name, so it is written fully qualified.
 */
public class VerifyCodePresenter extends BasePresenter<DeviceView, com.calbelix.mobileiq.app.contract.VerifyCodePresenter> implements ViewWithHandle, AgentKeys {

    static final String TAG = VerifyCodePresenter.class.getSimpleName();

    /**
     * Package-private so the callback classes in this package can call the model.
     */
    com.calbelix.mobileiq.app.contract.VerifyCodePresenter verifyModel;

    private DeviceView view;
    private Listener loginCallback = new VerifyLoginCallback(this);
    private Listener imageCallback = new VerifyImageCallback(this);

    /**
     * Package-private so VerifyLoginCallback can pass it to startConnect.
     */
    Listener stateCallback = new VerifyStateCallback(this);

    public VerifyCodePresenter(DeviceView view) {
        super(view, new VerifyCodeModel());
        this.view = view;
        verifyModel = getModel();
    }

    @Override
    public void refresh() {
        verifyModel.requestAgentInfo();
        requestImage();
    }

    @Override
    public void cancel() {
        verifyModel.markCancelled();
    }

    @Override
    public void onResult(int loginType, LoginInfo deviceInfo) {
        // Other login types are ignored.
        switch (loginType) {
            case 1:
                verifyModel.beginAutoLogin(ManagerHolder.requireInstance().getContext(), deviceInfo, loginCallback);
                break;
            case 2:
                verifyModel.beginLogin(ManagerHolder.requireInstance().getContext(), deviceInfo, loginCallback);
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        verifyModel = null;
        view = null;
    }

    @Override
    public void requestImage() {
        verifyModel.requestVerifyCode(imageCallback);
    }

    @Override
    protected void handleMessage2(Message msg) {
        if (isDestroyed()) {
            return;
        }

        switch (msg.what) {
            // Message 0 comes from VerifyImageCallback and carries the code image as a Bitmap;
            // messages 4, 5 and 6 come from VerifyLoginCallback, and 10 and 11 from
            // VerifyStateCallback.
            case 0:
                view.showQrCode((Bitmap) msg.obj);
                break;
            case 4:
                view.onAgentStarting((Bundle) msg.obj);
                break;
            case 5:
                view.onResult(3, (Bundle) msg.obj);
                break;
            case 6:
                Bundle data = new Bundle();
                // The incoming bundle is not used; the view receives a new one holding only the
                // localized network error text.
                data.putString("login_info", ResourceLoader.getString("network_error"));
                view.onResult(1, data);
                break;
            case 10:
                view.onError(7, null);
                break;
            case 11:
                view.onDetail(null);
                break;
        }
    }

    /**
     * No-op base so each callback overrides only the events it uses.
     */
    class Listener implements ModelListener.ResultCallback {
        @Override
        public void onUpdate(int status, Bundle data) {

        }

        @Override
        public void onFailure(int status, Bundle data) {

        }

        @Override
        public void onSuccess(int status, Bundle data) {

        }

        @Override
        public void onComplete(int status, Bundle data) {

        }
    }
}
