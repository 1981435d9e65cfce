/*
 * Shows or removes the app's ongoing status-bar notification, which opens WelcomeActivity when
 * tapped. showNotification obeys the isSystemTaskBarSetChecked setting, while
 * updateNotification(true) shows the notification regardless. Posting and cancelling both use
 * NOTIFICATION_ID, so a new post replaces the old one and cancelNotification removes it.
 */
package com.calbelix.mobileiq.resource;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.activity.WelcomeActivity;
import com.calbelix.mobileiq.sdk.IManager;

/**
 * DESC: 用于显示或取消最小化状态栏
 */

public class TaskBarNotification {

	private static final int NOTIFICATION_ID = 1024 * 1024; // 用于通知唯一标识

	public static void cancelNotification() {
		NotificationManager nm = (NotificationManager) MobileIQApplication
				.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}

	public static void showNotification() {
		updateNotification(false);
	}

	public static void updateNotification(boolean forceDisplay) {

		// When not forced, a false or missing setting cancels any shown notification and returns
		// before anything is built.
		if (!forceDisplay) {

			boolean isHide = IManager.ManagerHolder.requireInstance()
					.getSettings()
					.getBoolean("isSystemTaskBarSetChecked", false);

			if (!isHide) {
				cancelNotification();
				return;
			}

		}

		// The launcher action and category with NEW_TASK and RESET_TASK_IF_NEEDED make a tap act
		// like opening the app from the home screen.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(MobileIQApplication.getInstance(),
				WelcomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// 若系统版本大于等于4.1，使用Notification；否则，使用SystemManager
		if (Build.VERSION.SDK_INT >= 16) {
			// FLAG_IMMUTABLE stops whoever holds the PendingIntent from filling in or changing the
			// wrapped intent.
			@SuppressWarnings("deprecation")
			Notification n = new Notification.Builder(
					MobileIQApplication.getInstance())
					.setSmallIcon(R.drawable.ic_launcher)
					.setTicker(
							MobileIQApplication.getInstance().getString(
									R.string.app_name))
					.setWhen(System.currentTimeMillis())
					.setOngoing(true)
					.setContentTitle(
							MobileIQApplication.getInstance().getString(
									R.string.app_name))
					.setContentText(
							MobileIQApplication.getInstance().getString(
									R.string.task_bar_info))
					.setContentIntent(
							PendingIntent.getActivity(MobileIQApplication
									.getInstance(), 0, intent, PendingIntent.FLAG_IMMUTABLE)).build();
			NotificationManager nm = (NotificationManager) MobileIQApplication
					.getInstance().getSystemService(
							Context.NOTIFICATION_SERVICE);
			nm.notify(NOTIFICATION_ID, n);
		} else {
			// Below API 16, Notification.Builder.build is unavailable, so display goes to
			// SystemManager with the same text and intent.
			SystemManager.getInstance().showNotification(
					MobileIQApplication.getInstance().getString(
							R.string.task_bar_info),
					MobileIQApplication.getInstance(), intent, true);
		}
	}
}
