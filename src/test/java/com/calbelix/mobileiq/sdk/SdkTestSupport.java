package com.calbelix.mobileiq.sdk;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK manager on the test application, as MobileIQApplication.onCreate does, and
 * closes it after the test.
 */
public class SdkTestSupport {

    public static IManager startManager() {
        return IManager.ManagerHolder.getInstance(RuntimeEnvironment.getApplication());
    }

    public static void stopManager() {
        IManager manager = IManager.ManagerHolder.requireInstance();
        if (manager != null) manager.close();
    }
}
