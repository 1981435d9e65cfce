package com.calbelix.mobileiq.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagerHolderTest {

    @After
    public void tearDown() {
        SdkTestSupport.stopManager();
    }

    @Test
    public void getInstanceBuildsTheManagerWithItsServices() {
        IManager manager = SdkTestSupport.startManager();

        assertTrue(manager instanceof ManagerImpl);
        assertTrue(manager.getToolUtils() != null && manager.getServerSession() != null
                && manager.getTestAgent() != null && manager.getSystemManager() != null);
        assertNotNull(manager.getFailedReportDao());
        assertEquals("http://127.0.0.1:28080", manager.getApplicationManager().getConfig().getDefaultServer());
        // initConfig read the raw url mappers: a path key resolves against the base server.
        manager.setDefaultServer("http://127.0.0.1:28080");
        assertEquals("http://127.0.0.1:28080/login", manager.getServerSession().getUrl("url_user_login"));
    }
}
