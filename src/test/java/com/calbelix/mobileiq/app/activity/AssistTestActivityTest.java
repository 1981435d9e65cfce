package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.d.api.ServerSessionService;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.platformserver.PlatformServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class AssistTestActivityTest {
    private PlatformServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private void login(Activity activity, ServerSessionService session, String password) {
        // The session's verify code, as its image shows it.
        assertTrue(PlatformServerSupport.await(session::getVerifyCode).getBoolean("result_success"));
        String code = server.verifyCode(session.getToken());
        ((EditText) activity.findViewById(R.id.account_edit)).setText("tester");
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        ((EditText) activity.findViewById(R.id.verifycode_edit)).setText(code);
        activity.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void loginFailsWithAWrongPasswordAndThenSucceeds() throws Exception {
        server = PlatformServerSupport.start();
        IManager manager = PlatformServerSupport.connect(server);
        ServerSessionService session = manager.getServerSession();
        Activity activity = ModuleTiles.open(AssistTestActivity.class, "AssistTest").get();
        login(activity, session, "wrong");
        assertTrue(PlatformServerSupport.idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertNull(activity.findViewById(R.id.user_id));
        assertFalse(session.isLoggedIn());

        login(activity, session, "tester123");
        assertTrue(PlatformServerSupport.idleUntil(session::isLoggedIn));
    }
}
