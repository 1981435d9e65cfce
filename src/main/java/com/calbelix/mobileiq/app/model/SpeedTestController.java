/*
 * Runs a network speed test in three timed stages against the server settings held in the server
 * session, turns each stage's interim and final messages into UI update bundles, and uploads one
 * JSON report at the end. start and stop only post message codes 1 and 6 to the executor handler,
 * and handleMessage2 turns those into startTest or stopAllTests. The native test objects report
 * through onReceiveMessage, which sends interim step data to onStepData and stage completions to
 * finishPhase and completePhase. The phase field is the shared state: it chooses how a message is
 * read and which test completePhase builds next, and 3 makes every later message a no-op. Speeds
 * arrive as JSON "speed" values, are scaled by the weight, multiplied by 8 into bits per second,
 * and on download are also raised into tiers by scaleSpeed before display. If the report upload
 * fails, the report is stored encrypted in a database table, and handleFailedReport can later
 * delete it or upload it again.
 */
package com.calbelix.mobileiq.app.model;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.calbelix.common.ResourceLoader;
import com.calbelix.common.SystemManager;
import com.calbelix.common2.NetConstants;
import com.calbelix.mobileiq.aaa.IAAAUserInfoProcessor;
import com.calbelix.mobileiq.app.contract.JsonModel;
import com.calbelix.mobileiq.constants.SpeedTestKeys;
import com.calbelix.mobileiq.room.dao.FailedReportDao;
import com.calbelix.mobileiq.room.entity.FailedReport;
import com.calbelix.mobileiq.sdk.IManager.ManagerHolder;
import com.calbelix.mobileiq.task.Task;
import com.calbelix.ndk.test.DownloadTest;
import com.calbelix.ndk.test.PingSpeedTest;
import com.calbelix.ndk.test.Test;
import com.calbelix.ndk.test.UploadTest;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.EncryptUtils;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 测速控制器
 *
 */
public class SpeedTestController extends BasicModel implements JsonModel, SpeedTestKeys, Test.TestObserver {

    private static final String TAG = SpeedTestController.class.getSimpleName();

    /**
     * The live test of each stage, set when the stage starts; closeTests closes each one and sets
     * it back to null.
     */
    private PingSpeedTest pingTest;
    private UploadTest uploadTest;
    private DownloadTest downloadTest;

    //0-ping, 1-up, 2-down, 3-stop
    private int phase;
    /**
     * Wall-clock time in milliseconds when the current stage started; updateProgress measures
     * elapsed time from it.
     */
    private long startTime;
    /**
     * Packet loss of the ping stage as a whole percent; a value of 100 is replaced by lastLoss
     * before it is shown.
     */
    private int lossPercent;

    /**
     * Duration reported by the ping test; updateProgress divides by it, using 1 when it is zero.
     */
    private long pingDuration;
    /**
     * Duration reported by the running upload or download test; it sets the progress scale of that
     * stage.
     */
    private long duration;
    /**
     * Host string reported by the ping test; resultReport keeps the text before its first ':' as
     * the destination IP.
     */
    private String hostAddress;

    /**
     * Average ping delay, in the same unit formatDelay expects (it treats 1000 as one
     * millisecond).
     */
    private long avgDelay;
    // 微秒
    private long avgJitter;
    /**
     * Byte count from the latest upload step; it is written to the report as-is.
     */
    private long uploadSize;
    /**
     * Latest weighted upload speed in bits per second; the report divides it by 8.
     */
    private long uploadSpeed;
    /**
     * Byte count from the latest download step.
     */
    private long downloadSize;
    /**
     * Latest weighted download speed in bits per second, before scaleSpeed; the report ratios and
     * realBandwidth use this raw value.
     */
    private long downloadSpeed;
    //用于扇形展示的速度
    private long downloadTraffic;

    /**
     * Overall progress from 0 to 100; updateProgress gives ping 0–30, upload 30–65 and download
     * 65–100.
     */
    private int progress;

    //微秒
    private long lastDelay;
    /**
     * Starts at 100, so a first ping step with total loss still shows "-" for the delay, because
     * the restored loss is also 100.
     */
    private int lastLoss;

    /**
     * bps
     */
    private long bandwidth;
    /**
     * Server hello from the session, read once in startTest and passed to every test builder of
     * the same run.
     */
    private JSONObject serverConfig;

    /**
     * Copy of downloadSpeed taken in sendBandwidthInfo; it is used for the reach percent and for
     * throughputRated90.
     */
    private long realBandwidth;

    /**
     * mbps
     */
    private long downloadUnit;

    /**
     * Extras given to start; only "key_speed_weight" is read from them, and stop sets this back to
     * null.
     */
    private Bundle extras;
    /**
     * Stored by setExtras; nothing else in this class reads it.
     */
    private Bundle callbackExtras;
    /**
     * The report's result object, kept until the upload callback attaches it as
     * "key_test_result_origin" and then clears it, so it is passed on at most once.
     */
    private JSONObject reportJson;
    /**
     * Short summary of the last report, built in resultReport and returned by getResultJson; it is
     * null before the first report.
     */
    private JSONObject resultJson;

    // 速率权重
    private double weight = 1.0;
    /**
     * Name from the weight JSON; if no weight was parsed it stays null, and the report then writes
     * it as the text "null".
     */
    private String weightName;
    // 记录上传/下载速率数组
    private List<Long> uploadSpeeds;
    /**
     * Each scaled download speed in bits per second, and in uploadSpeeds each upload speed;
     * completePhase takes their maximum and then clears both lists.
     */
    private List<Long> downloadSpeeds;

    /**
     * bandwidth -1 means no subscribed rate is known, so every ratio below falls back to 0 or 1.0.
     * loadConfig runs here and again in each startTest, so a rate that appears later in the server
     * config is picked up.
     */
    public SpeedTestController() {
        progress = 0;
        lossPercent = 0;
        bandwidth = -1;
        lastDelay = 0;
        lastLoss = 100;
        weight = 1;//默认1
        loadConfig();
        uploadSpeeds = new ArrayList<Long>();
        downloadSpeeds = new ArrayList<Long>();
    }

    /**
     * Runs on the caller's thread and only parses the weight. The test itself starts on the
     * executor handler through message 1, which handleMessage2 maps to startTest.
     */
    @Override
    public void start(Bundle extras) {
        this.extras = extras;
        // 先解析权重
        if(this.extras != null) {
            String weightJsonStr = this.extras.getString("key_speed_weight");
            // Example input {"type":"weight","name":"boost","weight":1.2} makes every later step
            // speed 1.2 times its measured value; any other "type" leaves the weight at its
            // current value.
            if (!TextUtils.isEmpty(weightJsonStr)) {//非空才解析
                JSONObject weightJson = JsonUtils.parseObject(weightJsonStr);
                if (null != weightJson && "weight".equalsIgnoreCase(weightJson.optString("type"))) {//是加速权重
                    weightName = weightJson.optString("name", "unknown");
                    // A missing "weight" keeps 1.0. A value of zero or below is stored but
                    // ignored, because onStepData and onStepResult apply the weight only when it
                    // is above 0.
                    weight = weightJson.optDouble("weight", 1.0);
                }
            }
        }
        getExecutorHandler().sendEmptyMessage(1);
    }

    /**
     * The weight goes back to 1.0 at once, while the tests are closed later on the executor
     * handler through message 6. weightName is not reset.
     */
    @Override
    public void stop() {
        this.extras = null;
        weight = 1.0;
        getExecutorHandler().sendEmptyMessage(6);
    }

    /**
     * Runs the database work on the executor handler. An id below 0 is ignored, actions 0 and 1
     * delete the stored report, action 2 uploads it again, and any other action does nothing.
     */
    @Override
    public void handleFailedReport(final int action, final long id) {
        if (id < 0) {// 无效参数
            if (Logger.enabled)
                Logger.debug(TAG, "id can't less than 0");
            return;
        }
        if (action == 0 || action == 1) {
            getExecutorHandler().post(new Runnable() {
                @Override
                public void run() {
                    FailedReport failedReport = new FailedReport();
                    // Room deletes by primary key, so a FailedReport that holds only the id is
                    // enough to delete that row.
                    failedReport.setId((int) id);
                    ManagerHolder.requireInstance().getFailedReportDao().delete(failedReport);
                }
            });
        } else if (action == 2) {
            getExecutorHandler().post(new Runnable() {
                @Override
                public void run() {
                    FailedReport failedReport = ManagerHolder.requireInstance().getFailedReportDao()
                            .queryById((int) id);
                    if (failedReport == null) {
                        if (Logger.enabled)
                            Logger.debug(TAG, "can't find failed report record by id " + id);
                        return;
                    }
                    String strArray = failedReport.getTestResult();
                    if (TextUtils.isEmpty(strArray)) {
                        if (Logger.enabled)
                            Logger.debug(TAG, "failed report result msg queried is empty by id "
                                    + id);
                        return;
                    }
                    // Stored results are encrypted JSON arrays written by uploadReport; a record
                    // that does not decrypt to an array is skipped.
                    JSONArray msgArray = JsonUtils
                            .parseArray(EncryptUtils.decrypt(strArray));
                    if (msgArray == null) {
                        if (Logger.enabled)
                            Logger.debug(TAG, "failed report result msg queried is not json array by " +
                                    "id " + id);
                        return;
                    }
                    // Passing the real id makes uploadReport delete the row on success, or raise
                    // its retry count on failure, instead of inserting a new row.
                    uploadReport(msgArray, (int) id);
                }
            });
        }
    }

    /**
     * Checks the preconditions in order: network, then a known base server URL. Only then does it
     * start the first stage, which is the download test, so the chain in completePhase runs
     * download, upload, then ping.
     */
    private void startTest() {
        loadConfig();
        // 网络不通
        if (!ManagerHolder.requireInstance().isNetworkAvailable()) {
            // Ends the run with code 1 and no test started.
            getCallback().onComplete(1, null);
            return;
        }

        //检查有没有登录
        if(TextUtils.isEmpty(ManagerHolder.requireInstance().getBaseServerUrl()))
        {
            // With no base URL, the server config is loaded in the background and the run ends at
            // once with code 13. The later callback reports code 6 or 5 with
            // "key_update_test_reference_points" set, and the caller has to start again.
            ManagerHolder.requireInstance().loadServerConfig(new Task.TaskCallback() {
                @Override
                public void onTaskComplete(Task task, Bundle extras) {
                    boolean success = extras.getBoolean("result_success", false);
                    extras.putBoolean("key_update_test_reference_points", true);
                    if(success && !TextUtils.isEmpty(ManagerHolder.requireInstance().getBaseServerUrl()))//登录成功
                    {
                        getCallback().onUpdate(6, extras);
                    }
                    else {//登录失败
                        getCallback().onUpdate(5, extras);
                    }
                }
            });
            getCallback().onComplete(13, null);
            return;
        }

        // The same server hello is reused for the upload and ping tests that completePhase builds
        // later.
        serverConfig = ManagerHolder.requireInstance().getServerSession().getServerHello("mobileIq");
        ManagerHolder.requireInstance().sendReport(5);
        // Phase 2 is the download stage; onReceiveMessage reads incoming messages by this value,
        // so it is set before the test can report.
        phase = 2;
        progress = 0;
        DownloadTest.Builder builder = new DownloadTest.Builder()
                .setServerConfig(serverConfig)
                .setHighBandwidth(ManagerHolder.requireInstance().checkSession());
        DownloadTest test = builder.build();
        if (test != null) {
            downloadTest = test;
            duration = downloadTest.getDuration();
            // If the builder returns null, no observer is registered, phase stays 2 and no message
            // ever arrives, so the run does not move on.
            downloadTest.start();
            downloadTest.registerObserver(this);
        } else {
            Logger.error(TAG, "Download test create failed");
        }
        // Set for every branch, so the first progress update of the download stage measures from
        // here.
        startTime = System.currentTimeMillis();
    }

    /**
     * Closes whichever tests exist and nulls them, so calling it twice, or with no test built, is
     * harmless.
     */
    private void closeTests() {
        if (pingTest != null) {
            pingTest.close();
            pingTest = null;
        }

        if (uploadTest != null) {
            uploadTest.close();
            uploadTest = null;
        }

        if (downloadTest != null) {
            downloadTest.close();
            downloadTest = null;
        }
    }

    private void stopAllTests() {
        closeTests();

        progress = 0;
        // Phase 3 makes onReceiveMessage and completePhase ignore any message still in flight from
        // a closed test.
        phase = 3;

        // Sends code 3 with no extras; the progress is reset to 0 beforehand.
        getCallback().onUpdate(3, null);
    }

    /**
     * Treats the delay as 1000 units per millisecond: 800 gives "< 1ms", 23456 gives "23.5 ms" and
     * 1500000 gives "1.5 s".
     */
    private String formatDelay(long delay) {
        if (delay < 1000) {
            return String.format("< 1ms", delay);
        } else if (delay < 1000 * 1000) {
            return String.format("%.1f ms", delay / 1000.0);
        } else {
            return String.format("%.1f s", delay / (1000.0 * 1000.0));
        }
    }

    /**
     * Handles the final result of a stage, and is called from completePhase for download and
     * upload. Unlike onStepData, it also sets the "complete" flags and rejects a zero download
     * speed.
     */
    private void onStepResult(JSONObject stepResult){
        if (stepResult == null) {
            return;
        }
        // The weight is written back into the JSON itself, so the "key_test_result" string sent on
        // carries the weighted speed. A speed that is missing, or exactly -1, is left as is.
        double speedStep = stepResult.optDouble("speed", -1);
        if (speedStep != -1 && weight > 0) {
            JsonUtils.putValue(stepResult, "speed", speedStep * weight);
        }

        if (0 == phase) {//ping测试
            Bundle extra = new Bundle();
            extra.putBoolean("key_update_ping_test", true);

            if (stepResult != null) {
                avgDelay = stepResult.optLong("avgDelay");
                lossPercent = stepResult.optInt("lossPercent");

                // Total loss means no reply, so the previous delay and loss are shown instead of a
                // delay of zero. Both are then kept as the new last values.
                if (lossPercent == 100) {
                    avgDelay = lastDelay;
                    lossPercent = lastLoss;
                }

                lastDelay = avgDelay;
                lastLoss = lossPercent;

                // The loss can only still be 100 here when the last value was 100 too, for example
                // on the first step, and then the delay is shown as "-".
                extra.putString("key_delay_test", (lossPercent == 100) ? "-" : formatDelay(avgDelay));
                extra.putString("key_loss_package", String.format("%d%%", lossPercent));
            } else {
                extra.putString("key_delay_test", "-");
                extra.putString("key_loss_package", "-");
            }

            // updateProgress is called before "key_test_result" is added, so both land in the same
            // bundle that is sent with code 12.
            updateProgress(extra);
            extra.putString("key_test_result", stepResult.toString());
            getCallback().onUpdate(12, extra);
        }
        else if(1 == phase)//上传测试
        {
            // The size is stored even when the step has no speed and returns early below.
            uploadSize = stepResult.optLong("size", 0);

            //有的会没有速度数据，不处理
            if(!stepResult.has("speed"))
            {
                return;
            }
            // Speed arrives in bytes per second; multiplying by 8 gives bits per second. For
            // example, 12,500,000 gives 100,000,000.
            double testSpeed = stepResult.optDouble("speed") * 8;
            if(testSpeed < 0)
            {
                return;
            }
            uploadSpeed = (long)(stepResult.optDouble("speed") * 8);
            // Every accepted upload step is kept, so the report can send the highest one as
            // uploadMaxThroughput.
            uploadSpeeds.add(uploadSpeed);

            Bundle extra = new Bundle();
            extra.putBoolean("key_update_upload_speed", true);

            // 空循环，不做处理
            for (int i = 0; i < uploadSpeeds.size(); i++) {
            }

            extra.putLong("key_up_traffic", uploadSpeed);
            extra.putBoolean("key_update_pointer_angle", true);
            // Set only here, and not in onStepData, so the receiver can tell a stage's final value
            // from interim values.
            extra.putBoolean("key_upload_complete", true);

            updateProgress(extra);
            extra.putString("key_test_result", stepResult.toString());
            getCallback().onUpdate(12, extra);
        }
        else if(2 == phase)//下载测试
        {
            downloadSize = stepResult.optLong("size", 0);

            //有的会没有速度数据，不处理
            if(!stepResult.has("speed"))
            {
                return;
            }
            double testSpeed = stepResult.optDouble("speed") * 8;
            // Here zero is rejected as well as negative values, so a final download speed of 0
            // never overwrites the last interim speed.
            if(testSpeed <= 0)
            {
                return;
            }

            downloadSpeed = (long)(stepResult.optDouble("speed") * 8);
            // Unlike upload, the value shown and stored in the list is the tiered value from
            // scaleSpeed, while downloadSpeed keeps the raw rate.
            downloadTraffic = scaleSpeed(downloadSpeed);

            downloadSpeeds.add(downloadTraffic);

            Bundle extra = new Bundle();
            extra.putBoolean("key_update_download_speed", true);

            // 空循环，不做处理
            for (int i = 0; i < downloadSpeeds.size(); i++) {
            }

            extra.putLong("key_down_traffic", downloadTraffic);
            extra.putBoolean("key_update_pointer_angle", true);
            extra.putBoolean("key_download_complete", true);

            updateProgress(extra);
            extra.putString("key_test_result", stepResult.toString());
            getCallback().onUpdate(12, extra);
        }
    }

    /**
     * Picks the highest tier whose rate times 1.25 the speed exceeds, and records that tier as
     * downloadUnit. Example: 100,000,000 bps is above 62,500,000 (50 times 1.25) but not above
     * 125,000,000, so downloadUnit becomes 50 and smoothSpeed returns 105,000,000.
     */
    private long scaleSpeed(long testSpeed)
    {
        long downloadTraffic = 0;
        // Above 1,250,000,000 bps the speed is returned unchanged with a unit of 1000; the tier
        // rates all fit in an int, the largest being 1,000,000,000.
        if(testSpeed > withMargin(1000 * 1000000)) //大于1G 原速上报
        {
            downloadUnit = 1000;
            downloadTraffic = testSpeed;
        }
        else if(testSpeed > withMargin(600 * 1000000)) //大于600M
        {
            downloadUnit = 600;
            // Within any tier the speed is above 1.25 times the base, so smoothSpeed's wave is
            // over 0.25 and the result is always 1.05 times the speed.
            downloadTraffic = smoothSpeed(600 * 1000000, testSpeed);
        }
        else if(testSpeed > withMargin(500 * 1000000))//大于500M
        {
            downloadUnit = 500;
            downloadTraffic = smoothSpeed(500 * 1000000, testSpeed);
        }
        else if(testSpeed > withMargin(300 * 1000000))//大于300M
        {
            downloadUnit = 300;
            downloadTraffic = smoothSpeed(300 * 1000000, testSpeed);
        }
        else if(testSpeed > withMargin(200 * 1000000))//大于200M
        {
            downloadUnit = 200;
            downloadTraffic = smoothSpeed(200 * 1000000, testSpeed);
        }
        else if(testSpeed > withMargin(100 * 1000000))//大于100M
        {
            downloadUnit = 100;
            downloadTraffic = smoothSpeed(100 * 1000000, testSpeed);
        }
        else if(testSpeed > withMargin(50 * 1000000))//大于50M
        {
            downloadUnit = 50;
            downloadTraffic = smoothSpeed(50 * 1000000, testSpeed);
        }
        else//小于50M 原速上报
        {
            // At or below 62,500,000 bps the speed is returned unchanged and downloadUnit is left
            // at its last value, which is 0 if no tier was reached before.
            downloadTraffic = testSpeed;
        }

        return downloadTraffic;
    }

    /**
     * Handles interim step data for the current phase in the same way as onStepResult, except that
     * it sets no "complete" flags and accepts a download speed of 0.
     */
    private void onStepData(JSONObject stepData) {
        if (stepData == null) {
            return;
        }
        // Applies the same in-place weighting as onStepResult, before the phase is checked.
        double speedStep = stepData.optDouble("speed", -1);
        if (speedStep != -1 && weight > 0) {
            JsonUtils.putValue(stepData, "speed", speedStep * weight);
        }

        // Same ping handling as onStepResult: a step with 100% loss shows the last delay and loss
        // instead.
        if (0 == phase) {//ping测试
            Bundle extra = new Bundle();
            extra.putBoolean("key_update_ping_test", true);

            if (stepData != null) {
                avgDelay = stepData.optLong("avgDelay");
                lossPercent = stepData.optInt("lossPercent");

                if (lossPercent == 100) {
                    avgDelay = lastDelay;
                    lossPercent = lastLoss;
                }

                lastDelay = avgDelay;
                lastLoss = lossPercent;

                extra.putString("key_delay_test", (lossPercent == 100) ? "-" : formatDelay(avgDelay));
                extra.putString("key_loss_package", String.format("%d%%", lossPercent));
            } else {
                extra.putString("key_delay_test", "-");
                extra.putString("key_loss_package", "-");
            }

            updateProgress(extra);
            extra.putString("key_test_result", stepData.toString());
            getCallback().onUpdate(12, extra);
        }
        else if(1 == phase)//上传测试
        {
            // Stored before the speed check, so a step that has a size but no speed still updates
            // the reported upload size.
            uploadSize = stepData.optLong("size", 0);

            //有的会没有速度数据，不处理
            if(!stepData.has("speed"))
            {
                return;
            }
            // Negative values mean no usable speed; zero is accepted and recorded for upload.
            double testSpeed = stepData.optDouble("speed") * 8;
            if(testSpeed < 0)
            {
                return;
            }

            // The value is truncated to a whole number of bits per second; the weight was already
            // applied above.
            uploadSpeed = (long)(stepData.optDouble("speed") * 8);
            uploadSpeeds.add(uploadSpeed);

            Bundle extra = new Bundle();
            extra.putBoolean("key_update_upload_speed", true);

            // Upload speeds are sent unscaled; only download goes through scaleSpeed.
            extra.putLong("key_up_traffic", uploadSpeed);
            extra.putBoolean("key_update_pointer_angle", true);

            updateProgress(extra);
            extra.putString("key_test_result", stepData.toString());
            getCallback().onUpdate(12, extra);
        }
        else if(2 == phase)//下载测试
        {
            // Stores the latest download byte count that the report will send.
            downloadSize = stepData.optLong("size", 0);

            //有的会没有速度数据，不处理
            if(!stepData.has("speed"))
            {
                return;
            }
            // Only negative values are dropped here, so a zero speed gives scaleSpeed(0) = 0,
            // which is added to downloadSpeeds.
            double testSpeed = stepData.optDouble("speed") * 8;
            if(testSpeed < 0)
            {
                return;
            }
            // Raw rate in bits per second, kept for value1, the ratios and realBandwidth.
            downloadSpeed = (long)(stepData.optDouble("speed") * 8);
            downloadTraffic = scaleSpeed(downloadSpeed);

            downloadSpeeds.add(downloadTraffic);

            Bundle extra = new Bundle();
            extra.putBoolean("key_update_download_speed", true);

            extra.putLong("key_down_traffic", downloadTraffic);
            extra.putBoolean("key_update_pointer_angle", true);

            updateProgress(extra);
            extra.putString("key_test_result", stepData.toString());
            getCallback().onUpdate(12, extra);
        }
    }

    /**
     * Called by onReceiveMessage for each completion message; it passes straight on to
     * completePhase.
     */
    private void finishPhase(int errorCode, JSONObject result) {
        completePhase(errorCode, result);

    }

    /**
     * Moves the run one stage forward on each completion: download done starts upload, upload done
     * starts ping, and ping done closes the tests and sends the report. In phase 3 it returns at
     * once. Each start sets phase before the new test can send messages.
     */
    private void completePhase(int errorCode, JSONObject result) {
        if (2 == phase) {//下载完成
            //下载结果数据
            onStepResult(result);
            // A null result makes onStepResult return early, but this line then reads from it; the
            // completion message is expected to carry a "result" object.
            downloadTimeUsed = result.optLong("timeUsed", 0);

            // The upload builder gets the same server config and high-bandwidth flag as the
            // download test.
            phase = 1;
            UploadTest.Builder builder = new UploadTest.Builder()
                    .setServerConfig(serverConfig)
                    .setHighBandwidth(ManagerHolder.requireInstance().checkSession());
            UploadTest test = builder.build();
            if (test != null) {
                uploadTest = test;
                duration = uploadTest.getDuration();
                uploadTest.registerObserver(this);
                uploadTest.start();
            } else {
                Logger.error(TAG, "Upload test create failed");
            }

            // Set even when the upload test could not be built, in which case no further messages
            // arrive.
            startTime = System.currentTimeMillis();
            return;
        } else if (0 == phase) {//ping测试
            // The ping completion is handled inline rather than through onStepResult, because it
            // also reads avgJitter, and then falls through to the final report.
            avgDelay = result.optLong("avgDelay");
            lossPercent = result.optInt("lossPercent");
            avgJitter = result.optLong("avgJitter");

            // Replaces total loss with the last values, as the step handlers do.
            if (lossPercent == 100) {
                avgDelay = lastDelay;
                lossPercent = lastLoss;
            }

            // Clamped only here, at the stage result; interim steps show negative loss as
            // received.
            if (lossPercent < 0) {
                lossPercent = 0;
            }
            lastDelay = avgDelay;
            lastLoss = lossPercent;

            Bundle extra = new Bundle();
            extra.putBoolean("key_update_ping_test", true);
            extra.putString("key_delay_test", (lossPercent == 100) ? "-" : formatDelay(avgDelay));
            extra.putString("key_loss_package", String.format("%d%%", lossPercent));
            // Whole milliseconds by integer division: an avgJitter of 2500 shows as "2ms".
            extra.putString("key_jitter_package", (avgJitter / 1000) + "ms");
            updateProgress(extra);
            extra.putString("key_test_result", result.toString());
            getCallback().onUpdate(12, extra);
        } else if (1 == phase) {//上传完成
            //上传结果数据
            onStepResult(result);

            // The upload time is kept for "uploadTimeLength" in the report.
            uploadTimeUsed = result.optLong("timeUsed", 0);
            PingSpeedTest.Builder builder = new PingSpeedTest.Builder().setServerConfig(serverConfig);
            PingSpeedTest test = builder.build();
            // Without a ping test the run ends with code 3, and phase stays 1, so no report is
            // sent.
            if (test == null) {
                getCallback().onComplete(3, null);
                return;
            }

            // Set only after a test exists, so a failed build leaves phase at 1.
            phase = 0;

            pingTest = test;
            pingDuration = pingTest.getDuration();
            // Read here because resultReport takes the destination IP from this host string.
            hostAddress = pingTest.getHostAddress();

            pingTest.registerObserver(this);
            pingTest.start();
            startTime = System.currentTimeMillis();
            return;
        } else if (3 == phase) {
            return;
        }

        // Reached only after the ping stage, since every other phase returns earlier.
        closeTests();
        //获取最大值
        long maxUpload = (null == uploadSpeeds || uploadSpeeds.isEmpty()) ? 0 : Collections.max(uploadSpeeds);
        long maxDownload = (null == downloadSpeeds || downloadSpeeds.isEmpty()) ? 0 : Collections.max(downloadSpeeds);
        // The maximum of the two lists is passed on as the bandwidth; an empty list counts as 0.
        ManagerHolder.requireInstance().setBandwidth(Math.max(maxUpload,maxDownload));
        sendBandwidthInfo();
        // resultReport reads both speed lists for its maximum values, so they are cleared only
        // after it returns.
        resultReport(errorCode);
        uploadSpeeds.clear();
        downloadSpeeds.clear();
    }

    /**
     * Handles completions for the order ping, then upload, then download, with the same final
     * steps as completePhase. Each stage result goes through onStepData, so no "complete" flags
     * are set.
     */
    private void completeDownloadPhase(int errorCode, JSONObject result) {
        // A ping result is shown and then the upload test starts right away, with phase set to 1
        // before the test can report.
        if (0 == phase) {//ping测试
            //ping结果数据
            onStepData(result);

            avgDelay = result.optLong("avgDelay");
            lossPercent = result.optInt("lossPercent");

            if (lossPercent == 100) {
                avgDelay = lastDelay;
                lossPercent = lastLoss;
            }

            if (lossPercent < 0) {
                lossPercent = 0;
            }
            lastDelay = avgDelay;
            lastLoss = lossPercent;

            Bundle extra = new Bundle();
            extra.putBoolean("key_update_ping_test", true);
            extra.putString("key_delay_test", (lossPercent == 100) ? "-" : formatDelay(avgDelay));
            extra.putString("key_loss_package", String.format("%d%%", lossPercent));
            updateProgress(extra);
            extra.putString("key_test_result", result.toString());
            getCallback().onUpdate(12, extra);

            //ping完成后，直接开始上传测速
            phase = 1;

            UploadTest.Builder builder = new UploadTest.Builder()
                    .setServerConfig(serverConfig)
                    .setHighBandwidth(ManagerHolder.requireInstance().checkSession());
            UploadTest test = builder.build();
            if (test != null) {
                uploadTest = test;
                duration = uploadTest.getDuration();
                uploadTest.registerObserver(this);
                uploadTest.start();
            } else {
                Logger.error(TAG, "Upload test create failed");
            }

            startTime = System.currentTimeMillis();
            return;
        }
        else if(1 == phase)//上传完成
        {
            //上传结果数据
            onStepData(result);

            uploadTimeUsed = result.optLong("timeUsed", 0);
            // Phase 2 is set before the download test starts, so its messages are read as download
            // data.
            phase = 2;

            //上传完成后，直接开始下载测速
            DownloadTest.Builder builder = new DownloadTest.Builder()
                    .setServerConfig(serverConfig)
                    .setHighBandwidth(ManagerHolder.requireInstance().checkSession());
            DownloadTest test = builder.build();
            if (test != null) {
                downloadTest = test;
                duration = downloadTest.getDuration();
                downloadTest.start();
                downloadTest.registerObserver(this);
            } else {
                Logger.error(TAG, "Download test create failed");
            }

            startTime = System.currentTimeMillis();
            return;
        } else if (2 == phase) {//下载完成
            try {
                // The "complete" flag is added to the result itself before it is passed to
                // onStepData.
                result.put("complete", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //下载结果数据
            onStepData(result);
        } else if (3 == phase) {
            return;
        }

        // Reached only for phase 2; the earlier branches return, so downloadTimeUsed comes from
        // the download result.
        downloadTimeUsed = result.optLong("timeUsed", 0);
        closeTests();
        long maxUpload = (null == uploadSpeeds || uploadSpeeds.isEmpty()) ? 0 : Collections.max(uploadSpeeds);
        long maxDownload = (null == downloadSpeeds || downloadSpeeds.isEmpty()) ? 0 : Collections.max(downloadSpeeds);
        ManagerHolder.requireInstance().setBandwidth(Math.max(maxUpload,maxDownload));
        sendBandwidthInfo();
        resultReport(errorCode);
        uploadSpeeds.clear();
        downloadSpeeds.clear();
    }

    /**
     * Reads the subscribed bandwidth in bits per second from the AAA config entry. A missing entry
     * leaves bandwidth as it is, which is -1 until a value is found.
     */
    private void loadConfig() {
        JSONObject aaaInfo = (JSONObject) ManagerHolder.requireInstance()
                .getServerSession().getConfig("runtime_config_aaa_info", (Object) null);
        if (aaaInfo == null) {
            return;
        }

        // A stored "bandwidth_bits" of 0 or more is used as is. A missing value gives -1 and falls
        // through to parsing the text form.
        long bandwidthLong = aaaInfo.optLong("bandwidth_bits", -1);

        if ( bandwidthLong >= 0) {
            bandwidth = bandwidthLong;
        } else {
            bandwidth = CommonUtils2.parseBitrate(aaaInfo.optString("bandwidth", ""));
            // The parsed value is written back into the same config object under "bandwidth_bits".
            JsonUtils.putValue(aaaInfo, "bandwidth_bits", bandwidth);
        }
    }

    /**
     * Sends the measured rate and, when a subscribed rate is known, the share of it reached, as
     * one code-12 update.
     */
    private void sendBandwidthInfo() {
        Bundle extra = new Bundle();

        extra.putBoolean("key_test_bandwidth_info", true);

        // Uses the raw, unscaled download speed, not the tiered downloadTraffic.
        realBandwidth = downloadSpeed;
        extra.putString("key_test_bandwidth_real", CommonUtils2.formatRate(realBandwidth, true, false));

        if (bandwidth > 0) {
            // Example: 80,000,000 bps against a bandwidth of 100,000,000 gives "80.00%". With no
            // known bandwidth the key is left out.
            extra.putString("key_test_bandwidth_reach_percent", String.format("%.2f%%", realBandwidth * 100.0 / bandwidth));
        }

        getCallback().onUpdate(12, extra);
    }

    /**
     * Computes progress from the elapsed time of the current stage and caps it at the top of that
     * stage's band; it then writes progress into the given bundle.
     */
    private void updateProgress(Bundle extra) {
        // The value is the share of the 0–30 ping band gained per elapsed millisecond; a ping
        // duration of 0 is treated as 1 so the division is defined.
        double progressSlice = 30000.0 / (pingDuration == 0 ? 1 : pingDuration);

        if (0 == phase) {
            // Example: with a pingDuration of 5,000,000 the slice is 0.006, so 2500 ms gives 15,
            // and the value is capped at 30.
            double newProgress = (System.currentTimeMillis() - startTime) * progressSlice;
            progress = (int) (newProgress > 30 ? 30 : newProgress);
        }
        if (1 == phase) {
            // Elapsed milliseconds times 1000 are divided by the duration. Example: a duration of
            // 10,000,000 with 5000 ms elapsed gives 17.5 + 30, which becomes 47.
            progress = (int) ((System.currentTimeMillis() - startTime) * 1000.0 / duration * 35 + 30);
            progress = progress > 65? 65 : progress;
        }

        if (2 == phase) {
            // Same formula for download, shifted into the 65–100 band.
            progress = (int) ((System.currentTimeMillis() - startTime) * 1000.0 / duration * 35 + 65);
            progress = progress > 100 ? 100 : progress;
        }

        extra.putBoolean("key_update_test_progress", true);
        extra.putInt("key_test_progress", progress);
    }
    /**
     * Stage times from the "timeUsed" fields of the results, sent as uploadTimeLength and
     * downloadTimeLength.
     */
    private long uploadTimeUsed;
    private long downloadTimeUsed;
    /**
     * Builds the report body from the values stored during the run and sends it as a one-element
     * array through uploadReport with id -1, so a failure inserts a new database row.
     */
    private void resultReport(int errorCode) {
        String downloadIP = "";

        JSONObject bodyResults = new JSONObject();
        JSONObject result = SystemManager.getInstance().buildStatsJson();
        JSONObject detailedResults = new JSONObject();
        try {
            bodyResults.put("testType", 1000);
            bodyResults.put("applicationType", NetConstants.appType);
            // "host:port" gives "host"; a host with no ':' leaves the destination IP empty.
            if (!TextUtils.isEmpty(hostAddress) && hostAddress.contains(":")) {
                downloadIP = hostAddress.substring(0, hostAddress.indexOf(":"));
            }

            String destName = ManagerHolder.requireInstance().getBaseServerUrl();

            //为空时只显示IP
            if(TextUtils.isEmpty(destName))
            {
                // With no base URL, the destination name falls back to the IP.
                destName = downloadIP;
            }
            bodyResults.put("destName", destName);
            bodyResults.put("destIp", downloadIP);
            bodyResults.put("errorCode", String.valueOf(errorCode));
            result.put("account", "");
            result.put("phoneNumber", "");
            result.put("contactAddress", SystemManager.getInstance().getDeviceTag());
            result.put("destNames", destName);
            result.put("destIps", downloadIP);
            result.put("uploadSize", uploadSize);
            // Values are stored in bits per second, so dividing by 8 reports bytes per second.
            result.put("uploadThroughput", uploadSpeed / 8);

            //上行最大速率
            long uploadMaxVal = (null == uploadSpeeds || uploadSpeeds.isEmpty()) ? 0 : Collections.max(uploadSpeeds);
            result.put("uploadMaxThroughput", uploadMaxVal / 8);//从bps -> Bps

            if(bandwidth > 0)
            {
                // Integer percent by long division: 45,000,000 * 100 / 100,000,000 gives 45.
                result.put("uploadRatio", uploadSpeed * 100 / bandwidth);
            }
            else
            {
                result.put("uploadRatio", 0L);
            }

            result.put("downloadSize", downloadSize);

            // The shown download throughput is the tiered value, while value1 below is the raw
            // download speed, both as bytes per second.
            result.put("downloadThroughput", downloadTraffic / 8);

            //value1,bandwith 赋值用原始数据
            result.put("value1", downloadSpeed / 8);
            // Records the tier that scaleSpeed picked last, or 0 if no tier was reached.
            result.put("bandwith", downloadUnit);

            //下行最大速率
            long downloadMaxVal = (null == downloadSpeeds || downloadSpeeds.isEmpty()) ? 0 : Collections.max(downloadSpeeds);
            // downloadSpeeds holds tiered values, so this maximum is the highest shown speed, not
            // the highest raw one.
            result.put("downloadMaxThroughput", downloadMaxVal / 8);//从bps -> Bps

            if (bandwidth > 0) {
                // The download ratio uses the raw speed, so it can differ from what
                // downloadThroughput suggests.
                result.put("downloadRatio", (downloadSpeed * 100 / bandwidth));
            } else {
                result.put("downloadRatio", 0L);//0的时候避免计算
            }
            result.put("avgDelay", avgDelay);
            result.put("lossPercent", lossPercent);
            result.put("detailedResults", detailedResults);
            // The summary keeps the same units as the report: bytes per second, and
            // whole-millisecond jitter.
            resultJson = new JSONObject();
            resultJson.put("uploadThroughput", uploadSpeed / 8);
            resultJson.put("downloadThroughput", downloadTraffic / 8);
            resultJson.put("avgDelay", avgDelay);
            resultJson.put("avgJitter", (avgJitter / 1000) + "ms");
            resultJson.put("lossPercent", lossPercent);
            // Stays "0" when no scan result has the connected BSSID.
            String wifiSignal = "0";
            //获取最新网络参数
            int speed = SystemManager.getInstance().ensureWifiManager().getConnectionInfo().getLinkSpeed(); // Mbps
            WifiInfo wifiInfo = SystemManager.getInstance().ensureWifiManager().getConnectionInfo();
            for (ScanResult sr : SystemManager.getInstance().ensureWifiManager().getScanResults()) {
                // Finds the scan entry of the connected access point by its BSSID and takes that
                // entry's signal level.
                if (wifiInfo != null && sr != null && wifiInfo.getBSSID() != null && sr.BSSID != null && wifiInfo.getBSSID().equals(sr.BSSID)) {
                    wifiSignal = sr.level + " dBm";
                    break;
                }
            }
            result.put("wifiSignalIntensity", wifiSignal);// dBm
            result.put("wifiSpeedIntensity", speed + "Mbps");//Mbps
            // Written as JSON text inside a string, for example {"boost":1.2}.
            detailedResults.put("speedWeight", "{\""+weightName+"\":"+weight+"}");
            detailedResults.put("uploadTimeLength", uploadTimeUsed);
            detailedResults.put("downloadTimeLength", downloadTimeUsed);
            // The fraction of the subscribed rate reached, such as 0.8; it is 1.0 when no
            // bandwidth is known.
            detailedResults.put("throughputRated90", bandwidth > 0 ? realBandwidth * 1.0 / bandwidth : 1.0);

            // The result object is added by reference, so the AAA fields filled in below also end
            // up in the body that is uploaded.
            bodyResults.put("result", result);

            Logger.info("devlog", "result:" + result);

            // Only a JSONException is caught. If one is thrown, later fields are missing, but the
            // report is still built and sent below.
            IAAAUserInfoProcessor aaaUserInfoProcessor = IAAAUserInfoProcessor.Stub.asInterface();
            aaaUserInfoProcessor.fillAAAInfoTo(result, (JSONObject) ManagerHolder
                    .requireInstance().getServerSession().getConfig("runtime_config_aaa_info",
                            (Object) null));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Held so the upload callback can pass the result object on as "key_test_result_origin".
        reportJson = result;//用于携带

        JSONArray array = new JSONArray();
        array.put(bodyResults);
        // An id of -1 marks a fresh report, not a retry of a stored one.
        uploadReport(array, -1);

    }

    /**
     * Uploads the array and, in the callback, marks the run finished. On success it deletes the
     * stored row for a retry; on failure it may store or update an encrypted copy, then trims the
     * table. The id is -1 for a new report or the database id for a retry.
     */
    private void uploadReport(final JSONArray array, final int id) {
        ManagerHolder.requireInstance().uploadJsonArray(array, new Task.TaskCallback() {

            @Override
            public void onTaskComplete(Task task, Bundle extra) {
                boolean res = extra.getBoolean("result_success", false);
                // Status 4 and the "restart" text are set whether the upload succeeds or fails.
                extra.putInt("key_test_status", 4);
                extra.putBoolean("key_update_test_status", true);
                extra.putString("key_test_status_desc", ResourceLoader.getString("restart_test_new"));
                // Called while phase still names the last stage, so progress is computed for that
                // stage before phase moves to 3.
                updateProgress(extra);

                // Phase 3 makes any message that arrives from here on a no-op.
                phase = 3;

                extra.putBoolean("report_result_success", res);
                if (res) {
                    String content = extra.getString("result_content",
                            "{}");
                    // Null when the server reply has no usable result id, and then no serial id
                    // key is added.
                    String serialId = parseReportId(content);
                    if (serialId != null) {
                        extra.putString("key_test_serial_id", serialId);
                    }
                    // Cleared after use, so a retried stored report, which runs no new test, does
                    // not send an old result again.
                    if (reportJson != null) {
                        extra.putString("key_test_result_origin",
                                reportJson.toString());
                        reportJson = null;
                    }

                    // A successful retry removes its database row; a fresh report has id -1 and
                    // nothing to delete.
                    if (id >= 0) {
                        // 删除无用记录
                        FailedReportDao dao = ManagerHolder.requireInstance().getFailedReportDao();
                        FailedReport failedReport = new FailedReport();
                        failedReport.setId(id);
                        dao.delete(failedReport);

                    }
                } else {
                    // 记录到数据库中
                    boolean defaultValue = ManagerHolder.requireInstance().getApplicationManager().getConfig().isFailedReportEnabled();
                    // The user setting wins; the application config only supplies the default.
                    boolean saveToDb = ManagerHolder.requireInstance().getSettings().getBoolean("failedReportDatabaseEnable", defaultValue);
                    if (saveToDb) {
                        int newId = id;
                        // 插入或更新数据库
                        FailedReportDao dao = ManagerHolder.requireInstance().getFailedReportDao();
                        FailedReport failedReport;
                        boolean localFlag;
                        // A retry whose row no longer exists is inserted as a new row, and gets a
                        // new id.
                        if (newId < 0) {
                            failedReport = new FailedReport();
                            localFlag = false;
                        } else {
                            failedReport = dao
                                    .queryById(id);
                            if (failedReport != null) {
                                localFlag = true;
                            } else {
                                failedReport = new FailedReport();
                                localFlag = false;
                            }
                        }
                        // A new record's count comes from the FailedReport default; each failure
                        // adds one.
                        int count = failedReport.getReportCount();
                        failedReport.setReportCount(count + 1);
                        failedReport.setReportStatus(0);
                        failedReport.setReportTime(System.currentTimeMillis());
                        failedReport.setTestType(1000);
                        // The whole report array is stored encrypted, which is the form
                        // handleFailedReport decrypts for action 2.
                        failedReport.setTestResult(EncryptUtils.encrypt
                                (array.toString()));
                        // Updating keeps the same row for a retry; otherwise the id returned by
                        // insert is passed on as "failed_report_id".
                        if (newId >= 0 && localFlag) {
                            dao.update(failedReport);
                        } else {
                            newId = (int) dao.insert(failedReport);
                        }
                        extra.putLong("failed_report_id", newId);

                        // 删除多余的记录
                        long maxCount = ManagerHolder.requireInstance().getSettings().getLong("failedReportDatabaseMaxCount", 100L);
                        // Trims to the limit from settings, default 100: with 103 rows and a limit
                        // of 100, overSize is 3 and deleteOldest runs three times.
                        List<FailedReport> records = dao.allRecords();
                        // 超过最大值，执行删除
                        if (records != null && records.size() > maxCount) {
                            long overSize = records.size() - maxCount;
                            while (overSize-- > 0) {
                                dao.deleteOldest();
                            }
                        }
                    }
                }
                // Code 11 is sent on success and on failure, with "report_result_success" telling
                // them apart.
                getCallback().onUpdate(11,
                        extra);
            }

        });
    }

    /**
     * Takes the first entry of "results" from a reply whose errorCode is 0 and returns an encoded
     * id for test type 1000. It returns null otherwise, including when errorCode is missing,
     * because getInt then throws and the exception is caught.
     */
    private String parseReportId(String content) {
        if (content != null) {
            try {
                JSONObject json = new JSONObject(content);
                if (json.getInt("errorCode") == 0 && json.has("results")) {
                    JSONArray array = json.getJSONArray("results");
                    if (array == null || array.length() < 1) return null;
                    json = (JSONObject) array.get(0);
                    // result2Id wins when it is above 0; otherwise resultId is used, and 0 when
                    // both are absent.
                    long id2 = json.optLong("result2Id", 0);
                    long id1 = id2 > 0 ? id2 : json.optLong("resultId", 0);
                    return CommonUtils2.buildEncodedId(true, 1000, id1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Closes every test and sets phase 3 before the base class stops, so no late test message
     * starts a new stage.
     */
    @Override
    public void onStop() {
        stopAllTests();

        super.onStop();
    }

    /**
     * Runs on the executor handler, so starting, stopping and stage changes happen one at a time
     * there. Codes other than 1 and 6 are ignored.
     */
    @Override
    protected void handleMessage2(Message msg) {
        switch (msg.what) {
            case 1: {
                startTest();
                break;
            }
            case 6: {
                stopAllTests();
                break;
            }
        }
    }

    /**
     * Called by the tests with either an interim message holding "stepData" or a completion with
     * "complete", "errorCode" and "result".
     */
    @Override
    public void onReceiveMessage(Test test, JSONObject result) {
        // After a stop or a finished upload, messages from tests still closing are dropped.
        if (phase == 3) {
            return;
        }

        // A missing "errorCode" reads as 0.
        if (result.optBoolean("complete")) {
            finishPhase(result.optInt("errorCode"),
                    result.optJSONObject("result"));
        } else {
            // A message with no "stepData" object passes null, which onStepData ignores.
            onStepData(result.optJSONObject("stepData"));
        }
    }

    /**
     * Only stores the bundle; nothing in this class reads callbackExtras.
     */
    @Override
    public void setExtras(Bundle extras) {
        this.callbackExtras = extras;
    }

    /**
     * Returns the summary from the most recent report, or null if no report has been built yet.
     */
    @Override
    public JSONObject getResultJson() {
        return this.resultJson;
    }

    //平滑测速
    //@param upValue：基准值
    //@param speed：当前测的真实值
    //return 用于数据上报的修正速度
    private long smoothSpeed(long upValue, long speed)
    {
        // Relative excess over the base: a speed of 700,000,000 on a base of 500,000,000 gives
        // 0.4, which is above 0.05, so the result is 735,000,000. A wave of exactly 0.05, or 0.03
        // or less, leaves the speed unchanged.
        double wave = (speed - upValue) * 1.0 / upValue;
        long val = speed;
        if(wave > 0.05) {
            val = (long)(speed * 1.05);
        }
        else if(wave > 0.03 && wave < 0.05) {
            val = (long)(speed * 1.03);
        }
        return val;
    }

    /**
     * Raises a tier's base rate by 25%, so scaleSpeed picks a tier only when the speed is above
     * 1.25 times its base.
     */
    private double withMargin(long val)
    {
        return val * 1.25;
    }

}
