package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.platformserver.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The professional test screen, opened from its tile: an HTTP test of the platform server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class ProfessionalTestActivityTest {

    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = PlatformServerSupport.start();
        PlatformServerSupport.connect(server);
    }

    @After
    public void tearDown() {
        // MobileIQApplication.onTerminate closes the manager.
        server.stop();
    }

    @Test
    public void httpTestShowsItsResult() throws Exception {
        ProfessionalTestActivity screen = ModuleTiles.open(ProfessionalTestActivity.class, "ProfessionalTest").get();
        EditText site = screen.findViewById(R.id.et_destination_site);
        assertTrue("sites loaded", PlatformServerSupport.idleUntil(() -> site.getText().length() > 0));
        site.setText(server.url().replace("http://", "") + "/speed/2000.data");
        screen.findViewById(R.id.btn_test_control).performClick();
        String done = screen.getString(R.string.professional_test_completed);
        assertTrue(PlatformServerSupport.idleUntil(() -> done.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // the HTTP page shows the timings the agent measured
        assertTrue(shownResults(screen.findViewById(R.id.viewpager)).matches(".*\\d.*"));
    }

    /** The shown result values (R.id.section_result) below a view. */
    static String shownResults(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getId() == R.id.section_result && view.isShown()) {
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shownResults(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
