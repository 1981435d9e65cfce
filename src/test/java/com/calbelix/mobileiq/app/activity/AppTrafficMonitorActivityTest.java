package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.net.TrafficStats;
import android.os.Debug;
import android.widget.TextView;

import com.calbelix.common.ShadowDeviceMemory;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.mobileiq.sdk.SdkTestSupport;
import com.calbelix.util.CommonUtils2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class,
        shadows = {AppTrafficMonitorActivityTest.ProcessMemory.class, AppTrafficMonitorActivityTest.UidTraffic.class})
public class AppTrafficMonitorActivityTest {

    /** The device's per-process memory (Robolectric has none): private dirty kB by pid. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowDeviceMemory {
        static final Map<Integer, Integer> PRIVATE_DIRTY_KB = new HashMap<>();

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].dalvikPrivateDirty = PRIVATE_DIRTY_KB.getOrDefault(pids[i], 0);
            }
            return infos;
        }
    }

    /** The device's per-app traffic counters (Robolectric has none): bytes by uid. */
    @Implements(TrafficStats.class)
    public static class UidTraffic extends ShadowTrafficStats {
        static final Map<Integer, Long> RX = new HashMap<>();
        static final Map<Integer, Long> TX = new HashMap<>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return RX.getOrDefault(uid, -1L);
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return TX.getOrDefault(uid, -1L);
        }
    }

    private final File ps = new File(System.getenv("DEVICE_STATE"), "ps");

    @After
    public void tearDown() {
        ps.delete();
        ProcessMemory.PRIVATE_DIRTY_KB.clear();
        UidTraffic.RX.clear();
        UidTraffic.TX.clear();
    }

    @Test
    public void trafficScreenShowsTheDeviceTotalsAndThisAppsCpuMemoryAndTraffic() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(3 * 1024 * 1024);
        ShadowTrafficStats.setTotalTxBytes(1024 * 1024);
        int uid = RuntimeEnvironment.getApplication().getApplicationInfo().uid;
        UidTraffic.RX.put(uid, 5L * 1024 * 1024);
        UidTraffic.TX.put(uid, 2L * 1024 * 1024);
        // The device's process table: a system process, then this app's process.
        ps.getParentFile().mkdirs();
        Files.write(ps.toPath(), Arrays.asList(
                "system    501   1     1100000 90000 7  20 0 0 0 fg ffffffff 00000000 S system_server (u:90, s:40)",
                "u0_a52    4242  301   1200000 60000 3  20 0 0 0 fg ffffffff 00000000 S "
                        + RuntimeEnvironment.getApplication().getPackageName() + " (u:5, s:2)"));
        ProcessMemory.PRIVATE_DIRTY_KB.put(501, 9000);
        ProcessMemory.PRIVATE_DIRTY_KB.put(4242, 2048);
        SdkTestSupport.startManager();
        Activity activity = ModuleTiles.open(AppTrafficMonitorActivity.class, "AppTrafficMonitor").get();

        TextView total = activity.findViewById(R.id.tv_all);
        TextView cpu = activity.findViewById(R.id.tv_phone_cpu);
        assertTrue(PlatformServerSupport.idleUntil(() -> !"-".equals(total.getText().toString())
                && total.getText().length() > 0 && "CPU:3%".equals(cpu.getText().toString())));
        assertEquals(CommonUtils2.formatRate(4L * 1024 * 1024, true, true), total.getText().toString());
        assertEquals(CommonUtils2.formatRate(2048 * 1024, false, true),
                ((TextView) activity.findViewById(R.id.tv_phone_memory)).getText().toString());
        // this app's traffic, from the device's per-app counters
        TextView down = activity.findViewById(R.id.recieve_traffic);
        String fiveMb = CommonUtils2.formatRate(5L * 1024 * 1024, true, true);
        assertTrue(PlatformServerSupport.idleUntil(() -> fiveMb.equals(down.getText().toString())));
        assertEquals(CommonUtils2.formatRate(2L * 1024 * 1024, true, true),
                ((TextView) activity.findViewById(R.id.through_traffic)).getText().toString());
    }

    @Test
    public void aLongProcessTableIsReadToItsEnd() throws Exception {
        // ~2,000 processes, more output than a pipe holds, with this app's process last.
        List<String> lines = new ArrayList<>();
        for (int pid = 1000; pid < 3000; pid++) {
            lines.add("system    " + pid + "   1     1100000 90000 7  20 0 0 0 fg ffffffff 00000000 S proc" + pid + " (u:0, s:0)");
        }
        lines.add("u0_a52    4242  301   1200000 60000 3  20 0 0 0 fg ffffffff 00000000 S "
                + RuntimeEnvironment.getApplication().getPackageName() + " (u:5, s:2)");
        ps.getParentFile().mkdirs();
        Files.write(ps.toPath(), lines);
        ProcessMemory.PRIVATE_DIRTY_KB.put(4242, 2048);
        SdkTestSupport.startManager();
        Activity activity = ModuleTiles.open(AppTrafficMonitorActivity.class, "AppTrafficMonitor").get();

        TextView cpu = activity.findViewById(R.id.tv_phone_cpu);
        assertTrue(PlatformServerSupport.idleUntil(() -> "CPU:3%".equals(cpu.getText().toString())));
        assertEquals(CommonUtils2.formatRate(2048 * 1024, false, true),
                ((TextView) activity.findViewById(R.id.tv_phone_memory)).getText().toString());
    }
}
