package com.zenritor.network.sdk.quality;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenritor.network.sdk.bean.TestPosition;
import com.zenritor.network.sdk.util.WiFiUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetectorsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sets the connection (channel 6) and the scan list a router test reads. */
    public static void setWifi(Context context, int rssi) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setSSID("design");
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setLinkSpeed(144);
        shadowOf(info).setFrequency(2437);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("design", "02:00:00:00:00:01", "", -40, 2437), // own AP
                ShadowScanResult.newInstance("a", "02:00:00:00:00:02", "", -50, 2437),      // same channel
                ShadowScanResult.newInstance("b", "02:00:00:00:00:03", "", -60, 2422),      // channel 3
                ShadowScanResult.newInstance("c", "02:00:00:00:00:04", "", -60, 2462),      // channel 11: 5 apart
                ShadowScanResult.newInstance("d", "02:00:00:00:00:05", "", -80, 2432),      // too weak
                ShadowScanResult.newInstance("e", "02:00:00:00:00:06", "", -40, 5180)));    // other band
    }

    private static JsonObject json(TestPosition position) {
        return new Gson().toJsonTree(position).getAsJsonObject();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    @Test
    public void routerReadsConnectionAndCountsNearbySignals() {
        setWifi(app, -60);
        TestPosition position = new TestPosition();
        new RouterDetector(new WiFiUtil(app)).checkRouterInfo(app, position);

        JsonObject p = json(position);
        assertEquals("02:00:00:00:00:01", p.get("mac").getAsString());
        assertEquals(-60, position.getFieldStrength());
        assertEquals("6", p.get("channel").getAsString());
        assertEquals("144", p.get("bandwidth").getAsString());
        assertEquals(2, position.getAdjacentChannelInterference());
        assertEquals("良", p.get("ciJudge").getAsString());
        assertEquals("2", lastBroadcast("WifiService").getStringExtra("adjacentChannelInterference"));
    }

    /**
     * The OS refuses 255.255.255.255 at once, before any packet (EACCES for ICMP, ENETUNREACH for the TCP
     * probe), so it stands for a target that does not answer.
     */
    @Test
    public void unreachableTargetShowsAsLoss() {
        String configured = System.getProperty("zenritor.ping.hosts");
        System.setProperty("zenritor.ping.hosts", "255.255.255.255");
        try {
            TestPosition position = new TestPosition();
            new PingDetector(app, position).run();

            assertEquals(100f, position.getPackageLoss(), 0f);
            assertEquals("差", json(position).get("plJudge").getAsString());
            assertEquals("差", json(position).get("pdJudge").getAsString());
            assertEquals("100.0", lastBroadcast("WifiService").getStringExtra("packageLoss"));
        } finally {
            System.setProperty("zenritor.ping.hosts", configured);
        }
    }
}
