/*
 * Lets a host app bring up the speed-test manager inside its own process and open the speed-test
 * screen. initialize runs on a new thread under the class lock. On the first call only, it builds
 * and starts a MobileIQApplication on the host's context, registers it with the manager holder,
 * applies the SDK config and registers activity lifecycle callbacks. On every call it then writes
 * the server settings, posts onReady and switches server, posting onResult when the switch
 * completes. release takes the same lock to undo the one-time setup, and the lifecycle callbacks
 * call it once the last tracked activity is destroyed.
 */
package com.calbelix.mobileiq.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.calbelix.common2.NetConstants;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.activity.SDKSpeedTestActivity;
import com.calbelix.mobileiq.task.Task;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.Logger;

import java.util.LinkedList;

public class SpeedTestSdk {

    /**
     * 测速SDK目标服务器地址key。
     */
    public final static String KEY_SERVER_ADDRESS = "serverAddress";
    /**
     * 测速SDK账号key。
     */
    public final static String KEY_ACCOUNT = "account";
    /**
     * 启动SDK测速的URI。
     */
    public static final String SPEED_TEST_URI = "content://com.calbelix.mobileiq.sdk/view/speedTest";
    /**
     * Read and written only inside blocks synchronized on SpeedTestSdk.class, in initialize and
     * release.
     */
    private static boolean initialized;

    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // Holds only activities created after the callbacks were registered in initialize. Screens
        // created before that are never added, so they do not count toward the empty check.
        private LinkedList<Activity> activities = new LinkedList<>();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
            // When the last tracked activity is closed, not just recreated for a rotation, the SDK
            // is released; the host's process and screens go on.
            if(activities.isEmpty() && !activity.isChangingConfigurations()){
                release();
            }
        }
    };

    /**
     * Only static members are used; no instances are made.
     */
    private SpeedTestSdk() {
    }

    /**
     * Starts the screen from the application context. Any exception, for example from a missing
     * application, is logged and reported as false.
     */
    public static boolean startSpeedTest(String serverAddress){
        try {
            Context context = CommonUtils2.getApplication().getApplicationContext();
            Intent intent = new Intent(context, SDKSpeedTestActivity.class);
            // Android requires a new task when an activity is started from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(KEY_SERVER_ADDRESS, serverAddress);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.errorWithStack(e);
        }
        return false;
    }
    /**
     * 启动测速界面。
     * @param serverAddress 服务器IP地址。
     */
    public static boolean startSpeedTestWithAccount(String serverAddress, String account){
        // Same as startSpeedTest, with the account added as an extra under KEY_ACCOUNT.
        try {
            Context context = CommonUtils2.getApplication().getApplicationContext();
            Intent intent = new Intent(context, SDKSpeedTestActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(KEY_SERVER_ADDRESS, serverAddress);
            intent.putExtra(KEY_ACCOUNT, account);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.errorWithStack(e);
        }
        return false;
    }

    /**
     * 启动测速界面。
     * @param serverAddress 服务器IP地址。
     */
    public static boolean startSpeedTestForResult(String serverAddress, String account, Activity activity){
        try {
            // Uses the caller's activity, so no new-task flag is set and the result can come back
            // to that activity.
            Intent intent = new Intent(activity, SDKSpeedTestActivity.class);
            intent.putExtra(KEY_SERVER_ADDRESS, serverAddress);
            intent.putExtra(KEY_ACCOUNT, account);
            // The result arrives in the caller's onActivityResult with request code 222, which the
            // caller must match.
            activity.startActivityForResult(intent, 222);
            return true;
        } catch (Exception e) {
            Logger.errorWithStack(e);
        }
        return false;
    }

    /**
     * Both methods run on the main thread through postToMain. onReady follows the settings writes,
     * and onResult follows the completion of the server switch.
     */
    public interface InitCallback {
        void onReady();
        void onResult(boolean success);
    }

    /**
     * Returns at once; all work happens on the new thread. A repeat call skips the one-time setup
     * but still rewrites the server settings and switches server again.
     */
    public static void initialize(final String serverAddress, final InitCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (SpeedTestSdk.class) {
                    if (!initialized) {
                        // The base context is attached before onCreate so that onCreate already
                        // has a context to use.
                        MobileIQApplication mobileIQApplication = new MobileIQApplication();
                        mobileIQApplication.attachBaseContext(CommonUtils2.getApplication().getApplicationContext());
                        mobileIQApplication.onCreate();
                        // Registers the manager with the holder; every later requireInstance call
                        // depends on this.
                        IManager.ManagerHolder.getInstance(mobileIQApplication);
                        IManager.ManagerHolder.requireInstance().applyConfig(NetConstants.AppType.APPLICATION_TYPE_ANDROID_SDK);
                        CommonUtils2.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
                        initialized = true;
                    }
                    String _serverAddress = serverAddress;
                    Logger.debug("jdoe", "serverAddress=" + _serverAddress);
                    if(!TextUtils.isEmpty(_serverAddress)){
                        // The address is cut down to its host and given an https prefix. The
                        // result is then stored as the default server and under both the
                        // serverName and defaultServer settings.
                        _serverAddress = CommonUtils2.ensureHttpsPrefix(CommonUtils2.extractHost(_serverAddress));
                        IManager.ManagerHolder.requireInstance().setDefaultServer(_serverAddress);
                        IManager.ManagerHolder.requireInstance().getSettings().putString("serverName", _serverAddress);
                        IManager.ManagerHolder.requireInstance().getSettings().putString("defaultServer", _serverAddress);
                        IManager.ManagerHolder.requireInstance().putSetting("isUsePersistServer", true);
                    }
                    else{
                        // A null or empty address leaves the stored default server unchanged and
                        // only turns off isUsePersistServer.
                        IManager.ManagerHolder.requireInstance().putSetting("isUsePersistServer", false);
                    }
                    if(callback != null){
                        CommonUtils2.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onReady();
                            }
                        });
                    }
                    // Switches to whatever getDefaultServerUrl now returns: the address just
                    // written, or the earlier default.
                    IManager.ManagerHolder.requireInstance().switchServer(IManager.ManagerHolder.requireInstance().getDefaultServerUrl(), new Task.TaskCallback() {
                        @Override
                        public void onTaskComplete(Task task, Bundle data) {
                            if(callback != null){
                                CommonUtils2.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The connection state is read on the main thread when the
                                        // posted task runs.
                                        callback.onResult(IManager.ManagerHolder.requireInstance().isConnected());
                                    }
                                });
                            }

                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Also runs on a new thread, so it returns before the manager is closed. Because release and
     * initialize each start their own thread, their locked blocks run in the order they take the
     * lock, not in call order.
     */
    public static void release(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (SpeedTestSdk.class) {
                    if (initialized) {
                        CommonUtils2.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                        IManager.ManagerHolder.requireInstance().close();
                        initialized = false;
                    }
                }
            }
        }).start();
    }

    /**
     * release only starts a thread, so System.exit ends the process without waiting for that
     * thread.
     */
    private static void exitProcess(){
        release();
        System.exit(0);
    }
}
