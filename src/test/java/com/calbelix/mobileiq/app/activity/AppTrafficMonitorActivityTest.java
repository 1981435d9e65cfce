package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.mobileiq.sdk.SdkTestSupport;
import com.calbelix.util.CommonUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class AppTrafficMonitorActivityTest {

    @Test
    public void trafficScreenShowsTheDeviceTotals() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(3 * 1024 * 1024);
        ShadowTrafficStats.setTotalTxBytes(1024 * 1024);
        SdkTestSupport.startManager();
        Activity activity = ModuleTiles.open(AppTrafficMonitorActivity.class, "AppTrafficMonitor").get();

        TextView total = activity.findViewById(R.id.tv_all);
        assertTrue(PlatformServerSupport.idleUntil(() -> !"-".equals(total.getText().toString())
                && total.getText().length() > 0));
        assertEquals(CommonUtils2.formatRate(4L * 1024 * 1024, true, true), total.getText().toString());
    }
}
