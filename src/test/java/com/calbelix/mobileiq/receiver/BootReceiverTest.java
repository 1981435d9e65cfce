package com.calbelix.mobileiq.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.calbelix.mobileiq.app.activity.WelcomeActivity;
import com.calbelix.preference.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @After
    public void tearDown() {
        Preferences.PreferenceFactory.closeAll();
    }

    @Test
    public void bootStartsTheMainScreenOnlyWithTheAutoStartSettingOn() {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

        // Sent as the system does: the manifest's receiver takes it.
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        Preferences.PreferenceFactory.get(app, "settings").putBoolean("isSystemAutoSetChecked", true);
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.calbelix.mobileiq.MAIN", started.getAction());
        assertTrue(started.hasCategory("com.calbelix.mobileiq.DEFAULT"));
        assertTrue(started.getBooleanExtra("system_boot", false));
        // An implicit start reaches only activities that take the default category as well.
        assertEquals(WelcomeActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }
}
