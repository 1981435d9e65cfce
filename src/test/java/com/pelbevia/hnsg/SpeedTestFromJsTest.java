package com.pelbevia.hnsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.activity.SDKSpeedTestActivity;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.mobileiq.sdk.SpeedTestSdk;
import com.calbelix.mobileiq.strategy.StrategyManager;
import com.calbelix.platformserver.PlatformServer;
import com.calbelix.util.CommonUtils2;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * FlagSecure.startSpeedTestStr from JS: the SDK's speed-test screen runs against the platform server stand-in (over
 * TLS, as the SDK forces https) and its reference agents, and its result reaches JS as "TestSpeed". Closing the screen
 * releases the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestFromJsTest {
    private MainActivity activity;
    private FlagSecureModule module;
    private ReactContext reactContext;
    private PlatformServer server;
    private ShadowActivity.IntentForResult started;
    private ActivityController<SDKSpeedTestActivity> controller;

    @Before
    public void startAppAndFindTheModule() throws Exception {
        // The start button spins without end: frames run only as the clock advances.
        ShadowChoreographer.setPaused(true);
        // A device has storage and a Wi-Fi scan has run (the report's device stats and access points). The SDK's
        // context is the application CommonUtils2 found first, which in a suite may be an earlier test's.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 400);
        for (Context context : new Context[]{RuntimeEnvironment.getApplication(), CommonUtils2.getApplication()}) {
            shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactInstanceManager instanceManager =
                ((MainApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        reactContext = instanceManager.getCurrentReactContext();
        module = (FlagSecureModule) HnsgStart.module(instanceManager, "FlagSecure");
        server = PlatformServerSupport.start();
    }

    @After
    public void releaseTheSdk() throws Exception {
        SpeedTestSdk.release();
        assertTrue("released", run(() -> IManager.ManagerHolder.requireInstance() == null));
        server.stop();
    }

    @Test
    public void speedTestRunsAndItsValuesReachJsAsTestSpeed() throws Exception {
        SDKSpeedTestActivity screen = open(server.httpsUrl().replace("https://", ""));
        screen.findViewById(R.id.test_control_btn).performClick();
        assertTrue("result set", run(() -> shadowOf(screen).getResultCode() == 222));
        Intent result = shadowOf(screen).getResultIntent();
        long down = result.getLongExtra("down", -1);
        long up = result.getLongExtra("up", -1);
        assertTrue(down > 0 && up > 0);
        // The result carries bytes per second, the screen bits per second.
        assertEquals(StrategyManager.SpeedFormatter.formatSpeedValue(down * 8), text(screen, R.id.downValue));
        assertEquals(StrategyManager.SpeedFormatter.formatSpeedValue(up * 8), text(screen, R.id.uploadValue));
        assertTrue(text(screen, R.id.test_serial_id).matches("\\d+"));

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), result);
        Map<String, Object> event = lastEvent("TestSpeed");
        assertEquals(String.valueOf(down), event.get("down"));
        assertEquals(String.valueOf(up), event.get("up"));
        assertEquals(text(screen, R.id.delayValue) + "ms", event.get("avgDelay"));
        assertEquals(text(screen, R.id.packetLoss) + "%", event.get("lossPercent"));
        assertEquals(text(screen, R.id.packetJitter), event.get("avgJitter"));

        // the closed screen's end releases the SDK, and the host app (this test's process) goes on. The SDK
        // listens on the application CommonUtils2 found first, which in a suite may be an earlier test's.
        controller.pause().stop().destroy();
        if (CommonUtils2.getApplication() != screen.getApplication()) {
            Method destroyed = Application.class.getDeclaredMethod("dispatchActivityDestroyed", Activity.class);
            destroyed.setAccessible(true);
            destroyed.invoke(CommonUtils2.getApplication(), screen);
        }
        assertTrue("released", run(() -> IManager.ManagerHolder.requireInstance() == null));
    }

    @Test
    public void anUnreachableServerShowsTheReinitDialog() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SDKSpeedTestActivity screen = open("127.0.0.1:" + closedPort);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.calbelix_dialog_message_reinit),
                shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(screen).getResultIntent());
    }

    /** Calls startSpeedTestStr as JS does, builds the screen MainActivity started, and waits for the SDK's set-up. */
    private SDKSpeedTestActivity open(String address) throws Exception {
        module.startSpeedTestStr(address, "13800000000");
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(222, started.requestCode);
        controller = Robolectric.buildActivity(SDKSpeedTestActivity.class, started.intent).setup();
        SDKSpeedTestActivity screen = controller.get();
        Dialog initialising = ShadowDialog.getLatestDialog();
        assertTrue("set up", run(() -> !initialising.isShowing()));
        return screen;
    }

    /** Runs the main looper, advancing its clock, until the condition holds (at most 60 s). */
    private static boolean run(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private static String text(SDKSpeedTestActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Map<String, Object> lastEvent(String name) {
        for (int i = reactContext.getJSCalls().size() - 1; i >= 0; i--) {
            Object[] call = reactContext.getJSCalls().get(i);
            if (name.equals(call[0])) {
                return ((ReadableMap) call[1]).toHashMap();
            }
        }
        throw new AssertionError("no " + name + " emitted");
    }
}
