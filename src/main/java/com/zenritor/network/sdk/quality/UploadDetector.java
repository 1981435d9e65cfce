/*
 * Measures upload throughput for a test point. setDownload starts a large multipart POST through
 * onUpload, then runs a Timer that each second samples the device's transmitted-bytes counter and
 * broadcasts a running speed as a "WifiService" intent with code 3. After ten ticks it cancels the
 * request and timer, stores the peak speed and, when a SpeedDetector is present, broadcasts the
 * TestPosition as "upSpeed". uploadSpeedCnt is shared by the OkHttp callback and timer threads and
 * is updated under the instance lock.
 */
package com.zenritor.network.sdk.quality;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;

import com.zenritor.network.sdk.bean.TestPosition;
import com.zenritor.network.sdk.util.EmptyUtils;
import com.zenritor.network.sdk.util.LogUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class UploadDetector {

    private static final String UPLOAD_URL="https://speedtest.example/wifi/netSpeedTest/uploadSpeed";
    private final TestPosition testPosition;
    //统计流量所用的uid
    private int uid;
    /**
     * The in-flight upload, kept so the final tick can cancel it.
     */
    private Call call;
    private SpeedDetector speedDetector;
    /**
     * Ticks so far; reaching 10 ends the test.
     */
    private int uploadSpeedCnt = 0;
    /**
     * Highest per-tick speed seen, in KB per second.
     */
    private long kbPerSecond = 0;
    private long lastTotalRxBytes = 0;
    private long lastTimeStamp = 0;
    /**
     * Each tick's speed divided by 1000 as a two-decimal string; these are averaged for the
     * running figure.
     */
    private List<String> uploadLists=new ArrayList<>();
    private final Context context;

    public UploadDetector(Context context,TestPosition testPosition, SpeedDetector speedDetector) {
        this.context=context;
        this.testPosition = testPosition;
        this.speedDetector=speedDetector;

    }


    public void setDownload(int uid) {
        onUpload(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Success closes the response and forces the count to 10, so the next timer tick
                // finishes the measurement; a failure leaves the timer to run all ten ticks.
                response.close();
                synchronized (UploadDetector.this) {
                    uploadSpeedCnt=10;
                }
            }
        });
        this.uid = uid;
        // The baseline counter and time are taken after the request is enqueued, so the first tick
        // measures from this moment.
        lastTotalRxBytes = getTotalRxKBytes();
        lastTimeStamp = System.currentTimeMillis();
        uploadSpeedCnt = 0;
        kbPerSecond = 0;
        uploadLists.clear();
        final Timer mTimer = new Timer();
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                long download = getNetSpeed();
                kbPerSecond = Math.max(download, kbPerSecond);
                LogUtil.d(String.format("上传速度%d KB/s，最高速度%d KB/s", download, kbPerSecond));
                synchronized (UploadDetector.this) {
                    uploadSpeedCnt++;
                }
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                Intent intent = new Intent();
                intent.setAction("WifiService");
                intent.putExtra("code", 3);

                uploadLists.add(decimalFormat.format(download * 1f / 1000));
                // The first tick broadcasts the instantaneous value, and later ticks broadcast the
                // average of all samples: samples "2.00" and "3.00" give 5 × 8 / 2 = "20.00" and
                // store 2.5 as the upload figure.
                if (uploadSpeedCnt < 2) {
                    intent.putExtra("upload", decimalFormat.format(download * 8 * 1f / 1000));
                } else {
                    Float aFloat = 0f;
                    for (String speed : uploadLists) {
                        aFloat += Float.valueOf(speed);
                    }
                    intent.putExtra("upload", decimalFormat.format(aFloat * 8 * 1f / uploadLists.size()));
                    testPosition.setDownloadUpload(aFloat / uploadLists.size());
                }
                context.sendBroadcast(intent);
                if (uploadSpeedCnt >= 10) {
                    if(call!=null){
                        call.cancel();
                    }
                    mTimer.cancel();
                    // Peak KB/s is divided by 1000 before storing, so 2500 becomes 2.5.
                    testPosition.setMaxUploadSpeed(kbPerSecond * 1f / 1000);
                    if (speedDetector != null) {
                        Intent it = new Intent();
                        it.setAction("WifiServiceReceiver");
                        it.putExtra("code", "upSpeed");
                        it.putExtra("testPosition", testPosition);
                        context.sendBroadcast(it);
                    }
                }
            }
        }, 1000, 1000);
    }


    private long getNetSpeed() {
        long nowTotalRxBytes = getTotalRxKBytes();
        LogUtil.e("当前流量使用量：" + TrafficStats.getUidRxBytes(uid));
        long nowTimeStamp = System.currentTimeMillis();
        long speed = 0;
        // Speed is the counter's growth times 1000 over elapsed milliseconds, so 5000 more in 2000
        // ms gives 2500. A zero counter or a clock that has not advanced gives 0, and the baseline
        // moves forward either way.
        if (nowTotalRxBytes > 0 && nowTimeStamp > lastTimeStamp) {
            speed = ((nowTotalRxBytes - lastTotalRxBytes) * 1000 / (nowTimeStamp - lastTimeStamp));
        }
        lastTimeStamp = nowTimeStamp;
        lastTotalRxBytes = nowTotalRxBytes;
        return speed;
    }

    private long getTotalRxKBytes() {
        // Returns 0 when the per-uid transmit counter is unsupported, otherwise the whole device's
        // transmitted bytes divided by 1024, so other apps' traffic is included.
        return TrafficStats.getUidTxBytes(uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalTxBytes() / 1024);
    }


    private static OkHttpClient onStartOkHttp() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        //设置 Debug Log 模式
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        //获取OkHttpClient的实例 post请求
        OkHttpClient okHttpClient = new OkHttpClient();
        // Only the body-level logging interceptor is added; timeouts stay at OkHttp's defaults.
        return okHttpClient.newBuilder()
                .addInterceptor(loggingInterceptor) //在这里加上拦截器，构建OkHttpClient的实例
                .build();
    }

    public void onUpload(Callback callback) {
        byte[] bytes2;
        // The buffer is 30 MiB from Lollipop on and 10 MiB before; the loop sets the first 10 MiB
        // to 0x01, and the whole buffer is sent as the file part.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bytes2 = new byte[30 * 1024 * 1024];
        } else {
            bytes2 = new byte[10 * 1024 * 1024];
        }
        for (int i = 0; i < 10 * 1024 * 1024; i++) {
            bytes2[i] = 0x01;
        }

        RequestBody requestBody2 = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "San.png", RequestBody.create(MediaType.parse("image/png"), bytes2))
                .build();
        // The configured upload URL is used when set, else the fixed one.
        String uploadUrl = speedDetector.getNsUrlInfo().getUploadUrl();
        // Because the URL is read from speedDetector, onUpload requires a non-null SpeedDetector.
        if (EmptyUtils.isEmpty(uploadUrl)) uploadUrl = UPLOAD_URL;
        try {
            Request request = new Request.Builder()
                    .url(uploadUrl)
                    .post(requestBody2)

                    .addHeader("accept", "*/*")
                    .addHeader("Content-Type", "multipart/form-data")
                    .build();
            // The URL actually used is recorded on the test point before the request goes out.
            testPosition.setUploadSpeedUrl(uploadUrl);
            call = onStartOkHttp().newCall(request);
            call.enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
            Request request = new Request.Builder()
                    .url(uploadUrl)
                    .post(requestBody2)

                    .addHeader("accept", "*/*")
                    .addHeader("Content-Type", "multipart/form-data")
                    .build();
            testPosition.setUploadSpeedUrl(uploadUrl);
            call = onStartOkHttp().newCall(request);
            call.enqueue(callback);
        }
    }

}
