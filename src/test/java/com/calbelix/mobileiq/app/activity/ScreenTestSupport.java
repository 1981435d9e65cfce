package com.calbelix.mobileiq.app.activity;

import android.app.Activity;
import android.content.Intent;

import com.calbelix.mobileiq.appconfig.Module;
import com.calbelix.mobileiq.sdk.IManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens a module's screen the way a main-grid tile does (MainGridFragment). */
final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(IManager manager, String name) throws Exception {
        Module module = manager.getApplicationManager().getConfig().getModule(name);
        Class<T> target = (Class<T>) Class.forName(module.getActivity());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), target);
        intent.putExtra("module", module);
        intent.putExtra("connect_enable", manager.isConnected());
        return Robolectric.buildActivity(target, intent).setup();
    }
}
