/*
 * Main screen holding a MainGridFragment. initView inflates the container and starts the manager's
 * update check. It then reuses a fragment restored in the container or adds a new one, and
 * publishes the activity through the static instance field; onDestroy clears that field only if it
 * still points here. New intents are forwarded to the fragment, and the first back press goes to
 * the base class's logout handling.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.MainGridFragment;
import com.calbelix.mobileiq.resource.GpsHelper;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.util.Logger;

public class MainGridActivity extends BaseActivity {
	private static final String TAG = "MainGridActivity";

	public static Activity instance = null;

	protected MainGridFragment gridFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
	}

	protected void initView() {
		setContentView(R.layout.fragment_content_activity);
		IManager.ManagerHolder.requireInstance().initUpdate(this);

		this.gridFragment = (MainGridFragment) getFragmentManager().findFragmentById(R.id.content_view_container);
		if (gridFragment == null) {
			this.gridFragment = new MainGridFragment();
			// 添加Fragment
			getFragmentManager().beginTransaction().add(R.id.content_view_container, gridFragment).commit();
		}
		MobileIQApplication.getInstance().activities.add(this);
		IManager.ManagerHolder.requireInstance().validateEnvironment();
		instance = this;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		gridFragment.refreshAccount(intent);

		Logger.info(TAG, "MainGridActivity onNewIntent");
	}

	@Override
	public void onStart() {
		super.onStart();

		// GPS is checked only before the application reports itself initialized, and only when the
		// stored isSystemOpenGpsSetChecked setting is true; it defaults to false.
		if (!MobileIQApplication.initialized) {
			boolean checkedToSetting = IManager.ManagerHolder.requireInstance().getSettings().getBoolean("isSystemOpenGpsSetChecked", false);
			if (checkedToSetting)
				GpsHelper.checkGpsEnabled(this);
		}
	}

	@Override
	protected void onDestroy() {
		MobileIQApplication.getInstance().activities.remove(this);
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int repeatCnt = event.getRepeatCount();
			// Only the initial back press reaches onBackPressedLogout, and auto-repeats while the
			// key is held return false. super.onKeyDown is never called, so the activity's default
			// back handling is not started here.
			if (repeatCnt == 0)
				return onBackPressedLogout();
		}

		return false;
	}

}
