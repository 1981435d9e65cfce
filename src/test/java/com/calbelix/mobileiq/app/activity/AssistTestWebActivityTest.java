package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.platformserver.PlatformServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The web modules of the main grid open their pages from the platform server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class AssistTestWebActivityTest {
    private PlatformServer server;
    private IManager manager;

    @Before
    public void setUp() throws Exception {
        server = PlatformServerSupport.start();
        manager = PlatformServerSupport.connect(server);
    }

    @After
    public void tearDown() {
        manager.getTestAgent().shutdownFromServer();
        server.stop();
    }

    /** The page the stand-in serves at url. */
    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The device logs in by its IMSI, its agent registers, and the portal opens with the ids that gives. */
    @Test
    public void portalOpensWithTheDevicesIds() throws Exception {
        PlatformServerSupport.pointAgent(manager, server);
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSubscriberId("460001234567890");
        Activity activity = ModuleTiles.open(AssistTestWebActivity.class, "AssistTestWeb").get();
        WebView web = activity.findViewById(R.id.web_view);
        assertTrue(PlatformServerSupport.idleUntil(() -> !shadowOf(web).getLastLoadedUrl().isEmpty()));
        String deviceId = server.agents().get(0).get("deviceId").getAsString();
        // the session is the one the manager account's login opened
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.matches(Pattern.quote(server.url() + "/web/assist.html?webdeviceid=" + deviceId
                + "&operatorid=460001234567890&sessionid=") + "\\w+"));
        assertTrue(manager.getTestAgent().isServerRegistered());
        assertTrue(fetch(url).contains("<title>Assist test</title>"));
    }

    @Test
    public void htmlPagerOpensTheModulesPage() throws Exception {
        Activity activity = ModuleTiles.open(HtmlPagerActivity.class, "HtmlPager").get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.url() + "/web/help.html", url);
        assertTrue(fetch(url).contains("<title>Help</title>"));
    }
}
