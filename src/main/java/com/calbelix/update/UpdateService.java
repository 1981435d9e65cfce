/*
 * Downloads an update file through the system DownloadManager on the IntentService worker thread
 * and reports its progress. onHandleIntent reads the URL and destination, clears the destination
 * file, enqueues the download, then repeatedly waits on a one-second CountdownTimer, queries the
 * status and broadcasts a snapshot under the intent's own action. This continues until the
 * download succeeds, fails or is canceled. A receiver registered for the length of the job shares
 * downloadInfo and downloadTimer with the loop: it stops the timer when this download completes,
 * and cancels the download on INTERNAL_CANCEL_DOWNLOAD_TO_SERVICE_ACTION.
 */
package com.calbelix.update;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.calbelix.util.CommonUtils2;
import com.calbelix.util.CountdownTimer;
import com.calbelix.util.Logger;

import java.io.File;
import java.text.DecimalFormat;

public class UpdateService extends IntentService implements UpdateConstants {
    private static final String TAG = "UpdateService";

    /**
     * The polling loop and the receiver callback use this from different threads; it is cleared
     * after the loop ends.
     */
    private CountdownTimer downloadTimer;
    private DownloadInfo downloadInfo;
    private BroadcastReceiver downloadReceiver;

    public UpdateService() {
        super("UpdateService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        downloadInfo = parseDownloadInfo(intent);
        // parseDownloadInfo falls back to TEMP_APK_PATH for the destination, so in practice only a
        // missing URL stops the job here, before any receiver is registered or download enqueued.
        if (!downloadInfo.isValid()) {
            Logger.debug(TAG, "Download info is invalid!");
            return;
        }

        // Registered before enqueueing, so a completion or cancel broadcast that arrives right
        // away is not missed.
        registerDownloadReceiver();

        downloadInfo.downloadId = enqueueDownload(downloadInfo.downloadUrl, downloadInfo.destinationPath);

        downloadTimer = new CountdownTimer(1000);
        boolean running = true;
        while (running) {
            downloadTimer.waitInterval();
            // Each pass queries, broadcasts and only then decides whether to stop, so the final
            // success, failure or cancel state is broadcast once before the loop exits.
            downloadInfo = queryDownloadStatus(downloadInfo);
            broadcastStatus(downloadInfo);
            Logger.info(TAG, downloadInfo.toString());

            // Pending, running, paused and the initial 0 status all keep the loop going.
            switch (downloadInfo.downloadStatus) {
                case DownloadManager.STATUS_SUCCESSFUL:
                case DownloadManager.STATUS_FAILED:
                    running = false;
                    break;
            }
            // The receiver sets canceled from another thread, which is why the field is volatile.
            if (downloadInfo.canceled) {
                running = false;
            }
        }
        downloadTimer.stop();
        downloadTimer = null;

        // The receiver is removed at the end of each job, and the next intent handled registers it
        // again.
        unregisterDownloadReceiver();
        downloadInfo = null;
    }

    private DownloadInfo parseDownloadInfo(Intent intent) {
        DownloadInfo info = new DownloadInfo();
        info.action = intent.getStringExtra(EXTRA_ACTION);
        info.downloadUrl = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
        info.destinationPath = intent.getStringExtra(EXTRA_DESTINATION_FILE_PATH);

        // An empty destination extra falls back to TEMP_APK_PATH.
        if (TextUtils.isEmpty(info.destinationPath)) {
            info.destinationPath = TEMP_APK_PATH;
        }
        File file = new File(info.destinationPath);
        // Missing parent folders are created; a file that already exists at the path is deleted
        // first.
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
        } else {
            file.delete();
        }

        return info;
    }

    private long enqueueDownload(String downloadUrl, String filePath) {
        DownloadManager systemService = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // The request sets the APK MIME type, visibility in the Downloads UI and media scanning;
        // its title joins two string resources looked up by the names app and version_downloading.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setDestinationUri(Uri.fromFile(new File(filePath)))
                .setMimeType("application/vnd.android.package-archive")
                .setVisibleInDownloadsUi(true)
                .setTitle(getString(CommonUtils2.getResourceIdByType(this, "string", "app")) +
                        getString(CommonUtils2.getResourceIdByType(this, "string", "version_downloading")))
                .allowScanningByMediaScanner();

        // Status queries, removal and matching of the completion broadcast all use the returned
        // id.
        return systemService.enqueue(request);
    }

    private long cancelDownload(DownloadInfo info) {
        // The flag is set before removal, so the polling loop stops after its next pass whatever
        // remove finds; the return value is the number of downloads removed.
        info.canceled = true;
        DownloadManager systemService = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        return systemService.remove(info.downloadId);

    }

    private DownloadInfo queryDownloadStatus(DownloadInfo info) {
        DownloadManager systemService = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query downloadQuery = new DownloadManager.Query().setFilterById(info.downloadId);
        Cursor cursor = systemService.query(downloadQuery);
        // A null cursor leaves info unchanged, so the previous status is broadcast again.
        if (cursor == null) {
            Logger.error(TAG, "Download error occurred!");
            return info;
        }

        // Only the first row is read because the query filters on this download's id; an empty
        // cursor also leaves info unchanged.
        if (cursor.moveToNext()) {
            info.errorReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            info.downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            info.totalSizeBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            info.currentSizeBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        }
        cursor.close();
        return info;
    }

    private void broadcastStatus(DownloadInfo info) {
        // The status broadcast uses the incoming intent's action, so listeners receive it under
        // whatever action started the job.
        Intent statusIntent = new Intent(info.action);
        statusIntent.putExtra(EXTRA_ACTION, info.action);
        statusIntent.putExtra(EXTRA_DOWNLOAD_URL, info.downloadUrl);
        statusIntent.putExtra(EXTRA_DOWNLOAD_ERROR, info.errorReason);
        statusIntent.putExtra(EXTRA_DOWNLOAD_CANCELED, info.canceled);
        statusIntent.putExtra(EXTRA_TOTAL_SIZE_BYTES, info.totalSizeBytes);
        statusIntent.putExtra(EXTRA_DESTINATION_FILE_PATH, info.destinationPath);
        statusIntent.putExtra(EXTRA_DOWNLOAD_STATUS, info.downloadStatus);
        // The percent is sent as a formatted string, for example 45.67%.
        statusIntent.putExtra(EXTRA_DOWNLOAD_PERCENT, info.getDownloadPercent());
        sendBroadcast(statusIntent);
    }

    private void registerDownloadReceiver() {
        if (downloadReceiver == null) {
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        //验证是否为本次下载任务完成
                        if (downloadInfo != null && downloadInfo.downloadId ==
                                intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) &&
                                downloadTimer != null) {
                            // The completion broadcast covers every download in the system, so
                            // only this job's id stops the timer.
                            downloadTimer.stop();
                        }
                    } else if (INTERNAL_CANCEL_DOWNLOAD_TO_SERVICE_ACTION.equals(action)) {
                        // Removes the download and flags it canceled; the loop exits after its
                        // next pass broadcasts canceled=true.
                        cancelDownload(downloadInfo);
                        if (downloadTimer != null) {
                            downloadTimer.stop();
                        }
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(INTERNAL_CANCEL_DOWNLOAD_TO_SERVICE_ACTION);
        registerReceiver(downloadReceiver, intentFilter);
    }

    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private static class DownloadInfo {
        String action;
        String downloadUrl;
        /**
         * Written by the receiver callback and read by the worker loop, so it is volatile.
         */
        volatile boolean canceled;
        long downloadId;
        int errorReason;
        int downloadStatus;
        long totalSizeBytes;
        long currentSizeBytes;
        String destinationPath;

        boolean isValid() {
            return !(TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(destinationPath));
        }

        /**
         * The % pattern multiplies by 100 and shows two decimals and at least two integer digits:
         * 0.05 gives 05.00% and 0.4567 gives 45.67%.
         */
        final static DecimalFormat PERCENT_FORMAT = new DecimalFormat("00.00%");

        synchronized String getDownloadPercent() {
            // Before the total size is known the total is 0, and the result is 00.00% rather than
            // NaN.
            return PERCENT_FORMAT.format(totalSizeBytes == 0 ? 0.0 : (currentSizeBytes * 1.0) / totalSizeBytes);
        }

        @Override
        public String toString() {
            // Builds the object shown in the log line in onHandleIntent; string fields are quoted
            // and numbers are not.
            StringBuilder builder = new StringBuilder();
            builder.append("{");
            builder.append("\"").append("action").append("\": \"").append(action).append("\"").append(",");
            builder.append("\"").append("downloadUrl").append("\": \"").append(downloadUrl).append("\"").append(",");
            builder.append("\"").append("destinationFilePath").append("\": \"").append(destinationPath).append("\"").append(",");
            builder.append("\"").append("downloadPercent").append("\": \"").append(getDownloadPercent()).append("\"").append(",");
            builder.append("\"").append("downloadId").append("\": ").append(downloadId).append(",");
            builder.append("\"").append("totalSizeBytes").append("\": ").append(totalSizeBytes).append(",");
            builder.append("\"").append("currentSizeBytes").append("\": ").append(currentSizeBytes).append(",");
            builder.append("\"").append("downloadStatus").append("\": ").append(downloadStatus).append(",");
            builder.append("\"").append("errorReason").append("\": ").append(errorReason);
            builder.append("}");
            return builder.toString();
        }
    }
}
