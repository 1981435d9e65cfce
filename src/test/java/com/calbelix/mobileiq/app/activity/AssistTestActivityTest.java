package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.d.api.ServerSessionService;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.mobileiq.ui.listview.CustomerListAdapter;
import com.calbelix.mobileiq.ui.listview.TaskItem;
import com.calbelix.mobileiq.ui.listview.TextItem;
import com.calbelix.ndk.test.PingTest;
import com.calbelix.platformserver.PlatformServer;

import org.json.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class AssistTestActivityTest {
    private PlatformServer server;

    @After
    public void tearDown() {
        // the next test begins at the login page
        IManager.ManagerHolder.requireInstance().getTestAgent().shutdownFromServer();
        server.stop();
    }

    /** Waits for the login page to show a verify-code image other than {@code last}, and returns it. */
    private static Bitmap nextVerifyImage(Activity activity, Bitmap last) throws Exception {
        ImageView image = activity.findViewById(R.id.verifycode_imag);
        assertTrue(PlatformServerSupport.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != last));
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Logs in with the code of the image on screen: the stand-in's code for the session. */
    private void login(Activity activity, ServerSessionService session, String password) {
        String code = server.verifyCode(session.getToken());
        ((EditText) activity.findViewById(R.id.account_edit)).setText("tester");
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        ((EditText) activity.findViewById(R.id.verifycode_edit)).setText(code);
        activity.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void verifyCodeImageShowsAndRenewsAndLoginFailsWithAWrongPasswordThenSucceeds() throws Exception {
        server = PlatformServerSupport.start();
        IManager manager = PlatformServerSupport.connect(server);
        PlatformServerSupport.pointAgent(manager, server);
        ServerSessionService session = manager.getServerSession();
        Activity activity = ModuleTiles.open(AssistTestActivity.class, "AssistTest").get();
        Bitmap shown = nextVerifyImage(activity, null);
        activity.findViewById(R.id.verifycode_imag).performClick();
        shown = nextVerifyImage(activity, shown);
        login(activity, session, "wrong");
        assertTrue(PlatformServerSupport.idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertNull(activity.findViewById(R.id.user_id));
        assertFalse(session.isLoggedIn());

        nextVerifyImage(activity, shown);
        login(activity, session, "tester123");
        // the login ends on the status page, its agent started: no login is left in flight for the next test
        assertTrue(PlatformServerSupport.idleUntil(() -> activity.findViewById(R.id.user_id) != null));
        assertTrue(session.isLoggedIn());
    }

    /** Logs in as tester, the agent registering at the stand-in, and waits for the status page. */
    private Activity statusPage() throws Exception {
        server = PlatformServerSupport.start();
        IManager manager = PlatformServerSupport.connect(server);
        PlatformServerSupport.pointAgent(manager, server);
        Activity activity = ModuleTiles.open(AssistTestActivity.class, "AssistTest").get();
        nextVerifyImage(activity, null);
        login(activity, manager.getServerSession(), "tester123");
        assertTrue(PlatformServerSupport.idleUntil(() -> activity.findViewById(R.id.user_id) != null
                && "Tester".equals(((TextView) activity.findViewById(R.id.user_id)).getText().toString())));
        assertTrue(manager.getTestAgent().isServerRegistered());
        return activity;
    }

    @Test
    public void statusPageShowsTheAgentAndItsTasksAndATaskOpensItsPage() throws Exception {
        Activity activity = statusPage();
        PingTest ping = new PingTest.Builder().setDestNodeIp("127.0.0.1:" + server.port()).setPacketCount(60)
                .setSpacingTime(200_000).build();
        ping.start();
        ListView list = activity.findViewById(android.R.id.list);
        // rows 0-3: remaining time, report count, last report time, the online tasks' section; then the ping
        assertTrue(PlatformServerSupport.idleUntil(() -> list.getAdapter().getCount() == 5
                && ((TaskItem) list.getAdapter().getItem(4)).getTotalCount() > 0));
        list.performItemClick(null, 4, 4);
        ping.stop();
        Intent task = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnlineTaskActivity.class.getName(), task.getComponent().getClassName());
        assertEquals(ping.getTestId(), task.getIntExtra("testId", -1));
        assertEquals("PING", task.getStringExtra("testType"));
        assertEquals("127.0.0.1:" + server.port(), task.getStringExtra("testName"));
        assertEquals(1, task.getIntExtra("resourceCount", -1));
        assertTrue(task.getIntExtra("taskExecuteCount", -1) > 0);

        // the task's page lists what the tap handed on: type, id, links, reports, executions
        ListView rows = Robolectric.buildActivity(OnlineTaskActivity.class, task).setup().get().getListView();
        List<String> shown = new ArrayList<>();
        ((CustomerListAdapter) rows.getAdapter()).getItems().stream().filter(i -> i instanceof TextItem)
                .forEach(i -> shown.add(((TextItem) i).getValue()));
        assertEquals(Arrays.asList("PING", String.valueOf(ping.getTestId()), "1",
                String.valueOf(task.getIntExtra("reportCount", -1)),
                String.valueOf(task.getIntExtra("taskExecuteCount", -1))), shown);
    }

    @Test
    public void logoutReturnsToTheLoginPage() throws Exception {
        Activity activity = statusPage();
        activity.findViewById(R.id.btn_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(PlatformServerSupport.idleUntil(activity::isFinishing));
        assertFalse(IManager.ManagerHolder.requireInstance().getTestAgent().isServerRegistered());
        Activity again = ModuleTiles.open(AssistTestActivity.class, "AssistTest").get();
        assertNotNull(again.findViewById(R.id.login_button));
    }

    @Test
    public void theLoginPageLooksUpTheLinesBandwidthAtTheAaaGateway() throws Exception {
        server = PlatformServerSupport.start();
        ServerSessionService session = PlatformServerSupport.connect(server).getServerSession();
        ModuleTiles.open(AssistTestActivity.class, "AssistTest");
        assertTrue(PlatformServerSupport.idleUntil(
                () -> session.getConfig(ServerSessionService.KEY_AAA_INFO, (Object) null) != null));
        JSONObject aaa = (JSONObject) session.getConfig(ServerSessionService.KEY_AAA_INFO, (Object) null);
        assertEquals("line-0001", aaa.optString("account"));
        assertEquals(100L * 1000 * 1000 / 1024, aaa.optLong("bandwidth")); // the gateway's 100 Mbit/s
    }
}
