/*
 * Hosts one AssistTestWebFragment and lets it consume back presses before the activity closes. The
 * fragment is looked up in assist_web_container first, so after recreation the restored instance
 * is reused rather than a second copy being added.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.AssistTestWebFragment;
import com.calbelix.mobileiq.sdk.IManager;

public class AssistTestWebActivity extends BaseActivity {
	private AssistTestWebFragment tempFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_assist_web);

		MobileIQApplication.getInstance().activities.add(this);

		FragmentManager fragmentManager = getFragmentManager();
		tempFragment = (AssistTestWebFragment) fragmentManager.findFragmentById(R.id.assist_web_container);
		if (tempFragment == null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			tempFragment = new AssistTestWebFragment();
			transaction.add(R.id.assist_web_container, tempFragment);
			transaction.commit();
		}
		IManager.ManagerHolder.requireInstance().validateEnvironment();

	}

	@Override
	public void onBackPressed() {
		boolean flag = false;
		// handleBackPressed returns true when the fragment dealt with the key itself; only a false
		// result finishes the activity, and super.onBackPressed is not called.
		flag = tempFragment.handleBackPressed();

		if (!flag)
			finish();
	}

	@Override
	protected void onDestroy() {
		MobileIQApplication.getInstance().activities.remove(this);
		super.onDestroy();
	}

}
