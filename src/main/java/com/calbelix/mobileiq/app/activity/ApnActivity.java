/*
 * Hosts an ApnFixFragment inside the shared single-container layout, and keeps the activity in the
 * application's activities collection from onCreate until onDestroy, so it is listed there only
 * while alive.
 */
package com.calbelix.mobileiq.app.activity;

import android.os.Bundle;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.ApnFixFragment;

public class ApnActivity extends BaseActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_content_activity);

		// 添加Fragment
		getFragmentManager().beginTransaction().replace(R.id.content_view_container, new ApnFixFragment()).commit();
		
		MobileIQApplication.getInstance().activities.add(this);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		MobileIQApplication.getInstance().activities.remove(this);
	}

}
