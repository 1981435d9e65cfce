/*
 * Picks the first assist-test screen from the test agent's registration state: a registered server
 * gets AssistTestFragment, otherwise the login fragment is shown. After committing that fragment
 * it asks the manager to validate the environment. The activity stays registered in the
 * application's activities collection between onCreate and onDestroy.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.AssistTestFragment;
import com.calbelix.mobileiq.app.fragment.AssistTestLoginFragment;
import com.calbelix.mobileiq.sdk.IManager;

public class AssistTestActivity extends Activity {
	private final String TAG = "AssistTestActivity";

	public IntentFilter intentFilter;
	public BroadcastReceiver receiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_content_activity);

		MobileIQApplication.getInstance().activities.add(this);

		boolean isServerRegistered = IManager.ManagerHolder.requireInstance().getTestAgent().isServerRegistered();
		Fragment f = null;

		// Using replace rather than add means any fragment already in the container, such as one
		// restored after recreation, is swapped for the one chosen here.
		if (isServerRegistered) {
			f = new AssistTestFragment();
		} else {
			f = new AssistTestLoginFragment();
		}

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.content_view_container, f);
		ft.commit();
		IManager.ManagerHolder.requireInstance().validateEnvironment();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		MobileIQApplication.getInstance().activities.remove(this);
	}

}
