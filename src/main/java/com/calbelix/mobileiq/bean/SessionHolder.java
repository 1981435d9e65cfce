/*
 * Groups a context, login details and a result callback as public fields.
 */
package com.calbelix.mobileiq.bean;

import android.content.Context;

import com.calbelix.mobileiq.app.ModelListener;

public class SessionHolder {
	public Context context;
	public LoginInfo loginInfo;
	public ModelListener.ResultCallback listener;
}
