package com.calbelix.common;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {

    @Test
    public void loadsStringsFromThePackagedAssets() {
        ResourceLoader.getInstance().load(RuntimeEnvironment.getApplication());

        assertEquals("网关", ResourceLoader.getString("gateway"));
        assertEquals("", ResourceLoader.getString(""));
    }
}
