package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.appconfig.Module;
import com.calbelix.mobileiq.sdk.PlatformServerSupport;
import com.calbelix.platformserver.PlatformServer;
import com.calbelix.update.UpdateManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * For tests: opens the module screen that a tile of the main grid opens (intent with the `module` extra).
 * {@link Server} is a rule that starts the platform server stand-in, joins the SDK to it and stops it after.
 */
final class ModuleTiles {

    static final class Server extends ExternalResource {
        PlatformServer server;

        @Override
        protected void before() throws Exception {
            server = PlatformServerSupport.start();
            PlatformServerSupport.connect(server);
        }

        @Override
        protected void after() {
            // MobileIQApplication.onTerminate closes the manager.
            server.stop();
        }
    }

    private ModuleTiles() {
    }

    /**
     * After a test that started the application (MobileIQApplication.onTerminate closes the manager): the grid's
     * update manager is built anew next time, and the server, if one was started, stops.
     */
    static void release(PlatformServer server) {
        UpdateManager.UpdateManagerFactory.resetInstance();
        if (server != null) {
            server.stop();
        }
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, String name) {
        Intent start = new Intent().putExtra("connect_enable", true);
        MainGridActivity main = Robolectric.buildActivity(MainGridActivity.class, start).setup().get();
        GridView grid = main.findViewById(R.id.module_grid);
        for (int i = 0; i < grid.getCount(); i++) {
            if (name.equals(((Module) grid.getItemAtPosition(i)).getName())) {
                grid.performItemClick(null, i, i);
            }
        }
        Intent tapped = shadowOf(main).getNextStartedActivity();
        assertNotNull("tile " + name, tapped);
        assertNotNull(tapped.getSerializableExtra("module"));
        return Robolectric.buildActivity(type, tapped).setup();
    }
}
