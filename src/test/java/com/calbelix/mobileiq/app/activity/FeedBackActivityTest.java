package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.baoyz.widget.PullRefreshLayout;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.bean.Feedback;
import com.calbelix.mobileiq.dao.FeedbackDao;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.mobileiq.ui.listview.CustomerListAdapter;
import com.calbelix.mobileiq.ui.listview.TextItem;
import com.calbelix.platformserver.PlatformServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class FeedBackActivityTest {
    private PlatformServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void complaintIsCommittedToTheServer() throws Exception {
        server = PlatformServerSupport.start();
        PlatformServerSupport.connect(server);
        Activity activity = ModuleTiles.open(FeedBackActivity.class, "FeedBack").get();

        commit(activity, "pages load slowly");

        assertTrue(PlatformServerSupport.idleUntil(() -> server.feedbacks().size() == 1));
        assertTrue(server.feedbacks().get(0).toString(), server.feedbacks().get(0).toString().contains("pages load slowly"));
        assertTrue(PlatformServerSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.complaints_commit_success).equals(
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
    }

    @Test
    public void withTheServerDownTheComplaintGoesBySms() throws Exception {
        server = PlatformServerSupport.start();
        IManager manager = PlatformServerSupport.connect(server);
        manager.getSettings().putString("destinedPhoneNum", "10086");
        Activity activity = ModuleTiles.open(FeedBackActivity.class, "FeedBack").get();
        server.stop();
        server = null;

        commit(activity, "no signal");

        ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getDefault());
        assertTrue(PlatformServerSupport.idleUntil(() -> sms.getLastSentTextMessageParams() != null));
        assertEquals("10086", sms.getLastSentTextMessageParams().getDestinationAddress());
        String text = sms.getLastSentTextMessageParams().getText();
        assertTrue(text, text.startsWith("+@500101") && text.contains("no signal"));
    }

    @Test
    public void historyListsTheRowsSyncsAReplyOnPullAndDeletes() throws Exception {
        server = PlatformServerSupport.start();
        IManager manager = PlatformServerSupport.connect(server);
        Bundle sent = PlatformServerSupport.await(cb -> manager.getServerSession().submitFeedback(2, "slow", "", new JSONObject(), cb));
        String msgId = new JSONObject(sent.getString("result_content")).getJSONArray("results").getJSONObject(0).getString("id");
        store(msgId, "", "");
        View history = openHistory().getHistoryFragment().getView();
        ListView list = history.findViewById(R.id.feedback_list);
        assertEquals(1, list.getAdapter().getCount());

        PullRefreshLayout refresh = history.findViewById(R.id.swipe_refresh_layout);
        pull(refresh); // the sync started on opening ends first
        assertTrue(PlatformServerSupport.idleUntil(() -> !refresh.isRefreshing()));
        server.feedbacks().get(0).addProperty("replyDescription", "cell restarted");
        server.feedbacks().get(0).addProperty("replyTime", String.valueOf(System.currentTimeMillis() * 1000));
        pull(refresh);
        assertTrue(PlatformServerSupport.idleUntil(() -> !refresh.isRefreshing()));
        assertEquals("cell restarted", row(msgId).getReply());

        ((CheckBox) history.findViewById(R.id.calbelix_feedback_edit)).performClick();
        list.performItemClick(null, 0, 0);
        history.findViewById(R.id.edit_del_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getCount());
        assertNull(row(msgId));
    }

    @Test
    public void detailShowsTheMessageAndReplyAndMarksItRead() throws Exception {
        server = PlatformServerSupport.start();
        PlatformServerSupport.connect(server);
        store("7", "cell restarted", "2026-12-17 09:00:00");
        FeedBackActivity activity = openHistory();
        ((ListView) activity.getHistoryFragment().getView().findViewById(R.id.feedback_list)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        List<String> shown = new ArrayList<>();
        CustomerListAdapter detail = (CustomerListAdapter) ((ListFragment) activity.getDetailFragment()).getListAdapter();
        detail.getItems().stream().filter(i -> i instanceof TextItem).forEach(i -> shown.add(((TextItem) i).getValue()));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("cell restarted", "at 10:30 no signal")));
        assertEquals("1", row("7").getHasRead());
    }

    /** A local row as ComplaintModel stores it, with the reply the sync writes. */
    private static void store(String msgId, String reply, String replyTime) {
        Feedback feedback = new Feedback();
        feedback.setMsgId(msgId);
        feedback.setMessage("type:slow,place:indoor,content:at 10:30 no signal");
        feedback.setSendTime("2026-12-17 08:00:00");
        feedback.setReply(reply);
        feedback.setReplyTime(replyTime);
        FeedbackDao dao = new FeedbackDao();
        dao.insert(feedback);
        dao.close();
    }

    private static Feedback row(String msgId) {
        FeedbackDao dao = new FeedbackDao();
        Feedback feedback = dao.queryByMsgId(msgId);
        dao.close();
        return feedback;
    }

    private static FeedBackActivity openHistory() {
        FeedBackActivity activity = ModuleTiles.open(FeedBackActivity.class, "FeedBack").get();
        activity.findViewById(R.id.calbelix_feedback_btn_history).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Drags down across the layout and lets go. */
    private static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    /** Fills the form (every choice row on screen at once: the form reads their views) and confirms the commit. */
    private static void commit(Activity activity, String content) {
        View form = activity.findViewById(R.id.complaints_feedback_list);
        form.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        form.layout(0, 0, 480, 4000);
        ((EditText) activity.findViewById(R.id.complaints_phone_num_input)).setText("13800000000");
        ((EditText) activity.findViewById(R.id.complaints_feedback_user_input)).setText(content);
        activity.findViewById(R.id.btn_commit_complaints_feedback).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
