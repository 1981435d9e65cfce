package com.calbelix.mobileiq.app.contract;

import android.content.Context;

import com.calbelix.mobileiq.app.Controller;
import com.calbelix.mobileiq.app.ModelListener;
import com.calbelix.mobileiq.bean.LoginInfo;

/**
 * Login calls take a Context and a ResultCallback on each call. the login result is reported with a
 * Context.
 */
public interface ApnPresenter
        extends Controller, ModelBase {
    public void reportLoginSuccess(Context context);
    void beginLogin(Context context, LoginInfo loginInfo, ModelListener.ResultCallback callback);
    void loginWith(Context context, String apnName, LoginInfo loginInfo, ModelListener.ResultCallback callback);

    void startConnect(ModelListener.ResultCallback callback);

    void requestLogin(LoginInfo loginInfo);

    public void reportLoginFailure(Context context);

    public void beginAutoLogin(Context context, LoginInfo loginInfo, ModelListener.ResultCallback callback);

    public void markCancelled();

    public void requestAgentInfo();
}
