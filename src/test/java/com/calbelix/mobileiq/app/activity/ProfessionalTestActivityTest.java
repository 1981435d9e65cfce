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

import androidx.viewpager.widget.ViewPager;

import com.calbelix.common.ResourceLoader;
import com.calbelix.lang.LanguagePack;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The professional test screen, opened from its tile: its HTTP, trace, ping and DNS pages run against
 * loopback targets (the platform server stand-in, a closed port, a DNS responder), and the export.
 */
@RunWith(RobolectricTestRunner.class)
// tall enough that a page shows all its rows
@Config(application = MobileIQApplication.class, qualifiers = "h1500dp")
public class ProfessionalTestActivityTest {

    @Rule
    public final ModuleTiles.Server stand = new ModuleTiles.Server();

    /**
     * Opens the page's tab (0 HTTP, 1 trace, 2 ping, 3 DNS), runs its test against the target (null: the
     * site the page offers) and returns the rows on screen ("label=value|").
     */
    private static String run(ProfessionalTestActivity screen, int page, String target) throws Exception {
        EditText site = screen.findViewById(R.id.et_destination_site);
        assertTrue("sites loaded", PlatformServerSupport.idleUntil(() -> site.getText().length() > 0));
        // swiped to the page (a tab's smooth scroll needs frames drawn)
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(page, false);
        if (target != null) {
            site.setText(target);
        }
        screen.findViewById(R.id.btn_test_control).performClick();
        String done = screen.getString(R.string.professional_test_completed);
        assertTrue(PlatformServerSupport.idleUntil(() -> done.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        return shownRows(screen.findViewById(R.id.viewpager));
    }

    @Test
    public void tabsShowThePageNamesAndATapSelectsItsPage() throws Exception {
        ProfessionalTestActivity screen = ModuleTiles.open(ProfessionalTestActivity.class, "ProfessionalTest").get();
        ViewGroup tabs = screen.findViewById(R.id.viewpager_tab);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            names.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("HTTP", "TRACERT", "PING", "DNS"), names);
        tabs.getChildAt(2).performClick();
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void httpTestShowsItsResult() throws Exception {
        ProfessionalTestActivity screen = ModuleTiles.open(ProfessionalTestActivity.class, "ProfessionalTest").get();
        String rows = run(screen, 0, stand.server.url().replace("http://", "") + "/speed/2000.data");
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
        String rows = run(screen, 0, "127.0.0.1:" + closed + "/speed/2000.data");
        String error = LanguagePack.getInstance().getText("Lang.Error.2");
        assertTrue(rows, rows.contains(ResourceLoader.getString("task_error_code") + "=" + error + "|"));
    }

    @Test
    public void exportWritesTheFilesItNames() throws Exception {
        ProfessionalTestActivity screen = ModuleTiles.open(ProfessionalTestActivity.class, "ProfessionalTest").get();
        run(screen, 0, stand.server.url().replace("http://", "") + "/speed/2000.data");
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

    @Test
    public void traceTestShowsTheHop() throws Exception {
        ProfessionalTestActivity screen = ModuleTiles.open(ProfessionalTestActivity.class, "ProfessionalTest").get();
        String rows = run(screen, 1, null);
        // the one hop a JVM can see: the loopback target itself, with its delay
        assertTrue(rows, rows.matches(".*=127\\.0\\.0\\.1\\|.*=\\d.*"));
    }

    @Test
    public void pingTestShowsDelayAndLoss() throws Exception {
        ProfessionalTestActivity screen = ModuleTiles.open(ProfessionalTestActivity.class, "ProfessionalTest").get();
        String rows = run(screen, 2, null);
        // delays measured, nothing lost on loopback
        assertTrue(rows, rows.matches(".*=\\d.*=0[.0]* ?%\\|.*"));
        assertTrue(rows, rows.contains(ResourceLoader.getString("task_error_code") + "=" + ResourceLoader.getString("none")));
    }

    @Test
    public void withBackgroundTestingTheRunningTestGoesOnToTheReopenedScreen() throws Exception {
        IManager.ManagerHolder.requireInstance().getSettings().putBoolean("isSystemBackgroundTest", true);
        ProfessionalTestActivity screen = ModuleTiles.open(ProfessionalTestActivity.class, "ProfessionalTest").get();
        EditText site = screen.findViewById(R.id.et_destination_site);
        assertTrue("sites loaded", PlatformServerSupport.idleUntil(() -> site.getText().length() > 0));
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        screen.findViewById(R.id.btn_test_control).performClick();
        screen.onBackPressed();
        assertEquals(screen.getString(R.string.alert_testing_in_background), ShadowToast.getTextOfLatestToast());

        // the parked presenter (ViewRegistry) ends its ping on the new screen
        ProfessionalTestActivity again = ModuleTiles.open(ProfessionalTestActivity.class, "ProfessionalTest").get();
        String done = again.getString(R.string.professional_test_completed);
        assertTrue(PlatformServerSupport.idleUntil(() -> done.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
    }

    @Test
    public void dnsTestResolvesThroughThePickedServer() throws Exception {
        // a DNS server on 127.0.0.1, which the page offers as its server; the port stays DnsTest.Builder's 53
        List<String> asked = new CopyOnWriteArrayList<>();
        try (DatagramSocket dns = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53))) {
            Thread responder = new Thread(() -> answerWithLoopback(dns, asked));
            responder.setDaemon(true);
            responder.start();
            ProfessionalTestActivity screen = ModuleTiles.open(ProfessionalTestActivity.class, "ProfessionalTest").get();
            String rows = run(screen, 3, "mobileiq.test");
            assertEquals(Collections.singletonList("mobileiq.test"), asked);
            assertTrue(rows, rows.matches(".*=\\d.*=127\\.0\\.0\\.1\\|.*=127\\.0\\.0\\.1\\|.*"));
            assertTrue(rows, rows.contains(ResourceLoader.getString("task_error_code") + "=" + ResourceLoader.getString("none")));
        }
    }

    /** A DNS server on a socket: answers each A query with 127.0.0.1 and records the names asked. */
    private static void answerWithLoopback(DatagramSocket socket, List<String> asked) {
        byte[] buf = new byte[512];
        try {
            while (true) {
                DatagramPacket query = new DatagramPacket(buf, buf.length);
                socket.receive(query);
                StringBuilder name = new StringBuilder();
                int end = 12;
                for (int n; (n = buf[end]) != 0; end += n + 1) {
                    name.append(name.length() > 0 ? "." : "").append(new String(buf, end + 1, n, StandardCharsets.US_ASCII));
                }
                asked.add(name.toString());
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                // header: same id, a response with recursion, one question, one answer
                answer.write(new byte[]{buf[0], buf[1], (byte) 0x81, (byte) 0x80, 0, 1, 0, 1, 0, 0, 0, 0});
                answer.write(buf, 12, end + 5 - 12);
                // the name points at the question's; type A, class IN, TTL 60, 4 bytes
                answer.write(new byte[]{(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1});
                socket.send(new DatagramPacket(answer.toByteArray(), answer.size(), query.getSocketAddress()));
            }
        } catch (IOException closed) {
            // the test is over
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
