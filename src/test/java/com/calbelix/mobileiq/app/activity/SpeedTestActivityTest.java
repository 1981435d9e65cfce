package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.contract2.ViewRegistry;
import com.calbelix.mobileiq.room.dao.FailedReportDao;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.mobileiq.task.ServerSessionConfig;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The speed test screen, opened from its tile: download, upload and ping against the stand-in's reference agent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class SpeedTestActivityTest {

    @Rule
    public final ModuleTiles.Server stand = new ModuleTiles.Server();

    @Before
    public void setUp() {
        // a phone's Wi-Fi scan has run (the report lists the access points seen)
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<>());
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            if (PlatformServerSupport.idleUntil(condition)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the screen from its tile and starts the test (force start in the account dialog). */
    private static SpeedTestActivity start() {
        return start(ModuleTiles.open(SpeedTestActivity.class, "SpeedTest").get());
    }

    private static SpeedTestActivity start(SpeedTestActivity screen) {
        screen.findViewById(R.id.test_control_btn).performClick();
        AlertDialog account = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (account != null && account.isShowing()) {
            account.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        }
        return screen;
    }

    @Test
    public void speedTestShowsSpeedsAndSerialNumber() throws Exception {
        SpeedTestActivity screen = start();
        TextView serial = screen.findViewById(R.id.test_serial_id);
        assertTrue("serial shown", await(() -> serial.getVisibility() == View.VISIBLE));
        assertTrue(serial.getText().toString().matches("\\d+"));
        assertNotEquals("-", ((TextView) screen.findViewById(R.id.downValue)).getText().toString());
        assertNotEquals("-", ((TextView) screen.findViewById(R.id.uploadValue)).getText().toString());
    }

    @Test
    public void aBandwidthTooLargeIsRefusedInTheAccountDialog() throws Exception {
        // a foreign server: the test button asks for the account and bandwidth first
        IManager.ManagerHolder.requireInstance().getApplicationManager().setConfig("{\"base\":{\"serverType\":2},"
                + "\"module\":{\"package\":\"com.calbelix.mobileiq.app.activity\",\"items\":["
                + "{\"name\":\"SpeedTest\",\"enable\":true,\"activity\":\".SpeedTestActivity\"}]}}");
        SpeedTestActivity screen = ModuleTiles.open(SpeedTestActivity.class, "SpeedTest").get();
        screen.findViewById(R.id.test_control_btn).performClick();
        AlertDialog account = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) account.findViewById(R.id.bandwidth_username)).setText("u");
        ((EditText) account.findViewById(R.id.bandwidth)).setText("99999999999999999999");
        account.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.error_input_bandwidth_info), ShadowToast.getTextOfLatestToast());
        // no test starts
        Thread.sleep(1500);
        PlatformServerSupport.idleUntil(() -> true);
        assertEquals(screen.getString(R.string.begin_test), ((TextView) screen.findViewById(R.id.test_control_btn)).getText().toString());
    }

    @Test
    public void theServersWeightIsOfferedAndReported() throws Exception {
        // the server's speedTestResultCorrect property, as loadCustomizeProperties keeps it by name
        JSONObject correct = new JSONObject().put("enable", true).put("name", "Line").put("items", new JSONArray()
                .put(new JSONObject().put("type", "weight").put("displayName", "Half").put("name", "half").put("weight", 0.5)));
        IManager.ManagerHolder.requireInstance().getServerSession().setConfig("server_customize_properties",
                new JSONObject().put("speedTestResultCorrect", new JSONObject().put("config", correct.toString())));
        SpeedTestActivity screen = start();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_speed_weight).getVisibility());
        assertEquals("Line", ((TextView) screen.findViewById(R.id.tv_speed_weight_title)).getText().toString());
        assertTrue("reported", await(() -> !stand.server.reports().isEmpty()));
        String detailed = stand.server.reports().get(0).getAsJsonObject("item").getAsJsonObject("result")
                .getAsJsonObject("detailedResults").get("speedWeight").getAsString();
        assertEquals("{\"half\":0.5}", detailed);
    }

    @Test
    public void cancelStopsTheRunningTest() throws Exception {
        SpeedTestActivity screen = start();
        TextView down = screen.findViewById(R.id.downValue);
        assertTrue("download running", await(() -> !"-".equals(down.getText().toString())));
        screen.findViewById(R.id.test_control_btn).performClick();
        String cancelled = screen.getString(R.string.speed_test_cancel);
        assertTrue(await(() -> cancelled.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // no later phase runs: nothing is shown or reported after the cancel
        Thread.sleep(1500);
        PlatformServerSupport.idleUntil(() -> true);
        assertEquals("-", down.getText().toString());
        assertEquals("-", ((TextView) screen.findViewById(R.id.uploadValue)).getText().toString());
        assertEquals(0, stand.server.reports().size());
    }

    @Test
    public void aTestLeftInTheBackgroundEndsOnTheNextScreen() throws Exception {
        IManager.ManagerHolder.requireInstance().getSettings().putBoolean("isSystemBackgroundTest", true);
        try {
            ActivityController<SpeedTestActivity> first = ModuleTiles.open(SpeedTestActivity.class, "SpeedTest");
            TextView down = start(first.get()).findViewById(R.id.downValue);
            assertTrue("download running", await(() -> !"-".equals(down.getText().toString())));
            first.get().onBackPressed();
            first.pause().stop().destroy();
            assertEquals(first.get().getString(R.string.alert_testing_in_background), ShadowToast.getTextOfLatestToast());

            SpeedTestActivity next = ModuleTiles.open(SpeedTestActivity.class, "SpeedTest").get();
            TextView serial = next.findViewById(R.id.test_serial_id);
            assertTrue("serial shown", await(() -> serial.getVisibility() == View.VISIBLE));
            assertTrue("reported", await(() -> stand.server.reports().size() == 1));
        } finally {
            ViewRegistry.getInstance().clear();
            IManager.ManagerHolder.requireInstance().getSettings().putBoolean("isSystemBackgroundTest", false);
        }
    }

    private static void setReportServer(String url) throws Exception {
        ServerSessionConfig config = IManager.ManagerHolder.requireInstance().getServerSession().getConfigStore();
        JSONObject distribute = config.getServerConfig(ServerSessionConfig.KEY_SERVER_CONFIG_DISTRIBUTE);
        config.putServerConfig(ServerSessionConfig.KEY_SERVER_CONFIG_DISTRIBUTE, distribute.put("foreignServerUrl", url).toString());
    }

    @Test
    public void failedReportIsStoredAndResent() throws Exception {
        // the report server (the foreign server of the distribute config) is a closed port
        try (ServerSocket socket = new ServerSocket(0)) {
            setReportServer("http://127.0.0.1:" + socket.getLocalPort());
        }
        SpeedTestActivity screen = start();
        assertTrue("retry dialog", await(() -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing()
                && screen.getString(R.string.report_failed_tip).equals(
                        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString())));
        FailedReportDao stored = IManager.ManagerHolder.requireInstance().getFailedReportDao();
        assertEquals(1, stored.allRecords().size());

        setReportServer(stand.server.url());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView serial = screen.findViewById(R.id.test_serial_id);
        assertTrue("serial shown", await(() -> serial.getVisibility() == View.VISIBLE));
        assertEquals(1, stand.server.reports().size());
        assertTrue(stored.allRecords().isEmpty());
    }
}
