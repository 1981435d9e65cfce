/*
 * Declares the client-facing update API: start and stop for periodic checks, task triggers that
 * return task ids, a replaceable store, and the UpdateConfig settings with its component registry.
 * A nested factory holds one shared implementation. The first getInstance call that finds no
 * instance fixes the context and activity provider, and every later call returns that same
 * instance. Closing the implementation clears the factory, so the next request builds a fresh
 * manager.
 */
package com.calbelix.update;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.calbelix.common.Releasable;

import java.lang.annotation.Retention;
import java.lang.ref.WeakReference;
import java.lang.annotation.RetentionPolicy;
import java.util.Set;

import org.json.JSONArray;

/**
 * 升级管理器接口，客户端使用
 */

public interface UpdateManager extends Releasable {
    // 开启检测
    boolean start();
    // 停止
    boolean stop();

    // 检测最新版本
    long checkLatestVersion();
    // 下载最新版本
    long downloadLatestVersion();
    // 安装最新版本
    long installLatestVersion();
    // 以第二种方式安装最新版本
    long installLatestVersionSecondary();
    // 取消下载
    long cancelDownload();

    // 设置存储接口
    void setStore(UpdateStore store);
    // 获得配置参数接口
    UpdateConfig getConfig();

    // 获得UpdateManager实现实例
    class UpdateManagerFactory {
        /**
         * Shared by all the factory methods; the arguments of the call that creates it are the
         * ones used, and later arguments are ignored.
         */
        private static UpdateManager instance = null;
        /**
         * Weak, so the factory never keeps a finished Activity alive; the provider built in
         * getInstanceForActivity reads it at each call.
         */
        private static WeakReference<Activity> currentActivity = null;

        private UpdateManagerFactory() {
            // Nothing to do
        }

        public synchronized static UpdateManager getInstance(Context context) {
            if (instance == null)
                instance = new UpdateManagerImpl(context, null);

            return instance;
        }

        public synchronized static UpdateManager getInstanceForActivity(final Activity activity) {
            // Updated on every call, even when the instance already exists, so the provider always
            // sees the latest Activity; this only has an effect when the instance was first
            // created here.
            currentActivity = new WeakReference<Activity>(activity);
            if (instance == null) {
                instance = new UpdateManagerImpl(activity, new ActivityProvider() {
                    @Override
                    public Activity getActivity() {
                        // Read into a local once, so the null check and get() act on the same
                        // reference.
                        WeakReference<Activity> ref = currentActivity;
                        // Null once the Activity has been collected; notifyComponents then stops
                        // launching activity targets.
                        return ref != null ? ref.get() : null;
                    }
                });
            }

            return instance;
        }

        public synchronized static UpdateManager getInstanceWithProvider(Context context, ActivityProvider provider) {
            if (instance == null)
                instance = new UpdateManagerImpl(context, provider);

            return instance;
        }

        /**
         * Null until a getInstance method has run, and again after resetInstance.
         */
        public static UpdateManager peekInstance() {
            return instance;
        }

        /**
         * Called from UpdateManagerImpl.close; the instance dropped here is not closed by this
         * method.
         */
        public static void resetInstance() {
            instance = null;
        }
    }

    // 参数配置接口
    interface UpdateConfig {
        // 配置参数
        String CHECK_PERIOD = "config_check_period";
        /**
         * These keys index UpdateConfigImpl's JSON settings; when DOWNLOAD_ADDRESS is empty,
         * CHECK_ADDRESS is also used as the download address.
         */
        String CHECK_ADDRESS = "config_check_address";
        String DOWNLOAD_URL = "config_download_url";
        String SUCCESS_TOAST_MSG = "config_download_success_toast_msg";
        String FAILED_TOAST_MSG = "config_download_failed_toast_msg";
        String DOWNLOAD_ADDRESS = "config_download_address";
        String DOWNLOAD_FILE_PATH = "config_download_file_path";
        String NOTIFY_ENABLED = "config_notify_enabled";
        String AUTO_DOWNLOAD = "config_auto_download";
        String AUTO_INSTALL = "config_auto_install";
        /**
         * When auto install runs, true selects installLatestVersionSecondary and false selects
         * installLatestVersion.
         */
        String AUTO_INSTALL_TYPE = "auto_install_type";
        String APPLICATION_NAME = "config_application_name";
        /**
         * Holds one of the STATE_ values below; UpdateManagerImpl writes it.
         */
        String UPDATE_STATUS = "config_update_status";
        String DOWNLOAD_MEDIUM = "config_download_medium";

        // 当前状态
        int STATE_IDLE = 0;
        /**
         * The order of these values matters: handleIntent drops a result when the current status
         * is greater than that task's state, as with a check result arriving during
         * STATE_DOWNLOADING, since 2 > 1.
         */
        int STATE_CHECKING = 1;
        int STATE_DOWNLOADING = 2;
        int STATE_INSTALLING = 3;
        /**
         * CLOSED is the highest value, so after close the check, download and install results are
         * all dropped.
         */
        int STATE_CLOSED = 4;

        /**
         * 10 * 1000 = 10000, which start() uses when CHECK_PERIOD is unset; it is a long so that
         * the unchecked read in start() gets the type it expects.
         */
        long DEFAULT_CHECK_PERIOD = 10*1000;

        // 设置后台访问地址
        UpdateConfig setCheckAddress(String address);
        // 设置后台APK是在哪
        UpdateConfig setDownloadAddress(String address);
        // 设置APP名称
        UpdateConfig setApplicationName(String name);
        UpdateConfig setAutoInstallType(boolean autoInstallType);
        UpdateConfig enableAutoInstall();
        UpdateConfig setNotifyEnabled(boolean enabled);
        UpdateConfig removeUpdateActivity();

        /**
         * If neither method is called, medium download is enabled.
         */
        UpdateConfig enableMediumDownload();
        UpdateConfig disableMediumDownload();
        boolean isMediumDownload();

        UpdateConfig disableUpdateActivity();

        UpdateConfig setDownloadUrl(String url);
        UpdateConfig setDownloadFilePath(String path);
        UpdateConfig setDownloadSuccessToast(String message);
        UpdateConfig setDownloadFailedToast(String message);

        <T> UpdateConfig putConfig(String key, T value);
        <T> T getConfig(String key);
        <T> T getConfigOrDefault(String key, T defaultValue);

        /**
         * The action is required for BroadcastReceiver classes and may be null for the others.
         */
        UpdateConfig registerComponent(Class component, String action);
        UpdateConfig setComponentImportant(Class component, boolean important);
        boolean hasComponent(Class component);
        UpdateConfig unregisterComponent(Class component);
        UpdateConfig setComponentEnabled(Class component, boolean enabled);
        UpdateConfig setComponentRunInBackground(Class component, boolean runInBackground);
        UpdateConfig clearComponents();
        /**
         * Returns the implementation's live entry set.
         */
        Set<UpdateConfigImpl.ComponentEntry> getComponents();
        String getComponentAction(Class component);
        boolean isComponentEnabled(Class component);
        boolean isComponentImportant(Class component);

        /**
         * The callback's onNotify runs on the main thread through UpdateManagerImpl's handler.
         */
        UpdateConfig registerNotifyComponent(NotifyComponent notifyComponent);
        UpdateConfig setNotifyComponentImportant(NotifyComponent notifyComponent, boolean important);
        boolean hasNotifyComponent(NotifyComponent notifyComponent);
        UpdateConfig unregisterNotifyComponent(NotifyComponent notifyComponent);
        UpdateConfig setNotifyComponentEnabled(NotifyComponent notifyComponent, boolean enabled);
        UpdateConfig setNotifyComponentRunInBackground(NotifyComponent notifyComponent, boolean runInBackground);
        boolean isNotifyComponentEnabled(NotifyComponent notifyComponent);
        boolean isNotifyComponentImportant(NotifyComponent notifyComponent);

        interface NotifyComponent {
            /**
             * args holds the triggering task's extras plus an "action" string naming the public
             * ACTION_ event.
             */
            void onNotify(Bundle args);
        }
    }

    // Store接口
    interface UpdateStore {
        String getString(String key);
        String getStringOrDefault(String key, String defaultValue);
        JSONArray getJsonArray(String key, String defaultValue);
        boolean checkVersion(String downloadUrl, String versionName, int versionCode);

        Bundle getBundle(String key);
    }

    // Activity获得接口
    interface ActivityProvider {
        /**
         * May return null, and activity targets are then not started.
         */
        Activity getActivity();
    }

    /**
     * SOURCE retention means the compiler discards this annotation, so it has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface UpdateStatus {}
}
