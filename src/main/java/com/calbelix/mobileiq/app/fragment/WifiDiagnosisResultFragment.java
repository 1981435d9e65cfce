/*
 * Shows the outcome of a network diagnosis that the diagnosis fragment stored in the activity's
 * intent extras. Each time the fragment becomes visible, it reloads those extras, adapts its title
 * and rows to the current network type, and marks each step item from the flags of the
 * SettingsState. A connectivity receiver repeats the network-dependent layout whenever the
 * connection changes. The back button switches to the diagnosis fragment, and re-diagnosis does
 * the same after setting "need_rediagnosis". The rescue button runs the APN repair sequence, and
 * the complaint and feedback buttons open FeedBackActivity with a text summary built from the same
 * flags.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.activity.FeedBackActivity;
import com.calbelix.mobileiq.app.activity.WifiDiagnosisActivity;
import com.calbelix.mobileiq.app.custom.DiagnosisItem;
import com.calbelix.mobileiq.appconfig.ApplicationManager;
import com.calbelix.mobileiq.appconfig.Module;
import com.calbelix.mobileiq.bean.SettingsState;
import com.calbelix.mobileiq.constants.DiagnosisKeys;
import com.calbelix.mobileiq.resource.DeviceHelper;
import com.calbelix.mobileiq.resource.GpsHelper;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.util.ApnHelper;
import com.calbelix.util.Logger;

import java.util.Map;

/**
 * Renders results only; it runs no diagnosis steps itself.
 */
public class WifiDiagnosisResultFragment extends Fragment implements OnClickListener,
                                                                     DiagnosisKeys {

    private static final String TAG = WifiDiagnosisResultFragment.class.getSimpleName();

    private View rootView;

    /**
     * Index order is ip, gateway, dns, opt, inet, http, sys, apn. initViews relies on that order
     * to title each DiagnosisItem, so index 7 is the APN item.
     */
    private Integer[] stepTitles = new Integer[] {
            R.string.dgns_ip, R.string.dgns_gateway, R.string.dgns_dns,
            R.string.dgns_opt, R.string.dgns_inet, R.string.dgns_http,
            R.string.dgns_sys, R.string.dgns_apn
    };

    /**
     * Network type read from DeviceHelper. updateResultForNetwork and the receiver refresh it, and
     * buildResultSummary uses it to choose which steps to list.
     */
    private String networkType = "";
    /**
     * Loaded from the "result_data" extra and null when that extra is missing. Its boolean flags
     * stand for the outcomes of the individual steps.
     */
    private SettingsState diagnosisResult = null;

    private RelativeLayout rootLayout;

    private TextView titleText;
    private TextView resultText;

    private Button backButton;
    private ImageView resultImage;
    private ImageButton rescueButton, restartButton, complaintButton;
    private Button rediagnosisButton;
    private Button feedbackButton;

    private DiagnosisItem apnItem, ipItem, gatewayItem, dnsItem, optItem, inetItem, httpItem,
            sysItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.rootView = inflater.inflate(R.layout.fragment_diagnosis_result, container, false);

        // Builds widgets and listeners only; results are drawn when onHiddenChanged reports the
        // fragment as shown.
        initData();
        initViews();

        return this.rootView;
    }

    /**
     * Removes the receiver that initViews registered.
     */
    @Override
    public void onDestroy() {
        // 注销 网络的广播监听
        unregisterNetworkReceiver();

        super.onDestroy();
    }

    private void initData() {
        loadIntentData();
    }

    /**
     * Looks up the widgets, sets the item titles and the listeners, registers the receiver, and
     * decides whether the feedback button appears.
     */
    private void initViews() {

        rootLayout = (RelativeLayout) rootView.findViewById(R.id.diagnosis_title);

        titleText = (TextView) rootView.findViewById(R.id.calbelix_tv_title);
        resultText = (TextView) rootView.findViewById(R.id.result_text);

        backButton = (Button) rootView.findViewById(R.id.calbelix_btn_back);
        resultImage = (ImageView) rootView.findViewById(R.id.img_result_state);

        rescueButton = (ImageButton) rootView.findViewById(R.id.imgbtn_rescue);
        restartButton = (ImageButton) rootView.findViewById(R.id.imgbtn_restart);
        complaintButton = (ImageButton) rootView.findViewById(R.id.imgbtn_complaint);
        rediagnosisButton = (Button) rootView.findViewById(R.id.rediagnosis);
        feedbackButton = (Button) rootView.findViewById(R.id.btn_complaint);

        apnItem = (DiagnosisItem) rootView.findViewById(R.id.dgnsItemApn);
        ipItem = (DiagnosisItem) rootView.findViewById(R.id.dgnsItemIp);

        gatewayItem = (DiagnosisItem) rootView.findViewById(R.id.dgnsItemGateway);
        dnsItem = (DiagnosisItem) rootView.findViewById(R.id.dgnsItemDns);
        optItem = (DiagnosisItem) rootView.findViewById(R.id.dgnsItemOpt);
        inetItem = (DiagnosisItem) rootView.findViewById(R.id.dgnsItemInet);
        httpItem = (DiagnosisItem) rootView.findViewById(R.id.dgnsItemHttp);
        sysItem = (DiagnosisItem) rootView.findViewById(R.id.dgnsItemSys);

        rootLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.diagnosis_bg));

        ipItem.setTitle(getString(stepTitles[0]));
        gatewayItem.setTitle(getString(stepTitles[1]));
        dnsItem.setTitle(getString(stepTitles[2]));
        optItem.setTitle(getString(stepTitles[3]));
        inetItem.setTitle(getString(stepTitles[4]));
        httpItem.setTitle(getString(stepTitles[5]));
        sysItem.setTitle(getString(stepTitles[6]));
        apnItem.setTitle(getString(stepTitles[7]));

        backButton.setOnClickListener(this);
        rediagnosisButton.setOnClickListener(this);
        rescueButton.setOnClickListener(this);
        restartButton.setOnClickListener(this);
        complaintButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);

        // 注册 网络的广播监听
        registerNetworkReceiver();

        // The feedback button is visible only when the app configuration has an enabled "FeedBack"
        // module; a missing module hides it.
        Module feedback = ApplicationManager.ApplicationManagerFactory.getInstance(
                getActivity().getApplicationContext()).getConfig().getModule("FeedBack");
        if (feedback != null && feedback.isEnable()) {
            feedbackButton.setVisibility(View.VISIBLE);
        } else {
            feedbackButton.setVisibility(View.GONE);
        }

    }

    /**
     * Re-reads both extras on every call, so a new run written by the diagnosis fragment replaces
     * the previous one. A missing "dgns_result" gives 0.
     */
    private void loadIntentData() {

        networkType = DeviceHelper.getNetworkType();

        diagnosisResult = (SettingsState) getActivity().getIntent()
                .getSerializableExtra("result_data");
        resultCode = getActivity().getIntent().getIntExtra("dgns_result", 0);
    }

    /**
     * The refresh happens only on becoming visible. The order matters: data first, then the
     * network layout (which also sets the result's level), then rendering.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            loadIntentData();
            updateResultForNetwork();
            showDiagnosisResult();
        }
    }

    /**
     * 用BroadcastReceiver广播监听 网络 是否有变化
     */
    private IntentFilter intentFilter;
    private BroadcastReceiver networkReceiver;

    /**
     * Registered against the hosting activity; onReceive runs on the main thread, so it can touch
     * the views directly.
     */
    private void registerNetworkReceiver() {

        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        networkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the layout and level are refreshed on a network change; the step states and
                // images are left as they were.
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
                        .getAction())) {
                    networkType = DeviceHelper.getNetworkType();
                    updateResultForNetwork();
                }
            }
        };
        getActivity().registerReceiver(networkReceiver, intentFilter);

    }

    private void unregisterNetworkReceiver() {
        getActivity().unregisterReceiver(networkReceiver);
    }

    // 每次切换网络切换状态的时候都要修改页标题,以及诊断项的显示隐藏
    private void updateResultForNetwork() {

        networkType = DeviceHelper.getNetworkType();

        if (!TextUtils.isEmpty(networkType) && "apn".equals(networkType)) {
            titleText.setText(R.string.diagnosis_apn);

            ipItem.setVisibility(View.GONE);
            gatewayItem.setVisibility(View.GONE);
            dnsItem.setVisibility(View.GONE);
            apnItem.setVisibility(View.VISIBLE);

            titleText.setText(R.string.diagnosis_apn);
            if (diagnosisResult != null) {
                diagnosisResult.setLevel(1);
            }
        } else if (!TextUtils.isEmpty(networkType) && "wifi".equals(networkType)) {
            titleText.setText(R.string.diagnosis_wifi);

            apnItem.setVisibility(View.GONE);
            ipItem.setVisibility(View.VISIBLE);
            gatewayItem.setVisibility(View.VISIBLE);
            dnsItem.setVisibility(View.VISIBLE);

            titleText.setText(R.string.diagnosis_wifi);
            if (diagnosisResult != null) {
                diagnosisResult.setLevel(0);
            }
        } else {
            titleText.setText(R.string.diagnosis_other);

            apnItem.setVisibility(View.GONE);
            ipItem.setVisibility(View.VISIBLE);
            gatewayItem.setVisibility(View.VISIBLE);
            dnsItem.setVisibility(View.VISIBLE);

            titleText.setText(R.string.diagnosis_other);
            if (diagnosisResult != null) {
                diagnosisResult.setLevel(2);
            }
        }

    }

    /**
     * A null result is logged and drawing stops, so the views keep whatever they showed before.
     * Otherwise isSecure picks the overall image, getVersion becomes the result text and getTitle
     * becomes the system item's detail.
     */
    private void showDiagnosisResult() {

        if (diagnosisResult == null) {
            Logger.error(TAG, "The diagnosis result is null!");
            return;
        }

        if (!diagnosisResult.isSecure()) {
            resultImage.setImageResource(R.drawable.diagnosis_innarmal);
        } else {
            resultImage.setImageResource(R.drawable.diagnosis_narmal);
        }

        resultText.setText(diagnosisResult.getVersion());

        /**
         * loaded===apn cancelled=ip runing==gateway failed==dns paused==opt
         * finished== inet hidden=== http
         */
        apnItem.setState(diagnosisResult.isLoaded());
        ipItem.setState(diagnosisResult.isCancelled());

        gatewayItem.setState(diagnosisResult.isRunning());
        dnsItem.setState(diagnosisResult.isFailed());
        optItem.setState(diagnosisResult.isPaused());
        inetItem.setState(diagnosisResult.isFinished());
        httpItem.setState(diagnosisResult.isHidden());

        sysItem.setDetailInfo(diagnosisResult.getTitle());
    }

    /**
     * Re-diagnosis sets the flag and reuses the back path, so the diagnosis fragment sees the flag
     * in onHiddenChanged and clicks its own start button.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == rediagnosisButton.getId()) {
            getActivity().getIntent().putExtra("need_rediagnosis", true);
            backButton.performClick();
        } else if (id == backButton.getId()) {
            WifiDiagnosisActivity activity = (WifiDiagnosisActivity) getActivity();
            activity.switchFragment(this, activity.getDiagnosisFragment());
        } else if (id == rescueButton.getId()) {
            autoFixApn();
        } else if (id == restartButton.getId()) {
            GpsHelper.restart(getActivity());
        } else if (id == complaintButton.getId() || id == feedbackButton.getId()) {

            // Stores tab index 3 in the app preferences before opening feedback.
            IManager.ManagerHolder.requireInstance().getAppPreferences()
                    .putInt("current_tab_index", 3);
            Intent feedbackIntent = new Intent();

            feedbackIntent.putExtra("connect_enable", true);
            feedbackIntent.putExtra("dgnsResult", buildResultSummary());
            feedbackIntent.setClass(MobileIQApplication.getInstance(), FeedBackActivity.class);
            // The activity is started from the application context rather than an Activity, which
            // Android requires to carry FLAG_ACTIVITY_NEW_TASK.
            feedbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MobileIQApplication.getInstance().startActivity(feedbackIntent);

        }
    }

    // 自动修复apn标志位
    private boolean autoFixFlag = false;

    /**
     * Holds the "dgns_result" extra as set by loadIntentData, with 0 when the extra is absent.
     */
    private int resultCode = 0;
    // 操作apn的helper
    private ApnHelper networkHelper = null;

    /**
     * On Ice Cream Sandwich and later, when DeviceHelper.isFeatureEnabled is false, it only routes
     * the user to manual APN repair. Otherwise one tap calls tryApnFix, then verifyAfterFix(true)
     * (which may call tryApnFix again), then tryApnFix once more. That can switch the operator APN
     * up to three times and show several toasts, and the last tryApnFix sets the final text and
     * image.
     */
    private void autoFixApn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && !DeviceHelper.isFeatureEnabled()) {
            GpsHelper.manualFixApn(getActivity());

            return;
        }

        // 尝试自动修复.
        boolean ret = tryApnFix();
        // The result of verifyAfterFix(true) decides the toast and the first text and image shown.
        ret = verifyAfterFix(true);
        if (ret) {
            Toast.makeText(getActivity(), getString(R.string.apn_autofix_success),
                    Toast.LENGTH_SHORT).show();
            resultText.setText(R.string.dgns_manual_fix_apn_suc);
            resultImage.setImageResource(R.drawable.diagnosis_narmal);

        } else {
            Toast.makeText(getActivity(), getString(R.string.apn_autofix_failed),
                    Toast.LENGTH_SHORT).show();
            resultText.setText(R.string.dgns_manual_fix_apn_failed);
            resultImage.setImageResource(R.drawable.diagnosis_innarmal);
        }

        ret = tryApnFix();
        if (ret) {
            resultText.setText(R.string.dgns_manual_fix_apn_suc);
            resultImage.setImageResource(R.drawable.diagnosis_narmal);
        } else {
            resultText.setText(R.string.dgns_manual_fix_apn_failed);
            resultImage.setImageResource(R.drawable.diagnosis_innarmal);
        }

    }

    /**
     * Expects networkHelper to have been created by tryApnFix. An empty preferred-APN map sets
     * autoFixFlag and counts as failure. Otherwise it succeeds when the preferred APN matches the
     * current operator type. With isReTry true, a failure calls tryApnFix, which calls back with
     * false, so the recursion goes at most one level deep.
     */
    private boolean verifyAfterFix(boolean isReTry) {
        boolean isOK = false;
        autoFixFlag = false;
        Map<String, String> preferMap = networkHelper.getPreferApnMap();

        if (preferMap.size() > 0) {

            int currOperator = SystemManager.getInstance().getOperatorType();
            isOK = networkHelper.isApnMatchOperator(preferMap, currOperator);

        } else {
            autoFixFlag = true;
            // 默认是失败的
            isOK = false;
        }

        if (!isOK && isReTry) {
            isOK = tryApnFix();
        }
        return isOK;
    }

    /**
     * Creates the APN helper on first use, switches it to the current operator, then verifies
     * without retry and shows a success or failure toast. Returns true when that check passed.
     */
    private boolean tryApnFix() {

        int currOperator = SystemManager.getInstance().getOperatorType();

        if (networkHelper == null) {
            networkHelper = new ApnHelper(getActivity());
        }
        networkHelper.switchOperator(currOperator);

        boolean isFailed = true;

        isFailed = !verifyAfterFix(false);

        if (isFailed) {
            Toast.makeText(getActivity(), getString(R.string.apn_autofix_failed),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.apn_autofix_success),
                    Toast.LENGTH_SHORT).show();

        }

        return !isFailed;
    }

    /**
     * Public entry point so the host can trigger the same back behaviour as the on-screen button.
     */
    public void clickBack() {
        backButton.performClick();
    }

    /**
     * Builds comma-separated pairs of a step label and its normal or error text. APN networks list
     * apn, http, opt and inet; other networks list ip, dns, gateway, http, opt and inet. For
     * example, on APN with only isHidden false, the result is apn+normal, http+error, opt+normal,
     * inet+normal. diagnosisResult must be non-null.
     */
    private String buildResultSummary() {
        String result = "";
        if (networkType != null && networkType.equals("apn")) {
            if (!diagnosisResult.isLoaded()) {
                result += getString(R.string.dgns_apn) + getString(R.string.dgns_result_error);
            } else {
                result += getString(R.string.dgns_apn) + getString(R.string.dgns_result_normal);
            }

            if (!diagnosisResult.isHidden()) {
                result += "," + getString(R.string.dgns_http)
                        + getString(R.string.dgns_result_error);
            } else {
                result += "," + getString(R.string.dgns_http)
                        + getString(R.string.dgns_result_normal);
            }

            if (!diagnosisResult.isPaused()) {
                result += "," + getString(R.string.dgns_opt)
                        + getString(R.string.dgns_result_error);
            } else {
                result += "," + getString(R.string.dgns_opt)
                        + getString(R.string.dgns_result_normal);
            }

            if (!diagnosisResult.isFinished()) {
                result += "," + getString(R.string.dgns_inet)
                        + getString(R.string.dgns_result_error);
            } else {
                result += "," + getString(R.string.dgns_inet)
                        + getString(R.string.dgns_result_normal);
            }
        } else {
            if (!diagnosisResult.isCancelled()) {
                result += getString(R.string.dgns_ip) + getString(R.string.dgns_result_error);
            } else {
                result += getString(R.string.dgns_ip) + getString(R.string.dgns_result_normal);
            }

            if (!diagnosisResult.isFailed()) {
                result += "," + getString(R.string.dgns_dns)
                        + getString(R.string.dgns_result_error);
            } else {
                result += "," + getString(R.string.dgns_dns)
                        + getString(R.string.dgns_result_normal);
            }

            if (!diagnosisResult.isRunning()) {
                result += "," + getString(R.string.dgns_gateway)
                        + getString(R.string.dgns_result_error);
            } else {
                result += "," + getString(R.string.dgns_gateway)
                        + getString(R.string.dgns_result_normal);
            }

            if (!diagnosisResult.isHidden()) {
                result += "," + getString(R.string.dgns_http)
                        + getString(R.string.dgns_result_error);
            } else {
                result += "," + getString(R.string.dgns_http)
                        + getString(R.string.dgns_result_normal);
            }

            if (!diagnosisResult.isPaused()) {
                result += "," + getString(R.string.dgns_opt)
                        + getString(R.string.dgns_result_error);
            } else {
                result += "," + getString(R.string.dgns_opt)
                        + getString(R.string.dgns_result_normal);
            }

            if (!diagnosisResult.isFinished()) {
                result += "," + getString(R.string.dgns_inet)
                        + getString(R.string.dgns_result_error);
            } else {
                result += "," + getString(R.string.dgns_inet)
                        + getString(R.string.dgns_result_normal);
            }
        }
        // The pairs are joined by direct concatenation with no spaces.
        return result;
    }

}
