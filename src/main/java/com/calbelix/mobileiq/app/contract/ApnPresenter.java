package com.calbelix.mobileiq.app.contract;

import android.content.Context;

import com.calbelix.mobileiq.app.Controller;
import com.calbelix.mobileiq.app.ModelListener;
import com.calbelix.mobileiq.bean.LoginInfo;

/**
 * Login calls take a Context and a ResultCallback on each call. attach and detach bracket use with
 * a Context.
 */
public interface ApnPresenter
        extends Controller, ModelBase {
    public void attach(Context context);
    void beginLogin(Context context, LoginInfo loginInfo, ModelListener.ResultCallback callback);
    void loginWith(Context context, String apnName, LoginInfo loginInfo, ModelListener.ResultCallback callback);

    void fetchApnInfo(ModelListener.ResultCallback callback);

    void requestLogin(LoginInfo loginInfo);

    public void detach(Context context);

    public void autoLogin(Context context, LoginInfo loginInfo, ModelListener.ResultCallback callback);

    public void fixApn();

    public void refresh();
}
