/*
 * Runs a network speed-test screen and rebuilds it when a test kept running in the background.
 * After the SDK is initialized against the server address from the launching intent, the fragment
 * binds its views, reattaches or creates the speed-test presenter, and listens for network
 * broadcasts. The presenter reports progress as Bundles through onEvent, which reads boolean flags
 * to update the dial, pointer, speed, ping and status views. Tapping start goes either straight to
 * startTestWithBundle or through the bandwidth dialog first. On exit, saveAndDetach either parks a
 * running presenter in ViewRegistry with a snapshot from buildTestState, which restoreTask later
 * replays, or destroys it.
 */
package com.calbelix.mobileiq.app.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbelix.common.AgentLocationManager;
import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.activity.FeedBackActivity;
import com.calbelix.mobileiq.app.activity.SDKSpeedTestActivity;
import com.calbelix.mobileiq.app.contract2.BaseView;
import com.calbelix.mobileiq.app.contract2.ViewRegistry;
import com.calbelix.mobileiq.app.contract2.ViewWithStatusAlt;
import com.calbelix.mobileiq.app.presenter.ReportingSpeedTestPresenter;
import com.calbelix.mobileiq.app.view.DiagnoseView;
import com.calbelix.mobileiq.app.ModelListener;
import com.calbelix.mobileiq.resource.AnimationHelper;
import com.calbelix.mobileiq.resource.GpsHelper;
import com.calbelix.mobileiq.resource.SignalInfo;
import com.calbelix.mobileiq.sdk.SpeedTestSdk;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.strategy.StrategyManager;
import com.calbelix.mobileiq.task.Task;
import com.calbelix.mobileiq.d.api.ServerSessionService;
import com.calbelix.mobileiq.ui.DialProgress;
import com.calbelix.mobileiq.ui.SpeedButtonView;
import com.calbelix.mobileiq.widget.SelectView;
import com.calbelix.mobileiq.widget.wraplayout.WrapLayout;
import com.calbelix.ui.DotsProgress;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.UrlParamsBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is handed to the presenter as its DiagnoseView through attachView, so the
 * overridden callbacks below are how test progress, prompts and results come back into the UI.
 */
public class SpeedTestHenanFragment extends Fragment implements View.OnClickListener, DiagnoseView, ModelListener {
    /**
     * A null field means no dialog of that kind is tracked. Each button handler compares its
     * dialog with the current field and ignores clicks from one that has since been replaced.
     */
    private AlertDialog initDialog;
    private AlertDialog reinitDialog;

    /**
     * Key under which saveAndDetach registers a running presenter and restoreTask looks it up
     * again, so both must use the same value.
     */
    private String taskTag = "SpeedTestHenanFragment";

    protected View rootView;

    /**
     * Created at the end of initTestState. startTestWithBundle uses it to build the device tag
     * before every start or toggle.
     */
    private UrlParamsBuilder urlBuilder;        //上报参数
    private Context appContext;

    protected RelativeLayout weightLayout;
    protected TextView weightTitleText;
    protected WrapLayout weightWrapLayout;
    protected ImageView weightIndicator;
    protected View weightDivider;
    /**
     * The JSON item of the chosen speed weight. setupWeights sets it to the first accepted item
     * and each chip click replaces it. When it is not empty, its string form is sent as
     * "key_speed_weight".
     */
    protected JSONObject selectedWeight;

    protected RelativeLayout resultStatusLayout;
    protected TableLayout bandwidthTable;

    protected String networkText;
    protected Button testControlButton = null;
    protected Button secondaryButton = null;

    protected ProgressDialog progressDialog;
    protected TextView serialIdText = null;
    protected TextView downloadValueText = null;
    protected TextView downloadMeasureText = null;
    protected TextView uploadValueText = null;
    protected TextView speedValueText;
    protected TextView speedUnitText = null;
    protected TextView uploadMeasureText = null;
    protected TextView delayValueText = null;
    protected TextView delayMeasureText = null;
    protected TextView packetLossText = null;
    protected TextView packetJitterText = null;
    protected TextView packetLossMeasureText = null;
    protected TextView dashText = null;
    protected TextView bandwidthText = null;
    protected TextView bandwidthRealText = null;
    protected TextView complianceRateText = null;
    protected TextView referencePointText = null;
    protected TextView userAccountText = null;

    private TextView titleText;
    private Button backButton;

    protected BroadcastReceiver networkReceiver;
    private final SignalInfo signalInfo = new SignalInfo();
    /**
     * Holds the manager's isConnected result. GPS handling in initTestState only runs when it is
     * true.
     */
    protected boolean gpsEnabled;

    protected ImageView pointerImage = null;
    protected ImageView dashboardImage = null;//表盘
    protected DotsProgress testProgressBar = null;
    protected ImageView h5IconDown;     //下载
    protected ImageView h5IconUp;       //上传
    protected ImageView speedNetIcon;
    protected TextView rssiText = null;
    protected TextView userIpText = null;

    protected TextView locationText = null;
    private RelativeLayout centerValueLayout;
    private SpeedButtonView speedButton ;
    private AlphaAnimation fadeAnimation;
    private TranslateAnimation slideAnimation;
    private DialProgress dialProgress;

    protected Interpolator interpolator = new AccelerateDecelerateInterpolator();
    protected Animation rotateAnimation = null;
    // 指针初始角度
    protected float pointerAngle = 0;
    protected AlertDialog bandwidthDialog;
    /**
     * Replaced in connectToServer by the "account" intent extra, but only when that extra is not
     * empty.
     */
    protected String accountId = "13800000000";
    protected String bandwidthValue;
    protected String accountName;

    /**
     * Thirty density-independent pixels converted to pixels in initTestState, for example 60 at
     * density 2.0. It is the offset for the result panel's show animation.
     */
    protected int dialOffsetPx = 0;
    /**
     * Either a presenter reattached from ViewRegistry or a new one from restoreTask. saveAndDetach
     * sets it back to null.
     */
    protected ViewWithStatusAlt speedTestTask;

    /**
     * Last non-zero upload and download speeds. buildTestState only adds the speed flags when
     * these are non-zero.
     */
    protected long upTraffic;
    protected long downTraffic;
    /**
     * Each flag makes sure the icon animation of its phase starts once. The speed updates,
     * updatePingResult and clearTestViews clear them.
     */
    private boolean downloadStarted = false;
    private boolean uploadStarted = false;
    protected String serverAddress = "";

    /**
     * Time in milliseconds of the last back press that showed the exit prompt. It starts at 0, so
     * the first press always prompts.
     */
    long lastBackPressTime;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle  savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework adds it to
        // the container.
        rootView = inflater.inflate(R.layout.new_speed_test_henan_new, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Nothing is bound until the SDK reports ready. initTestState runs first because initViews
        // reads networkText, accountName and bandwidthValue. restoreTask needs the views because
        // it may replay a saved snapshot through onEvent. The receiver is registered last.
        this.connectToServer(new SpeedTestSdk.InitCallback() {

            @Override
            public void onReady() {
                initTestState();
                initViews();
                restoreTask();
                registerNetworkReceiver();
            }

            @Override
            public void onResult(boolean success) {

            }
        });
    }

    /**
     * Shows the init dialog, resolves the server address and account, then initializes the SDK.
     * The ready callback is only forwarded when one is given. Retries from the dialogs pass null,
     * so only the dialog handling and the IP text react.
     */
    private void connectToServer(final SpeedTestSdk.InitCallback callback) {
        this.showInitDialog();
        // The intent extra wins. If it is empty, the "serverAddress" query parameter of the
        // intent's data URI is used, and with no URI the address stays empty.
        this.serverAddress = this.getActivity().getIntent().getStringExtra("serverAddress");
        if (TextUtils.isEmpty(this.serverAddress)) {
            Uri uri = this.getActivity().getIntent().getData();
            if (uri != null) {
                this.serverAddress = uri.getQueryParameter("serverAddress");
            }
        }

        String account = this.getActivity().getIntent().getStringExtra("account");
        if (!TextUtils.isEmpty(account)) {
            this.accountId = account;
        }

        SpeedTestSdk.initialize(this.serverAddress, new SpeedTestSdk.InitCallback() {

            @Override
            public void onReady() {
                if (callback != null) {
                    callback.onReady();
                }
            }

            @Override
            public void onResult(boolean success) {
                // Both dialogs close on any result, and a failed result then opens the reinit
                // dialog. This way a retry that fails again never leaves two dialogs stacked.
                SpeedTestHenanFragment.this.dismissInitDialog();
                SpeedTestHenanFragment.this.dismissReinitDialog();
                if (callback != null) {
                    callback.onResult(success);
                }
                if (!success) {
                    SpeedTestHenanFragment.this.showReinitDialog();
                }
                // Shows the account token held by SystemManager. fetchServerConfig later
                // overwrites it with the hostIp from the server.
                SpeedTestHenanFragment.this.userIpText.setText(SystemManager.getInstance().getAccountToken());
            }
        });
    }

    /**
     * Any earlier init dialog is dismissed first, so the field always tracks the one on screen.
     * Cancelling does not stop initialization. It only swaps this dialog for the reinit dialog.
     */
    private void showInitDialog() {
        this.dismissInitDialog();
        this.initDialog = new AlertDialog.Builder(this.getActivity())
                .setTitle(R.string.calbelix_dialog_title)
                .setMessage(R.string.calbelix_dialog_message_initialing)
                .setPositiveButton(R.string.calbelix_dialog_btn_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != SpeedTestHenanFragment.this.initDialog) {
                            return;
                        }
                        SpeedTestHenanFragment.this.dismissInitDialog();
                        SpeedTestHenanFragment.this.showReinitDialog();
                    }
                }).show();
        // Called after show(), on the created dialog, so a tap outside cannot close it without
        // going through a button.
        this.initDialog.setCanceledOnTouchOutside(false);
    }

    private void dismissInitDialog() {
        if (this.initDialog != null) {
            this.initDialog.dismiss();
            this.initDialog = null;
        }
    }

    /**
     * Offers a retry or a cancel. Retry calls connectToServer(null), which shows the init dialog
     * again and repeats the whole SDK initialization.
     */
    private void showReinitDialog() {
        this.dismissReinitDialog();
        this.reinitDialog = new AlertDialog.Builder(this.getActivity())
                .setTitle(R.string.calbelix_dialog_title)
                .setMessage(R.string.calbelix_dialog_message_reinit)
                .setPositiveButton(R.string.calbelix_dialog_btn_reinit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != SpeedTestHenanFragment.this.reinitDialog) {
                            return;
                        }
                        SpeedTestHenanFragment.this.dismissReinitDialog();
                        SpeedTestHenanFragment.this.connectToServer(null);
                    }
                }).setNegativeButton(R.string.calbelix_dialog_btn_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != SpeedTestHenanFragment.this.reinitDialog) {
                            return;
                        }
                        SpeedTestHenanFragment.this.dismissReinitDialog();
                    }
                }).show();
        this.reinitDialog.setCanceledOnTouchOutside(false);
    }

    private void dismissReinitDialog() {
        if (this.reinitDialog != null) {
            this.reinitDialog.dismiss();
            this.reinitDialog = null;
        }
    }

    /**
     * A presenter is reattached only when the "isSystemBackgroundTest" setting is on and the
     * registry holds a ReportingSpeedTestPresenter under taskTag. In that case its pending
     * snapshot is replayed through onEvent so the panel shows the last known values. In every
     * other case a new presenter is built, and it gets the inverse of that setting.
     */
    protected void restoreTask() {
        boolean isBackgroundTesting = IManager.ManagerHolder.requireInstance()
                .getSettings().getBoolean("isSystemBackgroundTest", false);

        BaseView baseView = ViewRegistry.getInstance().get(
                this.taskTag);
        if (isBackgroundTesting && baseView != null && baseView instanceof ReportingSpeedTestPresenter) {
            this.speedTestTask = (ViewWithStatusAlt) baseView;
            this.speedTestTask.attachView(this);
            Bundle prevBundle = this.speedTestTask.takePendingResult();
            if (prevBundle != null) {
                this.onEvent(prevBundle);
            }
        } else {
            this.speedTestTask = new ReportingSpeedTestPresenter(
                    this, !isBackgroundTesting);
        }
    }

    /**
     * Binds every view of the layout and then sets the initial display. startDialRotation must
     * come after speedButton is bound, because the animators target it, and setupWeights runs
     * last.
     */
    protected void initViews() {
        // 速度权重选择控段
        weightLayout = (RelativeLayout)rootView.findViewById(R.id.layout_speed_weight);
        weightTitleText = (TextView)rootView.findViewById(R.id.tv_speed_weight_title);
        weightWrapLayout = (WrapLayout)rootView.findViewById(R.id.layout_speed_weight_wrap);
        weightIndicator = (ImageView)rootView.findViewById(R.id.iv_speed_weight_indicator);
        weightDivider = rootView.findViewById(R.id.divider_line_speed_weight);

        this.resultStatusLayout = (RelativeLayout) this.rootView.findViewById(R.id.test_result_status);
        this.bandwidthTable = (TableLayout) this.rootView.findViewById(R.id.band_width_situation_bar);
        this.bandwidthText = (TextView) this.rootView.findViewById(R.id.band_width);
        this.bandwidthRealText = (TextView) this.rootView.findViewById(R.id.band_width_real);
        this.complianceRateText = (TextView) this.rootView.findViewById(R.id.compliance_rate);

        this.downloadValueText = (TextView) this.rootView.findViewById(R.id.downValue);
        this.downloadMeasureText = (TextView) this.rootView.findViewById(R.id.measure_download);
        this.uploadValueText = (TextView) this.rootView.findViewById(R.id.uploadValue);
        this.speedValueText = (TextView) this.rootView.findViewById(R.id.speed_net_value);
        this.speedUnitText = (TextView) this.rootView.findViewById(R.id.speed_net_unit);
        this.rssiText = (TextView) this.rootView.findViewById(R.id.speed_rssi);
        this.uploadMeasureText = (TextView) this.rootView.findViewById(R.id.measure_upload);
        this.pointerImage = (ImageView) this.rootView.findViewById(R.id.pointer);
        this.dashboardImage = (ImageView) this.rootView.findViewById(R.id.dashboard);
        //根据网络制式切换表盘
        if (SystemManager.getInstance().getNetworkLabel().equals("5G")) {
            this.dashboardImage.setImageResource(R.drawable.img_dashboard);
        }
        this.testProgressBar = (DotsProgress) this.rootView.findViewById(R.id.test_situation_bar);
        this.serialIdText = (TextView) this.rootView.findViewById(R.id.test_serial_id);
        this.dashText = (TextView) this.rootView.findViewById(R.id.dash);

        this.delayValueText = (TextView) this.rootView.findViewById(R.id.delayValue);
        this.delayMeasureText = (TextView) this.rootView.findViewById(R.id.measure_delayValue);
        this.packetLossText = (TextView) this.rootView.findViewById(R.id.packetLoss);
        this.packetJitterText = (TextView) this.rootView.findViewById(R.id.packetJitter);
        this.packetLossMeasureText = (TextView) this.rootView.findViewById(R.id.measure_packetLoss);

        this.referencePointText = (TextView) this.rootView.findViewById(R.id.reference_point);
        this.testControlButton = (Button) this.rootView.findViewById(R.id.test_control_btn);

        this.userAccountText = (TextView) this.rootView.findViewById(R.id.user_account);

        this.locationText = (TextView) this.rootView.findViewById(R.id.location_message);

        this.h5IconDown = (ImageView)this.rootView.findViewById(R.id.new_h5_icon_speed);
        this.h5IconUp = (ImageView)this.rootView.findViewById(R.id.new_h5_icon_speed_up);
        this.speedNetIcon = (ImageView)this.rootView.findViewById(R.id.speed_net_icon);
        this.userIpText = (TextView)this.rootView.findViewById(R.id.user_ip);

        this.centerValueLayout = (RelativeLayout)this.rootView.findViewById(R.id.center_speed_value_re);
        this.speedButton = (SpeedButtonView)this.rootView.findViewById(R.id.test_control_btn_bg);
        this.dialProgress = (DialProgress)this.rootView.findViewById(R.id.circle_progress_bar1);
        //去除圆弧点击效果
        this.dialProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The start button is the only view whose clicks reach onClick. Other views either keep
        // their own listeners or have none.
        this.testControlButton.setClickable(true);
        this.testControlButton.setOnClickListener(this);

        titleText = (TextView)rootView.findViewById(R.id.calbelix_tv_title);
        titleText.setText(R.string.main_tab_speed_net);
        backButton=(Button)rootView.findViewById(R.id.calbelix_btn_back);
        backButton.setVisibility(View.GONE);
        startDialRotation();
        //实际带宽、合规率默认为空
        this.bandwidthRealText.setText("");
        this.complianceRateText.setText("");
        // On first display this shows the formatted network text built in initTestState.
        // refreshNetworkInfo later replaces it with the raw network label.
        this.dashText.setText(this.networkText);

        updateAccountViews();

        updateDashboard();

        this.dialProgress.setValue(0f);

        updateReferencePoint();

        // 隐藏小屏界面的一些元素
        if (this.getActivity().getWindowManager().getDefaultDisplay().getHeight() < 480) {
            // 隐藏测试按钮
            this.testControlButton.setVisibility(View.GONE);
        }

        if (!IManager.ManagerHolder.requireInstance().isBaseServer()) {
            IManager.ManagerHolder.requireInstance().isForeignServer();
        }

        setupWeights();
    }

    /**
     * Builds the weight chips from the parsed strategy config. An empty config hides the header
     * and divider. Otherwise the header toggles the chip area and its arrow. Only items whose
     * "type" equals "weight", ignoring case, become chips. For example, items
     * [{type:"other"},{type:"Weight",displayName:"A"},{type:"weight",displayName:"B"}] give chips
     * A and B, with A selected and stored as selectedWeight. With no "items" array the method
     * returns after setting the title, and selectedWeight keeps its earlier value.
     */
    protected void setupWeights(){
        JSONObject data = StrategyManager.WeightConfigParser.parseWeightConfig();
        // The chip area always starts collapsed, whatever state it was in before this call.
        weightWrapLayout.setVisibility(View.GONE);
        if(JsonUtils.isEmptyObject(data)){
            this.weightLayout.setVisibility(View.GONE);
            this.weightDivider.setVisibility(View.GONE);
        }
        else{
            this.weightLayout.setVisibility(View.VISIBLE);
            this.weightDivider.setVisibility(View.VISIBLE);
            this.weightLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The arrow is chosen from the visibility before the toggle. A visible area
                    // gets the down arrow and is then hidden, and a hidden one gets the up arrow
                    // and is then shown.
                    weightIndicator.setImageResource((weightWrapLayout.getVisibility() == View.VISIBLE) ?
                            R.drawable.ic_speed_weight_down : R.drawable.ic_speed_weight_up);
                    weightWrapLayout.setVisibility((weightWrapLayout.getVisibility() == View.VISIBLE) ?
                            View.GONE : View.VISIBLE);
                }
            });
            this.weightTitleText.setText(data.optString("name"));
            JSONArray items = data.optJSONArray("items");
            if(items == null){
                return;
            }
            // One listener is shared by all chips and acts like a radio group. It walks the
            // parent's children, selects only the tapped SelectView, clears the rest, and stores
            // the tapped chip's JSON tag as selectedWeight.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!(v instanceof SelectView)){
                        return;
                    }
                    SelectView selectView = (SelectView) v;
                    ViewGroup parent = ((ViewGroup)((SelectView) v).getParent());
                    for(int i = 0;i < parent.getChildCount();++ i) {
                        View child = parent.getChildAt(i);
                        if (!(child instanceof SelectView)) {
                            continue;
                        }
                        ((SelectView) child).setSelected(child == selectView);
                    }
                    selectedWeight = (JSONObject)selectView.getTag();
                }
            };
            // isDefaultView stays true until the first accepted item, so skipped entries cannot
            // become the default.
            SelectView defaultView = null;
            boolean isDefaultView = true;
            for(int i = 0;i < items.length();++ i){
                JSONObject weight = items.optJSONObject(i);
                if(JsonUtils.isEmptyObject(weight) || !"weight".equalsIgnoreCase(weight.optString("type"))){
                    continue;
                }
                SelectView view = new SelectView(getActivity());
                view.setOnClickListener(listener);
                view.setText(weight.optString("displayName"));
                view.setTag(weight);
                view.setSelected(false);
                if(isDefaultView){
                    selectedWeight = weight;
                    defaultView = view;
                    isDefaultView = false;
                }
                weightWrapLayout.addView(view);
            }
            // The default is selected after the loop, once all chips have been added as
            // unselected.
            if(defaultView != null){
                defaultView.setSelected(true);
            }
        }
    }
    /**
     * Prepares state before any view is bound. The runtime config supplies bandwidthValue. The
     * dial offset comes from the display density, and the network text comes from the current
     * label. GPS prompting and the account reset or load follow, and the URL builder is created
     * last.
     */
    protected void initTestState() {
        loadRuntimeConfig();

        // Reads the density through the activity's static instance, so that instance must already
        // be set when the SDK becomes ready.
        this.dialOffsetPx = (int) (SDKSpeedTestActivity.instance.getResources()
                .getDisplayMetrics().density * 30);

        String networkLabel = SystemManager.getInstance().getNetworkLabel();
        this.networkText = String.format(
                getString(R.string.networking),
                networkLabel);
        if (this.networkText.equals("No Net")) {
            this.networkText = getString(R.string.network_disable);
        }

        this.gpsEnabled = IManager.ManagerHolder.requireInstance().isConnected();
        // When GPS is already on, periodic location starts right away. When it is off, the prompt
        // is only shown if the "isSystemOpenGpsSetChecked" setting is true, by way of onStatus
        // code 4.
        if(this.gpsEnabled){
            if (AgentLocationManager.getInstance().isGpsEnabled()) {
                SystemManager.getInstance().startPeriodicLocation();
            } else {
                //显示启动定位弹窗
                if (IManager.ManagerHolder.requireInstance().getSettings().getBoolean("isSystemOpenGpsSetChecked", false)) {
                    onStatus(4, (String) null); //跳去打开GPS弹窗，用来取经纬度
                }
            }
        }

        // With isConfigured true, the saved account and bandwidth are cleared so that the dialog
        // asks for them again. Otherwise they are read back from the current session.
        if (this.isConfigured()) {
            // 清空账号和带宽
            this.saveAccountConfig("", "", 0L);
        } else {
            this.loadAccountFromConfig();
        }

        appContext=getActivity().getApplicationContext();
        urlBuilder = new UrlParamsBuilder();
    }

    /**
     * Reads only the "bandwidth" key of "runtime_config_aaa_info", which saveAccountConfig writes
     * as a label such as "100Mbps". When there is no config, bandwidthValue stays as it was.
     */
    protected void loadRuntimeConfig() {
        JSONObject runtimeConfig = (JSONObject) IManager.ManagerHolder.requireInstance().getServerSession()
                .getConfig("runtime_config_aaa_info", (Object) null);
        if (runtimeConfig != null) {
            this.bandwidthValue = runtimeConfig.optString("bandwidth");
        }
    }

    /**
     * Puts the result panel back to its pre-test state. The isAdded check is needed because
     * getString fails on a detached fragment. A pointer angle of -30 is the dial's zero, matching
     * dial value 0, since the speed updates use degree + 30. Clearing both phase flags lets the
     * next speed update start its icon animation again.
     */
    private void clearTestViews() {
        if (!this.isAdded()) {
            return;
        }
        this.testControlButton.setClickable(true);
        this.testControlButton.setText(getString(R.string.begin_test_new));
        this.uploadValueText.setText("");
        this.downloadValueText.setText("");
        this.uploadMeasureText.setText("..."); // 单位
        this.downloadMeasureText.setText("..."); // 单位
        this.speedValueText.setText("0");
        this.delayValueText.setText("..."); // 时延
        this.delayMeasureText.setText("");
        this.packetLossText.setText("..."); // 丢包率
        this.packetJitterText.setText("..."); // 抖动
        this.packetLossMeasureText.setText("");
        this.bandwidthRealText.setText("");
        this.complianceRateText.setText("");
        this.serialIdText.setVisibility(View.GONE);
        this.testProgressBar.setVisibility(View.GONE);
        this.rotatePointer(-30f);
        this.dialProgress.setValue(0f);
        this.h5IconDown.setVisibility(View.GONE);
        this.h5IconUp.setVisibility(View.GONE);
        this.downloadStarted = false;
        this.uploadStarted = false;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving the view during a test toggles the presenter with no weight. Both button spin
        // animators are stopped in every case.
        if(this.speedTestTask != null && this.speedTestTask.isTesting()) {
            this.startTestWithBundle(null);
        }
        // Only the forward animator is null-checked because startDialRotation creates both
        // together. Listeners are removed before cancel because cancel() also fires
        // onAnimationEnd, and that would otherwise start the opposite animator and keep the loop
        // running.
        if (this.forwardSpinAnimator != null) {
            this.forwardSpinAnimator.removeAllListeners();
            this.reverseSpinAnimator.removeAllListeners();
            this.forwardSpinAnimator.cancel();
            this.reverseSpinAnimator.cancel();
        }
    }

    @Override
    public void resetTestView() {
        this.clearTestViews();
    }


    /**
     * Resets the views, then turns the presenter's command into a prompt. 0 opens the GPS settings
     * dialog (code 2). 1 shows the disconnect dialog (code 3). 2 shows the reference-point failure
     * dialog plus a toast (code 5). 4 shows the traffic confirmation (code 8). Any other command
     * only resets.
     */
    @Override
    public void setProgress(int command) {
        this.resetTestView();

        switch (command) {
            case 0:
                onStatus(2, (String) null);
                break;
            case 1:
                onStatus(3, (String) null);
                break;
            case 2: //参考测速点获取失败
                onStatus(5, (String) null);
                showToastResource(R.string.referencespoint_none);
                break;
            case 4:
                onStatus(8, (String) null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTestCancelled() {
        this.onCancelTest();
    }


    /**
     * Shows the dial empty, with the outer ring at 250 and the pointer at zero. Three seconds
     * later, the message with what = 1 makes uiHandler call resetToIdle.
     */
    @Override
    public void onRetry() {
        this.dialProgress.setValue(0f);
        this.dialProgress.setOuterValue(250f);
        this.rotatePointer(-30f);
        this.uiHandler.sendEmptyMessageDelayed(1, 3000);
    }

    /**
     * Builds the result intent from the JSON speeds and the texts on screen. Up and down are only
     * added when their keys exist. Delay and loss are the shown values plus their units, for
     * example "23" becomes "23ms". Before any ping result they carry the "..." placeholder, giving
     * "...ms". The activity returns code 222 with this intent when it finishes.
     */
    @Override
    public void onJsonLoaded(JSONObject result) {
        Intent intent = new Intent();
        if (result.has("uploadThroughput")) {
            intent.putExtra("up", result.optLong("uploadThroughput", 0));
        }
        if (result.has("downloadThroughput")) {
            intent.putExtra("down", result.optLong("downloadThroughput", 0));
        }
        intent.putExtra("delay", this.delayValueText.getText() + "ms");
        intent.putExtra("loss", this.packetLossText.getText() + "%");
        intent.putExtra("jitter", this.packetJitterText.getText().toString());
        if (result.has("key_connect_speed")) {
            intent.putExtra("key_connect_speed", result.optInt("key_connect_speed"));
        }
        getActivity().setResult(222, intent);
    }

    @Override
    public void dispatch(ModelListener.ResultCallback resultCallback, int arg1, Bundle extras) {
    }

    /**
     * 取消测速
     */
    protected void onCancelTest() {
        this.resetTestView();  //重置
        this.setWeightClickable(true);
        this.showToastResource(R.string.speed_test_cancel);
    }

    /**
     * Reverses the start sequence from onClick and submitBandwidthInput. The button and its
     * spinning background come back, the dial, pointer and center value are hidden, and the chips
     * are unlocked.
     */
    protected void resetToIdle() {
        this.testControlButton.setVisibility(View.VISIBLE);
        this.speedButton.setVisibility(View.VISIBLE);
        this.testControlButton.setText(R.string.begin_test_new);
        this.setWeightClickable(true);

        this.pointerImage.setAnimation(null);
        this.pointerImage.setVisibility(View.GONE);
        this.dialProgress.setVisibility(View.INVISIBLE);
        this.centerValueLayout.setVisibility(View.INVISIBLE);
        this.dialProgress.setValue(0f);
        this.dialProgress.setOuterValue(0f);

        this.speedValueText.setText("0");
    }

    /**
     * Only SelectView children are changed. False is applied when a test starts, and true when it
     * is cancelled or returns to idle.
     */
    protected void setWeightClickable(boolean clickable){
        for(int i = 0;i < this.weightWrapLayout.getChildCount();++ i){
            View child = this.weightWrapLayout.getChildAt(i);
            if(!(child instanceof SelectView)){
                continue;
            }
            child.setClickable(clickable);
        }
    }

    /**
     * Registered on the activity, and saveAndDetach unregisters it. A server-connection change
     * refreshes both the network header and the reference point. A connectivity change only
     * refreshes the header. The isAdded check protects the getString and getActivity calls inside
     * the refresh.
     */
    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!SpeedTestHenanFragment.this.isAdded()) {
                    return;
                }
                // 服务器连接事件
                if (intent.getAction().equals("com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED")) {
                    SpeedTestHenanFragment.this.refreshNetworkInfo();
                    SpeedTestHenanFragment.this.updateReferencePoint();
                }
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    SpeedTestHenanFragment.this.refreshNetworkInfo();
                }
            }
        };
        this.getActivity().registerReceiver(this.networkReceiver, filter);
    }


    /**
     * The field is cleared after unregistering, so a second call does nothing.
     */
    private void unregisterNetworkReceiver() {
        if (this.networkReceiver != null) {
            this.getActivity().unregisterReceiver(this.networkReceiver);
        }
        this.networkReceiver = null;
    }

    /**
     * 刷新头部网络信息
     */
    protected void refreshNetworkInfo() {
        this.networkText = SystemManager.getInstance().getNetworkLabel();

        if (this.networkText.equals("No Net")) {
            this.networkText = getString(R.string.network_disable);
        } else if (this.networkText.equals("WiFi")) {
            String rssi = signalInfo.getWifiSignal(getActivity().getApplicationContext());
            this.rssiText.setText(rssi);
            this.fetchServerConfig();
        } else {
            String rssi = signalInfo.getMobileSignal(getActivity().getApplicationContext());
            this.rssiText.setText(rssi);
            this.fetchServerConfig();
        }
        this.dashText.setText(this.networkText);
    }

    /**
     * Requests the foreign hello config. On success it stores the raw content as
     * "server_config_hello", reads client.hostIp, saves it as the account token and shows it. On
     * failure the IP text is cleared. The view changes go through runOnUiThread, so it does not
     * matter which thread runs the callback. A response without a "client" object leaves the text
     * unchanged.
     */
    private void fetchServerConfig() {
        IManager.ManagerHolder.requireInstance()
                .getServerSession()
                .loadForeignHello(new Task.TaskCallback() {

                    @Override
                    public void onTaskComplete(Task task, Bundle extras) {
                        if (extras.getBoolean("result_success", false)) {
                            IManager.ManagerHolder.requireInstance()
                                    .getServerSession()
                                    .getConfigStore()
                                    .putServerConfig("server_config_hello",
                                            extras.getString("result_content"));

                            JSONObject config = JsonUtils.parseObject(extras
                                    .getString("result_content"));
                            JSONObject clientConfig = config
                                    .optJSONObject("client");
                            if (clientConfig != null) {
                                final String hostIp = clientConfig
                                        .optString("hostIp");
                                SystemManager.getInstance().setAccountToken(hostIp);
                                SpeedTestHenanFragment.this.getActivity()
                                        .runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                SpeedTestHenanFragment.this.userIpText.setText(hostIp);
                                            }
                                        });
                            }
                        } else {
                            SpeedTestHenanFragment.this.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    SpeedTestHenanFragment.this.userIpText.setText("");
                                }
                            });
                        }
                    }

                });
    }



    /**
     * Built lazily on the first onStatus call and then reused, so its initial message is that
     * first call's content. Each code overwrites the message and the buttons it needs. Buttons
     * that a code does not set stay as an earlier call left them.
     */
    protected AlertDialog.Builder dialogBuilder;
    @Override
    public void onStatus(int dialogcode, String content) {
        if(dialogBuilder == null){
        dialogBuilder = new AlertDialog.Builder(this.getActivity())
                                .setTitle(R.string.information)
                                .setMessage(content).setNegativeButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }

                                        });
        }

        // Only codes 3, 5 and 8 reach the final create().show(). Codes 2, 4, 6, 13 and 14 act
        // directly and return, and unknown codes do nothing.
        switch (dialogcode) {
            case 2:
                GpsHelper.showSettingsDialog(this.getActivity());
                return;
            case 3:
                //网络断开
                this.dialogBuilder.setMessage(R.string.disconnectionnet)
                        .setPositiveButton(R.string.feedback1, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent feedBackIntent = new Intent(
                                        SpeedTestHenanFragment.this.getActivity(), FeedBackActivity.class);
                                feedBackIntent.putExtra("connect_enable", true);
                                startActivity(feedBackIntent);
                            }
                        });
                break;
            case 4: //获取经纬度弹窗
                // The GPS dialog opens only while MobileIQApplication is not yet initialized and
                // the "isSystemOpenGpsSetChecked" setting is on, so a repeated code 4 after
                // startup shows nothing.
                if (!MobileIQApplication.initialized
                        && IManager.ManagerHolder.requireInstance().getSettings().getBoolean("isSystemOpenGpsSetChecked", false)) {
                    GpsHelper.showGpsDialog(this.getActivity());
                }
                return;
            case 5:
                //参考点获取失败，先隐藏获取进度框
                this.onStatus(14, null);
                this.dialogBuilder.setMessage(getString(R.string.calbelix_geting_refers_failed_diag));
                this.dialogBuilder.setPositiveButton(getString(R.string.calbelix_dialog_btn_reinit),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SpeedTestHenanFragment.this.connectToServer(null);
                            }
                        });
                this.dialogBuilder.setNegativeButton(R.string.calbelix_dialog_btn_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case 6:
                // Code 6 only hides the reference-point progress dialog, exactly like code 14.
                this.onStatus(14, null);
                return;
            case 8:
                dialogBuilder.setMessage(R.string.calbelix_test_traffic);
                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming the traffic warning cancels the running test through the
                        // presenter. The negative button only dismisses the dialog.
                        SpeedTestHenanFragment.this.speedTestTask.cancelTest();
                    }
                });
                break;
            case 13:
                //显示获取参考点进度框
                if (this.progressDialog == null) {
                    progressDialog = new ProgressDialog(this.getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setMessage(getString(R.string.calbelix_geting_refers));
                    progressDialog.setTitle(getString(R.string.information));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(true);
                }
                this.progressDialog.show();
                return;
            case 14:
                //隐藏获取参考点进度框
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                }
                return;
            default:
                return;
        }
        dialogBuilder.create().show();
    }

    /**
     * Runs from initViews and on every rotatePointer call, so the dial image is set again on each
     * pointer move. checkSession is only queried when the network label is not "5G".
     */
    protected void updateDashboard() {
        // 新增5G 网络制式
        if (SystemManager.getInstance().getNetworkLabel().equals("5G")) {
            this.dashboardImage.setImageResource(R.drawable.img_dashboard);
            return;
        }

        if (IManager.ManagerHolder.requireInstance().checkSession()) {
            this.dashboardImage.setImageResource(R.drawable.img_dashboard);
        } else {
            this.dashboardImage.setImageResource(R.drawable.img_dashboard);
        }
    }

    /**
     * Reacts only to the start button. An invalid environment blocks only an idle screen, so a
     * running test can still be toggled. When isConfigured is true and nothing is running, the
     * account and bandwidth dialog comes first. In every other case the dial appears, the chips
     * lock, and startTestWithBundle runs, carrying the selected weight if there is one.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.test_control_btn) {
            return;
        }
        if (!IManager.ManagerHolder.requireInstance().validateEnvironment() && !this.speedTestTask.isTesting()) {
            return;
        }
        if (this.isConfigured() && !this.speedTestTask.isTesting()) {  //如果未开始测速
            this.showBandwidthInputDialog();  //弹出输入用户名和带宽框
        } else {
            //测试按钮隐藏,背景隐藏
            this.testControlButton.setVisibility(View.GONE);
            this.speedButton.setVisibility(View.GONE);
            //指针动画
            this.rotatePointer(-30f);
            //显示圆弧进度和中心速度
            this.dialProgress.setVisibility(View.VISIBLE);
            this.centerValueLayout.setVisibility(View.VISIBLE);
            //测速权重
            Bundle bundle = null;
            // With no weight selected the bundle stays null and the presenter is started without a
            // weight.
            if (!JsonUtils.isEmptyObject(this.selectedWeight)) {
                bundle = new Bundle();
                bundle.putString("key_speed_weight", this.selectedWeight.toString());
            }
            //测速中禁止切换权重
            this.setWeightClickable(false);
            this.startTestWithBundle(bundle);  //开始测速
        }
    }

    /**
     * Before each start or toggle, the device parameters are collected from the activity, encoded,
     * and stored as SystemManager's device tag. The presenter then receives the bundle, which may
     * be null.
     */
    protected void startTestWithBundle(Bundle bundle) {
        UrlParamsBuilder builder = this.urlBuilder;
        String deviceTag = builder.encode(builder.collect(this.getActivity()));
        SystemManager.getInstance().setDeviceTag(deviceTag);
        this.speedTestTask.startTest(bundle);
    }


    /**
     * True when the manager reports a foreign server. This decides both whether initTestState
     * clears the account and whether tapping start opens the bandwidth dialog first.
     */
    protected boolean isConfigured() {
        return IManager.ManagerHolder.requireInstance().isForeignServer();
    }

    /**
     * 客户端软件自定义错误信息显示
     */
    @Override
    public void showToast(String errorMsg) {
        Toast.makeText(this.getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike showToast, this skips the toast when the fragment is not added, so late presenter
     * callbacks cannot reach a missing activity.
     */
    public void showToastResource(int resId) { //客户端自定义提示
        if (!this.isAdded()) {
            return;
        }
        Toast.makeText(this.getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * A press more than 2000 ms after the last prompt shows the prompt again and records the time.
     * A press within 2000 ms saves and closes the screen. For example, presses at 10000 and 11500
     * exit. Presses at 10000 and 12500 prompt twice.
     */
    public void handleBackPress() {
        // 两次点击退出
        if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
            Toast.makeText(getActivity(), "再点一次退出", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            this.saveAndDetach();
            this.getActivity().finish();
        }
    }

    /**
     * The first event reveals the result panel with its show animation. Each flag is checked on
     * its own, so one bundle can update several parts. They are applied in the order bandwidth,
     * upload, download, ping, status, then reference point, so when both speed flags are set the
     * download value ends up in the shared center text.
     */
    @Override
    public void onEvent(Bundle testState) {
        if (!this.isAdded()) {
            return;
        }

        if (this.resultStatusLayout.getVisibility() == View.GONE) {
            this.resultStatusLayout.setVisibility(View.VISIBLE);
            AnimationHelper.createShowAnimator(this.resultStatusLayout, this.dialOffsetPx).start();
        }

        // 显示带宽信息
        if (testState.getBoolean("key_test_bandwidth_info", false)) {
            this.updateBandwidthInfo(testState);
        }
        testState.getBoolean("key_update_test_progress", false);
        // 更新上传速度
        if (testState.getBoolean("key_update_upload_speed", false)) {
          this.updateUploadSpeed(testState);
        }
        // 更新下载速度
        if (testState.getBoolean("key_update_download_speed", false)) {
           this.updateDownloadSpeed(testState);
        }
        // 更新ping和丢包结果
        if (testState.getBoolean("key_update_ping_test", false)) {
            this.updatePingResult(testState);
        }
        // 更新测试进度
        if (testState.getBoolean("key_update_test_status", false)) {
            this.updateTestStatus(testState);
        }
        // 更新参考点信息
        if (testState.getBoolean("key_update_test_reference_points", false)) {
            this.updateReferencePoint();
        }
    }

    /**
     * Missing keys are shown as empty text. Nothing is written while the panel is not visible.
     */
    private void updateBandwidthInfo(Bundle testState) {
        if(this.resultStatusLayout.getVisibility() == View.VISIBLE){
            this.bandwidthRealText.setText(testState.getString("key_test_bandwidth_real", ""));
            this.complianceRateText.setText(testState.getString("key_test_bandwidth_reach_percent", ""));
        }
    }

    protected void updateReferencePoint() {
        String referenceName = IManager.ManagerHolder.requireInstance().getReferenceName();
        this.referencePointText.setText(referenceName);
    }

    protected void resetSdkState() {
        IManager.ManagerHolder.requireInstance().getAllReferences();
    }

    /**
     * Fields that were never loaded are null, and TextView shows null as empty text.
     */
    protected void updateAccountViews() {
        this.userAccountText.setText(this.accountName);
        this.bandwidthText.setText(this.bandwidthValue);
    }



    // 从config中读取保存的用户信息
    protected void loadAccountFromConfig() {
        // With no current session the fields keep their earlier values. Missing keys come back
        // from optString as empty strings.
        JSONObject session = IManager.ManagerHolder.requireInstance().getCurrentSession();
        if (session == null) {
            return;
        }
        this.accountName = session.optString("account");
        this.bandwidthValue = session.optString("bandwidth");
    }

    /**
     * Reads the "runtime_config_aaa_info" object, creating and registering one if it is absent,
     * then writes the account, the bandwidth label and the bandwidth in bits. initTestState calls
     * it with "", "" and 0 to clear them.
     */
    protected void saveAccountConfig(String accountName, String bandwidthValue, long bandwidth) {
        ServerSessionService sss = IManager.ManagerHolder.requireInstance().getServerSession();
        JSONObject runtimeConfig = (JSONObject) sss.getConfig("runtime_config_aaa_info", (Object) null);
        if (runtimeConfig == null) {
            runtimeConfig = new JSONObject();
            sss.setConfig("runtime_config_aaa_info", runtimeConfig);
        }
        JsonUtils.putValue(runtimeConfig, "account", accountName);
        JsonUtils.putValue(runtimeConfig, "bandwidth", bandwidthValue);
        JsonUtils.putValue(runtimeConfig, "bandwidth_bits", Long.valueOf(bandwidth));
    }

    /**
     * The dialog and its input view are built once, so earlier input stays in the fields until
     * saveAndDetach drops the dialog. OK validates strictly, Force start accepts missing or bad
     * input, and Cancel only closes. The positive button is added after create(), on the built
     * dialog.
     */
    protected synchronized void showBandwidthInputDialog() {
        if (this.bandwidthDialog == null) {
            final View view = View.inflate(getActivity(), R.layout.dialog_speed_username,
                    null);
            this.bandwidthDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_input_bandwidth_info)
                    .setView(view)
                    .setNegativeButton(R.string.cancel, null)
                    .setNeutralButton(R.string.force_start,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    SpeedTestHenanFragment.this.submitBandwidthInput(view, true);
                                }
                            }).setCancelable(true).create();
            this.bandwidthDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    this.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SpeedTestHenanFragment.this.submitBandwidthInput(view, false);
                        }
                    });
        }

        this.bandwidthDialog.show();
    }

    /**
     * Checks the typed username and bandwidth, saves them, then runs the same start sequence as
     * onClick. With OK, an empty username or a bandwidth that is not all digits (or too large)
     * shows a toast and stops. With Force start, a bad bandwidth is replaced by empty. For
     * example, "12a" leads to an empty label and 0 bits.
     */
    protected void submitBandwidthInput(View view, boolean forceStart) {
        EditText usernameEditText = (EditText) view
                .findViewById(R.id.bandwidth_username);
        EditText bandwidthEditText = (EditText) view
                .findViewById(R.id.bandwidth);

        String username = usernameEditText.getText().toString();
        String bandwidth = bandwidthEditText.getText().toString();

        if (!forceStart && TextUtils.isEmpty(username)) {
            this.showToastResource(R.string.error_input_username_info);
            return;
        }

        if (!TextUtils.isEmpty(bandwidth) && (!bandwidth.matches("\\d*") || !SpeedTestFragment.fitsInBits(bandwidth))) {
            if (!forceStart) {
                this.showToastResource(R.string.error_input_bandwidth_info);
                return;
            }
            bandwidth = "";
        }

        String bandwidthLabel = !TextUtils.isEmpty(bandwidth) ? bandwidth
                + "Mbps" : "";
        // The bandwidth is entered in Mbps and stored in bits per second. For example, "100" gives
        // the label "100Mbps" and 100000000 bits. Empty input gives an empty label and 0. Values
        // whose bit count would not fit a long are treated as invalid above.
        long bdwBitsPerSecond = TextUtils.isEmpty(bandwidth) ? 0 : Long
                .parseLong(bandwidth) * 1000000L;
        // The saved config gets the label, for example "100Mbps", while bandwidthValue below keeps
        // the bare digits "100". Which one the bandwidth view shows therefore depends on whether
        // this method or loadRuntimeConfig set it last.
        this.saveAccountConfig(username, bandwidthLabel, bdwBitsPerSecond);
        // The dialog is dismissed before the test starts, so the start sequence runs with it
        // closed.
        this.bandwidthDialog.dismiss();
        //测速权重
        Bundle bundle = null;
        if (!JsonUtils.isEmptyObject(this.selectedWeight)) {
            bundle = new Bundle();
            bundle.putString("key_speed_weight", this.selectedWeight.toString());
        }

        this.testControlButton.setVisibility(View.GONE);
        this.speedButton.setVisibility(View.GONE);
        this.rotatePointer(-30f);
        this.dialProgress.setVisibility(View.VISIBLE);
        this.centerValueLayout.setVisibility(View.VISIBLE);
        this.setWeightClickable(false);
        this.startTestWithBundle(bundle);
        this.accountName = username;
        this.bandwidthValue = bandwidth;
        this.updateAccountViews();
    }


    /**
     * Unregisters the receiver first. If background testing is on and a test is running, the
     * presenter is kept: it loses its view, stores a snapshot of the panel, and is registered
     * under taskTag so restoreTask can reattach it. Otherwise it is destroyed. Either way the
     * field ends up null, and the dialog is dropped so the next screen builds a fresh one.
     */
    public void saveAndDetach() {
        this.unregisterNetworkReceiver();
        boolean isBackgroundTesting = IManager.ManagerHolder.requireInstance()
                .getSettings().getBoolean("isSystemBackgroundTest", false);
        if (this.speedTestTask != null) {
            if (isBackgroundTesting
                    && this.speedTestTask.isTesting()) {
                // 直接后台，维持之前状态
                this.showToast(getString(R.string.alert_testing_in_background));
                this.speedTestTask.attachView((DiagnoseView) null);
                this.speedTestTask.setPendingResult(this.buildTestState());
                ViewRegistry.getInstance().register(this.taskTag, this.speedTestTask);
            } else {
                this.speedTestTask.destroy();
            }
            this.speedTestTask = null;
        }
        this.bandwidthDialog = null;
    }

    @Override
    public Object request(int name, Bundle args) {
        return null;
    }

    /**
     * A ping result closes the upload phase. It clears the upload flag and animation and hides
     * both direction icons before writing the delay, loss and jitter.
     */
    private void updatePingResult(Bundle testState) {
        this.uploadStarted = false;
        this.h5IconUp.setAnimation(null);
        this.h5IconDown.setVisibility(View.INVISIBLE);
        this.h5IconUp.setVisibility(View.INVISIBLE);

        String delayTest = testState.getString("key_delay_test");
        String lossTest = testState.getString("key_loss_package");
        String jitterTest = testState.getString("key_jitter_package");

        // "-" stands for no result and, like a value without the unit, is shown as it is. A value
        // ending in "ms" or " s" loses it, so "23ms" becomes "23". The unit goes into the separate
        // measure view.
        if (delayTest.endsWith("ms") || delayTest.endsWith(" s")) {  //去掉末尾的"ms"
            delayTest = delayTest.substring(0, delayTest.length() - 2);
        }
        this.delayValueText.setText(delayTest); //时延
        this.delayMeasureText.setText("ms");

        // The "%" suffix moves to its own measure view, so for example "1.5%" is shown as "1.5".
        if (lossTest.endsWith("%")) {
            lossTest = lossTest.substring(0, lossTest.length() - 1);
        }
        this.packetLossText.setText(lossTest); //丢包
        this.packetLossMeasureText.setText("%");
        this.packetJitterText.setText(jitterTest); //抖动

    }


    /**
     * The description defaults to the begin-test text, and a missing status (-1) changes nothing.
     * Status 1 shows the cancel text with the button locked, and status 2 shows it with the button
     * unlocked. Status 4 ends the test. It shows the serial id if there is one. With no serial id
     * and a failed report id above 0, it offers the report-failed dialog. Otherwise it just
     * restores the button text.
     */
    protected void updateTestStatus(Bundle testState) {
        final String testStatusText = testState.getString(
                "key_test_status_desc", getString(R.string.begin_test_new));
        int testStatus = testState.getInt("key_test_status", -1);
        switch (testStatus) {
            case 1:
                this.testControlButton.setText("取消\n测速");
                this.testControlButton.setClickable(false);
                this.h5IconDown.setVisibility(View.INVISIBLE);
                this.h5IconUp.setVisibility(View.INVISIBLE);
                break;

            case 2:
                this.testControlButton.setText("取消\n测速");
                this.testControlButton.setClickable(true);
                break;

            case 4:
                final String serialId = testState.getString("key_test_serial_id");
                this.testProgressBar.setVisibility(View.GONE);
                if (serialId == null) {
                    this.serialIdText.setVisibility(View.GONE);
                    // The three runnables pass 2, 1 or 0 with the failed id to onReportResult.
                    // Only the last two also put the description back on the button.
                    final long failedId = testState.getLong("failed_report_id", -1);
                    if(failedId > 0){
                        GpsHelper.showReportFailedDialog(this.getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                SpeedTestHenanFragment.this.speedTestTask.onReportResult(2, failedId);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                SpeedTestHenanFragment.this.testControlButton.setText(testStatusText);
                                SpeedTestHenanFragment.this.speedTestTask.onReportResult(1, failedId);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                SpeedTestHenanFragment.this.testControlButton.setText(testStatusText);
                                SpeedTestHenanFragment.this.speedTestTask.onReportResult(0, failedId);
                            }
                        });
                    }
                    else{
                        this.testControlButton.setText(testStatusText);
                    }
                } else {
                    this.testControlButton.setText(testStatusText);
                    this.serialIdText.setVisibility(View.VISIBLE);
                    this.serialIdText.setText(serialId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * This snapshot sets every flag that onEvent checks. Replaying it through
     * onEvent after a reattach rebuilds the whole result panel from the saved text.
     */
    private Bundle buildTestState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("key_test_bandwidth_info", true);
        bundle.putString("key_test_bandwidth_real", this.bandwidthRealText.getText()
                .toString());
        bundle.putString("key_test_bandwidth_reach_percent", this.complianceRateText.getText()
                .toString());
        bundle.putBoolean("key_update_pointer_angle", true);
        bundle.putFloat("key_pointer_angle", this.pointerAngle);
        bundle.putBoolean("key_update_test_progress", true);
        // A speed of 0 means no reading yet. The flag is then left out, so replaying the snapshot
        // does not move the pointer back to zero.
        if (this.upTraffic != 0) {
            bundle.putBoolean("key_update_upload_speed", true);
            bundle.putLong("key_up_traffic", this.upTraffic);
        }
        if (this.downTraffic != 0) {
            bundle.putBoolean("key_update_download_speed", true);
            bundle.putLong("key_down_traffic", this.downTraffic);
        }
        bundle.putBoolean("key_update_ping_test", true);
        bundle.putString("key_delay_test", this.delayValueText.getText().toString());
        bundle.putString("key_loss_package", this.packetLossText.getText().toString());
        bundle.putBoolean("key_update_test_status", true);
        bundle.putString("key_test_status_desc", this.testControlButton.getText().toString());
        // The button being clickable is saved as status 2 and locked as status 1, so
        // updateTestStatus restores the same lock state on replay.
        bundle.putInt("key_test_status", this.testControlButton.isClickable() ? 2 : 1);
        bundle.putBoolean("key_update_test_reference_points", true);
        return bundle;
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
     * that builds the fragment. It ignores the message code and returns the screen to idle.
     * onRetry is the only place in this class that posts to it.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SpeedTestHenanFragment.this.resetToIdle();
        }

    };



    /**
     * Switches the center display to upload. A non-zero speed is stored, formatted into both the
     * upload and center texts with its unit suffix, and turned into a pointer angle. The dial gets
     * angle + 30, so angle 90 gives pointer 90 and dial 120. A zero speed returns the pointer to
     * -30 and the dial to 0 but keeps the old texts. The first update of the phase stops the
     * download animation and starts the upload one.
     */
    protected void updateUploadSpeed(Bundle testState) {
        long speedValue = testState.getLong("key_up_traffic", 0);
        this.h5IconDown.setVisibility(View.INVISIBLE);
        this.h5IconUp.setVisibility(View.VISIBLE);
        this.speedNetIcon.setImageResource(R.drawable.new_h5_icon_upload);
        this.speedValueText.setTextColor(getResources().getColor(R.color.speed_text));
        if (speedValue != 0) {
            upTraffic = speedValue;
            this.uploadValueText.setText(StrategyManager.SpeedFormatter.formatSpeedValue(speedValue));
            this.speedValueText.setText(StrategyManager.SpeedFormatter.formatSpeedValue(speedValue));
            this.uploadMeasureText.setText(CommonUtils2.rateUnitSuffix(speedValue, true, false));
            this.uploadMeasureText.setVisibility(View.VISIBLE);
            this.speedUnitText.setText(CommonUtils2.rateUnitSuffix(speedValue, true, false));
            // 设置仪表盘指针刻度
            float degree = calculateDegree(speedValue);
            rotatePointer(degree);
            this.dialProgress.setValue(degree + 30);
        } else {
            // 设置仪表盘指针刻度
            rotatePointer(-30f);
            this.dialProgress.setValue(0f);
        }

        //设置上传动画
        if (!this.uploadStarted) {
            this.h5IconDown.setAnimation(null);
            this.downloadStarted = false;
            this.uploadStarted = true;
            // animateIcon negates the last argument, so this slides from -380 to -20.
            this.animateIcon(this.h5IconUp, -380, 20f);
        }
    }



    /**
     * Works like updateUploadSpeed, but for download, with the green color. It does not clear
     * uploadStarted, which updatePingResult and clearTestViews reset. The icon slides from 380 to
     * 20, since -20 is negated.
     */
    protected void updateDownloadSpeed(Bundle testState) {
        long speedValue = testState.getLong("key_down_traffic", 0);
        this.h5IconDown.setVisibility(View.VISIBLE);
        this.h5IconUp.setVisibility(View.INVISIBLE);
        this.speedNetIcon.setImageResource(R.drawable.new_h5_icon_download);
        this.speedValueText.setTextColor(getResources().getColor(R.color.speed_text_green));
        if (speedValue != 0) {
            downTraffic = speedValue;
            this.downloadValueText.setText(StrategyManager.SpeedFormatter.formatSpeedValue(speedValue));
            this.speedValueText.setText(StrategyManager.SpeedFormatter.formatSpeedValue(speedValue));
            this.downloadMeasureText.setText(CommonUtils2.rateUnitSuffix(speedValue, true, false));
            this.downloadMeasureText.setVisibility(View.VISIBLE);
            this.speedUnitText.setText(CommonUtils2.rateUnitSuffix(speedValue, true, false));
            // 设置仪表盘指针刻度
            float degree = calculateDegree(speedValue);
            rotatePointer(degree);
            this.dialProgress.setValue(degree + 30);
        } else {
            // 设置仪表盘指针刻度
            rotatePointer(-30f);
            this.dialProgress.setValue(0f);
        }
        //设置下载动画
        if (!this.downloadStarted) {
            this.downloadStarted = true;
            this.animateIcon(this.h5IconDown, 380, -20f);
        }
    }

    ObjectAnimator pulseAnimator;
    ObjectAnimator wobbleAnimator;
    ObjectAnimator bounceAnimator;
    ObjectAnimator spinAnimator;
    /**
     * Forward and reverse spins of the start button's background, which start each other in turn.
     * onDestroyView stops both.
     */
    ObjectAnimator forwardSpinAnimator;
    ObjectAnimator reverseSpinAnimator;

    /**
     * 下载、上传图标的平移与渐隐循环动画
     */
    private void animateIcon(final ImageView icon, float fromPosition, float toPosition) {
        this.slideAnimation = new TranslateAnimation(fromPosition, -toPosition, 0, 0);
        this.slideAnimation.setDuration(1500);
        this.slideAnimation.setRepeatCount(0);

        this.fadeAnimation = new AlphaAnimation(1, 0);
        this.fadeAnimation.setDuration(500);

        icon.startAnimation(this.slideAnimation);

        this.slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                icon.startAnimation(SpeedTestHenanFragment.this.fadeAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });

        this.fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                icon.startAnimation(SpeedTestHenanFragment.this.slideAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }



    /**
     * 测速按钮背景正反交替旋转
     */
    private void startDialRotation() {
        this.forwardSpinAnimator = ObjectAnimator.ofFloat(this.speedButton,
                "rotation", 0, 720);
        this.reverseSpinAnimator = ObjectAnimator.ofFloat(this.speedButton,
                "rotation", 0, -720);
        this.forwardSpinAnimator.setRepeatCount(0);
        this.forwardSpinAnimator.setDuration(3000);
        this.reverseSpinAnimator.setRepeatCount(0);
        this.reverseSpinAnimator.setDuration(3000);
        this.forwardSpinAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Cancelling the finished animator before starting the other means only one of
                // them drives the rotation at a time.
                SpeedTestHenanFragment.this.forwardSpinAnimator.cancel();
                SpeedTestHenanFragment.this.reverseSpinAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

        });

        this.reverseSpinAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                SpeedTestHenanFragment.this.reverseSpinAnimator.cancel();
                SpeedTestHenanFragment.this.forwardSpinAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }
        });

        this.forwardSpinAnimator.start();
    }

    /**
     * Rotates the pointer about its center from the stored angle to the target in 300 ms.
     * fillAfter keeps it at the final angle after the animation. For example, a current angle of
     * -30 and a target of 90 sweep 120 degrees, and 90 becomes the next starting angle.
     */
    private void rotatePointer(float position) {
        updateDashboard();
        this.rotateAnimation = new RotateAnimation(this.pointerAngle, position,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
                .5f);
        this.rotateAnimation.setDuration(300);
        this.rotateAnimation.setFillAfter(true);
        this.rotateAnimation.setInterpolator(this.interpolator);
        this.pointerImage.startAnimation(this.rotateAnimation);
        this.pointerAngle = position;
    }

    /**
     * Wraps the speed in a Bundle under "key_speed" and asks the strategy's degree calculator for
     * the pointer angle. The result is used as the pointer angle directly, and +30 gives the dial
     * value.
     */
    protected float calculateDegree(long speedValue) {
        Bundle bundle = new Bundle();
        bundle.putLong("key_speed", speedValue);
        return StrategyManager.DegreeCalculator.getDegree(true, bundle);
    }

    private void showProgressBar(int pos) {
        this.testProgressBar.setVisibility(View.VISIBLE);
    }
}
