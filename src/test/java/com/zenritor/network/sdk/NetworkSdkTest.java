package com.zenritor.network.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenritor.network.sdk.quality.DetectorsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopbackUpload.SentBytes.class)
public class NetworkSdkTest {

    /** The calls FlagSecure's setNetworkInfo and launcNetWorkDesign make, and the result MainActivity reads. */
    @Test
    public void designScreenReturnsReportWithMeasuresAndNetworkInfo() throws Exception {
        System.setProperty("zenritor.ping.hosts", "127.0.0.1");
        LoopbackUpload server = new LoopbackUpload();
        String configured = System.getProperty("zenritor.upload.url");
        System.setProperty("zenritor.upload.url", server.url());
        try {
            DetectorsTest.setWifi(RuntimeEnvironment.getApplication(), -58);
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            HashMap<String, String> custom = new HashMap<>();
            custom.put("id", "7");
            custom.put("name", "Li");
            custom.put("phone", "13800000000");
            NetworkSdk.getInstance().setNetworkInfo(custom);
            HashMap fromJs = new HashMap();
            fromJs.put("address", "Room 3");
            NetworkSdk.getInstance().setNetworkInfo(fromJs);
            NetworkSdk.getInstance().launchNetworkDesign(host);

            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            assertEquals(9875, started.requestCode);
            Activity screen = Robolectric.buildActivity(NetworkDesignActivity.class, started.intent).setup().get();
            long end = System.currentTimeMillis() + 20000;
            while (!screen.isFinishing() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }

            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            JsonObject report = JsonParser.parseString(shadowOf(screen).getResultIntent().getStringExtra("report"))
                    .getAsJsonObject();
            JsonObject info = report.getAsJsonObject("networkInfo");
            assertEquals("Li", info.get("name").getAsString());
            assertEquals("Room 3", info.get("address").getAsString());
            JsonObject position = report.getAsJsonObject("testPosition");
            assertEquals(0f, position.get("packageLoss").getAsFloat(), 0f);
            assertTrue(position.get("pingDelay").getAsFloat() >= 0);
            assertEquals("优", position.get("plJudge").getAsString());
            assertEquals(-58, position.get("fieldStrength").getAsInt());
            assertEquals(server.url(), position.get("uploadSpeedUrl").getAsString());
            assertTrue(position.get("downloadUpload").getAsFloat() > 0);
            assertTrue(position.get("maxUploadSpeed").getAsFloat() > 0);
        } finally {
            server.stop();
            System.setProperty("zenritor.upload.url", configured);
        }
    }
}
