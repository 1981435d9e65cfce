/*
 * Runs the speed-test screen. onCreateView reads network, GPS and account state, binds the views,
 * then either attaches to a presenter left running in the background or creates a new
 * SpeedTestPresenter as testTask, and registers a broadcast receiver. The presenter calls back
 * through onBegin, setStep, onFinish, onFail, onStatus and onEvent; onEvent reads boolean flags in
 * a Bundle to update the speeds, needle, delay and loss, button state and reference point. onClick
 * starts a test with the selected weight item, first asking for account and bandwidth in
 * foreign-server mode. releaseTest unregisters the receiver and either destroys the presenter or
 * parks it with a saved UI snapshot for the next instance to replay.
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
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.calbelix.mobileiq.d.api.ServerSessionService;
import com.calbelix.mobileiq.resource.AnimationHelper;
import com.calbelix.mobileiq.resource.GpsHelper;
import com.calbelix.mobileiq.sdk.IManager;
import static com.calbelix.mobileiq.strategy.StrategyManager.DegreeCalculator;
import static com.calbelix.mobileiq.strategy.StrategyManager.SpeedFormatter;
import static com.calbelix.mobileiq.strategy.StrategyManager.WeightConfigParser;
import com.calbelix.mobileiq.widget.SelectView;
import com.calbelix.mobileiq.widget.wraplayout.WrapLayout;
import com.calbelix.ui.DotsProgress;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 速度测试
 */
public class SpeedTestFragment extends Fragment implements View.OnClickListener, ProgressView, SpeedTestKeys {
    /**
     * Also the key under which a background presenter is registered in ViewRegistry by releaseTest
     * and looked up by initTestTask, so both sides must use the same value.
     */
    private String logTag = "SpeedTestFragment";

    protected View rootView;
    /**
     * Text shown in bandWidthText. It comes from runtime_config_aaa_info, from the current
     * session, or from the dialog; the dialog path stores the bare digits here, while the config
     * gets them with an "Mbps" suffix.
     */
    protected String bandwidth;

    protected Button testControlButton = null;// 测速按钮
    protected Button backButton = null;// 返回
    protected TextView serialIdText = null;
    protected LinearLayout testResultStatus;
    protected TextView downloadValue = null;// 下载速度
    protected TextView measureDownload = null;
    protected TextView uploadValue = null; // 上传速度
    protected TextView measureUpload = null;

    protected TextView delayValue = null;// 延时时间
    protected TextView packetLossValue = null;// 丢包率
    protected TextView dashText = null;
    protected TextView bandWidthText = null;// 带宽说明
    protected TextView bandWidthRealText = null; // 带宽实测值
    protected TextView complianceRateText = null; // 带宽达标率
    protected TextView referencePointText = null;// 连接的参考点

    protected TextView userAccountText = null;// 当前仪表盘测速账户信息
    protected TextView locationMessageText = null;// 提示GPS信号

    protected TableLayout bandWidthSituationBar;

    protected ImageView pointer = null; // 指针图标
    protected ImageView dashboard = null;// 仪表盘图片
    protected DotsProgress dotsProgress = null;// 进度条
    protected Interpolator interpolator = new AccelerateDecelerateInterpolator();
    protected Animation pointerAnimation = null;// 旋转动画
    /**
     * Target angle of the last rotatePointer call. The next animation starts from it so the needle
     * moves on from where it stopped, and buildStateBundle saves it.
     */
    protected float pointerAngle = 0.0f;// 指针角度

    protected String account;// 当前帐号名

    protected String networkLabel;// 网络信息
    protected boolean needsGps;// GPS信息
    /**
     * Last nonzero upload and download speeds received. Zero means none yet, and buildStateBundle
     * only adds the speed flags when these are nonzero.
     */
    protected long uploadTraffic;
    protected long downloadTraffic;

    /**
     * The presenter driving the test; set in initTestTask and set to null by releaseTest.
     */
    protected ViewWithStatus testTask;

    protected RelativeLayout speedWeightLayout;
    protected TextView speedWeightTitle;
    protected WrapLayout speedWeightWrap;
    protected ImageView speedWeightIndicator;
    protected View speedWeightDivider;
    /**
     * Weight item bound to the selected SelectView. Its JSON is passed as key_speed_weight when a
     * test starts; it stays null when the config yields no weight items.
     */
    protected JSONObject selectedWeight;

    /**
     * Slide distance in pixels for the result panel's entry animation, computed in
     * initNetworkState.
     */
    protected int slideOffset = 0;

    protected BroadcastReceiver networkReceiver;

    /**
     * Created once by onStatus and reused, so each dialog case overwrites its message and positive
     * button before showing.
     */
    protected AlertDialog.Builder alertBuilder;
    protected ProgressDialog progressDialog;
    protected AlertDialog usernameDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initNetworkState fills networkLabel and account before bindViews shows
        // them, and views must be bound before initTestTask, because replaying a pending result
        // through onEvent writes to them.
        rootView = inflater.inflate(R.layout.new_speed_test, container, false);
        initNetworkState();
        bindViews();
        initTestTask();
        registerNetworkReceiver();
        return rootView;
    }

    /**
     * The presenter is reused only when background testing is enabled and ViewRegistry holds a
     * SpeedTestPresenter under logTag. In that case this view is reattached and the snapshot saved
     * by releaseTest is replayed through onEvent to rebuild the UI. Otherwise a new presenter is
     * created, with the negated background flag as its second argument.
     */
    protected void initTestTask() {
        boolean background_flag = IManager.ManagerHolder.requireInstance().getSettings().getBoolean("isSystemBackgroundTest", false);
        BaseView presenter = ViewRegistry.getInstance().get(logTag);
        if (background_flag && presenter != null && presenter instanceof SpeedTestPresenter) {
            testTask = (SpeedTestPresenter) presenter;
            testTask.attachView(this);
            Bundle pendingResult = testTask.takePendingResult();
            if (pendingResult != null) {
                onEvent(pendingResult);
            }
        } else {
            testTask = new SpeedTestPresenter(this, !background_flag);
        }
    }

    protected void bindViews() {
        speedWeightLayout = (RelativeLayout) rootView.findViewById(R.id.layout_speed_weight);
        speedWeightTitle = (TextView) rootView.findViewById(R.id.tv_speed_weight_title);
        speedWeightWrap = (WrapLayout) rootView.findViewById(R.id.layout_speed_weight_wrap);
        speedWeightIndicator = (ImageView) rootView.findViewById(R.id.iv_speed_weight_indicator);
        speedWeightDivider = (View) rootView.findViewById(R.id.divider_line_speed_weight);

        testResultStatus = (LinearLayout) rootView.findViewById(R.id.test_result_status);
        bandWidthSituationBar = (TableLayout) rootView.findViewById(R.id.band_width_situation_bar);
        bandWidthText = (TextView) rootView.findViewById(R.id.band_width);
        bandWidthRealText = (TextView) rootView.findViewById(R.id.band_width_real);
        complianceRateText = (TextView) rootView.findViewById(R.id.compliance_rate);
        downloadValue = (TextView) rootView.findViewById(R.id.downValue);
        measureDownload = (TextView) rootView.findViewById(R.id.measure_download);
        uploadValue = (TextView) rootView.findViewById(R.id.uploadValue);
        measureUpload = (TextView) rootView.findViewById(R.id.measure_upload);
        pointer = (ImageView) rootView.findViewById(R.id.pointer);
        dashboard = (ImageView) rootView.findViewById(R.id.dashboard);
        dotsProgress = (DotsProgress) rootView.findViewById(R.id.test_situation_bar);
        serialIdText = (TextView) rootView.findViewById(R.id.test_serial_id);
        dashText = (TextView) rootView.findViewById(R.id.dash);
        delayValue = (TextView) rootView.findViewById(R.id.delayValue);
        packetLossValue = (TextView) rootView.findViewById(R.id.packetLoss);
        referencePointText = (TextView) rootView.findViewById(R.id.reference_point);
        testControlButton = (Button) rootView.findViewById(R.id.test_control_btn);
        backButton = (Button) rootView.findViewById(R.id.calbelix_speed_btn_back);
        userAccountText = (TextView) rootView.findViewById(R.id.user_account);
        locationMessageText = (TextView) rootView.findViewById(R.id.location_message);

        // The button is made clickable here because updateTestStatus and buildStateBundle use its
        // clickability as the running/idle state.
        testControlButton.setClickable(true);
        testControlButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        bandWidthRealText.setText("");
        complianceRateText.setText("");
        dashText.setText(networkLabel);
        refreshAccountText();

        updateDashboardImage();

        // -30 degrees is the needle's resting angle; resetTestSession returns to the same value.
        rotatePointer(-30.0f);// 初始仪表盘指针

        updateReferencePoint();

        // 在小屏手机界面屏蔽测速按钮
        int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        // getHeight is in pixels, so screens under 480 pixels tall get no test button and can't
        // start a test from this view.
        if (height < 480) {
            testControlButton.setVisibility(View.GONE);
        }

        // The bandwidth summary bar is only shown when connected to a base or foreign server.
        if (!IManager.ManagerHolder.requireInstance().isBaseServer() && !IManager.ManagerHolder.requireInstance().isForeignServer()) {
            bandWidthSituationBar.setVisibility(View.GONE);
        } else {
            bandWidthSituationBar.setVisibility(View.VISIBLE);
        }

        setupSpeedWeight();

        // The result is ignored here; onClick checks the same call again before starting a test.
        IManager.ManagerHolder.requireInstance().validateEnvironment();
    }

    /**
     * Builds the weight selector from parseWeightConfig. An empty config hides the section and its
     * divider. Otherwise the title comes from "name", and each "items" entry whose "type" equals
     * "weight" (ignoring case) becomes a SelectView; empty entries and other types are skipped.
     * Example: items [weight A, other, weight B] give views A and B, with A selected and stored in
     * selectedWeight. The list starts collapsed.
     */
    protected void setupSpeedWeight() {
        JSONObject config = WeightConfigParser.parseWeightConfig();
        speedWeightWrap.setVisibility(View.GONE);
        if (JsonUtils.isEmptyObject(config)) {
            speedWeightLayout.setVisibility(View.GONE);
            speedWeightDivider.setVisibility(View.GONE);
        } else {
            speedWeightLayout.setVisibility(View.VISIBLE);
            speedWeightDivider.setVisibility(View.VISIBLE);
            speedWeightLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is chosen from the visibility before the toggle on the next line:
                    // an open list gets the down icon as it closes, a closed list gets the up icon
                    // as it opens.
                    speedWeightIndicator.setImageResource(speedWeightWrap.getVisibility() == View.VISIBLE ? R.drawable.ic_speed_weight_down : R.drawable.ic_speed_weight_up);
                    speedWeightWrap.setVisibility(speedWeightWrap.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
            speedWeightTitle.setText(config.optString("name"));
            JSONArray items = config.optJSONArray("items");
            // Without an items array the header still shows and toggles, but selectedWeight stays
            // null, so tests start with no weight argument.
            if (items == null) {
                return;
            }
            // Shared by all items to make them single-choice. Every SelectView sibling is
            // deselected except the tapped one, whose tag (the JSON item) becomes selectedWeight.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(v instanceof SelectView)) return;
                    SelectView sv = (SelectView) v;
                    ViewGroup p = (ViewGroup) sv.getParent();
                    for (int i = 0;i < p.getChildCount();i++) {
                        View child = p.getChildAt(i);
                        if (child instanceof SelectView) {
                            SelectView sv0 = (SelectView) child;
                            sv0.setSelected(sv0 == sv);
                        }
                    }
                    selectedWeight = (JSONObject) sv.getTag();
                }
            };
            boolean first = true;
            SelectView firstItem = null;
            for (int i = 0;i < items.length();i++) {
                JSONObject item = items.optJSONObject(i);
                if (JsonUtils.isEmptyObject(item) || !"weight".equalsIgnoreCase(item.optString("type"))) continue;
                SelectView view = new SelectView(getActivity());
                view.setOnClickListener(listener);
                view.setText(item.optString("displayName"));
                view.setTag(item);
                view.setSelected(false);
                if (first) {
                    selectedWeight = item;
                    firstItem = view;
                    first = false;
                }
                speedWeightWrap.addView(view);
            }
            if (firstItem != null) {
                firstItem.setSelected(true);
            }
        }
    }

    protected void initNetworkState() {
        loadRuntimeConfig();
        // For example, density 2.0 gives 30 × 2.0 = 60 pixels.
        slideOffset = (int) (30 * getActivity().getResources().getDisplayMetrics().density);
        networkLabel = SystemManager.getInstance().getNetworkLabel();
        // "No Net" is replaced by a localized label, and the result is then wrapped in the
        // networking format string for the dashboard.
        if (networkLabel.equals("No Net")) {
            networkLabel = getString(R.string.network_disable);
        }
        networkLabel = String.format(getString(R.string.networking), networkLabel);

        // GPS work is only done when the manager reports a connection. Enabled GPS starts periodic
        // location; disabled GPS with the open-GPS setting checked goes to onStatus(4), which may
        // open location settings.
        needsGps = IManager.ManagerHolder.requireInstance().isConnected();
        // 如果GPS已经打开，直接获取位置信息
        if (needsGps) {
            if (AgentLocationManager.getInstance().isGpsEnabled()) {
                SystemManager.getInstance().startPeriodicLocation();
            } else if (IManager.ManagerHolder.requireInstance().getSettings().getBoolean(
                    "isSystemOpenGpsSetChecked", false)) {
                onStatus(4, null);
            }
        }
        // In foreign-server mode the stored account is cleared (empty strings, zero bits) so the
        // username dialog collects it before each test. Other modes read it from the current
        // session.
        if (isBandwidthAutoMode()) {
            saveAccountConfig("", "", 0);
        } else {
            loadAccountFromConfig();
        }
    }

    /**
     * Reads the "bandwidth" string from runtime_config_aaa_info; optString yields an empty string
     * when the key is missing. loadAccountFromConfig may overwrite it later.
     */
    protected void loadRuntimeConfig() {
        JSONObject aaaInfo = (JSONObject) IManager.ManagerHolder.requireInstance().getServerSession().getConfig("runtime_config_aaa_info", null);
        if (aaaInfo != null) {
            bandwidth = aaaInfo.optString("bandwidth");
        }
    }

    // 重置界面
    private void resetTestSession() {
        // Restores the idle layout: begin label, dashes for all values, result panels and progress
        // hidden, and the needle back to rest.
        testControlButton.setClickable(true);
        testControlButton.setText(getString(R.string.begin_test));
        uploadValue.setText("-");
        downloadValue.setText("-");
        delayValue.setText("-");
        packetLossValue.setText("-");
        bandWidthRealText.setText("");
        complianceRateText.setText("");

        testResultStatus.setVisibility(View.GONE);
        measureUpload.setVisibility(View.GONE);
        measureDownload.setVisibility(View.GONE);
        serialIdText.setVisibility(View.GONE);
        dotsProgress.setVisibility(View.GONE);
        rotatePointer(-30.0f);
    }

    @Override
    public void onBegin() {
        resetTestSession();
    }

    @Override
    public void setStep(int step) {
        onBegin();
        switch (step) {
            case 0:
                onStatus(2, null);
                break;
            case 1:
                onStatus(3, null);
                break;
            case 2:
                onStatus(5, null);
                showToastRes(R.string.referencespoint_none);
                break;
            case 4:
                onStatus(8, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFinish() {
        onBegin();
        setWeightOptionsClickable(true);
        showToastRes(R.string.speed_test_cancel);
    }

    @Override
    public void onFail() {
        testControlButton.setText(R.string.begin_test);
        setWeightOptionsClickable(true);
        showToastRes(R.string.speed_test_completed);
    }

    /**
     * Weight options are locked while a test runs so the chosen weight can't change mid-test.
     * onFinish and onFail unlock them.
     */
    private void setWeightOptionsClickable(boolean on) {
        for (int i = 0;i < speedWeightWrap.getChildCount();i++) {
            View child = speedWeightWrap.getChildAt(i);
            if (child instanceof SelectView) {
                child.setClickable(on);
            }
        }
    }

    /**
     * A server-connection change refreshes both the network label and the reference point; a plain
     * connectivity change only refreshes the label. The receiver is registered on the activity and
     * removed in releaseTest.
     */
    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED")) {
                    refreshNetworkLabel();
                    updateReferencePoint();
                }
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    refreshNetworkLabel();
                }
            }
        };
        getActivity().registerReceiver(networkReceiver, intentFilter);
    }

    private void unregisterNetworkReceiver() {
        getActivity().unregisterReceiver(networkReceiver);
        networkReceiver = null;
    }

    /**
     * Same mapping as initNetworkState, but networkLabel keeps the unformatted label and only the
     * displayed text is wrapped in the format string.
     */
    private void refreshNetworkLabel() {
        networkLabel = SystemManager.getInstance().getNetworkLabel();
        if (networkLabel.equals("No Net")) {
            networkLabel = getString(R.string.network_disable);
        }
        dashText.setText(String.format(getString(R.string.networking), networkLabel));
    }

    // 对话框
    @Override
    public void onStatus(int type, String message) {
        if (alertBuilder == null) {
            alertBuilder = new AlertDialog.Builder(getActivity()).setTitle(R.string.information).setMessage(message).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        switch (type) {

            case 4:
                if (!MobileIQApplication.initialized) {
                    if (IManager.ManagerHolder.requireInstance().getSettings().getBoolean("isSystemOpenGpsSetChecked", false)) {
                        GpsHelper.openLocationSettings(getActivity());
                    }
                }
                return;

            case 2:
                GpsHelper.showLocationPrompt(getActivity());
                return;

            case 3:
                alertBuilder.setMessage(R.string.disconnectionnet).setPositiveButton(R.string.feedback1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), FeedBackActivity.class);
                        intent.putExtra("connect_enable", true);
                        startActivity(intent);
                    }
                });
                break;

            case 5:
                // Dismisses the reference-point progress dialog before the failure dialog replaces
                // it.
                onStatus(14, null);
                alertBuilder.setMessage(getString(R.string.calbelix_geting_refers_failed_diag)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent fi = new Intent(getActivity(), WifiDiagnosisActivity.class);
                        startActivity(fi);
                    }
                });
                break;
            case 8:
                alertBuilder.setMessage(R.string.calbelix_test_traffic);
                alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming the traffic warning cancels the running test through the
                        // presenter.
                        testTask.cancelTest();
                    }
                });
                break;
            case 13:
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setMessage(getString(R.string.calbelix_geting_refers));
                    progressDialog.setTitle(getString(R.string.information));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(true);
                }
                progressDialog.show();
                return;
            case 14:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                return;
            case 6:
                onStatus(14, null);
                return;
            default:
                return;
        }
        // Only cases 3, 5 and 8 reach this line. Each call creates a new dialog from the shared
        // builder.
        alertBuilder.create().show();
    }

    // 根据状态更新表盘图片
    protected void updateDashboardImage() {
        // The high-bandwidth dashboard face is used whenever checkSession returns true.
        // rotatePointer also calls this, so the face is rechecked on every needle move.
        if (IManager.ManagerHolder.requireInstance().checkSession()) {
            dashboard.setImageResource(R.drawable.dashboard_high_band_width);
        } else {
            dashboard.setImageResource(R.drawable.dashboard);
        }
    }

    // 监听
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 返回
            case R.id.calbelix_speed_btn_back:
                getActivity().onBackPressed();
                break;
            // 开始测试
            case R.id.test_control_btn:
                // A failed environment check blocks the tap only when no test is running. During a
                // test the tap always reaches startTest below.
                if (!IManager.ManagerHolder.requireInstance().validateEnvironment() && !testTask.isTesting()) {
                    break;
                }
                // In auto mode with no test running, the dialog collects the account first, and
                // submitSpeedDialog starts the test itself.
                if (isBandwidthAutoMode() && !testTask.isTesting()) {
                    showUsernameDialog();
                } else {
                    Bundle args = null;
                    if (!JsonUtils.isEmptyObject(selectedWeight)) {
                        args = new Bundle();
                        args.putString("key_speed_weight", selectedWeight.toString());
                    }
                    setWeightOptionsClickable(false);
                    testTask.startTest(args);
                }
                break;
        }
    }

    /**
     * Auto mode is defined as being on a foreign server; initNetworkState and onClick both rely on
     * this.
     */
    protected boolean isBandwidthAutoMode() {
        return IManager.ManagerHolder.requireInstance().isForeignServer();
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    public void showToastRes(int msgId) {
        Toast.makeText(getActivity(), msgId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Object onAction(int requestId, Bundle args) {
        return null;
    }

    @Override
    public void onResult(ModelListener.ResultCallback callback, int event, Bundle args) {
    }

    @Override
    public void onEvent(Bundle args) {
        // The first event of a session slides the result panel in, and the flagged updates then
        // run in this fixed order. One Bundle may carry several flags; buildStateBundle sets
        // nearly all of them so a replay restores the whole screen.
        if (testResultStatus.getVisibility() == View.GONE) {
            testResultStatus.setVisibility(View.VISIBLE);
            AnimationHelper.createAnimator(testResultStatus, slideOffset).start();
        }
        if (args.getBoolean("key_test_bandwidth_info", false)) {
            updateBandwidthText(args);
        }
        if (args.getBoolean("key_update_test_progress", false)) {
            showTestProgress(args.getInt("key_test_progress", 0));
        }
        if (args.getBoolean("key_update_upload_speed", false)) {
            updateUploadSpeed(args);
        }
        if (args.getBoolean("key_update_download_speed", false)) {
            updateDownloadSpeed(args);
        }
        if (args.getBoolean("key_update_ping_test", false)) {
            updateDelayAndLoss(args);
        }
        if (args.getBoolean("key_update_test_status", false)) {
            updateTestStatus(args);
        }
        if (args.getBoolean("key_update_test_reference_points", false)) {
            updateReferencePoint();
        }
    }

    private void updateBandwidthText(Bundle args) {
        // Because onEvent makes the panel visible before calling this, the check passes on that
        // path.
        if (testResultStatus.getVisibility() == View.VISIBLE) {
            bandWidthRealText.setText(args.getString("key_test_bandwidth_real", ""));
            complianceRateText.setText(args.getString("key_test_bandwidth_reach_percent", ""));
        }
    }

    protected void updateReferencePoint() {
        // Whatever name the manager reports is shown after the localized label and a colon.
        String text = IManager.ManagerHolder.requireInstance().getReferenceName();
        referencePointText.setText(getString(R.string.reference_point) + ": " + text);
    }

    protected void resetTestSessionState() {
        IManager.ManagerHolder.requireInstance().getAllReferences();
    }

    /**
     * Only makes the dots indicator visible; resetTestSession and a finished status (4) hide it
     * again.
     */
    private void showTestProgress(int totalProgress) {
        dotsProgress.setVisibility(View.VISIBLE);
    }

    // 根据实测进度开启旋转
    private void rotatePointer(float degree) {
        updateDashboardImage();
        // Rotates around the view's center, from the previous angle to the new one. fillAfter
        // keeps the needle at the end angle instead of snapping back.
        pointerAnimation = new RotateAnimation(pointerAngle, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pointerAnimation.setDuration(300);
        pointerAnimation.setFillAfter(true);
        pointerAnimation.setInterpolator(interpolator);
        pointer.startAnimation(pointerAnimation);
        // Stored after starting, so the next call animates from this angle.
        pointerAngle = degree;
    }

    /**
     * Wraps the speed under key_speed and lets DegreeCalculator map it to a needle angle.
     */
    protected float degreeForSpeed(long avg) {
        Bundle args = new Bundle();
        args.putLong("key_speed", avg);
        return DegreeCalculator.getDegree(args);
    }

    private void updateUploadSpeed(Bundle args) {
        long up = args.getLong("key_up_traffic", 0);
        // A missing or zero speed is ignored, so earlier values stay shown and stay in
        // uploadTraffic.
        if (up == 0) return;
        uploadTraffic = up;
        uploadValue.setText(SpeedFormatter.formatSpeedValue(up));
        measureUpload.setText(CommonUtils2.rateUnitSuffix(up, true, false));
        measureUpload.setVisibility(View.VISIBLE);
        // Upload and download both drive the same needle, so it shows whichever speed arrived
        // last.
        rotatePointer(degreeForSpeed(up));
    }

    private void updateDownloadSpeed(Bundle args) {
        long down = args.getLong("key_down_traffic", 0);
        // Same rule as upload: zero or missing values leave the previous reading untouched.
        if (down == 0) return;
        downloadTraffic = down;
        downloadValue.setText(SpeedFormatter.formatSpeedValue(down));
        measureDownload.setText(CommonUtils2.rateUnitSuffix(down, true, false));
        measureDownload.setVisibility(View.VISIBLE);
        rotatePointer(degreeForSpeed(down));
    }

    private void updateDelayAndLoss(Bundle args) {
        // Both strings are shown as given; replayed snapshots carry the texts that were on screen,
        // dashes included.
        String delay = args.getString("key_delay_test");
        String loss = args.getString("key_loss_package");
        delayValue.setText(delay);
        packetLossValue.setText(loss);
    }

    private void updateTestStatus(Bundle args) {
        // Status 2 sets the label and makes the button clickable, 1 sets it and locks the button,
        // and 4 ends the test; a missing status (-1) changes nothing. The label defaults to the
        // begin-test string.
        final String statusDesc = args.getString("key_test_status_desc", getString(R.string.begin_test));
        int status = args.getInt("key_test_status", -1);
        switch (status) {
            case 2:
                testControlButton.setText(statusDesc);
                testControlButton.setClickable(true);
                break;
            case 1:
                testControlButton.setText(statusDesc);
                testControlButton.setClickable(false);
                break;
            case 4:
                final String serialId = args.getString("key_test_serial_id");
                dotsProgress.setVisibility(View.GONE);
                // 保存上传失败
                if (serialId == null) {
                    serialIdText.setVisibility(View.GONE);
                    final long failedReportId = args.getLong("failed_report_id", -1);
                    if (failedReportId > 0) {
                        GpsHelper.showRetryDialog(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                testTask.onReportResult(2, failedReportId);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                testControlButton.setText(statusDesc);
                                testTask.onReportResult(1, failedReportId);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                testControlButton.setText(statusDesc);
                                testTask.onReportResult(0, failedReportId);
                            }
                        });
                    } else {
                        testControlButton.setText(statusDesc);
                    }
                } else {
                    // A successful save shows the returned serial id under the results.
                    testControlButton.setText(statusDesc);
                    serialIdText.setVisibility(View.VISIBLE);
                    serialIdText.setText(serialId);
                }
                break;
        }
    }

    private Bundle buildStateBundle() {
        // Snapshot of the displayed values, using the same keys onEvent reads, so initTestTask can
        // replay it onto a fresh view. Status is derived from clickability: clickable gives 2,
        // locked gives 1. Status 4 is never written, so the serial id line is not restored.
        Bundle bundle = new Bundle();
        bundle.putBoolean("key_test_bandwidth_info", true);
        bundle.putString("key_test_bandwidth_real", bandWidthRealText.getText().toString());
        bundle.putString("key_test_bandwidth_reach_percent", complianceRateText.getText().toString());
        bundle.putBoolean("key_update_pointer_angle", true);
        bundle.putFloat("key_pointer_angle", pointerAngle);
        bundle.putBoolean("key_update_test_progress", true);
        if (uploadTraffic != 0) {
            bundle.putBoolean("key_update_upload_speed", true);
            bundle.putLong("key_up_traffic", uploadTraffic);
        }
        if (downloadTraffic != 0) {
            bundle.putBoolean("key_update_download_speed", true);
            bundle.putLong("key_down_traffic", downloadTraffic);
        }
        bundle.putBoolean("key_update_ping_test", true);
        bundle.putString("key_delay_test", delayValue.getText().toString());
        bundle.putString("key_loss_package", packetLossValue.getText().toString());
        bundle.putBoolean("key_update_test_status", true);
        bundle.putString("key_test_status_desc", testControlButton.getText().toString());
        bundle.putInt("key_test_status", testControlButton.isClickable() ? 2 : 1);
        bundle.putBoolean("key_update_test_reference_points", true);
        return bundle;
    }

    /**
     * empty is true for the force-start button and false for OK. OK requires a username and a
     * valid bandwidth, or shows a toast and returns without starting. Force start accepts an empty
     * username and drops an invalid bandwidth. Either path saves the account, starts the test with
     * the selected weight and updates the shown account.
     */
    protected void submitSpeedDialog(View view, boolean empty) {
        EditText usernameView = (EditText) view.findViewById(R.id.bandwidth_username);
        EditText bandwidthView = (EditText) view.findViewById(R.id.bandwidth);
        String username = usernameView.getText().toString();
        String bandwidth = bandwidthView.getText().toString();
        if (!empty && TextUtils.isEmpty(username)) {
            showToastRes(R.string.error_input_username_info);
            return;
        }
        // A valid bandwidth is digits only and at most Long.MAX_VALUE / 1000000 = 9223372036854.
        // For example, "12a" fails the pattern and "9223372036855" fails the size check.
        if (!TextUtils.isEmpty(bandwidth) && (!bandwidth.matches("\\d*") || !fitsInBits(bandwidth))) {
            if (!empty) {
                showToastRes(R.string.error_input_bandwidth_info);
                return;
            } else {
                bandwidth = "";
            }
        }
        // For example, "100" is stored as "100Mbps" and as 100000000 bits. Values whose bit count
        // would not fit a long are treated as invalid above.
        saveAccountConfig(username, TextUtils.isEmpty(bandwidth) ? "" : bandwidth+"Mbps", TextUtils.isEmpty(bandwidth) ? 0 : Long.parseLong(bandwidth)* 1000000);
        usernameDialog.dismiss();
        Bundle args = null;
        if (!JsonUtils.isEmptyObject(selectedWeight)) {
            args = new Bundle();
            args.putString("key_speed_weight", selectedWeight.toString());
        }
        setWeightOptionsClickable(false);
        testTask.startTest(args);

        // The fields are updated after the test starts; this.bandwidth gets the bare digits
        // without "Mbps".
        account = username;
        this.bandwidth = bandwidth;
        refreshAccountText();
    }

    /**
     * Returns false when the digits overflow long parsing (NumberFormatException) or when
     * multiplying by 1000000 would exceed a long.
     */
    static boolean fitsInBits(String digits) {
        try {
            return Long.parseLong(digits) <= Long.MAX_VALUE / 1000000;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    protected void refreshAccountText() {
        // Copies the account and bandwidth fields into their text views.
        userAccountText.setText(account);
        bandWidthText.setText(this.bandwidth);
    }

    protected void loadAccountFromConfig() {
        // With no current session the fields keep their earlier values.
        JSONObject session = IManager.ManagerHolder.requireInstance().getCurrentSession();
        if (session == null) return;
        account = session.optString("account");
        this.bandwidth = session.optString("bandwidth");
    }

    /**
     * Writes account, display bandwidth and bit count into runtime_config_aaa_info, first creating
     * and storing an empty object when none exists. loadRuntimeConfig reads "bandwidth" back from
     * the same entry.
     */
    protected void saveAccountConfig(String account, String bandwidth, long bandwidthInBits) {
        ServerSessionService service = IManager.ManagerHolder.requireInstance().getServerSession();
        JSONObject aaaInfo = (JSONObject) service.getConfig("runtime_config_aaa_info", null);
        if (aaaInfo == null) {
            aaaInfo = new JSONObject();
            service.setConfig("runtime_config_aaa_info", aaaInfo);
        }
        JsonUtils.putValue(aaaInfo, "account", account);
        JsonUtils.putValue(aaaInfo, "bandwidth", bandwidth);
        JsonUtils.putValue(aaaInfo, "bandwidth_bits", bandwidthInBits);
    }

    protected synchronized void showUsernameDialog() {
        // Built once and reused, so entered text persists between shows. Cancel just closes the
        // dialog, force start submits leniently, and the positive OK button, added after create,
        // submits strictly.
        if (usernameDialog == null) {
            final View dialogView = View.inflate(getActivity(), R.layout.dialog_speed_username, null);
            usernameDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_input_bandwidth_info)
                    .setView(dialogView)
                    .setNegativeButton(R.string.cancel, null)
                    .setNeutralButton(R.string.force_start, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitSpeedDialog(dialogView, true);
                        }
                    })
                    .setCancelable(true)
                    .create();
            usernameDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitSpeedDialog(dialogView, false);
                }
            });
        }
        usernameDialog.show();
    }

    // 当测速界面被销毁时，停止测速或转入后台并保存界面状态
    public void releaseTest() {
        // Unregistered first, since the activity holds the receiver registration.
        unregisterNetworkReceiver();
        boolean background = IManager.ManagerHolder.requireInstance().getSettings().getBoolean("isSystemBackgroundTest", false);
        if (testTask != null) {
            // With background testing on and a test running, the presenter is detached, given a
            // snapshot of the screen and registered under logTag for the next instance to pick up.
            // Otherwise it is destroyed.
            if (background && testTask.isTesting()) {
                showToast(getString(R.string.alert_testing_in_background));
                testTask.attachView(null);
                testTask.setPendingResult(buildStateBundle());
                ViewRegistry.getInstance().register(logTag, testTask);
            } else {
                testTask.destroy();
            }
            testTask = null;
        }
        // The dialog holds this view's layout, so it is dropped and rebuilt on the next show.
        usernameDialog = null;
    }
}
