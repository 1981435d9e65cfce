package com.calbelix.mobileiq.resource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.activity.WelcomeActivity;
import com.calbelix.mobileiq.sdk.IManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/** The MobileIQ app's own application, which builds the SDK manager as it starts and closes it in onTerminate. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class TaskBarNotificationTest {

    @Test
    public void settingShowsTheOngoingNotificationThatOpensWelcomeAndTurningItOffCancelsIt() {
        MobileIQApplication app = MobileIQApplication.getInstance();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        IManager.ManagerHolder.requireInstance().getSettings().putBoolean("isSystemTaskBarSetChecked", true);

        TaskBarNotification.showNotification();
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.task_bar_info), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.FLAG_ONGOING_EVENT, shown.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        IManager.ManagerHolder.requireInstance().getSettings().putBoolean("isSystemTaskBarSetChecked", false);
        TaskBarNotification.updateNotification(false);
        assertEquals(0, notifications.size());
    }
}
