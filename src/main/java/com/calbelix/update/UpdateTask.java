/*
 * Runs the app's update workflow off the main thread: periodic checks, fetching and choosing a
 * newer version, downloading the package file, and starting installation. Each job is a BaseTask
 * subclass handed to execute (a single-thread executor) or schedule (a one-thread scheduler), and
 * results go out through postBroadcast as broadcasts limited to this app's package. init must run
 * before tasks are submitted, because it creates the executors, HTTP client, ignored-id set and
 * context that every task reads; shutdown clears them again. Download cancellation is a shared
 * volatile flag: CancelDownloadTask sets it and constructing a DownloadTask clears it.
 */
package com.calbelix.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.calbelix.http.HttpService;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;
import com.calbelix.util.RootShell;
import com.calbelix.util.SilentInstaller;
import com.calbelix.update.UpdateManager.UpdateStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class UpdateTask implements UpdateConstants {
    private static final String TAG = "UpdateTask";

    private static final int BUFFER_SIZE = 4096;

    /**
     * Single-threaded, so tasks passed to execute run one at a time in submission order; created
     * by init and null after shutdown.
     */
    private static ExecutorService executor;

    /** 定时执行器 */
    private static ScheduledExecutorService scheduler;

    /** 网络请求对象 */
    private static HttpService httpClient;

    /** 是否取消下载 */
    private static transient volatile boolean cancelled;

    /** 要忽略的任务列表 */
    private static Set<Long> ignoredTaskIds;

    /**
     * Application context taken in init and cleared by shutdown; postBroadcast and both install
     * tasks check it for null before using it.
     */
    private static Context appContext;

    /**
     * shutdown runs first, so a second init stops the previous executors instead of leaving them
     * running. The ignored-id set is replaced, so ignore requests made before re-init are dropped.
     * It is synchronized because ignoreTask can run on any thread while the scheduler thread reads
     * the set.
     */
    static void init(Context context) {
        shutdown();
        httpClient  = HttpService.Holder.getInstance();
        ignoredTaskIds   = Collections.synchronizedSet(new HashSet<Long>());
        executor = Executors.newSingleThreadExecutor();
        scheduler = Executors.newScheduledThreadPool(1);
        appContext = context.getApplicationContext();

        Logger.info(TAG, "UpdateTask created and ready to work!");
    }

    /**
     * shutdownNow interrupts a running task and drops queued ones. Once the fields are null,
     * execute and schedule return 0 and ignoreTask returns false.
     */
    public static void shutdown() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
        }
        appContext = null;
        httpClient = null;
        executor   = null;
        scheduler  = null;

        Logger.info(TAG, "UpdateTask closed!");
    }

    /**
     * The returned id is what a caller later passes to ignoreTask. A result of 0 means nothing was
     * queued because init has not run or shutdown was called.
     */
    static long execute(BaseTask task) {
        if (executor == null) {
            return 0;
        }

        executor.execute(task);
        return task.taskId;
    }

    /**
     * Each call runs the task only once after the delay. Repetition comes from PeriodicCheckTask
     * scheduling itself again.
     */
    static long schedule(BaseTask task, long delayedMillis) {
        if (scheduler == null) {
            return 0;
        }

        scheduler.schedule(task, delayedMillis, TimeUnit.MILLISECONDS);
        return task.taskId;
    }

    /**
     * Only PeriodicCheckTask reads this set, and it removes the id when it skips a run, so each
     * ignore request is used up once.
     */
    static boolean ignoreTask(long taskId) {
        if (scheduler == null) {
            return false;
        }
        ignoredTaskIds.add(taskId);
        return true;
    }

    /**
     * An empty action throws on whichever worker thread is posting. setPackage keeps delivery
     * inside this app.
     */
    private static void postBroadcast(String action, Bundle data) {
        if (TextUtils.isEmpty(action)) {
            throw new RuntimeException(TAG + ": Post msg must have a valid action!");
        }
        Logger.info(TAG, "Event action: " + action);
        if (data != null) {
            Logger.debug(TAG, CommonUtils2.bundleToJson(data));
        }

        if (appContext != null) {
            Intent intent = new Intent(action);
            intent.setPackage(appContext.getPackageName());
            if (data != null) {
                intent.putExtras(data);
            }
            // This is set after putExtras, so it replaces any "action" key that came in the data
            // bundle.
            intent.putExtra("action", action);
            appContext.sendBroadcast(intent);
        } else {
            Logger.info(TAG, "Context is null, can't send broadcast!");
        }
    }

    private static PendingUpdateState fetchContent(String url, Map<String, String> params) {
        // 拼接url参数
        Logger.info(TAG, "Get url: " + url);
        Logger.info(TAG, "Get parameter: "+params);
        if (params != null && !params.isEmpty()) {
            boolean isFirst = true;
            StringBuilder sb = new StringBuilder(url);
            sb.append("?");
            for (String key : params.keySet()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    sb.append("&");
                }

                sb.append(key);
                sb.append("=");
                sb.append(params.get(key));
            }

            url = sb.toString();
        }
        if (!TextUtils.isEmpty(url) && !url.matches("https?://.*")) {
            url = "http://" + url;
        }

        PendingUpdateState state = new PendingUpdateState();
        // When the client is null or the response is not successful, message stays null and
        // pending ends up false.
        if (httpClient != null) {
            HttpService.Response2 response = httpClient.get(url);
            if (response.isSuccessful()) {
                state.message   = response.getBodyString();
            }
        }

        // pending only means a non-empty body arrived. It does not say whether a newer version
        // exists.
        state.pending   = !TextUtils.isEmpty(state.message);
        Logger.debug(TAG, state.message);
        return state;
    }

    public static abstract class BaseTask implements Runnable {
        final String action;
        long taskId;

        BaseTask(String action) {
            // The id mixes nanoTime with a random offset of 0 to 999 and is truncated to long, so
            // ids are not guaranteed to be unique.
            this.taskId = (long)(System.nanoTime() + Math.random() * 1000);
            this.action = action;
        }
    }

    public static class PeriodicCheckTask extends BaseTask {
        UpdateInfo config;
        UpdateStore adapter;
        long periodMillis;
        PeriodicCheckTask(String action, UpdateInfo config, UpdateStore adapter, long periodMillis) {
            super(action);
            this.adapter        = adapter;
            this.config         = config;
            this.periodMillis   = periodMillis;
        }

        /**
         * When an ignored id is found, run returns before rescheduling. Because the same instance
         * with the same taskId is rescheduled every time, ignoring the id returned by schedule
         * ends the whole series.
         */
        @Override
        public void run() {
            // 检查是否有忽略此任务的请求
            if (ignoredTaskIds != null && ignoredTaskIds.contains(taskId)) {
                ignoredTaskIds.remove(taskId);
                return;
            }
            // The task first announces its own action with no data, then queues the actual check
            // on the single-thread executor.
            postBroadcast(action, null);
            CheckLatestVersionTask checkTask = new CheckLatestVersionTask( // 检查最新版本的任务
                    "com.calbelix.update.ACTION_INTERNAL_CHECK_LATEST_VERSION_TASK", config, adapter);
            execute(checkTask);
            // A period of zero or less makes this a one-shot check. Otherwise this same object is
            // scheduled again on the scheduler.
            if (periodMillis <= 0) {
                return;
            }
            // 重新设置定时任务
            scheduler.schedule(this, periodMillis, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * 去服务器获取最新的应用版本信息，然后取解析数据
     */
    public static class CheckLatestVersionTask extends BaseTask {
        private static final String TAG = "CheckLatestVersionTask";

        /** 检查最新版本的参数 */
        UpdateInfo config;

        /** JSON解析器 */
        UpdateStore adapter;

        CheckLatestVersionTask(String action, UpdateInfo config, UpdateStore adapter) {
            super(action);
            this.adapter = adapter;
            this.config = config;
        }

        /**
         * Each early exit from run goes through here, so the listener still gets
         * has_latest_version=false on the task's action.
         */
        void reportFailure(String msg) {
            Logger.info(TAG, msg);
            Bundle data = new Bundle();
            data.putBoolean("has_latest_version", false);
            postBroadcast(action, data);
        }

        @Override
        public void run() {
            String jsonMsg;
            if (config == null || adapter == null || !config.isValid()) {
                reportFailure("There is no enough msg to check new version!");
                return;
            }
            String url = adapter.getString(config.checkAddress);
            PendingUpdateState state = fetchContent(url, null);
            if (!state.pending) {
                reportFailure("Get application version failed!");
                return;
            }
            jsonMsg = state.message;
            if (TextUtils.isEmpty(jsonMsg)) {
                reportFailure("Application version json got is empty!");
                return;
            }

            if (adapter == null) {
                Logger.warn(TAG, "Update adapter is null!");
                reportFailure("Application version json got is empty!");
                return;
            }

            // 获取最新版本信息
            JSONArray versions = adapter.getJsonArray(jsonMsg, config.applicationName);
            if (JsonUtils.isEmptyArray(versions)) {
                reportFailure("There is no latest version!");
                return;
            }

            String latestVersionMsg = null;
            // The first entry that adapter.checkVersion accepts against the current versionName
            // and versionCode wins. If entries 0 and 1 both pass, entry 0 is used, so the server's
            // array order decides the choice.
            for (int i = 0; i < versions.length(); i++) {
                String versionMsg = versions.optString(i);
                if (!TextUtils.isEmpty(versionMsg) && (adapter.checkVersion(
                        versionMsg, config.versionName, config.versionCode))) {
                    latestVersionMsg = versionMsg;
                    break;
                }
            }

            if (TextUtils.isEmpty(latestVersionMsg)) {
                reportFailure("There is no latest version!");
                return;
            }

            String downloadUrl = null;
            if (!TextUtils.isEmpty(config.downloadAddress)) {
                downloadUrl = adapter.getStringOrDefault(
                        config.downloadAddress, latestVersionMsg);
            }
            // A missing download address is only logged. The success broadcast is still sent, with
            // download_url set to null.
            if (TextUtils.isEmpty(downloadUrl)) {
                Logger.info(TAG, "It is invalid url to download latest version file!");
            }

            // Extras from the store form the base bundle, and the keys put below override any of
            // the same name.
            Bundle data = adapter.getBundle(latestVersionMsg);
            if (data == null) {
                data = new Bundle();
                Logger.info(TAG, "There is no extra bundle msg, we new it!");
            }

            if (!TextUtils.isEmpty(downloadUrl)
                    && !downloadUrl.startsWith("http://")
                    && !downloadUrl.startsWith("https://")) {
                downloadUrl = "http://" + downloadUrl;
            }
            data.putBoolean("has_latest_version", true);
            data.putString("download_url", downloadUrl);
            data.putString("version_msg", latestVersionMsg);
            data.putString("current_version_name", config.versionName);
            data.putInt("current_version_code", config.versionCode);
            postBroadcast(action, data);
        }
    }

    public static class CancelDownloadTask extends BaseTask {
        CancelDownloadTask(String action) {
            super(action);
        }

        @Override
        public void run() {
            // The flag is read between chunks by an in-process DownloadTask. The internal cancel
            // broadcast carries the same request, with a reason, to whatever listens for that
            // action.
            cancelled = true;
            Bundle data = new Bundle();
            data.putString("reason", "User stop download");
            postBroadcast("com.calbelix.update.ACTION_INTERNAL_CANCEL_DOWNLOAD_TO_SERVICE", data);
        }
    }

    /**
     * 下载升级文件任务
     */
    public static class DownloadTask extends BaseTask {
        /**
         * The three-argument constructor sets this to true, which hands the download to
         * UpdateService instead of running it here.
         */
        boolean useService;
        String url;
        String destinationPath;

        DownloadTask(String action, String url, String destinationPath) {
            this(action, url, destinationPath, true);
        }

        DownloadTask(String action, String url, String destinationPath, boolean useService) {
            super(action);
            this.url                = url;
            this.destinationPath    = destinationPath;
            this.useService         = useService;
            // The shared flag is cleared on construction, so a cancel issued before this task
            // existed does not stop it.
            cancelled = false;
        }

        @Override
        public void run() {
            // Neither branch downloads on the executor thread. The in-process path starts its own
            // thread, so later queued tasks are not held up.
            if (useService) {
                startService();
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        download();
                    }
                }.start();
            }
        }

        /**
         * The extras use the same keys as the progress broadcasts: action, download_url and
         * destination_file_path.
         */
        private void startService() {
            Intent intent = new Intent(appContext, UpdateService.class);
            intent.putExtra("action", action);
            intent.putExtra("download_url", url);
            intent.putExtra("destination_file_path", destinationPath);
            appContext.startService(intent);
        }

        /**
         * A non-successful response reports error 1004 and returns before the destination file is
         * touched.
         */
        private void download() {
            HttpService.Response2 response = httpClient.get(url);
            if (!response.isSuccessful()) { // 请求结果未成功
                broadcastProgress(1004,
                        false, 0, 16, 0);
                return;
            }
            File file = new File(destinationPath);
            // Any existing destination file is deleted and the parent directories are created, so
            // the stream writes a fresh file.
            if (file.exists()) {
                file.delete();
            }
            File folder = file.getParentFile();
            if (!folder.exists()) {
                folder.mkdirs();
            }
            InputStream in = response.getBodyStream();
            FileOutputStream out = null;
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                // A content length of zero or less is treated as unknown, and the progress then
                // reports 0.
                long totalLength = response.getContentLength();
                long downloaded = 0;
                int read;
                int counts = 0;
                out = new FileOutputStream(file);
                while ((read = in.read(buffer)) != -1) {
                    // Cancellation is checked after each read, so the chunk just read is discarded
                    // rather than written.
                    if (cancelled) {
                        break;
                    }

                    out.write(buffer, 0, read);
                    out.flush();
                    downloaded += read;

                    // counts++ reports on reads 1, 126, 251 and so on. For example, with a total
                    // of 1,000,000 bytes, the first 4096-byte chunk reports 0.004096, shown as
                    // "00.41%".
                    if (counts++ % 125 == 0) { // 每读取125次报告一次进度
                        broadcastProgress(0, false, totalLength, 2,
                                totalLength > 0 ? downloaded * 1.0 / totalLength : 0);
                    }
                }

                // On cancel, the partial file is closed and then deleted before the canceled=true
                // broadcast. Otherwise the final broadcast uses status 8 with percent 1.
                if (cancelled) {
                    if (file.exists()) {
                        CommonUtils2.closeQuietly(out);
                        file.delete();
                    }
                    broadcastProgress(0, true, totalLength, 16, 0);
                } else {
                    broadcastProgress(0, false, totalLength, 8, 1);
                }
            } catch (Exception e) {
                // Any exception while opening, reading or writing ends in a single broadcast with
                // error 1001. The streams are still closed in finally.
                broadcastProgress(1001,
                        false, 0, 16, 0);
            } finally {
                CommonUtils2.closeQuietly(in);
                CommonUtils2.closeQuietly(out);
            }
        }

        /**
         * Each call builds a complete bundle, so a receiver never needs earlier broadcasts. With
         * the "00.00%" pattern, 0.05 formats as "05.00%" and 1 as "100.00%".
         */
        private void broadcastProgress(int errorCode, boolean canceled, long total,
                                       int status, double percent) {
            Bundle data = new Bundle();
            data.putString("action", action);
            data.putString("download_url", url);
            data.putInt("download_error", errorCode);
            data.putBoolean("extra_download_canceled", canceled);
            data.putLong("total_size_bytes", total);
            data.putString("destination_file_path", destinationPath);
            data.putInt("download_status", status);
            // Sent as text in the download service's format ("42.50%"), which the update screen reads.
            data.putString("extra_download_percent", new DecimalFormat("00.00%").format(percent));
            postBroadcast(action, data);
        }
    }

    /**
     * 文件安装任务
     */
    public static class IntentInstallTask extends BaseTask {
        private static final String TAG = "InstallLatestVersionTask";
        String filePath;
        IntentInstallTask(String action, String filePath) {
            super(action);
            this.filePath = filePath;
        }

        @Override
        public void run() {
            // A missing path, a missing file or a shut-down context only logs and returns, with no
            // broadcast.
            if (TextUtils.isEmpty(filePath)) {
                Logger.warn(TAG, "The file path is empty, can't find the file to install!");
                return;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                Logger.warn(TAG, "The file to install is not exists!");
                return;
            }

            if (appContext == null) {
                Logger.warn(TAG, "Update task executor is closed, can't get context!");
                return;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // From Android 7 a file: URI can't be handed to the installer; the app's FileProvider grants it.
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because the activity is started from the application context. The
            // read grant lets the installer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            appContext.startActivity(intent);

            // This broadcast follows the installer launch; the install itself may still be pending
            // or be refused by the user.
            postBroadcast(action, null);
        }
    }

    /**
     * 静默安装（root）
     */
    public static class RootInstallTask extends BaseTask {
        private static final String TAG = "InstallLatestVersionTask";
        String filePath;
        RootInstallTask(String action, String filePath) {
            super(action);
            this.filePath = filePath;
        }

        @Override
        public void run() {
            if (TextUtils.isEmpty(filePath)) {
                Logger.warn(TAG, "The file path is empty, can't find the file to install!");
                return;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                Logger.warn(TAG, "The file to install is not exists!");
                return;
            }

            if (appContext == null) {
                Logger.warn(TAG, "Update task executor is closed, can't get context!");
                return;
            }

            // Both outcomes broadcast on the same action. Only the no-root case includes a
            // "reason" extra, which is how receivers can tell the two apart.
            if(!RootShell.isRooted(""))
            {
                Logger.error(TAG, "the application is no root perfersion");
                Bundle data = new Bundle();
                data.putString("reason", "the application is no root perfersion");
                postBroadcast(action, data);
            }else{
                new SilentInstaller().installApk(file.getAbsolutePath());
                postBroadcast(action, null);
            }
        }
    }
}
