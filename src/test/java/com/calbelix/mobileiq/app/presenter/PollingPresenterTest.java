package com.calbelix.mobileiq.app.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;

import com.calbelix.mobileiq.app.view.ControlView;
import com.calbelix.mobileiq.app.view.ScanView;
import com.calbelix.mobileiq.sdk.IManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The home screen's status line: the presenter follows its fragment, polling device status while
 * the fragment lives; a presenter built unbound (a background test) outlives its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PollingPresenterTest {

    public static class HomeFragment extends Fragment implements ScanView {
        final List<Bundle> updates = new ArrayList<>();
        PollingPresenter presenter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            presenter = new PollingPresenter(this);
        }

        @Override
        public void onEvent(Bundle eventData) {
            updates.add(eventData);
        }
    }

    @After
    public void tearDown() {
        IManager manager = IManager.ManagerHolder.requireInstance();
        if (manager != null) manager.close();
    }

    private void waitFor(HomeFragment fragment, int count) throws InterruptedException {
        for (int i = 0; i < 100 && fragment.updates.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pollsWhileItsFragmentLivesAndStopsWithIt() throws Exception {
        IManager.ManagerHolder.getInstance(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HomeFragment fragment = new HomeFragment();
        activity.getFragmentManager().beginTransaction().add(fragment, "home").commitNow();

        // network and system info at once (traffic from the second round on), then once a second
        waitFor(fragment, 2);
        assertTrue(fragment.updates.get(0).getBoolean("key_update_net_info")
                || fragment.updates.get(0).getBoolean("key_update_system_info"));
        int firstRound = fragment.updates.size();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        waitFor(fragment, firstRound + 2);
        assertTrue(fragment.updates.size() >= firstRound + 2);

        activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertTrue(fragment.presenter.isDestroyed());
        int seen = fragment.updates.size();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(seen, fragment.updates.size());
    }

    public static class DiagnosisHost extends Activity implements ControlView {
        ProgressAnimationPresenter bound;
        ProgressAnimationPresenter background;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            bound = new ProgressAnimationPresenter(this);
            background = new ProgressAnimationPresenter(this, false);
        }

        @Override public void onReady() { }
        @Override public void setSpeed(int time) { }
        @Override public void setMode(int mode) { }
        @Override public void setRange(int low, int high) { }
    }

    @Test
    public void anUnboundPresenterOutlivesItsHostUntilDestroyed() {
        IManager.ManagerHolder.getInstance(RuntimeEnvironment.getApplication());
        ActivityController<DiagnosisHost> controller = Robolectric.buildActivity(DiagnosisHost.class).setup();
        DiagnosisHost host = controller.get();
        controller.pause().stop().destroy();
        assertTrue(host.bound.isDestroyed());
        assertFalse(host.background.isDestroyed());
        host.background.destroy();
        assertTrue(host.background.isDestroyed());
    }
}
