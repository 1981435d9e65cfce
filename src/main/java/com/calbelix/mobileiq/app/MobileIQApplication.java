/*
 * Process-wide Application that keeps a static reference to itself, creates the manager holder at
 * startup and listens for a force-exit broadcast. forceExit tears down in order: the receiver,
 * notifications, traffic counters, tracked activities, SystemManager work and the manager, then
 * ends the process with System.exit(0). getInstance returns null until onCreate has run, and both
 * forceExit and resetTrafficCounters depend on it and on the manager holder being set up.
 */
package com.calbelix.mobileiq.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.resource.TaskBarNotification;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.preference.Preferences;
import com.calbelix.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MobileIQApplication extends Application {
    public static final String TAG = "MobileIQApplication";
    private static MobileIQApplication instance;

    public static final String ACTION_SERVER_CONNECT_CHANGED = "com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED";

    private BroadcastReceiver forceExitReceiver;

    public List<Activity> activities = new ArrayList<Activity>();

    private boolean enabled = true;

    public static volatile boolean initialized = false;

    public static MobileIQApplication getInstance() {
        return instance;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.setEnabled(false);
        // Assigned before the manager holder is created, so every step from here on can already
        // reach this object through getInstance.
        instance = this;

        IManager.ManagerHolder.getInstance(this);
        registerForceExitReceiver();

        init();
    }

    private void registerForceExitReceiver() {
        // Created only while the field is null; unregistering nulls it, so a later registration
        // builds a new receiver.
        if (forceExitReceiver == null) {
            forceExitReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("com.calbelix.update.ACTION_FORCE_EXIT_APPLICATION".equals(action)) {
                        forceExit();
                    }
                }

            };
        }
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("com.calbelix.update.ACTION_FORCE_EXIT_APPLICATION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(forceExitReceiver, localFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 only apps holding this signature permission (this app) may send to it.
            registerReceiver(forceExitReceiver, localFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Nulling the field turns a repeat call into a no-op instead of a second unregisterReceiver.
     */
    private void unregisterForceExitReceiver() {
        if (forceExitReceiver != null) {
            unregisterReceiver(forceExitReceiver);
            forceExitReceiver = null;
        }
    }

    public void finishActivities() {
        // Any exception aborts the loop and is only printed, so activities after the failing one
        // are left unfinished.
        try {
            for (Activity activity : activities) {
                if (activity != null) {
                    activity.finish();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Logger.info(TAG, "onTerminate");
        // Closes the manager from requireInstance, the same shutdown step forceExit performs.
        IManager.ManagerHolder.requireInstance().close();

    }

    private void init() {

    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public static void forceExit() {
        getInstance().unregisterForceExitReceiver();
        TaskBarNotification.cancelNotification();
        resetTrafficCounters();
        SystemManager.getInstance().clearNotification(getInstance().getApplicationContext() );
        getInstance().finishActivities();
        if (SystemManager.getInstance() != null) {
            SystemManager.getInstance().cancelNotification();
            SystemManager.getInstance().stopPeriodicLocation();
        }
        IManager.ManagerHolder.requireInstance().close();
        // Must stay last: every teardown step above runs only because the process has not yet
        // ended.
        System.exit(0);
    }

    public static void resetTrafficCounters() {
        Preferences mp = IManager.ManagerHolder.requireInstance().getAppPreferences();
        // Both counters are reset to 0 under the keys recive and through in the app preferences.
        mp.putInt("recive", 0);
        mp.putInt("through", 0);
    }

    public boolean getEnabled() {
        return enabled;
    }
}
