package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.platformserver.PlatformServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class FeedBackActivityTest {
    private PlatformServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void complaintIsCommittedToTheServer() throws Exception {
        server = PlatformServerSupport.start();
        IManager manager = PlatformServerSupport.connect(server);
        Activity activity = ModuleTiles.open(FeedBackActivity.class, "FeedBack").get();

        // Every choice row on screen at once (the form reads their views).
        View form = activity.findViewById(R.id.complaints_feedback_list);
        form.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        form.layout(0, 0, 480, 4000);
        ((EditText) activity.findViewById(R.id.complaints_phone_num_input)).setText("13800000000");
        ((EditText) activity.findViewById(R.id.complaints_feedback_user_input)).setText("pages load slowly");
        activity.findViewById(R.id.btn_commit_complaints_feedback).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(PlatformServerSupport.idleUntil(() -> server.feedbacks().size() == 1));
        assertTrue(server.feedbacks().get(0).toString(), server.feedbacks().get(0).toString().contains("pages load slowly"));
        assertTrue(PlatformServerSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.complaints_commit_success).equals(
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
    }
}
