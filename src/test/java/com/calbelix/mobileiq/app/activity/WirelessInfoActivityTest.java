package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelix.common.ResourceLoader;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.sdk.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class WirelessInfoActivityTest {

    private static ScanResult ap(String ssid, int frequency, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "02:00:00:00:00:0" + ssid.length();
        result.frequency = frequency;
        result.level = level;
        result.capabilities = "[WPA2-PSK-CCMP]";
        return result;
    }

    @Test
    public void showsTheCellInfoAndTheScannedAccessPoints() throws Exception {
        IManager manager = SdkTestSupport.startManager();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        Shadows.shadowOf(wifi).setScanResults(Arrays.asList(ap("office", 2437, -50), ap("lab-5g", 5180, -70)));

        Activity activity = ModuleTiles.open(WirelessInfoActivity.class, "WirelessInfo").get();
        // No server joined: the screen's environment check (validateEnvironment) says so.
        assertEquals(ResourceLoader.getString("server_reset_info"), ShadowToast.getTextOfLatestToast());
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();

        ListView list = activity.findViewById(R.id.ap_list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("office", ((TextView) row.findViewById(R.id.item_ssidAndBssid)).getText().toString());
        assertEquals("6", ((TextView) row.findViewById(R.id.channel)).getText().toString());
        assertEquals("-50 dBm", ((TextView) row.findViewById(R.id.rssi)).getText().toString());
        // the cell part: the tracking area "lac-cellId" and the station signal
        String tracking = ((TextView) activity.findViewById(R.id.currentTeleohony)).getText().toString();
        assertTrue(tracking, tracking.matches("-?\\d+--?\\d+"));
        String signal = ((TextView) activity.findViewById(R.id.station_singal_id)).getText().toString();
        assertTrue(signal, signal.matches("-?\\d+ dbm"));
    }
}
