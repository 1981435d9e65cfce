package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.NumberPicker;

import com.calbelix.lang.LanguagePack;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.platformserver.PlatformServer;
import com.calbelix.update.DefaultUpdateActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Settings: choosing a server connects to it and is saved; a changed option is saved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class SettingActivityTest {

    private PlatformServer server;

    @After
    public void tearDown() {
        ModuleTiles.release(server);
    }

    @Test
    public void switchesTheServerAndSavesAnOption() throws Exception {
        server = PlatformServerSupport.start();
        IManager manager = IManager.ManagerHolder.requireInstance();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.content_view_container);

        Preference serverPref = settings.findPreference("defaultServer");
        serverPref.getOnPreferenceChangeListener().onPreferenceChange(serverPref, server.url());
        String connected = LanguagePack.getInstance().getText("Lang.NetClient.testsererConnected");
        assertTrue(PlatformServerSupport.idleUntil(() -> connected.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertEquals(server.url(), manager.getSettings().getString("defaultServer"));
        assertEquals(server.url(), manager.getBaseServerUrl());

        // An emptied maximum falls back to 100.
        Preference maxCount = settings.findPreference("failedReportDatabaseMaxCount");
        maxCount.getOnPreferenceChangeListener().onPreferenceChange(maxCount, "");
        assertEquals("100", manager.getSettings().getString("failedReportDatabaseMaxCount"));
        assertEquals("100", maxCount.getSummary());
    }

    @Test
    public void versionCheckOpensTheUpdateScreenForANewerVersion() throws Exception {
        server = PlatformServerSupport.start();
        PlatformServerSupport.connect(server);
        // installed: 1.1.0.0; the stand-in's store offers 1.2.0.0
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1.0.0";
        SettingActivity activity = ModuleTiles.open(SettingActivity.class, "Setting").get();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.content_view_container);

        // the row as the settings list binds it
        settings.findPreference("versionCheck").getView(null, settings.getListView())
                .findViewById(R.id.version_check_button).performClick();
        Intent[] update = new Intent[1];
        assertTrue(PlatformServerSupport.idleUntil(() -> (update[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(DefaultUpdateActivity.class.getName(), update[0].getComponent().getClassName());
    }

    @Test
    public void aSyncPeriodPickedInTheTimePickerIsSaved() {
        IManager manager = IManager.ManagerHolder.requireInstance();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.content_view_container);
        Preference period = settings.findPreference("failedReportDatabaseSyncPeriod");
        period.getOnPreferenceClickListener().onPreferenceClick(period);

        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) picker.findViewById(R.id.days)).setValue(1);
        ((NumberPicker) picker.findViewById(R.id.hours)).setValue(2);
        ((NumberPicker) picker.findViewById(R.id.minutes)).setValue(30);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(95_400_000L, manager.getSettings().getLong("failedReportDatabaseSyncPeriod", 0));
        assertEquals("1天2小时", period.getSummary());
    }
}
