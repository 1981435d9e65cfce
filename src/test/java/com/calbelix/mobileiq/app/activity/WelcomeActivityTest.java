package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.constants.NetworkInfoKeys;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.platformserver.PlatformServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The MobileIQ start: the welcome screen picks a server, loads its config and opens the module grid. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobileIQApplication.class)
public class WelcomeActivityTest {

    private PlatformServer server;

    @After
    public void tearDown() {
        ModuleTiles.release(server);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void connectsOpensTheGridAndATileOpensItsModule() throws Exception {
        server = PlatformServerSupport.start();
        IManager manager = IManager.ManagerHolder.requireInstance();
        manager.putSetting("isUsePersistServer", true);
        manager.setDefaultServer(server.url());

        // a launcher hands on the user's line; the grid's account bar shows it
        Robolectric.buildActivity(WelcomeActivity.class, new Intent().putExtra("account", "user1")
                .putExtra("bandwidth", "100M").putExtra("region", "east")).setup();
        Intent[] started = new Intent[1];
        assertTrue(PlatformServerSupport.idleUntil(() -> (started[0] = nextStarted()) != null));
        assertEquals(MainGridActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue("connected", started[0].getBooleanExtra("connect_enable", false));

        MainGridActivity grid = Robolectric.buildActivity(MainGridActivity.class, started[0]).setup().get();
        assertEquals("user1 100M east", ((TextView) grid.findViewById(R.id.user_account)).getText() + " "
                + ((TextView) grid.findViewById(R.id.band_width)).getText() + " "
                + ((TextView) grid.findViewById(R.id.user_address)).getText());
        // The grid's status line follows the device (PollingPresenter): memory and CPU in percent.
        TextView memory = grid.findViewById(R.id.memory_local);
        TextView cpu = grid.findViewById(R.id.cpu_local);
        assertTrue(PlatformServerSupport.idleUntil(() -> memory.getText().toString().matches("\\d+%")
                && cpu.getText().toString().matches("\\d+%")));
        GridView modules = grid.findViewById(R.id.module_grid);
        assertEquals(manager.getApplicationManager().getConfig().getModules().size(), modules.getCount());
        int last = modules.getCount() - 1;
        modules.performItemClick(null, last, last);
        Intent tapped = shadowOf(grid).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), tapped.getComponent().getClassName());

        // Back on the grid asks for a second press before the app exits.
        grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(grid.getString(R.string.re_logout_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoServersAskForOneAndSaveTheChoice() throws Exception {
        IManager manager = IManager.ManagerHolder.requireInstance();
        manager.getApplicationManager().setConfig("{\"base\":{\"serverList\":["
                + "{\"name\":\"one\",\"server\":\"http://127.0.0.1:9\"},{\"name\":\"two\",\"server\":\"http://127.0.0.1:10\"}]},"
                + "\"module\":{\"package\":\"\",\"items\":[]}}");

        Robolectric.buildActivity(WelcomeActivity.class).setup();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(picker);
        assertEquals(2, picker.getListView().getCount());
        shadowOf(picker).clickOnItem(1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("two", manager.getSettings().getString("serverName"));
        assertEquals("http://127.0.0.1:10", manager.getDefaultServerUrl());
    }

    @Test
    public void serversWithoutAddressesAreNotOfferedAndTheStartGoesOn() throws Exception {
        IManager.ManagerHolder.requireInstance().getApplicationManager().setConfig("{\"base\":{\"serverList\":["
                + "{\"name\":\"a\",\"server\":\"\"},{\"name\":\"b\"}]},"
                + "\"module\":{\"package\":\"\",\"items\":[]}}");

        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertNull("no empty picker", ShadowAlertDialog.getLatestDialog());
        Intent[] started = new Intent[1];
        assertTrue(PlatformServerSupport.idleUntil(() -> (started[0] = nextStarted()) != null));
        assertEquals(MainGridActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void hiddenBroadcastAddsTheSettingTileAndTakesItAway() {
        IManager.ManagerHolder.requireInstance().getApplicationManager()
                .setConfig("{\"base\":{},\"module\":{\"package\":\"\",\"items\":[]}}");
        MainGridActivity grid = Robolectric.buildActivity(MainGridActivity.class).setup().get();
        GridView modules = grid.findViewById(R.id.module_grid);
        assertEquals(0, modules.getCount());

        Intent open = new Intent(NetworkInfoKeys.ACTION_OPEN_SETTINGS).putExtra("open", true);
        grid.sendBroadcast(open);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, modules.getCount());
        modules.performItemClick(null, 0, 0);
        assertEquals(SettingActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());

        grid.sendBroadcast(open.putExtra("open", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, modules.getCount());
    }

    @Test
    public void withoutNetworkAsksForTheNetworkSettings() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Robolectric.buildActivity(WelcomeActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.start_network_service_tip),
                shadowOf(dialog).getTitle().toString());
        assertNull(nextStarted());

        // Cancel goes on without network: the main screen opens once, not connected.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent[] started = new Intent[1];
        assertTrue(PlatformServerSupport.idleUntil(() -> (started[0] = nextStarted()) != null));
        assertFalse(started[0].getBooleanExtra("connect_enable", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted());
    }
}
