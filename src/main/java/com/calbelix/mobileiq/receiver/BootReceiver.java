/*
 * Handles a received broadcast, described in its class comment as the boot broadcast. If the
 * "isSystemAutoSetChecked" flag in the "settings" preferences is true, it starts this app's MAIN
 * activity with a system_boot extra; otherwise it only logs.
 */
package com.calbelix.mobileiq.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calbelix.preference.Preferences;
import com.calbelix.util.Logger;

/**
 * DESC: 此部分广播用于监听开机启动
 */

public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = "BootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		// The default of false means that a flag never saved leaves the app unstarted.
		boolean isBoot = Preferences.PreferenceFactory.get(context, "settings").getBoolean(
				"isSystemAutoSetChecked", false);

		if (isBoot) {
			Intent bootIntent = new Intent(
					"com.calbelix.mobileiq.MAIN");
			bootIntent.addCategory("com.calbelix.mobileiq.DEFAULT");
			bootIntent.putExtra("system_boot", true);
			// A receiver's context is not an activity, so the start needs a new task.
			bootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Limiting the intent to this package keeps the custom action from resolving to
			// another app's activity.
			bootIntent.setPackage(context.getPackageName());
			context.startActivity(bootIntent);

			Logger.debug(TAG, "Booting application from booting receiver!");
		} else {
			Logger.debug(TAG, "System booted!");
		}

	}
}
