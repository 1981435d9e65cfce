/*
 * Drives the update lifecycle. The constructor builds the config, a default store and a
 * main-thread handler, then registers a receiver for the internal task-result actions. Each public
 * trigger records a status in the config and submits an UpdateTask task. Results come back as
 * broadcasts to handleIntent, which uses the status to drop stale results. It then chains check,
 * download and install according to the AUTO_ flags, and fans results out to registered components
 * through notifyComponents. close sets the status to CLOSED, tears everything down and clears the
 * factory.
 */
package com.calbelix.update;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.calbelix.util.CommonUtils2;
import com.calbelix.util.Logger;

/**
 * UpdateManager各种任务的核心实现
 */
public class UpdateManagerImpl implements UpdateConstants, UpdateManager {
    private static final String TAG = "UpdateManagerImpl";
    private PackageInfo packageInfo;
    private Context context;
    private ActivityProvider activityProvider;
    private UpdateConfigImpl config;
    private UpdateStore store;
    private BroadcastReceiver actionReceiver;
    private Handler handler;
    /**
     * Positive while a periodic check is scheduled and 0 when none is; start() refuses to schedule
     * while it is positive.
     */
    private long scheduledTaskId;
    /**
     * Whether periodic checking is wanted; it is kept across downloads and installs so a finished
     * task can restart the periodic check.
     */
    private boolean checkInProgress;

    UpdateManagerImpl(Context context, ActivityProvider activityProvider) {
        // Uses the application context, because this long-lived singleton must not hold an
        // Activity.
        this.context = context.getApplicationContext();
        this.activityProvider = activityProvider;
        this.config = new UpdateConfigImpl();
        this.store = new UpdateInfoProvider();
        // Main-looper handler, so NotifyComponent callbacks run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());

        try {
            // If the lookup fails, packageInfo stays null and the error is only logged.
            packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithStack(TAG, e);
        }

        // Without mounted external storage the APK goes to the app's internal files directory;
        // otherwise DOWNLOAD_FILE_PATH stays unset and readers fall back to TEMP_APK_PATH.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            config.setDownloadFilePath(this.context.getFilesDir().getAbsolutePath() + "/temp.apk");
        }

        // Initializes UpdateTask with the application context before any public method can submit
        // a task.
        UpdateTask.init(this.context);
        registerReceiver();
    }

    private void setStatus(int status) {
        config.putConfig(UpdateConfig.UPDATE_STATUS, status);
    }

    private int getStatus() {
        // Reads as STATE_IDLE until a status has been stored.
        return config.getConfigOrDefault(UpdateConfig.UPDATE_STATUS, UpdateConfig.STATE_IDLE);
    }

    private UpdateInfo buildUpdateInfo() {
        UpdateInfo updateInfo = new UpdateInfo();
        updateInfo.applicationName = config.getConfigOrDefault(UpdateConfig.APPLICATION_NAME, "MobileIq-Android-Common");
        updateInfo.checkAddress = config.getConfigOrDefault(UpdateConfig.CHECK_ADDRESS, "");
        updateInfo.downloadAddress = config.getConfigOrDefault(UpdateConfig.DOWNLOAD_ADDRESS, "");

        // An empty download address falls back to the check address, so one configured endpoint is
        // enough.
        if (TextUtils.isEmpty(updateInfo.downloadAddress))
            updateInfo.downloadAddress = updateInfo.checkAddress;

        updateInfo.versionName = packageInfo.versionName;
        updateInfo.versionCode = packageInfo.versionCode;
        return updateInfo;
    }

    @Override
    public boolean start() {
        // Refuses a second schedule; stop() resets the id to 0 so that start() can run again.
        if (scheduledTaskId > 0) {
            Logger.debug(TAG, "Check work has started!");
            return false;
        }

        // Sets the periodic flag, which the result handlers read to decide whether to reschedule
        // after other tasks.
        checkInProgress = true;
        setStatus(UpdateConfig.STATE_CHECKING);
        UpdateInfo updateInfo = buildUpdateInfo();
        // This read is unchecked, so a CHECK_PERIOD stored through putConfig must be a Long for
        // the assignment to succeed.
        long checkPeriod = config.getConfigOrDefault(UpdateConfig.CHECK_PERIOD, UpdateConfig.DEFAULT_CHECK_PERIOD);
        scheduledTaskId = UpdateTask.schedule(new UpdateTask.PeriodicCheckTask(
                "com.calbelix.update.ACTION_INTERNAL_SCHEDULED_CHECK_LATEST_VERSION_TASK", updateInfo, store, checkPeriod), 0);
        // True only when UpdateTask returned a positive id.
        return scheduledTaskId > 0;
    }

    @Override
    public boolean stop() {
        checkInProgress = false;
        // ignoreTask is called even when the id is 0; the id is cleared afterwards so start() can
        // schedule again.
        boolean result = UpdateTask.ignoreTask(scheduledTaskId);
        scheduledTaskId = 0;
        return result;
    }

    @Override
    public long checkLatestVersion() {
        setStatus(UpdateConfig.STATE_CHECKING);
        UpdateInfo updateInfo = buildUpdateInfo();
        return UpdateTask.execute(new UpdateTask.CheckLatestVersionTask("com.calbelix.update.ACTION_INTERNAL_CHECK_LATEST_VERSION_TASK", updateInfo, store));
    }

    @Override
    public long downloadLatestVersion() {
        // stop() clears checkInProgress, and restoring it keeps the periodic intent. For example,
        // with a periodic check running, a download cancels the scheduled task; when its result
        // arrives and AUTO_INSTALL is off, handleIntent calls start() again.
        boolean restorePeriodicCheck = checkInProgress;
        // Disable periodic check
        stop();
        checkInProgress = restorePeriodicCheck;
        setStatus(UpdateConfig.STATE_DOWNLOADING);
        // Falls back to TEMP_APK_PATH when neither the constructor nor an earlier download result
        // has stored a path.
        String destinationPath = config.getConfigOrDefault(UpdateConfig.DOWNLOAD_FILE_PATH, TEMP_APK_PATH);
        // Stays empty until a check result has supplied a URL.
        String url = config.getConfigOrDefault(UpdateConfig.DOWNLOAD_URL, "");
        UpdateTask.BaseTask task = new UpdateTask.DownloadTask("com.calbelix.update.ACTION_INTERNAL_DOWNLOAD_LATEST_VERSION_TASK",
                url,
                destinationPath,
                config.isMediumDownload()
                );
        UpdateTask.execute(task);
        // Returns the task's own id rather than the value that execute returns.
        return task.taskId;
    }

    @Override
    public long installLatestVersion() {
        boolean restorePeriodicCheck = checkInProgress;
        // Disable periodic check
        stop();
        checkInProgress = restorePeriodicCheck;
        setStatus(UpdateConfig.STATE_INSTALLING);
        // Reads the path recorded from the last download result, so the install uses the file that
        // the download wrote.
        String sourcePath = config.getConfigOrDefault(UpdateConfig.DOWNLOAD_FILE_PATH, TEMP_APK_PATH);
        UpdateTask.BaseTask task = new UpdateTask.IntentInstallTask("com.calbelix.update.ACTION_INTERNAL_INSTALL_LATEST_VERSION_TASK",
                sourcePath);
        UpdateTask.execute(task);
        return task.taskId;
    }

    @Override
    public long installLatestVersionSecondary() {
        boolean restorePeriodicCheck = checkInProgress;
        // Disable periodic check
        stop();
        checkInProgress = restorePeriodicCheck;
        setStatus(UpdateConfig.STATE_INSTALLING);
        String sourcePath = config.getConfigOrDefault(UpdateConfig.DOWNLOAD_FILE_PATH, TEMP_APK_PATH);
        // This is the path auto install takes when AUTO_INSTALL_TYPE is true.
        UpdateTask.BaseTask task = new UpdateTask.RootInstallTask("com.calbelix.update.ACTION_INTERNAL_INSTALL_LATEST_VERSION_TASK2",
                sourcePath);
        UpdateTask.execute(task);
        return task.taskId;
    }

    @Override
    public long cancelDownload() {
        return UpdateTask.execute(new UpdateTask.CancelDownloadTask("com.calbelix.update.ACTION_INTERNAL_CANCEL_DOWNLOAD_TASK"));
    }

    @Override
    public void setStore(UpdateStore store) {
        // Only tasks created after this call use the new store; an already scheduled periodic task
        // keeps the reference it was built with.
        this.store = store;
    }

    @Override
    public UpdateConfig getConfig() {
        return config;
    }

    private void registerReceiver() {
        // Reuses the existing receiver object if one was already built.
        if (actionReceiver == null) {
            actionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleIntent(intent);
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calbelix.update.ACTION_INTERNAL_CHECK_LATEST_VERSION_TASK");
        filter.addAction("com.calbelix.update.ACTION_INTERNAL_DOWNLOAD_LATEST_VERSION_TASK");
        filter.addAction("com.calbelix.update.ACTION_INTERNAL_INSTALL_LATEST_VERSION_TASK");
        filter.addAction("com.calbelix.update.ACTION_INTERNAL_SCHEDULED_CHECK_LATEST_VERSION_TASK");
        // From API 33 a runtime receiver must declare whether it is exported; NOT_EXPORTED limits
        // it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 the receiver is limited by an app-specific permission that senders
            // must hold.
            context.registerReceiver(actionReceiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    private void unregisterReceiver() {
        if (actionReceiver != null) {
            context.unregisterReceiver(actionReceiver);
            // Nulled, so a second call does nothing and a later registerReceiver builds a new
            // receiver.
            actionReceiver = null;
        }
    }

    /**
     * Synchronized together with notifyComponents, so results are processed one at a time.
     */
    private synchronized void handleIntent(Intent intent) {
        String action = intent.getAction();

        if ("com.calbelix.update.ACTION_INTERNAL_CHECK_LATEST_VERSION_TASK".equals(action)) {
            // Drops a check result once a download, install or close has moved the status past
            // CHECKING.
            if (getStatus() > UpdateConfig.STATE_CHECKING)
                return;

            if (!intent.getBooleanExtra("has_latest_version", false)) {
                Logger.info(TAG, "There is no latest version!");
                notifyComponents(intent.getExtras(), "com.calbelix.update.ACTION_CHECK_LATEST_VERSION_TASK", false);
            } else {
                // Stored before the auto-download decision so downloadLatestVersion reads the new
                // URL; an empty extra leaves the old URL in place.
                config.setDownloadUrl(intent.getStringExtra("download_url"));

                if (config.getConfigOrDefault(UpdateConfig.AUTO_DOWNLOAD, false)) {
                    if (TextUtils.isEmpty(intent.getStringExtra("download_url"))) {
                        Logger.debug(TAG, "The download url is empty, can't download!");
                    } else {
                        downloadLatestVersion();
                    }
                } else if (checkInProgress) {
                    // Reschedules the wanted periodic check, though start() returns early while
                    // scheduledTaskId is still positive.
                    start();
                }

                // A new version is sent as important, so it also reaches components not marked
                // important.
                notifyComponents(intent.getExtras(), "com.calbelix.update.ACTION_CHECK_LATEST_VERSION_TASK", true);
                setStatus(UpdateConfig.STATE_IDLE);
            }
        } else if ("com.calbelix.update.ACTION_INTERNAL_DOWNLOAD_LATEST_VERSION_TASK".equals(action)) {
            // Drops a download result once the status is INSTALLING or CLOSED.
            if(getStatus() > UpdateConfig.STATE_DOWNLOADING)
                return;

            // Records where the file landed so a later install reads that path; a missing extra
            // stores null.
            config.putConfig(UpdateConfig.DOWNLOAD_FILE_PATH, intent.getStringExtra("destination_file_path"));
            // The default -1 matches neither DownloadManager status, so it is handled like a
            // download still running.
            int download_status = intent.getIntExtra("download_status", -1);
            String toastMsg = null;
            if (download_status == DownloadManager.STATUS_SUCCESSFUL) {
                toastMsg = config.getConfigOrDefault(UpdateConfig.SUCCESS_TOAST_MSG, "");
            } else if (download_status == DownloadManager.STATUS_FAILED) {
                toastMsg = config.getConfigOrDefault(UpdateConfig.FAILED_TOAST_MSG, "");
                Logger.debug(TAG, "The download failed, can't install!");
            }

            if (!TextUtils.isEmpty(toastMsg)) {
                Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
            }

            // Auto install runs only after a successful download; without auto install, a wanted
            // periodic check is resumed instead.
            if (config.getConfigOrDefault(UpdateConfig.AUTO_INSTALL, false)) {
                if (download_status == DownloadManager.STATUS_SUCCESSFUL) {
                    if (config.getConfigOrDefault(UpdateConfig.AUTO_INSTALL_TYPE, false)) {
                        installLatestVersionSecondary();

                    } else {
                        installLatestVersion();
                    }
                } else if (download_status == DownloadManager.STATUS_FAILED) {
                    Logger.debug(TAG, "The download failed, can't install!");
                } else {
                    Logger.debug(TAG, "The download is running!");
                }
            } else if (checkInProgress) {
                start();
            }

            notifyComponents(intent.getExtras(), "com.calbelix.update.ACTION_DOWNLOAD_LATEST_VERSION_TASK", true);
            setStatus(UpdateConfig.STATE_IDLE);
        } else if ("com.calbelix.update.ACTION_INTERNAL_INSTALL_LATEST_VERSION_TASK".equals(action)) {
            // Only CLOSED (4) is greater than INSTALLING (3), so install results are dropped only
            // after close.
            if (getStatus() > UpdateConfig.STATE_INSTALLING) {
                return;
            }
            // Stop all task
            stop();
            //to shut down the application
            Intent forceExitIntent = new Intent("com.calbelix.update.ACTION_FORCE_EXIT_APPLICATION");
            // setPackage keeps the force-exit broadcast inside this app.
            forceExitIntent.setPackage(this.context.getPackageName());
            forceExitIntent.putExtra("reason", "Need install latest version!");
            context.sendBroadcast(forceExitIntent);
            Logger.info(TAG, "Install latest version!");
            notifyComponents(intent.getExtras(), "com.calbelix.update.ACTION_INSTALL_LATEST_VERSION_TASK", true);
            setStatus(UpdateConfig.STATE_IDLE);
        } else if ("com.calbelix.update.ACTION_INTERNAL_SCHEDULED_CHECK_LATEST_VERSION_TASK".equals(action)) {
            // Scheduled ticks are not checked against the status; each one sets CHECKING and
            // reaches only components marked important.
            setStatus(UpdateConfig.STATE_CHECKING);
            Logger.info(TAG, "Scheduled check latest version!");
            notifyComponents(intent.getExtras(), "com.calbelix.update.ACTION_SCHEDULED_CHECK_LATEST_VERSION_TASK", false);
        } else {
            // Any other action resets the status to idle.
            setStatus(UpdateConfig.STATE_IDLE);
            Logger.debug(TAG, "Unknown action: " + action);
        }
    }

    private synchronized void notifyComponents(Bundle args, String action, boolean important) {
        Logger.info(TAG, "Ready notify components, the action is " + action);
        Logger.verbose(CommonUtils2.bundleToJson(args));
        // Adds the public action name to the caller's bundle itself, which every component then
        // receives.
        args.putString("action", action);
        boolean notifyEnabled = config.getConfigOrDefault(UpdateConfig.NOTIFY_ENABLED, false);
        // force_upgrade in the task extras overrides the global switch and the enabled and
        // importance filters below, but not the background filter.
        boolean forceUpgrade = args.getBoolean("force_upgrade", false);

        if (!notifyEnabled && !forceUpgrade)
            return;

        for (UpdateConfigImpl.ComponentEntry entry : config.getComponents()) {
            if (!forceUpgrade && !config.isComponentEnabled(entry.component)) {
                Logger.info(TAG, "Component (" + entry.component.getSimpleName() + ") is disabled and don't be notify!");
                continue;
            }

            // A non-important message reaches only entries marked important; for example, a
            // scheduled tick skips an entry whose important flag is false.
            if (!forceUpgrade && !important && !config.isComponentImportant(entry.component)) {
                Logger.info(TAG, "Skip unimportant msg to Component " + entry.component.getSimpleName() + "!");
                continue;
            }

            // This background check applies to forced upgrades too.
            if (CommonUtils2.isAppInBackground(context) && !entry.runInBackground) {
                Logger.info(TAG, "Current process is in background, don't notify!");
                continue;
            }

            if (Activity.class.isAssignableFrom(entry.component)) {
                // These are returns, not continues, so a missing provider or Activity ends the
                // whole pass and later entries get nothing.
                if (activityProvider == null) return;
                Activity activity = activityProvider.getActivity();
                if (activity == null) return;
                // Starting from the Activity context avoids needing FLAG_ACTIVITY_NEW_TASK, which
                // a non-Activity context would require.
                Intent intent = new Intent(activity, entry.component);
                intent.putExtras(args);
                activity.startActivity(intent);
            } else if (Service.class.isAssignableFrom(entry.component)) {
                Intent intent = new Intent(context, entry.component);
                intent.putExtras(args);
                context.startService(intent);
            } else if (BroadcastReceiver.class.isAssignableFrom(entry.component)) {
                // Looks the action up by class, which gives the first registered action for that
                // class.
                String componentAction = config.getComponentAction(entry.component);
                if (TextUtils.isEmpty(componentAction))
                    throw new IllegalArgumentException("The broadcast receiver must have a valid action!");

                Intent intent = new Intent(componentAction);
                // An explicit package keeps the broadcast within this app.
                intent.setPackage(context.getPackageName());
                intent.putExtras(args);
                context.sendBroadcast(intent);
            } else if (UpdateConfig.NotifyComponent.class.isAssignableFrom(entry.component)) {
                if (handler != null) {
                    // Posted to the main looper, so onNotify runs on the main thread after this
                    // synchronized method returns, and receives the same bundle.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            entry.notifyComponent.onNotify(args);
                        }
                    });
                }
            } else {
                throw new IllegalArgumentException("The component must be Activity, Service, BroadcastReceiver or NotifyComponent!");
            }
        }
    }

    @Override
    public void close() {
        // Setting CLOSED first makes the status checks drop check, download and install results
        // that arrive before the receiver is unregistered.
        setStatus(UpdateConfig.STATE_CLOSED);
        stop();
        UpdateTask.shutdown();
        unregisterReceiver();
        config = null;
        store = null;
        context = null;
        packageInfo = null;
        activityProvider = null;
        scheduledTaskId = 0;
        // A closed manager can't work again, so the factory builds a new one on the next request.
        UpdateManagerFactory.resetInstance();
    }
}
