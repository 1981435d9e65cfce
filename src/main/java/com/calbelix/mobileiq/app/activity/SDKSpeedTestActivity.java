/*
 * Shows a SpeedTestHenanFragment as the full content of a screen without a title bar, and exposes
 * the newest instance through a static field.
 */
package com.calbelix.mobileiq.app.activity;

import android.os.Bundle;
import android.view.Window;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.fragment.SpeedTestHenanFragment;

public class SDKSpeedTestActivity extends BaseActivity {
	/**
	 * Holds the most recently created instance; cleared when that instance is destroyed.
	 */
	public static SDKSpeedTestActivity instance;
	
	protected SpeedTestHenanFragment speedTestFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		initContent();
	}
	
	protected void initContent() {
		// Android requires the window feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_content_activity);
		speedTestFragment = new SpeedTestHenanFragment();
		getFragmentManager().beginTransaction().replace(R.id.content_view_container, speedTestFragment).commit();
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
	}
	
	@Override
	protected void onDestroy() {
		// The field is cleared only if it still refers to this instance, so an older instance
		// being destroyed cannot clear a newer one's reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
