package com.calbelix.common;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Robolectric's device reports no memory at all (SystemManager divides by the total); this one
 * reports 2 GiB, half of it free, unless a test sets other values.
 */
@Implements(ActivityManager.class)
public class ShadowDeviceMemory extends ShadowActivityManager {

    @Implementation(minSdk = 34)
    @Override
    protected void getMemoryInfoU(ActivityManager.MemoryInfo outInfo) {
        super.getMemoryInfoU(outInfo);
        if (outInfo.totalMem == 0) {
            outInfo.totalMem = 2L << 30;
            outInfo.availMem = 1L << 30;
        }
    }
}
