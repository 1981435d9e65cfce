/*
 * Runs a network speed-test screen. It first initializes the speed-test SDK against a server
 * address taken from the launching intent, then binds views, loads account data and fonts, and
 * hands the test to a SpeedTestPresenter. The presenter reports back through the ProgressView
 * callbacks onBegin, setStep, onStatus, onEvent, onFinish and onFail, and onEvent passes each
 * result bundle to small updaters that fill labels, move three dial pointers and feed a share
 * card. A one-second loop reads Wi-Fi and memory figures into status rows through messageHandler,
 * and startTest copies those rows into the test request. pauseTest either parks a running
 * presenter in ViewRegistry with a snapshot of the screen or destroys it, and bindSpeedTestTask
 * later takes it back and replays that snapshot.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.calbelix.common.AgentLocationManager;
import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.ModelListener;
import com.calbelix.mobileiq.app.activity.FeedBackActivity;
import com.calbelix.mobileiq.app.activity.WifiDiagnosisActivity;
import com.calbelix.mobileiq.app.contract2.BaseView;
import com.calbelix.mobileiq.app.contract2.ViewWithStatus;
import com.calbelix.mobileiq.app.contract2.ViewRegistry;
import com.calbelix.mobileiq.app.presenter.SpeedTestPresenter;
import com.calbelix.mobileiq.app.view.ProgressView;
import com.calbelix.mobileiq.constants.SpeedTestKeys;
import com.calbelix.mobileiq.resource.AnimationHelper;
import com.calbelix.mobileiq.resource.DeviceHelper;
import com.calbelix.mobileiq.resource.GpsHelper;
import com.calbelix.mobileiq.resource.ShareHelper;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.sdk.SpeedTestSdk;
import com.calbelix.mobileiq.strategy.StrategyManager;
import com.calbelix.mobileiq.task.Task;
import com.calbelix.mobileiq.d.api.ServerSessionService;
import com.calbelix.mobileiq.widget.SelectView;
import com.calbelix.mobileiq.widget.wraplayout.WrapLayout;
import com.calbelix.ui.DotsProgress;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;
import com.calbelix.util.WifiInfoHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDKSpeedTestFragment extends Fragment
        implements View.OnClickListener, ProgressView, SpeedTestKeys {

    /**
     * Message codes for messageHandler. Each one selects the status row that handleMessage
     * updates, and updateWifiInfo posts all five once per refresh.
     */
    private static final int MSG_NETWORK = 0x00000001;      //Wi-Fi频率界面刷新
    private static final int MSG_SIGNAL = 0x00000002;       //Wi-Fi信号强度界面刷新
    private static final int MSG_RAM = 0x00000003;          //内存占用率界面刷新
    private static final int MSG_RATE = 0x00000004;         //Wi-Fi传输链路速率界面刷新
    private static final int MSG_SIGNAL_PATH = 0x00000005;  //Wi-Fi信号路径界面刷新

    /**
     * Also the key under which pauseTest registers a background presenter and bindSpeedTestTask
     * unregisters it, so both sides must use the same value for the reattach to work.
     */
    private String logTag = "SpeedTestFragment";

    protected View rootView;

    protected Button testButton = null;
    protected Button backButton = null;

    protected TextView serialIdText = null;
    protected TextView downloadValue = null;
    protected TextView downloadMeasure = null;
    protected TextView uploadValue = null;
    protected TextView uploadMeasure = null;
    protected TextView delayValue = null;
    protected TextView packetLossValue = null;
    protected TextView dashText = null;
    protected TextView bandWidthText = null;
    protected TextView bandWidthRealText = null;
    protected TextView complianceRateText = null;
    protected TextView referencePointText = null;
    protected TextView userAccountText = null;
    protected TextView locationText = null;

    protected ImageView pointerImage = null;
    protected ImageView pointer2Image = null;
    protected ImageView sharePointerImage = null;
    protected ImageView dashboardImage = null;
    protected ImageView shareDashboardImage = null;
    protected ImageView serialImage = null;
    protected ImageView shareWechatIcon;                  // 扇叶分享 微信好友
    protected ImageView shareSaveIcon;                    // 扇叶分享 保存到相册
    protected ImageView shareFriendIcon;                  // 扇叶分享 朋友圈
    protected RelativeLayout weightLayout;
    protected RelativeLayout ramLayout;                    // RAM控件
    protected RelativeLayout networkLayout;                // Wi-FI 频率
    protected RelativeLayout signalLayout;                 // Wi-FI 信号强度
    protected RelativeLayout rateLayout;                   // Wi-FI 链路速率
    protected RelativeLayout signalPathLayout;             // Wi-FI 信号路径
    protected RelativeLayout centerProgressLayout;         // 进度圈 控件
    protected RelativeLayout shareMenuLayout;              // 扇叶分享 弹窗控件
    protected RelativeLayout shareParentLayout;            // 扇叶总控件
    protected TextView weightTitle;
    protected WrapLayout weightWrapLayout;
    protected ImageView weightIndicator;
    protected View weightDivider;
    protected TextView networkText;
    protected TextView signalText;
    protected TextView ramText;
    protected TextView rateText;
    protected TextView signalPathText;
    protected JSONObject selectedWeight;
    protected LinearLayout centerResultStatus;
    protected ImageView centerProgressImage;               // 进度圈动画
    protected LinearLayout centerStateLayout;              // 中心状态布局
    protected ImageView centerStateImage;
    protected TextView centerStateText;
    protected LinearLayout speedShareTitleLayout;          // 扇叶布局 控件
    protected LinearLayout shareStateLayout;               // 扇叶状态布局
    protected ImageView shareStateImage;
    protected TextView shareStateText;
    protected ImageView centerStateIcon;
    protected TextView centerSpeedText;                    // 中心网速显示
    protected TextView shareTopBandwidthText;              // 签约带宽数字
    protected TextView shareTopBandwidthUnit;              // 签约带宽单位
    protected TextView shareTopDownloadText;               // 实测下载带宽数字
    protected TextView shareUploadText;                    // 实测上传带宽数字
    protected TextView shareDownAccessText;                // 下载接入数字
    protected TextView shareDownPointText;                 // 下载参考点数字
    protected TextView speedAaaUsernameText;               // 速率客户名称
    protected TextView userIpText;                         // 用户IP
    protected TextView shareMenuCancel;                    // 扇叶分享 取消按钮
    protected TableLayout bandWidthSituationBar;
    protected DotsProgress dotsProgress = null;
    protected Interpolator interpolator = new AccelerateDecelerateInterpolator();
    protected Animation rotateAnimation = null;
    /**
     * Last target angle of each of the three pointers. Every RotateAnimation starts from the
     * stored value, so a needle moves on from where it stopped instead of jumping back to zero.
     */
    protected float pointerAngle = 0;
    protected float sharePointerAngle = 0;
    protected float dashPointerAngle = 0;
    /**
     * Set by bindSpeedTestTask and set back to null by pauseTest. The receiver and the click
     * handler call it directly, so they rely on it being set between those two calls.
     */
    protected ViewWithStatus speedTestTask;
    protected LinearLayout speedShareBaseLayout;           // 扇叶分享 底部总分享控件
    protected Typeface lightTypeface;
    protected Typeface lightItalicTypeface;

    protected ProgressDialog progressDialog;
    /**
     * Written only by updateUploadSpeed, from whether accountName is empty. It is read by
     * updateStandardState and by the result state in setCenterState.
     */
    protected boolean hasAccount = false;                 // 是否存在签约
    /**
     * isTesting is set true by center state 3 and false by state 2 and by onFinish. hasResult is
     * set only by state 2 and unlocks the share card. isPrepared is set by state 1 and gates
     * requestHostIp.
     */
    protected boolean isTesting = false;
    protected boolean hasResult = false;
    protected boolean isPrepared = false;
    protected String accountName = "";
    protected String framedIp = "";
    /**
     * Bandwidth in whole Mbps, stored as decimal text. loadAccountConfig, loadAccountInfo, resetUi
     * and submitUsername all write it, and updateStandardState parses it with Long.valueOf.
     */
    protected String bandwidthLimit = "0";
    /**
     * Holds the speed key that last changed the center icon, so the icon is replaced only when the
     * test moves between the upload and download phases.
     */
    protected String lastStatusKey = "";                  // 当前速率类型标识
    protected String networkType;
    protected String account;
    protected String shareImageName = "";                 // 分享生成的图片名字
    protected String serverAddress = "";
    protected int iconSizePx = 0;
    /**
     * Last nonzero upload and download traffic values. formatSpeed divides them by one million to
     * show Mbps, and buildStateBundle and the share card read them.
     */
    protected long uploadTraffic;
    protected long downloadTraffic;
    protected boolean sdkReady;
    /**
     * Time of the first back press in the two-press exit. A second press within 2000 ms of it
     * exits.
     */
    long lastBackPressTime;
    protected BroadcastReceiver networkReceiver;
    protected AlertDialog usernameDialog;
    protected AlertDialog.Builder alertBuilder;

    /**
     * At most one of each dialog is held. The show methods first dismiss the previous one, and
     * click listeners compare against these fields to ignore stale dialogs.
     */
    private android.app.AlertDialog initDialog;
    private android.app.AlertDialog reinitDialog;
    /**
     * True from the start of the onReady setup until onDestroyView. showReinitDialog checks it
     * before touching the center views.
     */
    private boolean viewsBound;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. The fields are looked up later in bindViews, once the SDK
        // reports ready, because their setup reads SDK state.
        rootView = inflater.inflate(R.layout.new_speed_test, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops the self-reposting Wi-Fi refresh and any queued status messages. Without this they
        // would keep writing into the views of the destroyed layout every second.
        messageHandler.removeCallbacksAndMessages(null);
        viewsBound = false;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The setup below runs in onReady, not onResult, and its order matters: initData sets
        // networkType and the typefaces that bindViews applies, bindSpeedTestTask may replay a
        // pending result through onEvent, which needs bound views, and the receiver reads
        // speedTestTask, so it is registered last.
        connectServer(new SpeedTestSdk.InitCallback() {
            @Override
            public void onResult(boolean success) {
                // do nothing
            }

            @Override
            public void onReady() {
                // Set before any view exists so that a retry dialog shown from here on may update
                // the center state. onDestroyView resets it.
                viewsBound = true;
                // 数据初始化
                initData();

                // view binding
                bindViews();

                //绑定测试任务
                bindSpeedTestTask();

                // register network receiver
                registerNetworkReceiver();

                //Wifi测试信息状态
                new Runnable() {
                    @Override
                    public void run() {
                        // The anonymous Runnable runs once right away and then reposts itself on
                        // messageHandler every 1000 ms. The loop stops only when onDestroyView
                        // clears the handler.
                        updateWifiInfo();
                        messageHandler.postDelayed(this, 1000);
                    }
                }.run();
            }

        });



    }

    /**
     * Shows the waiting dialog and starts SDK initialization. onReady is only forwarded. onResult
     * closes both dialogs, forwards the result, then shows the retry dialog on failure or switches
     * the center to state 1 on success. The callback may be null; the retry path passes null.
     */
    private void connectServer(final SpeedTestSdk.InitCallback callback) {
        showInitDialog();

        // The intent extra wins. The data Uri's query parameter of the same name is read only when
        // the extra is empty or absent, and serverAddress can still end up null if neither is
        // present.
        serverAddress = getActivity().getIntent().getStringExtra("serverAddress");
        if (TextUtils.isEmpty(serverAddress)) {
            Uri uri = getActivity().getIntent().getData();
            if(uri != null) {
                serverAddress = uri.getQueryParameter("serverAddress");
            }
        }

        SpeedTestSdk.initialize(serverAddress, new SpeedTestSdk.InitCallback() {

            @Override
            public void onReady() {
                if (callback != null) {
                    callback.onReady();
                }
            }

            @Override
            public void onResult(boolean success) {
                // Both dialogs are closed because the result can arrive while either is showing,
                // for example after the user has already pressed cancel on the waiting dialog.
                dismissInitDialog();
                dismissReinitDialog();

                if (callback != null) {
                    callback.onResult(success);
                }

                if (!success) {
                    showReinitDialog();
                } else {
                    // State 1 shows the ready prompt, lights the test button, shows the account
                    // token as the user IP and sets isPrepared. The work is posted with
                    // runOnUiThread, so it is safe from an SDK callback thread.
                    setCenterState(1);
                }
            }
        });
    }

    private void showInitDialog() {
        // Dismissing first keeps initDialog pointing at the only dialog on screen, which the
        // identity check in the click listener depends on.
        dismissInitDialog();

        initDialog = new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.calbelix_dialog_title)
                .setMessage(R.string.calbelix_dialog_message_initialing)
                .setPositiveButton(R.string.calbelix_dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The click is ignored unless this dialog is still the current one. Cancel
                        // only swaps the waiting dialog for the retry dialog; it calls nothing on
                        // the SDK.
                        if (dialog != initDialog) {
                            return;
                        }
                        dismissInitDialog();
                        showReinitDialog();
                    }
                })
                .show();
        // Touching outside does not close it, so the button is the only way out and always leads
        // to the retry dialog.
        initDialog.setCanceledOnTouchOutside(false);
    }

    private void dismissInitDialog() {
        if (initDialog != null) {
            initDialog.dismiss();
            initDialog = null;
        }
    }

    /**
     * Shows the retry dialog. Retry calls connectServer with a null callback, so a later success
     * runs only connectServer's own dialog and center-state handling and does not repeat the setup
     * from onActivityCreated. Cancel just closes the dialog.
     */
    private void showReinitDialog() {
        dismissReinitDialog();

        //重连
        if (viewsBound) {
            // State 0 shows the warning text and greys the test button. Before onReady has run,
            // those views do not exist yet.
            setCenterState(0);
        }

        reinitDialog = new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.calbelix_dialog_title)
                .setMessage(R.string.calbelix_dialog_message_reinit)
                .setPositiveButton(R.string.calbelix_dialog_btn_reinit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != reinitDialog) {
                            return;
                        }
                        dismissReinitDialog();
                        connectServer(null);
                    }
                })
                .setNegativeButton(R.string.calbelix_dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != reinitDialog) {
                            return;
                        }
                        dismissReinitDialog();
                    }
                })
                .show();
        reinitDialog.setCanceledOnTouchOutside(false);
    }

    private void dismissReinitDialog() {
        if (reinitDialog != null) {
            reinitDialog.dismiss();
            reinitDialog = null;
        }
    }



    /**
     * Reads the "isSystemBackgroundTest" setting. A presenter parked by pauseTest is reused only
     * when that setting is on and the registry entry is a SpeedTestPresenter; otherwise a fresh
     * presenter is built.
     */
    protected void bindSpeedTestTask() {
        boolean bInBackGround = IManager.ManagerHolder.requireInstance().getSettings().getBoolean("isSystemBackgroundTest", false);
        // unregister runs in every case, so any parked entry is removed from the registry
        // whichever branch follows.
        BaseView view = ViewRegistry.getInstance().unregister(logTag);

        if(bInBackGround && view != null && (view instanceof SpeedTestPresenter)) {
            speedTestTask = (SpeedTestPresenter) view;
            speedTestTask.attachView(this);
            // This is the snapshot from buildStateBundle. Replaying it through onEvent
            // restores the speeds, ping, button state and reference point that were on screen when
            // the fragment was paused.
            Bundle pendingResult = speedTestTask.takePendingResult();
            if(pendingResult != null) {
                onEvent(pendingResult);
            }
        } else {
            // The second argument is the inverse of the background setting: false when background
            // testing is enabled, true when it is not.
            speedTestTask = new SpeedTestPresenter(this, bInBackGround == false);
        }
    }

    /**
     * Looks up every field from rootView, wires listeners and sets the starting display. It needs
     * initData to have run first, for networkType and the typefaces, and bindSpeedTestTask must
     * come after it because a replayed result writes into these views.
     */
    protected void bindViews() {

        ramLayout = (RelativeLayout) rootView.findViewById(R.id.ram_realativelayout);
        networkLayout = (RelativeLayout) rootView.findViewById(R.id.network_realativelayout);
        signalLayout = (RelativeLayout) rootView.findViewById(R.id.signal_realativelayout);
        rateLayout = (RelativeLayout) rootView.findViewById(R.id.rate_realativelayout);
        signalPathLayout = (RelativeLayout) rootView.findViewById(R.id.signal_path_realativelayout);
        shareParentLayout = (RelativeLayout) rootView.findViewById(R.id.share_parent_re);
        speedShareTitleLayout = (LinearLayout) rootView.findViewById(R.id.speed_share_title_re);
        centerStateLayout = (LinearLayout) rootView.findViewById(R.id.center_speed_state_ll);
        centerProgressLayout = (RelativeLayout) rootView.findViewById(R.id.center_speed_progress_re);
        shareMenuLayout = (RelativeLayout) rootView.findViewById(R.id.share_menu_re);
        centerStateImage = (ImageView) rootView.findViewById(R.id.center_speed_state_ll_iv);
        centerProgressImage = (ImageView) rootView.findViewById(R.id.center_icon_progress);
        centerStateIcon = (ImageView) rootView.findViewById(R.id.center_speed_state_icon);
        centerStateText = (TextView) rootView.findViewById(R.id.center_speed_state_ll_tv);
        shareStateImage = (ImageView) rootView.findViewById(R.id.share_speed_state_ll_iv);
        shareStateText = (TextView) rootView.findViewById(R.id.share_speed_state_ll_tv);
        speedShareBaseLayout = (LinearLayout) rootView.findViewById(R.id.speed_share_base_ll);
        shareStateLayout = (LinearLayout) rootView.findViewById(R.id.share_speed_state_ll);
        shareMenuCancel = (TextView) rootView.findViewById(R.id.share_menu_cancel);
        shareWechatIcon = (ImageView) rootView.findViewById(R.id.share_iv_wechat);
        shareSaveIcon = (ImageView) rootView.findViewById(R.id.share_iv_save);
        shareFriendIcon = (ImageView) rootView.findViewById(R.id.share_iv_friend);
        networkText = (TextView) rootView.findViewById(R.id.network_text_details);
        signalText = (TextView) rootView.findViewById(R.id.signal_text_details);
        ramText = (TextView) rootView.findViewById(R.id.ram_text_details);
        rateText = (TextView) rootView.findViewById(R.id.rate_text_details);
        signalPathText = (TextView) rootView.findViewById(R.id.signal_path_text_details);
        weightLayout = (RelativeLayout) rootView.findViewById(R.id.layout_speed_weight);
        weightTitle = (TextView) rootView.findViewById(R.id.tv_speed_weight_title);
        weightWrapLayout = (WrapLayout) rootView.findViewById(R.id.layout_speed_weight_wrap);
        weightIndicator = (ImageView) rootView.findViewById(R.id.iv_speed_weight_indicator);
        weightDivider = (View) rootView.findViewById(R.id.divider_line_speed_weight);
        centerResultStatus = (LinearLayout) rootView.findViewById(R.id.center_test_result_status);
        bandWidthSituationBar = (TableLayout) rootView.findViewById(R.id.band_width_situation_bar);
        bandWidthText = (TextView) rootView.findViewById(R.id.band_width);
        bandWidthRealText = (TextView) rootView.findViewById(R.id.band_width_real);
        complianceRateText = (TextView) rootView.findViewById(R.id.compliance_rate);
        downloadValue = (TextView) rootView.findViewById(R.id.downValue);
        downloadMeasure = (TextView) rootView.findViewById(R.id.measure_download);
        uploadValue = (TextView) rootView.findViewById(R.id.uploadValue);
        uploadMeasure = (TextView) rootView.findViewById(R.id.measure_upload);
        pointerImage = (ImageView) rootView.findViewById(R.id.pointer);
        pointer2Image = (ImageView) rootView.findViewById(R.id.pointer2);
        dashboardImage = (ImageView) rootView.findViewById(R.id.dashboard);
        shareDashboardImage = (ImageView) rootView.findViewById(R.id.share_dashboard);
        sharePointerImage = (ImageView) rootView.findViewById(R.id.share_pointer);

        serialImage = (ImageView) rootView.findViewById(R.id.speed_test_serial_img);
        dotsProgress = (DotsProgress) rootView.findViewById(R.id.test_situation_bar);
        serialIdText = (TextView) rootView.findViewById(R.id.speed_test_serial_id_num);
        dashText = (TextView) rootView.findViewById(R.id.dash);
        delayValue = (TextView) rootView.findViewById(R.id.delayValue);
        packetLossValue = (TextView) rootView.findViewById(R.id.packetLoss);
        referencePointText = (TextView) rootView.findViewById(R.id.reference_point);
        testButton = (Button) rootView.findViewById(R.id.test_control_btn);
        backButton = (Button) rootView.findViewById(R.id.calbelix_speed_btn_back);
        userAccountText = (TextView) rootView.findViewById(R.id.user_account);
        locationText = (TextView) rootView.findViewById(R.id.location_message);

        centerSpeedText = (TextView) rootView.findViewById(R.id.center_speed_value);
        shareTopBandwidthText = (TextView) rootView.findViewById(R.id.share_top_bandwidth_value);
        shareTopBandwidthUnit = (TextView) rootView.findViewById(R.id.share_top_bandwidth_unit);
        shareTopDownloadText = (TextView) rootView.findViewById(R.id.share_top_download_value);
        shareDownAccessText = (TextView) rootView.findViewById(R.id.share_down_access_value);
        shareDownPointText = (TextView) rootView.findViewById(R.id.share_down_point_value);
        shareUploadText = (TextView) rootView.findViewById(R.id.share_uploadValue);
        speedAaaUsernameText = (TextView) rootView.findViewById(R.id.speed_aaa_username);
        userIpText = (TextView) rootView.findViewById(R.id.user_ip);


        testButton.setClickable(true);
        testButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        speedShareTitleLayout.setOnClickListener(this);



        bandWidthRealText.setText("");
        complianceRateText.setText("");
        // networkType comes from initData; it would still be null if this ran before initData.
        dashText.setText(networkType);
        shareDownAccessText.setText(networkType);
        refreshAccountViews();
        updateDashboard();
        // -30 degrees is the resting position. On the first call each pointer animates from 0 to
        // -30, because the angle fields start at 0.
        rotatePointer(-30);
        rotateSharePointer(-30);
        rotateDashPointer(-30);

        // Can make the test button unclickable when the SDK reports reference state "0", so it
        // runs after the button listener is set.
        refreshReferencePoint();

        // getHeight is in pixels. Displays shorter than 480 pixels hide the test button entirely.
        if (getActivity().getWindowManager().getDefaultDisplay().getHeight() < 480) {
            testButton.setVisibility(View.GONE);
        }

        // The bandwidth situation bar is shown only in base-server or foreign-server mode.
        if (IManager.ManagerHolder.requireInstance().isBaseServer()
                || IManager.ManagerHolder.requireInstance().isForeignServer()) {
            bandWidthSituationBar.setVisibility(View.VISIBLE);
        } else {
            bandWidthSituationBar.setVisibility(View.GONE);
        }

        setupWeightPanel();

        centerStateLayout.setVisibility(View.VISIBLE);
        // A long press on the share card reveals the share menu. Each share action hides the menu
        // again, and the cancel text hides it too.
        shareParentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                shareMenuLayout.setVisibility(View.VISIBLE);
                return true;
            }
        });

        downloadValue.setTypeface(lightTypeface);
        uploadValue.setTypeface(lightTypeface);
        shareUploadText.setTypeface(lightTypeface);
        centerSpeedText.setTypeface(lightTypeface);
        shareTopDownloadText.setTypeface(lightTypeface);
        shareTopBandwidthText.setTypeface(lightTypeface);

        //加粗
        downloadValue.getPaint().setFakeBoldText(true);
        uploadValue.getPaint().setFakeBoldText(true);
        shareUploadText.getPaint().setFakeBoldText(true);
        centerSpeedText.getPaint().setFakeBoldText(true);
        shareTopDownloadText.getPaint().setFakeBoldText(true);
        shareTopBandwidthText.getPaint().setFakeBoldText(true);

        // 扇叶分享
        shareWechatIcon.setOnClickListener(this);
        shareSaveIcon.setOnClickListener(this);
        shareFriendIcon.setOnClickListener(this);
        shareMenuCancel.setOnClickListener(this);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. Every
     * case follows the same rule: empty or "-" hides the row and shows "-", anything else shows
     * the row with the text.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message;
            // updateWifiInfo never sends null, because its defaults are "-" and optString returns
            // an empty string for missing keys.
            String bodyString = (String) msg.obj;
            switch (msg.what) {
                case MSG_NETWORK:// Wi-Fi频率
                    message = bodyString;
                    if (message.isEmpty() || message.equals("-")) {
                        networkLayout.setVisibility(View.GONE);
                        message = "-";
                    } else {
                        networkLayout.setVisibility(View.VISIBLE);
                    }
                    networkText.setText(message);
                    break;
                case MSG_SIGNAL:// Wi-Fi信号强度
                    message = bodyString;
                    if (message.isEmpty() || message.equals("-")) {
                        signalLayout.setVisibility(View.GONE);
                        message = "-";
                    } else {
                        signalLayout.setVisibility(View.VISIBLE);
                    }
                    signalText.setText(message);
                    break;
                case MSG_RAM:// 内存占用率
                    message = bodyString;
                    // Also hides the RAM row for a zero or blank reading as updateWifiInfo formats
                    // it, for example 0.0 becomes "0.00 %" with a dot-decimal default locale.
                    if (message.isEmpty() || message.equals("-")
                            || message.equals(" %") || message.equals("0 %")
                            || message.equals("0.00 %")) {
                        ramLayout.setVisibility(View.GONE);
                        message = "-";
                    } else {
                        ramLayout.setVisibility(View.VISIBLE);
                    }
                    ramText.setText(message);
                    break;
                case MSG_RATE:// Wi-Fi信号链路速率
                    message = bodyString;
                    // " Mbps" is exactly what updateWifiInfo produces when the Wi-Fi "rate" field
                    // is empty, because it appends the unit to an empty string.
                    if (message.isEmpty() || message.equals("-")
                            || message.equals(" Mbps")) {
                        rateLayout.setVisibility(View.GONE);
                        message = "-";
                    } else {
                        rateLayout.setVisibility(View.VISIBLE);
                    }
                    rateText.setText(message);
                    break;
                case MSG_SIGNAL_PATH:// Wi-Fi信号路径
                    message = bodyString;
                    if (message.isEmpty() || message.equals("-")) {
                        signalPathLayout.setVisibility(View.GONE);
                        message = "-";
                    } else {
                        signalPathLayout.setVisibility(View.VISIBLE);
                    }
                    signalPathText.setText(message);
                    break;
            }
        }
    };

    /**
     * Builds the selectable weight chips from the parsed strategy config. An empty config hides
     * the panel and its divider. Otherwise the header toggles the chip area, which starts
     * collapsed, and only items whose "type" is "weight" (any letter case) become chips. The first
     * such item is preselected and stored in selectedWeight. If "items" is missing, only the title
     * shows and selectedWeight keeps its previous value.
     */
    protected void setupWeightPanel() {
        JSONObject weightConfig = StrategyManager.WeightConfigParser.parseWeightConfig();
        weightWrapLayout.setVisibility(View.GONE);
        if(JsonUtils.isEmptyObject(weightConfig)) {
            weightLayout.setVisibility(View.GONE);
            weightDivider.setVisibility(View.GONE);
        } else {
            weightLayout.setVisibility(View.VISIBLE);
            weightDivider.setVisibility(View.VISIBLE);
            weightLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is chosen from the visibility before the toggle. A visible chip
                    // area is about to collapse, so it gets the down arrow; a hidden one gets the
                    // up arrow.
                    weightIndicator.setImageResource(weightWrapLayout.getVisibility() == View.VISIBLE?R.drawable.ic_speed_weight_down:R.drawable.ic_speed_weight_up);
                    weightWrapLayout.setVisibility(weightWrapLayout.getVisibility() == View.VISIBLE?View.GONE:View.VISIBLE);
                }
            });

            weightTitle.setText(weightConfig.optString("name"));

            JSONArray items = weightConfig.optJSONArray("items");
            if(items == null) {
                return;
            }

            // One listener is shared by all chips and gives single selection: it clears every
            // SelectView sibling except the clicked one. The chip's tag is its item JSON, which
            // becomes selectedWeight and is later sent as "key_speed_weight".
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!(v instanceof SelectView)) {
                        return;
                    }
                    SelectView self = (SelectView)v;
                    ViewGroup parent = ((ViewGroup)self.getParent());
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View child = parent.getChildAt(i);
                        if(child instanceof SelectView) {
                            SelectView select = (SelectView)child;
                            select.setSelected(select == self);
                        }
                    }

                    //record selection
                    selectedWeight = (JSONObject)self.getTag();
                }
            };

            SelectView firstItem = null;
            // Marks the first accepted item. For items typed "other", "weight", "WEIGHT", the chip
            // for the second entry is the one preselected.
            boolean checked = true;
            for(int i=0;i<items.length();i++) {
                JSONObject item = items.optJSONObject(i);
                if(JsonUtils.isEmptyObject(item) || !"weight".equalsIgnoreCase(item.optString("type"))) {
                    continue;
                }

                SelectView view = new SelectView(getActivity());
                view.setOnClickListener(clickListener);
                view.setText(item.optString("displayName"));
                view.setTag(item);
                view.setSelected(false);
                if (checked) {
                    selectedWeight = item;
                    firstItem = view;
                    checked = false;
                }
                weightWrapLayout.addView(view);
            }

            if(firstItem != null) {
                firstItem.setSelected(true);
            }
        }
    }

    /**
     * 判断是否满足环境测速最低标准
     */
    private boolean canStartTest() {

        // Decides whether the environment meets the minimum for a test. Off Wi-Fi, only RAM use of
        // at most 90 percent counts. On Wi-Fi, the negotiated rate must reach the session
        // bandwidth in Mbps, the RSSI must be at least -65 and RAM use at most 90 percent. A false
        // result leads to the warning dialog, not a block.
        double ramPercentDouble = SystemManager.getInstance().getRamUsedPercent();

        boolean criteria;
        boolean bandwidthing;
        boolean signaling;

        if (SystemManager.getInstance().getNetworkLabel().equals("WiFi")) {

            WifiInfoHelper wifiInfoHelper = new WifiInfoHelper();
            JSONObject wifiInfo = wifiInfoHelper.getWifiInfo();
            // Missing Wi-Fi data, an empty RSSI or a zero rate all count as passing, so the test
            // is not held back when the figures cannot be read.
            if (wifiInfo == null) {
                return true;
            }

            String wifiRssi = wifiInfo.optString("wifiRssi");
            int protocolRate = wifiInfo.optInt("rate");

            if (wifiRssi.isEmpty() || protocolRate == 0) {
                return true;
            }

            String[] arr = wifiRssi.split("\\s+");
            if (arr.length == 0) {
                return true;
            }

            List list = Arrays.asList(arr);

            if(list.size() > 0){
                // Takes the first whitespace-separated token as an integer. For a value such as
                // "-70 dBm" the signal is -70, which is below -65 and fails the check.
                int signalStrength = Integer.valueOf((String) list.get(0));
                Log.d("hy", "信号强度 = " + signalStrength);
                Log.d("hy", "设定信号强度 = " + -65);
                Log.d("hy", "aaa = " + getBandwidthThreshold());
                Log.d("hy", "协商速率 = " + protocolRate);
                Log.d("hy", "内存使用率 = " + ramPercentDouble);
                // With no session bandwidth the threshold is 0, so any nonzero negotiated rate
                // passes this part.
                bandwidthing = protocolRate >= getBandwidthThreshold();
                signaling = signalStrength >= -65;
                criteria = bandwidthing && signaling && ramPercentDouble <= 90;
            }else {
                return  true;
            }

        } else {
            criteria = ramPercentDouble <= 90;
        }

        return criteria;
    }

    /**
     * 返回当前会话的bandwidth，单位为Mbps.
     */
    private long getBandwidthThreshold() {
        // Reads "bandwidth" from the current session and converts it to whole Mbps by integer
        // division, for example 100000000 gives 100 and 999999 gives 0. A missing session or key
        // gives 0.
        long bandwidth;
        JSONObject currentSession = IManager.ManagerHolder.requireInstance().getCurrentSession();
        if (currentSession != null) {
            bandwidth = currentSession.optLong("bandwidth");
        } else {
            bandwidth = 0;
        }

        return bandwidth != 0 ? bandwidth / 1000 / 1000 : bandwidth;
    }

    /**
     * wifi数据更新函数
     */
    private void updateWifiInfo() {

        // Called on the main thread by the one-second loop. Off Wi-Fi every Wi-Fi value stays "-",
        // so handleMessage hides those rows. RAM use is always posted, formatted with two decimals
        // and a " %" suffix.
        String networkVar = "-", signalVar = "-", rateVar = "-", signalPathVar = "-";
        if (SystemManager.getInstance().getNetworkLabel().equals("WiFi")) {
            WifiInfoHelper wifiInfoHelper = new WifiInfoHelper();
            JSONObject wifiInfo = wifiInfoHelper.getWifiInfo();
            if (wifiInfo != null) {
                signalVar = wifiInfo.optString("wifiRssi");
                signalPathVar = wifiInfo.optString("channel");
                networkVar = wifiInfo.optString("frequercy");
                rateVar = wifiInfo.optString("rate") + " Mbps";
                Logger.debug("wifi", wifiInfo.toString());
            }
        }

        double ramPercentDouble = SystemManager.getInstance().getRamUsedPercent();
        String ramVar = String.format("%.2f", ramPercentDouble) + " %";

        // Each value goes out as a separate message. The handler processes them in this order on
        // the same looper.
        sendStatusMessage(MSG_NETWORK, networkVar);
        sendStatusMessage(MSG_SIGNAL, signalVar);
        sendStatusMessage(MSG_SIGNAL_PATH, signalPathVar);
        sendStatusMessage(MSG_RATE, rateVar);
        sendStatusMessage(MSG_RAM, ramVar);
    }

    private void sendStatusMessage(final int what, String obj) {
        // Message.obtain takes a message from the shared pool instead of allocating a new one on
        // every refresh.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        messageHandler.sendMessage(msg);
    }

    /**
     * Runs first in the onReady setup. It loads the stored account config, converts the icon size
     * to pixels, reads the network label, starts location or prompts for GPS when the SDK is
     * connected, loads or clears the account, and loads the two typefaces that bindViews applies.
     */
    protected void initData() {

        loadAccountConfig();

        // 30 density-independent pixels; on a density of 3.0 this gives 90 px. onEvent uses it as
        // the target height of the result panel animation.
        iconSizePx = (int) (30 * getActivity().getResources().getDisplayMetrics().density);

        //get network type
        networkType = SystemManager.getInstance().getNetworkLabel();
        // The raw label "No Net" is replaced by the localized text before it is shown on the dial
        // and on the share card.
        if (networkType.equals("No Net")) {
            networkType = getString(R.string.network_disable);
        }

        sdkReady = IManager.ManagerHolder.requireInstance().isConnected();

        //已连接时，开启定位或提示打开GPS
        if (sdkReady){
            // With GPS on, periodic location starts. Otherwise onStatus(4) may open the GPS
            // settings, but only while the application is not yet initialized and the setting is
            // checked.
            if(AgentLocationManager.getInstance().isGpsEnabled()) {
                SystemManager.getInstance().startPeriodicLocation();
            } else if (IManager.ManagerHolder.requireInstance().getSettings().getBoolean("isSystemOpenGpsSetChecked", false)) {
                onStatus(4, null);
            }
        }

        //加载用户名和宽带信息
        if (isSdkWifiMode()) {
            // Foreign-server mode clears the stored account so the user enters one in the username
            // dialog. loadAccountConfig already ran, so accountName and bandwidthLimit keep their
            // earlier values until resetUi or the next loadAccountConfig.
            saveAccountConfig("", "", 0L);
        } else {
            loadAccountInfo();
        }

        // 加载速率显示字体
        AssetManager mgr = getActivity().getAssets();
        // Both typefaces must exist before bindViews, which applies the light one to the speed
        // labels.
        lightTypeface = Typeface.createFromAsset(mgr, "fonts/AkzidenzGrotesk-LightCond.otf");
        lightItalicTypeface = Typeface.createFromAsset(mgr, "fonts/AkzidenzGrotesk-LightCondItalic.otf");
    }

    /**
     * Reads the "runtime_config_aaa_info" object. "bandwidth_bits" is preferred and "bandwidth" is
     * the fallback; either is converted to whole Mbps, so 100000000 gives "100". With no config
     * object the fields keep their values.
     */
    protected void loadAccountConfig() {
        JSONObject aaaJson = (JSONObject) IManager.ManagerHolder.requireInstance().getServerSession().getConfig("runtime_config_aaa_info",
                null);
        if (aaaJson != null) {
            accountName = aaaJson.optString("account");
            long bandwidth = aaaJson.optLong("bandwidth_bits", aaaJson.optLong("bandwidth")) / 1000 / 1000;
            bandwidthLimit = "" + bandwidth;
            framedIp = aaaJson.optString("framedip");

        }
    }

    /**
     * Posts one of four center states to the UI thread: 0 is the warning shown when disconnected,
     * 1 is ready, 2 is finished with a verdict, and 3 is testing with the animated progress image.
     * States 2 and 3 are the only ones that change isTesting.
     */
    private void setCenterState(final int state) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case 0:
                        centerStateLayout.setVisibility(View.VISIBLE);
                        centerStateImage.setImageResource(R.drawable.new_icon_tip1);
                        centerStateText.setText(R.string.speed_state_center_warning);
                        centerStateText.setTextColor(getResources().getColor(R.color.speed_text_warning_color));
                        testButton.setBackgroundResource(R.drawable.new_btn_gray);
                        break;
                    case 1:
                        // The account token stands in as the user IP until requestHostIp replaces
                        // it.
                        userIpText.setText(SystemManager.getInstance().getAccountToken());
                        centerStateLayout.setVisibility(View.VISIBLE);
                        centerStateImage.setImageResource(R.drawable.new_icon_tip2);
                        centerStateText.setText(R.string.speed_state_center_prepare);
                        centerStateText.setTextColor(getResources().getColor(R.color.white));
                        testButton.setBackgroundResource(R.drawable.new_btn_hover);
                        isPrepared = true;
                        break;
                    case 2:
                        isTesting = false;
                        hasResult = true;
                        centerProgressLayout.setVisibility(View.INVISIBLE);
                        centerStateLayout.setVisibility(View.VISIBLE);
                        updateStandardState();
                        shareStateLayout.setVisibility(View.VISIBLE);
                        testButton.setBackgroundResource(R.drawable.new_btn_hover);
                        // 关闭gif动画
                        stopCenterGif();
                        // Each time a result is shown without an account, an information dialog
                        // also appears.
                        if (!hasAccount) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.information)
                                    .setMessage(getString(R.string.un_account_msg))
                                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                        break;
                    // Glide loads the animated resource into the progress image; state 2 and
                    // onFinish stop it again through stopCenterGif.
                    case 3:
                        centerStateLayout.setVisibility(View.INVISIBLE);
                        centerProgressLayout.setVisibility(View.VISIBLE);
                        isTesting = true;
                        // 中心进度条动画
                        Glide.with(getActivity()).load(R.drawable.new_lf_rt).asGif()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(centerProgressImage);
                    default:
                        break;
                }
            }
        });

    }

    /**
     * Does nothing unless the image currently holds a running GifDrawable, for example when Glide
     * has not finished loading yet.
     */
    private void stopCenterGif() {
        if (centerProgressImage.getDrawable() instanceof GifDrawable) {
            GifDrawable gifDrawable = (GifDrawable) centerProgressImage.getDrawable();
            if (gifDrawable.isRunning()) {
                gifDrawable.stop();
            }
        }
    }

    /**
     * Chooses the verdict shown on both the center and the share card. With an account, the
     * download speed in Mbps is compared with the bandwidth times the throughput rate; without
     * one, a "no match" text is shown with the measured speed. The span offsets are fixed
     * character positions in the localized strings, so editing those strings means updating these
     * numbers too.
     */
    private void updateStandardState() {

        // Parses back the two-decimal text from formatSpeed, so a downloadTraffic of 85500000
        // gives 85.5.
        Double speed = Double.valueOf(formatSpeed(downloadTraffic));
        String speedText = speed + "Mbps";

        Long bandwidth = 0L;
        if (hasAccount) {
            // An empty bandwidthLimit leaves the bandwidth at 0, in which case any speed meets the
            // target and the standard verdict is shown.
            if (bandwidthLimit != null && !bandwidthLimit.equals("")) {
                bandwidth = Long.valueOf(bandwidthLimit);
            }

            // For example, with a bandwidth of 100 and a throughput rate of 0.8, a speed of 85.5
            // reaches the required 80 and gets the standard verdict.
            if (speed >= (bandwidth * SystemManager.getInstance().getThroughputRate())) {
                centerStateImage.setImageResource(R.drawable.new_icon_standard);
                centerStateText.setText(R.string.speed_state_center_standard);
                centerStateText.setTextColor(getResources().getColor(R.color.white));
                SpannableString centerState = new SpannableString(getString(R.string.speed_state_center_standard));
                centerState.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 12,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                centerState.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_span)),
                        12, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                centerStateText.setText(centerState);
                shareStateImage.setImageResource(R.drawable.new_icon_standard);
                shareStateText.setText(R.string.speed_state_center_standard);
                shareStateText.setTextColor(getResources().getColor(R.color.white));
                shareStateText.setText(centerState);
            } else {
                centerStateImage.setImageResource(R.drawable.new_icon_nostandard);
                centerStateText.setText(R.string.speed_state_center_nostandard);
                centerStateText.setTextColor(getResources().getColor(R.color.white));
                SpannableString centerState = new SpannableString(getString(R.string.speed_state_center_nostandard));
                centerState.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 12,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                centerState.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_span_nostan)),
                        12, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                centerStateText.setText(centerState);
                shareStateImage.setImageResource(R.drawable.new_icon_nostandard);
                shareStateText.setText(R.string.speed_state_center_nostandard);
                shareStateText.setTextColor(getResources().getColor(R.color.white));
                shareStateText.setText(centerState);
            }
        } else {
            centerStateImage.setImageResource(R.drawable.new_icon_nomatch);
            // speedText is appended, for example "85.5Mbps". The second span covers exactly its
            // length starting at offset 12.
            centerStateText.setText(getString(R.string.speed_state_center_nomatch) + speedText);
            centerStateText.setTextColor(getResources().getColor(R.color.white));
            SpannableString centerState = new SpannableString(getString(R.string.speed_state_center_nomatch) + speedText);
            centerState.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 12,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            centerState.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_span_nomatch)),
                    12, 12 + speedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            centerStateText.setText(centerState);
            shareStateImage.setImageResource(R.drawable.new_icon_nomatch);
            shareStateText.setText(R.string.speed_state_center_nomatch);
            shareStateText.setTextColor(getResources().getColor(R.color.white));
            shareStateText.setText(centerState);
        }
    }

    /**
     * While a test runs, the center icon changes only when the key differs from lastStatusKey,
     * that is, once per phase. The speed text itself is posted to the UI thread on every call.
     */
    private void updateSpeedText(String statusKey, final long speed) {
        if(isTesting) {
            if(!lastStatusKey.equals(statusKey)) {
                lastStatusKey = statusKey;
                if(lastStatusKey.equals("key_update_upload_speed")) {
                    centerStateIcon.setImageResource(R.drawable.icon_upload);
                } else if(lastStatusKey.equals("key_update_download_speed")) {
                    centerStateIcon.setImageResource(R.drawable.icon_download);
                }
            }
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                centerSpeedText.setText(formatSpeed(speed));
            }
        });
    }

    /**
     * Returns the result area to its blank state and the pointers to -30. It also clears
     * accountName and bandwidthLimit, which the next upload event restores through
     * loadAccountConfig.
     */
    private void resetUi() {
        testButton.setClickable(true);
        testButton.setText(getString(R.string.begin_test));
        uploadValue.setText("-");
        downloadValue.setText("-");
        delayValue.setText("-");
        packetLossValue.setText("-");
        bandWidthRealText.setText("");
        complianceRateText.setText("");

        centerResultStatus.setVisibility(View.INVISIBLE);
        uploadMeasure.setVisibility(View.GONE);
        downloadMeasure.setVisibility(View.GONE);

        serialIdText.setVisibility(View.GONE);

        dotsProgress.setVisibility(View.GONE);

        rotatePointer(-30);
        rotateSharePointer(-30);
        rotateDashPointer(-30);

        accountName = "";
        bandwidthLimit = "0";
    }

    @Override
    public void onBegin() {
        resetUi();
    }

    /**
     * Every step first resets the UI through onBegin, then maps the step code: 1 shows the
     * disconnection dialog, 0 opens the wireless settings, 4 cancels the test, and 2, 16 and 17
     * show toasts. Any other code only resets.
     */
    @Override
    public void setStep(int step) {
        onBegin();

        switch (step) {
            case 1:
                onStatus(3, null);
                break;

            case 2:
                showToastRes(R.string.referencespoint_none);
                break;

            case 4:
                onStatus(8, null);
                break;

            case 16:
                showToastRes(R.string.aaa_success);
                break;

            case 17:
                showToastRes(R.string.hello_failed);
                break;

            case 0:
                onStatus(2, null);
                break;

            default:
                break;
        }
    }

    /**
     * Runs when a test ends without a result. It resets the UI, unlocks the weight chips, swaps
     * the progress animation back for the state layout and shows the cancel toast. hasResult stays
     * as it was.
     */
    @Override
    public void onFinish() {
        onBegin();
        setSharedItemsClickable(true);
        isTesting = false;
        centerProgressLayout.setVisibility(View.INVISIBLE);
        centerStateLayout.setVisibility(View.VISIBLE);
        stopCenterGif();
        showToastRes(R.string.speed_test_cancel);
    }

    /**
     * Shows the finished state 2, which sets hasResult and picks the verdict, unlocks the weight
     * chips and shows the completed toast.
     */
    @Override
    public void onFail() {
        testButton.setText(R.string.begin_test);
        setCenterState(2);
        setSharedItemsClickable(true);
        showToastRes(R.string.speed_test_completed);
    }

    /**
     * Locks or unlocks the weight chips. startTest and submitUsername lock them so selectedWeight
     * cannot change during a test; onFinish and onFail unlock them.
     */
    private void setSharedItemsClickable(boolean clickable) {
        for(int i=0;i<weightWrapLayout.getChildCount();i++){
            View child = weightWrapLayout.getChildAt(i);
            if (child instanceof SelectView) {
                child.setClickable(clickable);
            }
        }
    }

    /**
     * Listens for the SDK's server-connection action and for connectivity changes. Both refresh
     * the network label. A server change also refreshes the reference point. A connectivity change
     * during a test calls startTest, the same call the button makes while testing, and then shows
     * the cancellation notice.
     */
    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED")) {
                    refreshNetworkType();
                    refreshReferencePoint();
                }
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    refreshNetworkType();
                    if (speedTestTask.isTesting()) {
                        startTest();
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.information)
                                .setMessage(getString(R.string.speed_test_cancel_receiver))
                                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            }
        };

        // Registered on the activity. pauseTest is the only place that unregisters it, so the two
        // calls must stay paired.
        getActivity().registerReceiver(networkReceiver, intentFilter);
    }

    private void unregisterNetworkReceiver() {
        // 初始化未完成时接收器尚未注册
        if (networkReceiver != null) {
            // The receiver exists only after onReady, so an early pause finds null here.
            getActivity().unregisterReceiver(networkReceiver);
        }
        networkReceiver = null;
    }

    /**
     * Asks the server session for a hello asynchronously. On success the "client.hostIp" from
     * "result_content" becomes the account token and the shown user IP. On failure the IP text is
     * cleared. If there is no "client" object, nothing changes. UI writes go through
     * runOnUiThread.
     */
    private void requestHostIp() {
        IManager.ManagerHolder.requireInstance().getServerSession().loadForeignHello(new Task.TaskCallback() {
            @Override
            public void onTaskComplete(Task task, Bundle result) {
                if (result.getBoolean("result_success", false)) {
                    JSONObject jsonObject = JsonUtils.parseObject(result.getString("result_content"));
                    JSONObject client = jsonObject.optJSONObject("client");
                    if (null != client) {
                        final String hostIp = client.optString("hostIp");
                        SystemManager.getInstance().setAccountToken(hostIp);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userIpText.setText(hostIp);
                            }
                        });
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userIpText.setText("");
                        }
                    });
                }
            }
        });
    }

    /**
     * Refreshes the shown network label. Once isPrepared is set, requestHostIp runs exactly once
     * per call whatever the label: the first check covers labels other than WiFi, and the second
     * covers WiFi. Before state 1 it is never called.
     */
    private void refreshNetworkType() {
        networkType = SystemManager.getInstance().getNetworkLabel();
        if (!networkType.equals("WiFi")&&isPrepared) {
            requestHostIp();
        }
        if (networkType.equals("No Net")) {
            networkType = getString(R.string.network_disable);
        }

        //如果是wifi模式，先显示无线网络ip
        if (networkType.equals("WiFi")&&isPrepared) {
            requestHostIp();
        }

        dashText.setText(networkType);
        shareDownAccessText.setText(networkType);
    }

    @Override
    public void onStatus(int msgId, String message) {
        // The builder is made once and reused, so the message passed with the first call is only a
        // placeholder. Cases 3 and 5 each set their own message and positive button before showing
        // it.
        if (alertBuilder == null) {
            alertBuilder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.information)
                    .setMessage(message)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }

        // Codes: 2 opens wireless settings, 3 shows the disconnection dialog, 4 opens GPS settings
        // under the condition in initData, 5 hides the progress and offers diagnosis, 6 only hides
        // the progress, 8 cancels the test, 13 shows the progress and 14 hides it. Other codes are
        // ignored.
        switch (msgId) {
            case 2:
                GpsHelper.openWirelessSettings(getActivity());
                break;

            case 3:
                alertBuilder.setMessage(R.string.disconnectionnet)
                        .setPositiveButton(R.string.feedback1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getActivity(), FeedBackActivity.class);
                                intent.putExtra("connect_enable", true);
                                startActivity(intent);
                            }
                        });
                alertBuilder.create().show();
                break;

            case 4:
                if (!MobileIQApplication.initialized && IManager.ManagerHolder.requireInstance().getSettings().getBoolean("isSystemOpenGpsSetChecked", false)) {
                    GpsHelper.openGpsSettings(getActivity());
                }
                break;

            case 5:
                // Hides the progress dialog before the diagnosis prompt, using the same path as
                // code 14.
                onStatus(14, null);
                alertBuilder.setMessage(getString(R.string.calbelix_geting_refers_failed_diag))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent aaaIntent = new Intent(getActivity(), WifiDiagnosisActivity.class);
                                startActivity(aaaIntent);
                            }
                        });
                alertBuilder.create().show();
                break;

            case 6:
                onStatus(14, null);
                break;

            case 8:
                speedTestTask.cancelTest();
                break;

            case 13:
                // The progress dialog is created once and reused on later shows. It is cancelable,
                // so the back key can close it.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setMessage(getString(R.string.calbelix_geting_refers));
                    progressDialog.setTitle(getString(R.string.information));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(true);
                }
                progressDialog.show();
                break;

            case 14:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs at the start of every pointer rotation.
     */
    protected void updateDashboard() {
        if (IManager.ManagerHolder.requireInstance().checkSession()) {
            dashboardImage.setImageResource(R.drawable.new_dashboard_2);
        } else {
            dashboardImage.setImageResource(R.drawable.new_dashboard_2);
        }
    }

    /**
     * The back button defers to the activity. The test button, share title and share menu items
     * are handled below; any other id is ignored.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.calbelix_speed_btn_back:
                getActivity().onBackPressed();
                break;
            case R.id.test_control_btn:

                //若未初始化
                if(!IManager.ManagerHolder.requireInstance().isConnected()) {
                    // When the SDK is not connected, the click starts initialization and stops
                    // here. On success the callback clicks the same view again, so the whole check
                    // sequence reruns with the SDK connected. On failure connectServer shows its
                    // retry dialog.
                    connectServer(new SpeedTestSdk.InitCallback() {

                        @Override
                        public void onReady() {
                            // do nothing
                        }

                        @Override
                        public void onResult(boolean success) {
                            if(success) {
                                view.performClick();
                            }
                        }

                    });
                    return;
                }

                //若环境检测未通过
                if (!IManager.ManagerHolder.requireInstance().validateEnvironment() && !this.speedTestTask.isTesting()) {
                    // A failed environment check blocks only starting a test; a running test can
                    // still be stopped with the button.
                    return;
                }

                //若为外部服务器模式且测速未开始时
                if (isSdkWifiMode() && !speedTestTask.isTesting()) {
                    // In foreign-server mode the username dialog starts the test itself through
                    // submitUsername, so the checks below are skipped.
                    showUsernameDialog();
                    break;
                }

                //若正在测速
                if (this.speedTestTask.isTesting()) {
                    // While a test runs, the button calls startTest again; it does not go through
                    // canStartTest.
                    startTest();
                } else if (!canStartTest()) {//若状态不符合测速标准
                    // A failed canStartTest only warns. The dialog's continue button still calls
                    // startTest.
                    showWarningDialog();
                } else {
                    startTest();
                }
                break;
            case R.id.speed_share_title_re:
                // The share card opens only after a result exists. It copies the last upload and
                // download values, then toggles between visible and gone.
                if (hasResult) {// 测速标识
                    shareTopDownloadText.setText(formatSpeed(downloadTraffic));
                    shareUploadText.setText(formatSpeed(uploadTraffic));
                    if (shareParentLayout.getVisibility() == View.VISIBLE) {

                        shareParentLayout.setVisibility(View.GONE);


                    } else if (shareParentLayout.getVisibility() == View.GONE) {

                        shareParentLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    showToast("请先开始测速,并等待测试结果");
                }
                break;
            case R.id.share_iv_wechat:
                // 微信分享
                // 隐藏菜单并生成分享图片
                shareMenuLayout.setVisibility(View.GONE);
                // The name includes the current time in milliseconds, so each share makes a new
                // file. ShareHelper receives the external cache directory joined with this same
                // name.
                shareImageName = System.currentTimeMillis() + "_share.png";
                captureShareImage(shareImageName, null, getActivity());
                List<String> filePaths = new ArrayList<>();
                filePaths.add(getActivity().getExternalCacheDir() + "/" + shareImageName);
                ShareHelper.shareImages(getActivity(), filePaths);

                shareParentLayout.setVisibility(View.GONE);
                break;
            case R.id.share_iv_save:
                // 保存图片
                // 隐藏菜单并保存图片
                shareMenuLayout.setVisibility(View.GONE);

                // Saves into an "LS" folder under the public Downloads directory. mkdir creates
                // only that last folder, not any missing parents.
                String shareFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + "LS";
                File shareDir = new File(shareFilePath);
                if (!shareDir.exists()) {
                    shareDir.mkdir();
                }

                shareImageName = System.currentTimeMillis() + "_share.png";
                File file = new File(shareDir, shareImageName);

                // The success toast depends only on a non-null bitmap from the capture.
                Bitmap bitmap = captureShareImage(shareImageName, file, getActivity());
                if (bitmap != null) {
                    showToast("图片保存成功");
                }
                shareParentLayout.setVisibility(View.GONE);
                break;
            case R.id.share_iv_friend:
                // 分享朋友圈
                // 隐藏分享的菜单并生成分享图片
                shareMenuLayout.setVisibility(View.GONE);
                shareImageName = System.currentTimeMillis() + "_share.png";
                captureShareImage(shareImageName, null, getActivity());
                ShareHelper.shareImage(getActivity(), getActivity().getExternalCacheDir() + "/" + shareImageName);

                shareParentLayout.setVisibility(View.GONE);
                break;
            case R.id.share_menu_cancel:
                // 隐藏扇叶分享的菜单
                shareMenuLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Lets the user start anyway after a failed environment check. The negative button has no
     * listener and only closes the dialog.
     */
    private void showWarningDialog() {

        new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage("网络环境较差,可能导致测速结果异常")
                .setPositiveButton("继续测试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startTest();
                    }

                })
                .setNegativeButton("取消测试", null)
                .show();
    }

    /**
     * Switches the center to testing, copies the five status rows into a bundle for onDataUpdated,
     * then starts the presenter with the selected weight. Rows with empty text are sent as "-";
     * hidden rows already show "-".
     */
    private void startTest() {

        setCenterState(3);

        Bundle testBundle = new Bundle();
        String netStatus = "-";
        String signal = "-";
        String ram = "-";
        String rate = "-";
        String channel = "-";

        if (!networkText.getText().toString().isEmpty()) {
            netStatus = networkText.getText().toString();
        }
        if (!signalText.getText().toString().isEmpty()) {
            signal = signalText.getText().toString();
        }
        if (!ramText.getText().toString().isEmpty()) {
            ram = ramText.getText().toString();
        }
        if (!rateText.getText().toString().isEmpty()) {
            rate = rateText.getText().toString();
        }
        if (!signalPathText.getText().toString().isEmpty()) {
            channel = signalPathText.getText().toString();
        }
        // The keys, including "singnal", are sent exactly as written here; changing any of them
        // changes what onDataUpdated receives.
        testBundle.putString("netStatus", netStatus);
        testBundle.putString("singnal", signal);
        testBundle.putString("ram", ram);
        testBundle.putString("rate", rate);
        testBundle.putString("channel", channel);

        // The environment data is handed over before startTest, so it is already with the
        // presenter when the test starts.
        speedTestTask.onDataUpdated(testBundle);
        Bundle weightBundle = null;
        // With no weight selected the presenter receives a null bundle.
        if(!JsonUtils.isEmptyObject(selectedWeight)) {
            weightBundle = new Bundle();
            weightBundle.putString("key_speed_weight", selectedWeight.toString());
        }
        setSharedItemsClickable(false);
        speedTestTask.startTest(weightBundle);
    }

    /**
     * Foreign-server mode is what this file calls the SDK Wi-Fi mode. It also triggers the
     * username dialog and clears the stored account in initData.
     */
    protected boolean isSdkWifiMode() {
        return IManager.ManagerHolder.requireInstance().isForeignServer();
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    public void showToastRes(int msgId) {
        Toast.makeText(getActivity(), msgId, Toast.LENGTH_SHORT).show();
    }

    /**
     * One bundle may set several flags, and they are handled in this order. Each updater posts its
     * view changes with runOnUiThread where needed. Replayed snapshots from buildStateBundle come
     * through here as well.
     */
    @Override
    public void onEvent(final Bundle bundle) {

        // The first event of a test reveals the result panel and animates it to iconSizePx high.
        // resetUi hides it again for the next test.
        if (centerResultStatus.getVisibility() == View.INVISIBLE) {
            centerResultStatus.setVisibility(View.VISIBLE);
            AnimationHelper.createHeightAnimation(centerResultStatus, iconSizePx).start();
        }

        if (bundle.getBoolean("key_test_bandwidth_info", false)) {
            updateBandwidthUi(bundle);
        }

        if (bundle.getBoolean("key_update_test_progress", false)) {
            showProgressBar(bundle.getInt("key_test_progress", 0));
        }

        if (bundle.getBoolean("key_update_upload_speed", false)) {
            // The AAA config is reloaded first, so updateUploadSpeed sees the current accountName
            // and bandwidthLimit when it sets hasAccount.
            loadAccountConfig();
            updateUploadSpeed(bundle);
        }

        if (bundle.getBoolean("key_update_download_speed", false)) {
            updateDownloadSpeed(bundle);
        }

        if (bundle.getBoolean("key_update_ping_test", false)) {
            updatePingLoss(bundle);
        }

        if (bundle.getBoolean("key_update_test_status", false)) {
            updateTestStatus(bundle);
        }

        if (bundle.getBoolean("key_update_test_reference_points", false)) {
            refreshReferencePoint();
        }

        bundle.getBoolean("key_update_test_report_status", false);
    }

    /**
     * onEvent makes the panel visible before calling this, so on that path the check always
     * passes.
     */
    private void updateBandwidthUi(Bundle bundle) {
        if (centerResultStatus.getVisibility() == View.VISIBLE) {
            bandWidthRealText.setText(bundle.getString("key_test_bandwidth_real", ""));
            complianceRateText.setText(bundle.getString("key_test_bandwidth_reach_percent", ""));
        }
    }

    /**
     * Reads the reference name on the calling thread and posts the display. An empty name shows
     * the default text and leaves the button unchanged. State "0" disables the button. Any other
     * state shows the name on the screen and the share card and enables the button.
     */
    protected void refreshReferencePoint() {
        final String referenceName = IManager.ManagerHolder.requireInstance().getReferenceName();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (referenceName.equals("")) {
                    referencePointText.setText(R.string.reference_point_speed_default);
                } else if (IManager.ManagerHolder.requireInstance().getReferenceState().equals("0")) {
                    referencePointText.setText("无参考点可用");
                    testButton.setClickable(false);
                } else {
                    referencePointText.setText(referenceName);
                    shareDownPointText.setText(referenceName);
                    testButton.setClickable(true);
                }

            }
        });

    }

    protected void stopSdkTest() {
        IManager.ManagerHolder.requireInstance().getAllReferences();
    }

    /**
     * The progress value is not used; the dots are only made visible. updateTestStatus case 4 and
     * resetUi hide them again.
     */
    private void showProgressBar(int progress) {
        dotsProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Animates pointer2Image over 300 ms from the stored angle to the new one and keeps the end
     * pose with fillAfter. For example, from -30 to 60 the needle turns 90 degrees.
     * rotateAnimation holds only the most recent of the three animations.
     */
    private void rotatePointer(float angle) {

        updateDashboard();

        rotateAnimation = new RotateAnimation(pointerAngle, angle,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);

        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);

        rotateAnimation.setInterpolator(interpolator);
        pointer2Image.startAnimation(rotateAnimation);

        pointerAngle = angle;

    }

    /**
     * Moves the share card's pointer. updateDownloadSpeed drives it with the same angle as the
     * main download pointer.
     */
    private void rotateSharePointer(float angle) {

        updateDashboard();

        rotateAnimation = new RotateAnimation(sharePointerAngle, angle,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);

        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);

        rotateAnimation.setInterpolator(interpolator);
        sharePointerImage.startAnimation(rotateAnimation);

        sharePointerAngle = angle;
    }

    /**
     * Starts from and updates dashPointerAngle, its own field, separate from rotatePointer's.
     */
    private void rotateDashPointer(float angle) {

        // Moves pointerImage, which updateUploadSpeed drives with the upload angle.
        updateDashboard();

        rotateAnimation = new RotateAnimation(dashPointerAngle, angle,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);

        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);

        rotateAnimation.setInterpolator(interpolator);
        pointerImage.startAnimation(rotateAnimation);

        dashPointerAngle = angle;

    }

    /**
     * Wraps the speed under "key_speed" and lets the strategy's degree calculator turn it into a
     * pointer angle.
     */
    protected float speedToDegree(long speed) {
        Bundle data = new Bundle();
        data.putLong("key_speed", speed);
        return StrategyManager.DegreeCalculator.getDegree(data);
    }

    /**
     * Passes the direction on to the calculator: download callers pass true and upload callers
     * pass false.
     */
    protected float speedToDegreeWithFlag(boolean isDownload, long speed) {
        Bundle data = new Bundle();
        data.putLong("key_speed", speed);
        return StrategyManager.DegreeCalculator.getDegree(isDownload, data);
    }

    /**
     * Refreshes the account labels and hasAccount first, even for a zero reading. For accountName
     * "user" and bandwidthLimit "100" the label reads "user/100M". Without an account the share
     * card shows the no-account text in a smaller size and no unit.
     */
    private void updateUploadSpeed(final Bundle bundle) {

        final long traffic = bundle.getLong("key_up_traffic", 0);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //签约用户
                if (!TextUtils.isEmpty(accountName)) {
                    speedAaaUsernameText.setText(accountName + "/" + bandwidthLimit + "M");
                    shareTopBandwidthText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                    shareTopBandwidthText.setText(bandwidthLimit);
                    shareTopBandwidthUnit.setText("M");

                    hasAccount = true;
                } else {//非签约用户
                    hasAccount = false;
                    speedAaaUsernameText.setText(getString(R.string.un_account));
                    shareTopBandwidthText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    shareTopBandwidthText.setText(getString(R.string.un_account));
                    shareTopBandwidthUnit.setText("");
                }

                // A zero upload reading keeps the previous value and pointer. buildStateBundle
                // leaves zero speeds out to match.
                if (traffic == 0) {
                    return;
                }
                uploadTraffic = traffic;
                uploadValue.setText(formatSpeed(traffic));
                uploadMeasure.setText("Mbps");
                updateSpeedText("key_update_upload_speed", uploadTraffic);
                uploadMeasure.setVisibility(View.VISIBLE);

                // 计算指针角度
                float angle = speedToDegreeWithFlag(false, traffic);
                // 仪表盘
                rotateDashPointer(angle);
            }
        });
    }

    /**
     * Stores the download reading that updateStandardState and the share card later use, and moves
     * both the main and the share pointers. A zero reading changes nothing.
     */
    private void updateDownloadSpeed(final Bundle bundle) {
        final long traffic = bundle.getLong("key_down_traffic", 0);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (traffic == 0) {
                    return;
                }
                downloadTraffic = traffic;
                updateSpeedText("key_update_download_speed", downloadTraffic);

                downloadValue.setText(formatSpeed(traffic));
                downloadMeasure.setText("Mbps");
                downloadMeasure.setVisibility(View.VISIBLE);
                float angle = speedToDegreeWithFlag(true, traffic);// 计算指针角度
                rotatePointer(angle);// 仪表盘指针
                rotateSharePointer(angle);// 分享指针
            }
        });
    }

    /**
     * Converts the traffic value to Mbps with two decimals in the default locale, so 85500000
     * gives "85.50" and 0 gives "0.00".
     */
    public String formatSpeed(long traffic) {


        return String.format("%.2f", traffic / 1E06);
    }

    /**
     * The delay and loss strings are shown exactly as the presenter sends them; buildStateBundle
     * copies them back from these views.
     */
    private void updatePingLoss(final Bundle bundle) {
        final String delay = bundle.getString("key_delay_test");
        final String loss = bundle.getString("key_loss_package");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delayValue.setText(delay);
                packetLossValue.setText(loss);
            }
        });
    }

    /**
     * Status 1 shows the busy text and locks the button; 2 shows the text and unlocks it. Status 4
     * closes a report: it hides the dots and shows either the serial id or an error text, and with
     * a failed report id it runs the GPS check before reporting the choice. Other statuses are
     * ignored.
     */
    private void updateTestStatus(final Bundle bundle) {
        // Falls back to the begin-test text when the presenter sends no description.
        final String text = bundle.getString("key_test_status_desc", getString(R.string.begin_test));
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int status = bundle.getInt("key_test_status", -1);
                switch (status) {
                    case 1:
                        testButton.setText(text);
                        testButton.setClickable(false);
                        break;
                    case 2:
                        testButton.setText(text);
                        testButton.setClickable(true);
                        break;
                    case 4:
                        // report_result_success decides which error is shown when there is no
                        // serial id: true gives the server-error text, false gives the
                        // network-error text.
                        String serialId = bundle.getString("key_test_serial_id");
                        boolean reportStatus = bundle.getBoolean("report_result_success");

                        dotsProgress.setVisibility(View.GONE);
                        if (serialId == null) {
                            if(reportStatus){
                                serialIdText.setVisibility(View.VISIBLE);
                                serialIdText.setText(getString(R.string.serialid_error_server));
                                showToast(getString(R.string.serialid_error_server));
                            }else{
                                serialIdText.setVisibility(View.VISIBLE);
                                serialIdText.setText(getString(R.string.serialid_error_net));
                                showToast(getString(R.string.serialid_error_net));
                            }

                            // Only a positive id starts the GPS check. Its three outcomes call
                            // onReportResult with 2, 1 or 0, and only the last two reset the
                            // button text.
                            final long failedReportId = bundle.getLong("failed_report_id", -1);
                            if(failedReportId > 0) {
                                GpsHelper.checkGps(getActivity(), new Runnable() {
                                    @Override
                                    public void run() {
                                        speedTestTask.onReportResult(2, failedReportId);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        testButton.setText(text);
                                        speedTestTask.onReportResult(1, failedReportId);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        testButton.setText(text);
                                        speedTestTask.onReportResult(0, failedReportId);
                                    }
                                });
                            }else{
                                testButton.setText(text);
                            }
                        }else{
                            testButton.setText(text);
                            serialIdText.setVisibility(View.VISIBLE);
                            serialIdText.setText(serialId);
                        }

                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void notifyEmpty(Bundle bundle) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Snapshot of the visible state in the same keys onEvent reads. Speeds are included
     * only when nonzero, matching the zero skip in the update methods. The test status is rebuilt
     * from the button: clickable gives 2, otherwise 1.
     */
    private Bundle buildStateBundle() {
        // The test-progress and reference-point flags are always set, so a replay shows the dots
        // and refreshes the reference point. Delay and loss are copied from the views as shown,
        // which is "-" before any ping result.
        Bundle state = new Bundle();
        state.putBoolean("key_test_bandwidth_info", true);
        state.putString("key_test_bandwidth_real", bandWidthRealText.getText().toString());
        state.putString("key_test_bandwidth_reach_percent", complianceRateText.getText().toString());
        state.putBoolean("key_update_pointer_angle", true);
        // onEvent reads none of the pointer-angle keys, so after a replay the pointers move only
        // through the upload and download updates.
        state.putFloat("key_pointer_angle", pointerAngle);
        state.putFloat("key_pointer_angle_share", sharePointerAngle);

        state.putBoolean("key_update_test_progress", true);
        if(uploadTraffic != 0) {
            state.putBoolean("key_update_upload_speed", true);
            state.putLong("key_up_traffic", uploadTraffic);
        }
        if(downloadTraffic != 0) {
            state.putBoolean("key_update_download_speed", true);
            state.putLong("key_down_traffic", downloadTraffic);
        }
        state.putBoolean("key_update_ping_test", true);
        state.putString("key_delay_test", delayValue.getText().toString());
        state.putString("key_loss_package", packetLossValue.getText().toString());

        state.putBoolean("key_update_test_status", true);
        state.putString("key_test_status_desc", testButton.getText().toString());
        state.putInt("key_test_status", testButton.isClickable() ? 2 : 1);

        state.putBoolean("key_update_test_reference_points", true);
        return state;
    }


    /**
     * Reads the username and bandwidth from the dialog view. The verified path needs a username
     * and rejects bandwidth that is not digits or is too large. The force path accepts any
     * username and drops invalid bandwidth. Both then save the account, start the test with the
     * selected weight and update the account labels.
     */
    protected void submitUsername(View view, boolean noVerify) {
        EditText tb_username = (EditText) view.findViewById(R.id.bandwidth_username);
        EditText tb_bandwidth = (EditText) view.findViewById(R.id.bandwidth);
        String username = tb_username.getText().toString();
        String bandwidth = tb_bandwidth.getText().toString();

        if (!noVerify) {
            if (TextUtils.isEmpty(username)) {
                showToastRes(R.string.error_input_username_info);
                return;
            }
            // "\\d*" also matches an empty string, but empty bandwidth never reaches it because
            // the isEmpty check comes first.
            if (!TextUtils.isEmpty(bandwidth) && (!bandwidth.matches("\\d*") || !SpeedTestFragment.fitsInBits(bandwidth))) {
                showToastRes(R.string.error_input_bandwidth_info);
                return;
            }
        } else {
            // Force start keeps going with no bandwidth instead of showing an error; the value
            // saved is then an empty string and 0 bits.
            if (!TextUtils.isEmpty(bandwidth)) {
                if (!bandwidth.matches("\\d*") || !SpeedTestFragment.fitsInBits(bandwidth)) {
                    bandwidth = "";
                }
            }
        }

        // Mbps is turned into bits per second, for example "100" gives "100Mbps" and 100000000.
        // Values whose bit count would not fit a long are treated as invalid above.
        saveAccountConfig(username, TextUtils.isEmpty(bandwidth) ? "" : (bandwidth + "Mbps"),
                TextUtils.isEmpty(bandwidth) ? 0 : Long.parseLong(bandwidth) * 1000 * 1000);
        // The dialog is closed before the test starts, on both the verified and the forced path.
        usernameDialog.dismiss();
        Bundle weightBundle = null;
        if(!JsonUtils.isEmptyObject(selectedWeight)) {
            weightBundle = new Bundle();
            weightBundle.putString("key_speed_weight", selectedWeight.toString());
        }
        setCenterState(3);
        setSharedItemsClickable(false);
        speedTestTask.startTest(weightBundle);

        // Set after the test has started. bandwidthLimit gets the bare digits entered, or an empty
        // string, not the "Mbps" text that was saved.
        this.account = username;
        this.bandwidthLimit = bandwidth;
        refreshAccountViews();
    }

    /**
     * Copies account and bandwidthLimit into the two header labels; bindViews and submitUsername
     * call it.
     */
    protected void refreshAccountViews() {
        userAccountText.setText(account);
        bandWidthText.setText(bandwidthLimit);
    }

    /**
     * Without a current session the fields keep their previous values. The bandwidth is taken as
     * the session's text as it is.
     */
    protected void loadAccountInfo() {
        JSONObject currentSession = IManager.ManagerHolder.requireInstance().getCurrentSession();
        if (currentSession == null) {
            return;
        }
        account = currentSession.optString("account");
        bandwidthLimit = currentSession.optString("bandwidth");
    }

    /**
     * Writes account, bandwidth text and bandwidth bits under "runtime_config_aaa_info". When no
     * object exists, a new one is registered with setConfig first and then filled.
     * loadAccountConfig reads the same keys back.
     */
    protected void saveAccountConfig(String accountValue, String bandwidthValue, long bandwidthBits) {
        ServerSessionService serverSession = IManager.ManagerHolder.requireInstance().getServerSession();
        JSONObject aaaJson = (JSONObject) serverSession.getConfig("runtime_config_aaa_info", null);
        if (aaaJson == null) {
            aaaJson = new JSONObject();
            serverSession.setConfig("runtime_config_aaa_info", aaaJson);
        }
        JsonUtils.putValue(aaaJson, "account", accountValue);
        JsonUtils.putValue(aaaJson, "bandwidth", bandwidthValue);
        JsonUtils.putValue(aaaJson, "bandwidth_bits", Long.valueOf(bandwidthBits));
    }

    /**
     * The dialog is built once and reused, so earlier entries stay in its fields. pauseTest drops
     * the reference, so the next call builds a fresh one. Cancel only closes it; the neutral
     * button forces a start and the positive button validates first.
     */
    protected synchronized void showUsernameDialog() {
        if (usernameDialog == null) {
            final View view = View.inflate(getActivity(), R.layout.dialog_speed_username, null);
            usernameDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_input_bandwidth_info)
                    .setView(view)
                    .setNegativeButton(R.string.cancel, null)
                    .setNeutralButton(R.string.force_start, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitUsername(view, true);
                        }
                    })
                    .setCancelable(true)
                    .create();
            // The positive button is added after create with setButton; it runs the verified
            // submit.
            usernameDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitUsername(view, false);
                        }
                    });
        }
        usernameDialog.show();
    }

    /**
     * Unregisters the receiver. With background testing enabled and a test running, it detaches
     * the presenter, stores a snapshot of the screen on it and parks it in ViewRegistry under
     * logTag. Otherwise it destroys the presenter. Either way speedTestTask becomes null until
     * bindSpeedTestTask runs again.
     */
    public void pauseTest() {

        unregisterNetworkReceiver();

        boolean bInBackGround = IManager.ManagerHolder.requireInstance().getSettings().getBoolean("isSystemBackgroundTest", false);
        if(speedTestTask != null) {
            if(bInBackGround && speedTestTask.isTesting()) {
                showToast(getString(R.string.alert_testing_in_background));
                // Detaching first stops further callbacks from reaching this fragment. The
                // snapshot is read from the still-bound views just after.
                speedTestTask.attachView((ProgressView) null);
                speedTestTask.setPendingResult(buildStateBundle());
                ViewRegistry.getInstance().register(logTag, speedTestTask);
            } else {
                speedTestTask.destroy();
            }
            speedTestTask = null;
        }

        // Forces showUsernameDialog to build a new dialog for the next screen.
        usernameDialog = null;

    }

    /**
     * Implements the two-press exit. A press more than 2000 ms after the last recorded one shows
     * the hint, records the time and hides the share card; a press within that window pauses and
     * finishes the activity. For example, presses at t and t+1500 exit, while t and t+2500 only
     * show the hint twice.
     */
    public void onBackPressedExit() {

        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(getActivity(), "再点一次退出", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
            shareParentLayout.setVisibility(View.GONE);
        } else {
            pauseTest();
            getActivity().finish();
        }
    }

    /**
     * 截取分享区域, 返回Bitmap
     */
    private Bitmap captureShareImage(String shareImageName, File file, Context context) {
        // Crops the share card area from the screen through DeviceHelper and returns the bitmap.
        // When a file is given the image is saved there; the shares pass null. The width and
        // height come from speedShareBaseLayout.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        int baseWidth = speedShareBaseLayout.getWidth();
        int baseHeight = speedShareBaseLayout.getHeight();
        int baseX = (int) speedShareBaseLayout.getX();
        int baseY = (int) speedShareBaseLayout.getY();

        Rect outRect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);

        // getX and getY are offsets inside the parent. Adding the top of the visible frame as the
        // status bar height lines the crop up only while that parent starts right below the status
        // bar.
        int statusBarHeight = outRect.top;

        Bitmap bitmap = DeviceHelper.captureScreen(getActivity(), baseX, baseY + statusBarHeight, baseWidth, baseHeight,
                shareImageName, file, context);

        return bitmap;
    }

    /**
     * Override with no behavior; it always returns null.
     */
    @Override
    public Object onAction(int requestCode, Bundle args) {
        return null;
    }

    /**
     * Override with no behavior.
     */
    @Override
    public void onResult(ModelListener.ResultCallback source, int event, Bundle data) {
    }
}
