/*
 * Base fragment that gives empty versions of the BaseView callbacks, with onAction returning null,
 * so subclasses override only the ones they need.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.Fragment;
import android.os.Bundle;

import com.calbelix.mobileiq.app.ModelListener;
import com.calbelix.mobileiq.app.view.BaseView;

public abstract class BasicFragmentView extends Fragment implements BaseView {

	@Override
	public Object onAction(int event, Bundle extra) {
		return null;
	}

	@Override
	public void onResult(ModelListener.ResultCallback resultCallback, int result,
			Bundle extra) {
		
	}

	@Override
	public void onStatus(int state, String description) {
		
	}

	@Override
	public void onEvent(Bundle event) {

	}

	@Override
	public void showToast(String info) {
	}
}
