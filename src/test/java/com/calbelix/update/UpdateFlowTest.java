package com.calbelix.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.sdk.SdkTestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The update check as Settings' version check runs it (IManager.initUpdate, then startUpdateCheck),
 * against an update store on 127.0.0.1 that serves mobile-version.json and the APK.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private static final String STORE_PATH = "/data/installers/lastest/";
    private static final byte[] APK = "PK\u0003\u0004 mobileiq placeholder apk".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> checkResults = new ArrayList<>();
    private HttpServer store;

    @After
    public void tearDown() {
        SdkTestSupport.stopManager();
        UpdateManager.UpdateManagerFactory.resetInstance();
        if (store != null) store.stop(0);
    }

    @Test
    public void newerVersionShowsTheDialogAndDownloadsTheApk() throws Exception {
        check(startStore("9.9.9.9", 1));
        assertTrue(checkResults.get(0).getBooleanExtra(UpdateConstants.EXTRA_HAS_LATEST_VERSION, false));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DefaultUpdateActivity.class.getName(), dialog.getComponent().getClassName());

        DefaultUpdateActivity screen = Robolectric.buildActivity(DefaultUpdateActivity.class, dialog).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.update_content)).getText().toString().contains("9.9.9.9.1"));
        screen.findViewById(R.id.update_ok).performClick();

        // The APK lands at the configured path, then the install intent opens it.
        File apk = new File(IManager.ManagerHolder.requireInstance().getUpdateManager().getConfig()
                .getConfigOrDefault(UpdateManager.UpdateConfig.DOWNLOAD_FILE_PATH, UpdateConstants.TEMP_APK_PATH));
        Intent install = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void equalVersionShowsNoDialog() throws Exception {
        PackageInfo own = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        check(startStore(own.versionName, own.versionCode));
        assertFalse(checkResults.get(0).getBooleanExtra(UpdateConstants.EXTRA_HAS_LATEST_VERSION, true));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unreachableStoreReportsTheFailedCheck() throws Exception {
        String closed = startStore("9.9.9.9", 1);
        store.stop(0);
        store = null;
        check(closed);
        assertFalse(checkResults.get(0).getBooleanExtra(UpdateConstants.EXTRA_HAS_LATEST_VERSION, true));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private String startStore(String verName, int verCode) throws IOException {
        String versions = "[{\"platform\":\"android\",\"appname\":\"mobileiq\",\"verName\":\"" + verName
                + "\",\"verCode\":" + verCode + ",\"apkname\":\"mobileiq.apk\",\"forceUpgrade\":false}]";
        store = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        store.createContext(STORE_PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(STORE_PATH.length());
            byte[] body = name.equals("mobile-version.json") ? versions.getBytes(StandardCharsets.UTF_8)
                    : name.equals("mobileiq.apk") ? APK : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        store.start();
        return "http://127.0.0.1:" + store.getAddress().getPort();
    }

    /** Settings' version check: connected to the server, with the receiver Settings registers. */
    private void check(String server) throws Exception {
        IManager manager = SdkTestSupport.startManager();
        manager.setDefaultServer(server);
        manager.initUpdate(Robolectric.buildActivity(Activity.class).setup().get());
        manager.getServerSession().setBoolean("runtime_config_server_connection", true);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Settings' receiver reads the check's result only.
                if (UpdateConstants.CHECK_LATEST_VERSION_ACTION.equals(intent.getStringExtra("action"))) {
                    checkResults.add(intent);
                }
            }
        }, new IntentFilter(IManager.ACTION_CHECK_LATEST_VERSION), Context.RECEIVER_NOT_EXPORTED);
        manager.startUpdateCheck();
        waitFor(() -> checkResults.isEmpty() ? null : checkResults);
    }

    private static <T> T waitFor(Callable<T> result) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.call();
            if (value != null) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
