/*
 * Login presenter that can also fetch a verification code, delivered through the callback it is
 * given.
 */
package com.calbelix.mobileiq.app.contract;

import com.calbelix.mobileiq.app.ModelListener;

public interface VerifyCodePresenter extends ApnPresenter {

    void requestVerifyCode(ModelListener.ResultCallback callback);
}
