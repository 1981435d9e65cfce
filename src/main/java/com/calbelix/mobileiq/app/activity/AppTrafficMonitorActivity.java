/*
 * Shows an AppTrafficMonitorFragment in the shared container layout and keeps the activity in the
 * application's activities collection for its lifetime.
 */
package com.calbelix.mobileiq.app.activity;

import android.os.Bundle;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.AppTrafficMonitorFragment;

/**
 * App flux monitor
 * 
 */
public class AppTrafficMonitorActivity extends BaseActivity {
	private final String TAG = AppTrafficMonitorActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the transaction, because replace targets
		// content_view_container, which exists only once this layout is inflated.
		setContentView(R.layout.fragment_content_activity);
		// 添加Fragment
		getFragmentManager().beginTransaction().replace(R.id.content_view_container, new AppTrafficMonitorFragment())
				.commit();
		// 将当前activity放入到队列中
		MobileIQApplication.getInstance().activities.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MobileIQApplication.getInstance().activities.remove(this);
	}
}
