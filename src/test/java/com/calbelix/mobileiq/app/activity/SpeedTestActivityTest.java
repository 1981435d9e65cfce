package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.platformserver.PlatformServer;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The speed test screen, opened from its tile: download, upload and ping against the stand-in's reference agent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class SpeedTestActivityTest {

    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = PlatformServerSupport.start();
        PlatformServerSupport.connect(server);
        // a phone's Wi-Fi scan has run (the report lists the access points seen)
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<>());
    }

    @After
    public void tearDown() {
        // MobileIQApplication.onTerminate closes the manager.
        server.stop();
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            if (PlatformServerSupport.idleUntil(condition)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void speedTestShowsSpeedsAndSerialNumber() throws Exception {
        SpeedTestActivity screen = ModuleTiles.open(SpeedTestActivity.class, "SpeedTest").get();
        screen.findViewById(R.id.test_control_btn).performClick();
        AlertDialog account = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (account != null && account.isShowing()) {
            account.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        }
        TextView serial = screen.findViewById(R.id.test_serial_id);
        assertTrue("serial shown", await(() -> serial.getVisibility() == View.VISIBLE));
        assertTrue(serial.getText().toString().matches("\\d+"));
        assertNotEquals("-", ((TextView) screen.findViewById(R.id.downValue)).getText().toString());
        assertNotEquals("-", ((TextView) screen.findViewById(R.id.uploadValue)).getText().toString());
    }
}
