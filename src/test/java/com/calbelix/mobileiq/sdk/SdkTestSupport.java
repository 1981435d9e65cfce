package com.calbelix.mobileiq.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK manager on the test application, as the application's onCreate does. Tests using
 * it run with ShadowAgent (the native agent cannot load on the JVM).
 */
public class SdkTestSupport {

    public static IManager startManager() {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric's device reports no memory; a real one always does.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        return IManager.ManagerHolder.getInstance(app);
    }

    public static void stopManager() {
        IManager manager = IManager.ManagerHolder.requireInstance();
        if (manager != null) manager.close();
    }
}
