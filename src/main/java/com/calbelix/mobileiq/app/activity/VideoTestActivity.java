/*
 * Runs a video test screen. A button starts or cancels a test through a TestResultPresenter held
 * as testController, and a Handler-driven counter times the test out. Results and a first video
 * frame arrive as Bundles in onEvent. That Bundle can also carry a restore flag; when onEvent has
 * set it before restoreState runs in onCreate, the test restarts from its saved progress. After a
 * result, the play button streams the address that came with it, and the MediaPlayer callbacks
 * switch the overlay views. resetUi returns the texts, overlays and timer to the idle state before
 * each start, on timeout and from onStarted.
 */
package com.calbelix.mobileiq.app.activity;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.custom.SpeedProgressBar;
import com.calbelix.mobileiq.app.contract2.ViewWithFlag;
import com.calbelix.mobileiq.app.presenter.TestResultPresenter;
import com.calbelix.mobileiq.app.view.SpeedView;
import com.calbelix.mobileiq.bean.VideoTestResult;
import com.calbelix.mobileiq.constants.RestoreTestKeys;
import com.calbelix.mobileiq.resource.AnimationHelper;
import com.calbelix.mobileiq.resource.DeviceHelper;
import com.calbelix.mobileiq.sdk.IManager.ManagerHolder;
import com.calbelix.ui.DotsProgress;
import com.calbelix.util.Logger;

public class VideoTestActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener, SpeedView, RestoreTestKeys {
    private static final String TAG = "VideoTestActivity";

    private ImageView logoView, playView, firstFrameView;
    private RelativeLayout resultLayout;
    private VideoView videoView;
    private TextView destIpText;
    private TextView addressText;
    private TextView serverText;
    private TextView serialIdText;
    private TextView downloadSpeedText;
    private TextView bufferTimeText;
    private TextView qualityLevelText;
    private TextView descriptionText;
    private ProgressBar playProgress;
    private DotsProgress testProgress;

    private SpeedProgressBar speedProgressBar;

    private ScrollView scrollView;

    private Button speedTestButton;
    private Button backButton;

    /**
     * Created with no arguments while the activity is constructed, so it uses that thread's looper
     * and progressRunnable can touch views.
     */
    private Handler handler = new Handler();

    private String destIp;
    private String localAddress;
    private String serverName;

    /**
     * True from startTest or a restore flag until a result, a timeout or onStarted clears it.
     * onEvent shows a result only while it is true or while the bundle marks the result as
     * awaited.
     */
    private boolean testRunning = false;
    private boolean restoring;
    private Bundle restoreBundle;

    /**
     * Timeout counter that progressRunnable advances by 3 each second, with the test timing out at
     * 100 or more. restoreState may seed it from a saved value.
     */
    private int testProgress2 = 0;

    /**
     * Set to null when the screen is left while a background test runs, which is why the timeout
     * path checks it for null.
     */
    private ViewWithFlag testController;

    private MediaController mediaController;
    /**
     * Address taken from the last result's destNodeName. It is null until a result arrives, and
     * the play button does nothing while it is null.
     */
    private String resultVideoUrl = null;

    /**
     * Height of the result panel, -1 until the first result measures it once and builds
     * resultAnimator from it.
     */
    private int resultHeight = -1;
    private int savedHeight = -1;

    /**
     * Built once on the first result and reused: started to show the panel, and reversed by
     * resetUi to collapse it.
     */
    private ValueAnimator resultAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_test_layout);
        initViews();
        initController();
        // Comes after initViews because a restored test calls startTest, which drives the views
        // and posts the timer.
        restoreState();
        // Registered in the application's activities list, and removed again in onDestroy.
        MobileIQApplication.getInstance().activities.add(this);

    }

    private void initViews() {
        speedTestButton = (Button) findViewById(R.id.speed_test_btn);
        backButton = (Button) findViewById(R.id.calbelix_btn_back);

        logoView = (ImageView) findViewById(R.id.video_test_logo_view);
        playView = (ImageView) findViewById(R.id.video_test_play_view);
        firstFrameView = (ImageView) findViewById(R.id.video_first_frame);

        destIpText = (TextView) findViewById(R.id.dest_ip_result);
        addressText = (TextView) findViewById(R.id.address_result);
        serverText = (TextView) findViewById(R.id.server_result);
        serialIdText = (TextView) findViewById(R.id.serial_id_result);
        downloadSpeedText = (TextView) findViewById(R.id.download_speed_result);
        bufferTimeText = (TextView) findViewById(R.id.buffer_time_result);
        qualityLevelText = (TextView) findViewById(R.id.quality_level_result);
        descriptionText = (TextView) findViewById(R.id.test_result_description);

        videoView = (VideoView) findViewById(R.id.video_test_video_view);

        testProgress = (DotsProgress) findViewById(R.id.test_progress);
        playProgress = (ProgressBar) findViewById(R.id.video_test_play_progress);

        speedProgressBar = (SpeedProgressBar) findViewById(R.id.result_progress);
        resultLayout = (RelativeLayout) findViewById(R.id.test_result_layout);
        scrollView = (ScrollView) findViewById(R.id.speed_test_status);

        speedTestButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        playView.setOnClickListener(this);

        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);

        // Gives the video area a 4:3 height from the screen width. The division runs first in
        // integer math, so a 1080-pixel width gives 1080 / 4 = 270, times 3 = 810.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int videoHeight = screenWidth / 4 * 3;
        View parent = (View) videoView.getParent();
        ViewGroup.LayoutParams lp = parent.getLayoutParams();
        lp.height = videoHeight;

        // The VideoView wraps its content inside that fixed-height parent.
        lp = videoView.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Puts the views in the idle state before any test or restore.
        resetUi();

        // 检查环境状态
        ManagerHolder.requireInstance().validateEnvironment();
    }

    private void initController() {
        testController = new TestResultPresenter(this);
    }

    protected void resetUi() {
        // Clears the timeout counter and the playable address, then reloads the device and
        // reference names shown in the header.
        testProgress2 = 0;

        resultVideoUrl = null;
        destIp = DeviceHelper.getDeviceId();
        localAddress = DeviceHelper.getDeviceName();
        serverName = ManagerHolder.requireInstance().getReferenceName();

        firstFrameView.setImageBitmap(null);
        logoView.setVisibility(View.VISIBLE);
        playView.setVisibility(View.GONE);
        firstFrameView.setVisibility(View.GONE);
        
        playProgress.setVisibility(View.GONE);
        testProgress.setVisibility(View.GONE);

        destIpText.setText(destIp);
        addressText.setText(localAddress);
        serverText.setText(serverName);

        speedTestButton.setText(R.string.begin_test);

        serialIdText.setText("-");
        downloadSpeedText.setText("-");
        bufferTimeText.setText("-");
        qualityLevelText.setText("-");
        descriptionText.setText("-");

        // Drops any pending tick, so a reset test cannot time out later.
        handler.removeCallbacks(progressRunnable);

        stopPlayback();
        // Collapses the result panel only when a result has built the animator and the panel
        // currently has height.
        if(resultAnimator != null && resultLayout.getHeight() != 0) {
            resultAnimator.reverse();
        }
    }

    private void restoreState() {
        if(restoring && restoreBundle != null) {
            // 恢复上次的测试进度
            int savedProgress = restoreBundle.getInt("key_test_restore_progress", -1);
            // -1 is the default for a missing key, so only a bundle with saved progress restarts
            // the test.
            if(savedProgress != -1) {
                startTest();
                // Set after startTest because its resetUi zeroes the counter; the posted tick runs
                // later and counts on from here. From 60, the tick sees 60 + 3k and times out at
                // 102 on the fifteenth tick, about 14 seconds on.
                testProgress2 =  savedProgress;
            }
        }

        // Restore data is used once and then dropped, whether or not it held progress.
        restoring = false;
        restoreBundle = null;
    }

    @Override
    public void onEvent(Bundle bundle) {
        // 检查恢复标记
        if(bundle.getBoolean("key_test_restore_status", false)) {
            restoreBundle = bundle;
            restoring = true;

            // Marks the restored test as running, so the result check below accepts its result.
            testRunning = true;
            Logger.debug(TAG, "There is last test status!");
        }
        VideoTestResult result = bundle.getParcelable("key_on_get_result");
        // Clearing testRunning means later results are ignored unless the bundle marks them as
        // awaited.
        if((testRunning || bundle.getBoolean("key_test_waiting_for_last_result", false)) && result != null) {
            testRunning = false;

            // The result's destNodeName becomes the address the play button streams.
            resultVideoUrl = result.destNodeName;
            handler.removeCallbacks(progressRunnable);

            resultLayout.setVisibility(View.VISIBLE);
            testProgress.setVisibility(View.GONE);
            speedTestButton.setText(R.string.restart_test);

            serialIdText.setText(result.serialId);
            downloadSpeedText.setText(result.downloadSpeedText);
            bufferTimeText.setText(result.bufferTimeText);
            qualityLevelText.setText(result.category);

            descriptionText.setText(Html.fromHtml(getString(R.string.network_speed_result, result.netWorkSpeedText, result.category)));

            firstFrameView.setVisibility(View.VISIBLE);
            speedProgressBar.setProgress(0);
            speedProgressBar.setSpeedProgressSection(result.speedLevel);
            scrollView.scrollTo(0, 0);

            // The panel is measured without constraints only on the first result; its height and
            // animator are cached for all later results.
            if(resultHeight == -1) {
                resultLayout.measure(View.MeasureSpec.UNSPECIFIED,
                        View.MeasureSpec.UNSPECIFIED);
                resultHeight = resultLayout.getMeasuredHeight();
                resultAnimator = AnimationHelper.animateHeight(resultLayout, resultLayout.getMeasuredHeight()).setDuration(300);
            }

            resultAnimator.start();

            onResultShown();
        }

        Bitmap firstFrame = bundle.getParcelable("key_on_get_video_first_frame");
        if(firstFrame != null) {
            // A frame means there is something to play, so the play button replaces the logo.
            playView.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);
            // createBitmap(Bitmap) may return the source itself, so the source is recycled only
            // when a distinct copy was made; recycling a shared instance would break the image
            // just set.
            Bitmap frameCopy = Bitmap.createBitmap(firstFrame);
            firstFrameView.setImageBitmap(frameCopy);
            if (frameCopy != firstFrame) {
                firstFrame.recycle();
            }
        }
    }

    /**
     * Hook run after each shown result; empty here, for subclasses.
     */
    protected void onResultShown() {}

    @Override
    public void onComplete() {
        Logger.debug(TAG, "onVideoTestStarted");
    }

    @Override
    public void onStarted() {
        Logger.debug(TAG, "onVideoTestStopped");
        // Clears the running flag and resets the screen; setLevel uses this before reporting a
        // level.
        testRunning = false;
        resetUi();
    }

    @Override
    public void setCount(int testResultId) {
        // testResultId is a string resource id, shown as a short toast.
        Toast.makeText(this, testResultId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setLevel(int level) {
        onStarted();
        // Every level first resets the screen, and only levels 2 and 8 also show a message. For 8,
        // the message depends on whether the network is available.
        switch (level) {
            case 2:
                setCount(R.string.referencespoint_none);
                break;
            case 8:
                // 重置服务器
                setCount(!ManagerHolder.requireInstance().isNetworkAvailable() ? R.string.net_error : R.string.server_reset_info);
                break;
        }
    }

    protected void startTest() {
        // Clears any previous result, timer and playback before the new test starts.
        resetUi();
        
        speedTestButton.setText(R.string.cancel_test);

        testRunning = true;
        testProgress.setVisibility(View.VISIBLE);
        // The first tick runs right away, then one runs every second.
        handler.post(progressRunnable);
    }

    private void stopPlayback() {
        if(videoView == null) {
            return;
        }

        // Stops only when playing, then drops focus and the URI so the view holds no source until
        // play is pressed again.
        if(videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        videoView.clearFocus();
        videoView.setVideoURI(null);
    }

    // 每秒推进测试进度，达到 100 时按超时处理
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // 100 is the timeout: counting 3 per tick from 0, it is passed at 102 on the 35th
            // tick, about 34 seconds after start.
            if (testProgress2 >= 100) {
                testRunning = false;
                // Without a controller there is nothing to stop or report, but the screen still
                // resets.
                if (testController != null) {
                    testController.stop();
                    setCount(R.string.test_timeout);
                }

                resetUi();
                return;
            }
            testProgress2 += 3;
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == speedTestButton.getId()) {
            if (!ManagerHolder.requireInstance().validateEnvironment()) { // 检测环境是否符合测试要求
                if (!testController.isRunning()) { // 如果正在测试取消测试时不检查环境
                    return;
                }
            }
            // 开始和取消测速
            if (testController.isRunning()) {
                // This branch sets the label and calls stop; it does not remove the progress timer
                // itself.
                speedTestButton.setText(R.string.begin_test);
                testController.stop();
            } else {
                // The UI is reset and the timer posted before the controller is started.
                startTest();
                testController.start();
            }
        } else if(id == backButton.getId()) {
            onBackPressed();
        } else if(id == playView.getId()) {
            // Nothing plays until a result has supplied an address.
            if(resultVideoUrl != null) {
                Uri uri = Uri.parse(resultVideoUrl);
                videoView.setVideoURI(uri);
                videoView.requestFocus();
                videoView.start();
                playView.setVisibility(View.GONE);
                // The spinner stays until onPrepared or onError hides it.
                playProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With background testing enabled and a test in progress, the controller is refreshed and
        // dropped instead of destroyed, and the user is told the test runs in the background.
        // Otherwise the controller is destroyed.
        boolean testBackground = ManagerHolder.requireInstance().getSettings().getBoolean("isSystemBackgroundTest", false);
        if (testController != null) {
            if (testBackground && testController.isRunning()) {
                showToast(getString(R.string.alert_testing_in_background));
                testController.refresh();
                testController = null;
            } else {
                testController.destroy();
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops playback and removes the timer, so no timeout tick runs after destruction.
        stopPlayback();
        handler.removeCallbacks(progressRunnable);
        super.onDestroy();
        MobileIQApplication.getInstance().activities.remove(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The video is ready, so the overlays and the first-frame image are hidden to let it show.
        playView.setVisibility(View.GONE);
        playProgress.setVisibility(View.GONE);
        firstFrameView.setVisibility(View.GONE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // On failure the logo and play button come back for a retry. Returning false reports the
        // error as not handled here.
        playView.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.VISIBLE);
        playProgress.setVisibility(View.GONE);
        firstFrameView.setVisibility(View.GONE);
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the play button returns, so the same address can be played again from onClick.
        playView.setVisibility(View.VISIBLE);
    }
}
