package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The video test screen, opened from its tile: the agent plays the stand-in's video and the screen shows the result. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class VideoTestActivityTest {

    @Rule
    public final ModuleTiles.Server stand = new ModuleTiles.Server();

    @Test
    public void videoTestShowsItsResult() throws Exception {
        VideoTestActivity screen = ModuleTiles.open(VideoTestActivity.class, "VideoTest").get();
        screen.findViewById(R.id.speed_test_btn).performClick();
        TextView serial = screen.findViewById(R.id.serial_id_result);
        assertTrue("result shown", PlatformServerSupport.idleUntil(() -> !"-".equals(serial.getText().toString())));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.test_result_layout).getVisibility());
        assertNotEquals("-", ((TextView) screen.findViewById(R.id.download_speed_result)).getText().toString());
    }

    @Test
    public void videoTestOfStoppedServerTimesOut() throws Exception {
        VideoTestActivity screen = ModuleTiles.open(VideoTestActivity.class, "VideoTest").get();
        stand.server.stop();
        screen.findViewById(R.id.speed_test_btn).performClick();
        // the agent's fetch is refused at once; no result comes, and the screen's tick runs out
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(screen.getString(R.string.test_timeout), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.begin_test), ((TextView) screen.findViewById(R.id.speed_test_btn)).getText().toString());
        assertEquals("-", ((TextView) screen.findViewById(R.id.serial_id_result)).getText().toString());
    }
}
