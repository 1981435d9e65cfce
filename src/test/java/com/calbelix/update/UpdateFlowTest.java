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
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.platformserver.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * The update check against the platform server stand-in's update store (stubs/platform-server/installers:
 * version 1.2.0.0, code 100200000). The installed version is set on the device in the a.b.c.d form
 * the check compares part by part.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> checkResults = new ArrayList<>();
    private PlatformServer server;

    /** FileProvider keeps the folders it resolved for the whole JVM, and each test has its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        PlatformServerSupport.close(server);
    }

    @Test
    public void newerVersionShowsTheDialogAndDownloadsTheApk() throws Exception {
        check(connect("1.1.0.0", 100100000, PlatformServerSupport.start()));
        assertTrue(checkResults.get(0).getBooleanExtra(UpdateConstants.EXTRA_HAS_LATEST_VERSION, false));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DefaultUpdateActivity.class.getName(), dialog.getComponent().getClassName());

        DefaultUpdateActivity screen = Robolectric.buildActivity(DefaultUpdateActivity.class, dialog).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.update_content)).getText().toString().contains("1.2.0.0.100200000"));
        screen.findViewById(R.id.update_ok).performClick();

        // The APK lands at the configured path; the install intent then opens it. The periodic
        // check may have opened the dialog once more before.
        Intent install = waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
        });
        File apk = new File(IManager.ManagerHolder.requireInstance().getUpdateManager().getConfig()
                .getConfigOrDefault(UpdateManager.UpdateConfig.DOWNLOAD_FILE_PATH, UpdateConstants.TEMP_APK_PATH));
        byte[] served = Files.readAllBytes(new File("stubs/platform-server/installers/mobileiq-1.2.0.0.apk").toPath());
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        // the installer gets the APK through the app's FileProvider, with read access granted
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", apk), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void equalVersionShowsNoDialog() throws Exception {
        check(connect("1.2.0.0", 100200000, PlatformServerSupport.start()));
        assertFalse(checkResults.get(0).getBooleanExtra(UpdateConstants.EXTRA_HAS_LATEST_VERSION, true));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unreachableStoreReportsTheFailedCheck() throws Exception {
        IManager manager = connect("1.1.0.0", 100100000, PlatformServerSupport.start());
        server.stop();
        check(manager);
        assertFalse(checkResults.get(0).getBooleanExtra(UpdateConstants.EXTRA_HAS_LATEST_VERSION, true));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void periodicCheckShowsTheDialogForAForcedUpgrade() throws Exception {
        // A copy of the server's data whose store marks the version as a forced upgrade.
        Path data = PlatformServerSupport.copyData();
        Path versions = data.resolve("installers/mobile-version.json");
        Files.write(versions, new String(Files.readAllBytes(versions), "UTF-8")
                .replace("\"forceUpgrade\": false", "\"forceUpgrade\": true").getBytes("UTF-8"));
        IManager manager = connect("1.1.0.0", 100100000, PlatformServer.start(0, data.toFile()));

        manager.initUpdate(Robolectric.buildActivity(Activity.class).setup().get());
        Intent dialog = waitFor(() -> shadowOf(app).getNextStartedActivity());
        DefaultUpdateActivity screen = Robolectric.buildActivity(DefaultUpdateActivity.class, dialog).setup().get();
        assertEquals(screen.getString(R.string.exit), ((TextView) screen.findViewById(R.id.update_cancel)).getText().toString());
    }

    private IManager connect(String versionName, int versionCode, PlatformServer platform) {
        server = platform;
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.versionName = versionName;
        installed.versionCode = versionCode;
        return PlatformServerSupport.connect(server);
    }

    /** Settings' version check, with the receiver Settings registers. */
    private void check(IManager manager) throws Exception {
        manager.initUpdate(Robolectric.buildActivity(Activity.class).setup().get());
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

    private static <T> T waitFor(Supplier<T> result) throws Exception {
        AtomicReference<T> value = new AtomicReference<>();
        assertTrue("timed out", PlatformServerSupport.idleUntil(() -> {
            value.set(result.get());
            return value.get() != null;
        }));
        return value.get();
    }
}
