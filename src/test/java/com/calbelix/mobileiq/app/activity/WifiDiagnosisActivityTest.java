package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.bean.SettingsState;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.mobileiq.task.ServerSessionConfig;
import com.calbelix.platformserver.PlatformServer;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class WifiDiagnosisActivityTest {
    private PlatformServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void diagnosisRunsItsStepsAndTheClosedWebSiteFails() throws Exception {
        server = PlatformServerSupport.start();
        IManager manager = PlatformServerSupport.connect(server);
        // The hello's diagnosis IPs point at 127.0.0.1; its web site is moved to a closed port.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ServerSessionConfig store = manager.getServerSession().getConfigStore();
        JSONObject hello = store.getServerConfig("server_config_hello");
        hello.getJSONObject("mobileIq").getJSONObject("diagnosis")
                .put("internetWebSites", "http://127.0.0.1:" + closedPort + "/");
        store.putServerConfig("server_config_hello", hello.toString());

        WifiDiagnosisActivity activity = ModuleTiles.open(WifiDiagnosisActivity.class, "WifiDiagnosis").get();
        activity.findViewById(R.id.diagnosis_button).performClick();

        assertTrue(PlatformServerSupport.idleUntil(() -> activity.getIntent().hasExtra("result_data")));
        // The progress bars then run to their end and the result page opens.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(activity.getResultFragment().isVisible());
        assertTrue(((android.widget.TextView) activity.findViewById(R.id.result_text)).getText().length() > 0);
        SettingsState result = (SettingsState) activity.getIntent().getSerializableExtra("result_data");
        assertNotNull(result);
        assertTrue("operator", result.isPaused());
        assertTrue("internet", result.isFinished());
        assertFalse("http", result.isHidden());
        assertFalse(result.isSecure());

        // A complaint opens the feedback form with the diagnosis summary as its text.
        activity.findViewById(R.id.btn_complaint).performClick();
        Intent complaint = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String summary = complaint.getStringExtra("dgnsResult");
        assertTrue(summary, summary.contains(activity.getString(R.string.dgns_http) + activity.getString(R.string.dgns_result_error)));
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, complaint).setup().get();
        assertEquals(summary, ((EditText) feedback.findViewById(R.id.complaints_feedback_user_input)).getText().toString());
    }
}
