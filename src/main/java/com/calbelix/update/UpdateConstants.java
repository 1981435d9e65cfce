/*
 * Shared string keys and actions for the update flow. EXTRA_ values name Intent and Bundle extras,
 * and the action strings tie senders to receivers, so changing one changes both ends. Classes use
 * them directly or by implementing the interface, as UpdateService does.
 */
package com.calbelix.update;

import android.os.Environment;

/**
 * 公共参数
 */
public interface UpdateConstants {
    String EXTRA_ACTION = "action";
    String EXTRA_REASON = "reason";
    String EXTRA_DOWNLOAD_URL = "download_url";
    String EXTRA_DOWNLOAD_CANCELED = "extra_download_canceled";
    String EXTRA_VERSION_MSG = "version_msg";
    String EXTRA_CURRENT_VERSION_NAME = "current_version_name";
    String EXTRA_CURRENT_VERSION_CODE = "current_version_code";
    /**
     * UpdateInfoProvider.getBundle fills this key, while the update dialog reads forceUpgrade from
     * the version JSON instead.
     */
    String EXTRA_FORCE_UPGRADE = "force_upgrade";

    String EXTRA_DOWNLOAD_STATUS = "download_status";
    /**
     * The value is a formatted percent string such as 45.67%, not a number.
     */
    String EXTRA_DOWNLOAD_PERCENT = "extra_download_percent";
    /**
     * Holds DownloadManager's COLUMN_REASON as an int; the dialog treats any value above 0 as a
     * failure.
     */
    String EXTRA_DOWNLOAD_ERROR = "download_error";
    String EXTRA_HAS_LATEST_VERSION = "has_latest_version";
    String EXTRA_TOTAL_SIZE_BYTES = "total_size_bytes";
    String EXTRA_DESTINATION_FILE_PATH = "destination_file_path";

    String INTERNAL_CHECK_LATEST_VERSION_ACTION = "com.calbelix.update.ACTION_INTERNAL_CHECK_LATEST_VERSION_TASK";
    String INTERNAL_CANCEL_DOWNLOAD_TO_SERVICE_ACTION = "com.calbelix.update.ACTION_INTERNAL_CANCEL_DOWNLOAD_TO_SERVICE";
    String INTERNAL_CANCEL_DOWNLOAD_ACTION = "com.calbelix.update.ACTION_INTERNAL_CANCEL_DOWNLOAD_TASK";
    String INTERNAL_INSTALL_LATEST_VERSION_ACTION = "com.calbelix.update.ACTION_INTERNAL_INSTALL_LATEST_VERSION_TASK";//内部安装
    String INTERNAL_INSTALL_LATEST_VERSION2_ACTION = "com.calbelix.update.ACTION_INTERNAL_INSTALL_LATEST_VERSION_TASK2";
    String INTERNAL_DOWNLOAD_LATEST_VERSION_ACTION = "com.calbelix.update.ACTION_INTERNAL_DOWNLOAD_LATEST_VERSION_TASK";
    String INTERNAL_SCHEDULED_CHECK_ACTION = "com.calbelix.update.ACTION_INTERNAL_SCHEDULED_CHECK_LATEST_VERSION_TASK";

    String FORCE_EXIT_APPLICATION_ACTION = "com.calbelix.update.ACTION_FORCE_EXIT_APPLICATION";
    String CHECK_LATEST_VERSION_ACTION = "com.calbelix.update.ACTION_CHECK_LATEST_VERSION_TASK";
    String DOWNLOAD_LATEST_VERSION_ACTION = "com.calbelix.update.ACTION_DOWNLOAD_LATEST_VERSION_TASK";
    String INSTALL_LATEST_VERSION_ACTION = "com.calbelix.update.ACTION_INSTALL_LATEST_VERSION_TASK";
    String SCHEDULED_CHECK_ACTION = "com.calbelix.update.ACTION_SCHEDULED_CHECK_LATEST_VERSION_TASK";


    /**
     * Computed once, when the interface is initialized; UpdateService uses it as the destination
     * when a download intent has no path.
     */
    String TEMP_APK_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            .getAbsolutePath() + "/mobileiq/app/temp.apk";

}
