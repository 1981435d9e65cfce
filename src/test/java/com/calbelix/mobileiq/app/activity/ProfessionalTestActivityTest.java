package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calbelix.common.ResourceLoader;
import com.calbelix.lang.LanguagePack;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The professional test screen, opened from its tile: an HTTP test of the platform server stand-in. */
@RunWith(RobolectricTestRunner.class)
// tall enough that a page shows all its rows
@Config(application = MobileIQApplication.class, qualifiers = "h1500dp")
public class ProfessionalTestActivityTest {

    @Rule
    public final ModuleTiles.Server stand = new ModuleTiles.Server();

    /** Runs the current page's test against the target and returns the shown rows ("label=value|"). */
    private static String run(ProfessionalTestActivity screen, String target) throws Exception {
        EditText site = screen.findViewById(R.id.et_destination_site);
        assertTrue("sites loaded", PlatformServerSupport.idleUntil(() -> site.getText().length() > 0));
        site.setText(target);
        screen.findViewById(R.id.btn_test_control).performClick();
        String done = screen.getString(R.string.professional_test_completed);
        assertTrue(PlatformServerSupport.idleUntil(() -> done.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        return shownRows(screen.findViewById(R.id.viewpager));
    }

    @Test
    public void httpTestShowsItsResult() throws Exception {
        ProfessionalTestActivity screen = ModuleTiles.open(ProfessionalTestActivity.class, "ProfessionalTest").get();
        String rows = run(screen, stand.server.url().replace("http://", "") + "/speed/2000.data");
        // the HTTP page shows the timings the agent measured, and no error
        assertTrue(rows, rows.matches(".*=\\d.*"));
        assertTrue(rows, rows.contains(ResourceLoader.getString("task_error_code") + "=" + ResourceLoader.getString("none")));
    }

    @Test
    public void httpTestOfClosedPortShowsTheError() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ProfessionalTestActivity screen = ModuleTiles.open(ProfessionalTestActivity.class, "ProfessionalTest").get();
        String rows = run(screen, "127.0.0.1:" + closed + "/speed/2000.data");
        String error = LanguagePack.getInstance().getText("Lang.Error.2");
        assertTrue(rows, rows.contains(ResourceLoader.getString("task_error_code") + "=" + error + "|"));
    }

    @Test
    public void exportWritesTheFilesItNames() throws Exception {
        ProfessionalTestActivity screen = ModuleTiles.open(ProfessionalTestActivity.class, "ProfessionalTest").get();
        run(screen, stand.server.url().replace("http://", "") + "/speed/2000.data");
        // the phone's storage card is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.findViewById(R.id.calbelix_btn_other).performClick();
        assertTrue("export listed", PlatformServerSupport.idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing()));
        String listing = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        // one file for the one HTTP result, named in the listing, holding the result rows
        String[] lines = listing.split("\n");
        assertEquals(listing, 2, lines.length);
        File file = new File(lines[1].trim());
        try {
            String text = new String(Files.readAllBytes(file.toPath()), "GBK");
            assertTrue(text, text.contains(ResourceLoader.getString("task_error_code") + ": " + ResourceLoader.getString("none")));
        } finally {
            file.delete();
        }
    }

    /** The result rows on screen (R.id.section_title = R.id.section_result) below a view. */
    static String shownRows(View view) {
        StringBuilder texts = new StringBuilder();
        TextView value = view.findViewById(R.id.section_result);
        if (view.getId() != R.id.section_result && value != null && value.getParent() == view
                && view.getGlobalVisibleRect(new Rect())) {
            TextView title = view.findViewById(R.id.section_title);
            return texts.append(title.getText()).append('=').append(value.getText()).append('|').toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shownRows(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
