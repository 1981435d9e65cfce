/*
 * Runs the network-diagnosis screen and hands its outcome to the result screen. The page title and
 * the local/gateway row follow the current network type, read once when the view is built and
 * again on every connectivity broadcast. The diagnosis button checks the server-supplied
 * "diagnosis" settings and then starts a ProgressAnimationPresenter. That presenter reports back
 * through the ControlView callbacks: setMode drives the button and spinner, setRange fills the
 * three progress bars, onEvent stores the result in the activity's intent extras, and onReady
 * switches to the result fragment. The "need_rediagnosis" intent extra is shared with the result
 * fragment and lets it ask this screen to start again when it is shown.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.app.ModelListener;
import com.calbelix.mobileiq.app.activity.WifiDiagnosisActivity;
import com.calbelix.mobileiq.app.contract2.ViewWithCheck;
import com.calbelix.mobileiq.app.presenter.ProgressAnimationPresenter;
import com.calbelix.mobileiq.app.view.ControlView;
import com.calbelix.mobileiq.bean.SettingsState;
import com.calbelix.mobileiq.resource.AnimationHelper;
import com.calbelix.mobileiq.resource.DeviceHelper;
import com.calbelix.mobileiq.resource.GpsHelper;
import com.calbelix.mobileiq.sdk.IManager;

import org.json.JSONObject;

/**
 * Serves as its own click listener for the back and diagnosis buttons, and as the ControlView the
 * presenter reports to.
 */
public class WifiDiagnosisFragment extends Fragment implements OnClickListener,
                                                               ControlView {
    private static final String TAG = "WifiDiagnosisFragment";
    private View rootView;


    /**
     * Value from DeviceHelper.getNetworkType(), compared against "wifi" and "apn". It starts as ""
     * and is refreshed in initController and by the connectivity receiver.
     */
    private String networkType = "";

    /**
     * Non-null only while the spinner runs (mode 1). Modes 0 and 2, resetDiagnosisUi and onDestroy
     * cancel it and set it back to null.
     */
    private RotateAnimation rotateAnimation = null;
    /**
     * Pending target when onReady arrives while this fragment is not resumed. onResume consumes it
     * and clears it.
     */
    private Fragment resultFragment = null; // 需要切换到的fragment
    // diagnosis controller
    private ViewWithCheck controller;

    private TextView titleText, gatewayText;
    private RelativeLayout diagnosisTitleLayout;
    private Button backButton, diagnosisButton;
    private View localView;
    private ImageView rotateImage;
    private ImageView gatewayImage;
    private ProgressBar localProgress, optProgress, inetProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.rootView = inflater.inflate(R.layout.fragment_diagnosis_test, container, false);
        // initViews must run before initController, because updateTitleForNetwork touches the
        // views that initViews looks up.
        initViews();
        initController();
        return this.rootView;
    }

    /**
     * The presenter receives this fragment as its view, so its callbacks land in setMode,
     * setRange, onStatus, onEvent and onReady.
     */
    private void initController() {
            controller = new ProgressAnimationPresenter(this);

        // Gives the layout the right title and rows before the first connectivity broadcast
        // arrives.
        networkType = DeviceHelper.getNetworkType();
        updateTitleForNetwork(networkType);

    }

    /**
     * Looks up every widget, wires the two buttons to onClick and registers the connectivity
     * receiver. onDestroy unregisters that receiver.
     */
    private void initViews() {

        diagnosisTitleLayout = (RelativeLayout) rootView.findViewById(R.id.diagnosis_title);

        this.localView = rootView.findViewById(R.id.local_view);
        this.gatewayText = (TextView)rootView.findViewById(R.id.txt_gateway);
        titleText = (TextView) rootView.findViewById(R.id.calbelix_tv_title);
        backButton = (Button) rootView.findViewById(R.id.calbelix_btn_back);
        diagnosisButton = (Button) rootView.findViewById(R.id.diagnosis_button);
        rotateImage = (ImageView) rootView.findViewById(R.id.img_rotate);
        gatewayImage = (ImageView) rootView.findViewById(R.id.img_gateway);

        localProgress = (ProgressBar) rootView.findViewById(R.id.pg_localPro);
        optProgress = (ProgressBar) rootView.findViewById(R.id.pg_optpro);
        inetProgress = (ProgressBar) rootView.findViewById(R.id.pg_inetpro);

        // Resources.getColor(int) is the older single-argument form that takes no theme.
        diagnosisTitleLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.diagnosis_bg));

        backButton.setOnClickListener(this);
        diagnosisButton.setOnClickListener(this);

        // 注册 网络的广播监听
        registerNetworkReceiver();
    }

    /**
     * Stops any running spinner and removes the receiver before the fragment is torn down.
     */
    @Override
    public void onDestroy() {
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
        // 注销 网络的广播监听
        unregisterNetworkReceiver();
        super.onDestroy();
    }

    /**
     * 用BroadcastReceiver广播监听 网络 是否有变化
     */
    private IntentFilter intentFilter;
    private BroadcastReceiver networkReceiver;

    /**
     * Registers against the hosting activity with no handler, so onReceive runs on the main thread
     * and can update views directly.
     */
    private void registerNetworkReceiver() {

        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        networkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-reads the network type on each connectivity change. For example, a switch
                // from Wi-Fi to mobile data hides the local row once the type reads "apn".
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
                        .getAction())) {

                    networkType = DeviceHelper.getNetworkType();
                    updateTitleForNetwork(networkType);
                }
            }
        };
        getActivity().registerReceiver(networkReceiver, intentFilter);

    }

    /**
     * Must pair with registerNetworkReceiver, because networkReceiver is only assigned there.
     */
    private void unregisterNetworkReceiver() {
        getActivity().unregisterReceiver(networkReceiver);
    }

    /**
     * Clears the progress UI first, so this screen is idle when the user comes back to it. The
     * switch happens only while resumed; otherwise the target is parked in resultFragment for
     * onResume.
     */
    @Override
    public void onReady() {
        resetDiagnosisUi();
        WifiDiagnosisActivity activity = (WifiDiagnosisActivity) getActivity();
        if (this.isResumed()) {
            activity.switchFragment(this, activity.getResultFragment());
        } else {
            resultFragment = activity.getResultFragment();
        }
    }

    /**
     * Completes a hand-over that onReady deferred, then clears the field so it happens once.
     */
    @Override
    public void onResume() {
        if (resultFragment != null) {
            WifiDiagnosisActivity activity = (WifiDiagnosisActivity) getActivity();
            activity.switchFragment(this, resultFragment);
            resultFragment = null;
        }
        super.onResume();
    }

    /**
     * Puts the button back to its start state, zeroes the secondary progress of all three bars and
     * stops the spinner.
     */
    private void resetDiagnosisUi() {
        diagnosisButton.setText(R.string.dgns_start);
        diagnosisButton.setClickable(true);

        localProgress.setSecondaryProgress(0);
        optProgress.setSecondaryProgress(0);
        inetProgress.setSecondaryProgress(0);
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
    }

    // 每次切换网络切换状态的时候都要修改页标题,以及进度条视图的显示隐藏
    private void updateTitleForNetwork(String networkType) {
        // "wifi" shows the local progress bar, gateway image, local view and gateway text with the
        // Wi-Fi title. "apn" hides those four. Any other value, including "" or null, shows them
        // with the generic title.
        if (!TextUtils.isEmpty(networkType) && "wifi".equals(networkType)) {
            titleText.setText(R.string.diagnosis_wifi);
            localProgress.setVisibility(View.VISIBLE);
            gatewayImage.setVisibility(View.VISIBLE);
            localView.setVisibility(View.VISIBLE);
            gatewayText.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(networkType) && "apn".equals(networkType)) {
            titleText.setText(R.string.diagnosis_apn);
            localProgress.setVisibility(View.GONE);
            gatewayImage.setVisibility(View.GONE);
            localView.setVisibility(View.GONE);
            gatewayText.setVisibility(View.GONE);

        } else {
            titleText.setText(R.string.diagnosis_other);
            localProgress.setVisibility(View.VISIBLE);
            gatewayImage.setVisibility(View.VISIBLE);
            localView.setVisibility(View.VISIBLE);
            gatewayText.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The back button finishes the hosting activity. The diagnosis button validates configuration
     * before it starts the controller.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == backButton.getId()) {
            getActivity().finish();
        } else if (id == diagnosisButton.getId()) {

            // When the environment check fails, the click goes on only if the controller is
            // already animating; otherwise it is ignored.
            if (!IManager.ManagerHolder.requireInstance().validateEnvironment()) {

                if (!controller.isAnimating()) {
                    return;
                }
            }
            // Reads the "diagnosis" object from the server hello for "mobileIq". Both
            // "operatorIps" and "internetIps" must be non-empty. optString yields "" for a missing
            // key, which the length checks reject with a toast.
            JSONObject jb = IManager.ManagerHolder.requireInstance()
                    .getServerSession().getServerHello("mobileIq");
            if (jb != null && jb.has("diagnosis")) {
                JSONObject jdiaobj = jb.optJSONObject("diagnosis");
                String operatorIps = jdiaobj.optString("operatorIps");
                String internetIps = jdiaobj.optString("internetIps");
                if (operatorIps == null || operatorIps.length() <= 0) {
                    Toast.makeText(getActivity(), "请设置运营商地址",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (internetIps == null || internetIps.length() <= 0) {
                    Toast.makeText(getActivity(), "请设置互联网地址",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                // With no diagnosis settings, an available network stops the click with a toast
                // asking for the platform parameters. An unavailable network only shows net_error
                // and still falls through to start.
                if (IManager.ManagerHolder.requireInstance().isNetworkAvailable()) {
                    // 后台诊断参数不完整不启动后台诊断
                    Toast.makeText(getActivity(), "请在平台配置故障诊断参数", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.net_error),
                        Toast.LENGTH_SHORT).show();
            }
            // Clearing the flag after start keeps a pending re-diagnosis request from firing a
            // second time.
            controller.start();
            getActivity().getIntent().putExtra("need_rediagnosis", false);
        }
    }

    /**
     * Mode 0 shows the start label and stops the spinner. Mode 1 shows the stop label and spins
     * rotateImage. Mode 2 shows the stopping label and makes the button unclickable. Any other
     * value changes nothing.
     */
    @Override
    public void setMode(int mode) {
        switch (mode) {
        case 0: {
            if (rotateAnimation != null) {
                rotateAnimation.cancel();
                rotateAnimation = null;
            }
            diagnosisButton.setText(R.string.dgns_start);
            diagnosisButton.setClickable(true);
            break;
        }
        case 1: {
            diagnosisButton.setText(R.string.dgns_stop);
            if (rotateAnimation != null) {
                rotateAnimation.cancel();
            }
            // Cancelling the previous animation first means only one rotation is attached at a
            // time.
            rotateAnimation = AnimationHelper.createRotateAnimation();
            rotateImage.startAnimation(rotateAnimation);
            diagnosisButton.setClickable(true);
            break;
        }
        case 2: {
            if (rotateAnimation != null) {
                rotateAnimation.cancel();
                rotateAnimation = null;
            }
            diagnosisButton.setText(R.string.dgns_stoping);
            diagnosisButton.setClickable(false);
            break;
        }
        }
    }

    /**
     * Part 0 is the local bar, 1 the operator bar and 2 the internet bar; other parts are ignored.
     * The range is applied unchanged, so it is read against each ProgressBar's max.
     */
    @Override
    public void setRange(int part, int range) {
        switch (part) {
        case 0:
            localProgress.setSecondaryProgress(range);
            break;
        case 1:
            optProgress.setSecondaryProgress(range);
            break;
        case 2:
            inetProgress.setSecondaryProgress(range);
            break;
        }
    }

    /**
     * Only part 1 reaches GpsHelper; the message text is not used here.
     */
    @Override
    public void onStatus(int part, String message) {
        if(part == 1){
            GpsHelper.onDiagnosisEvent(getActivity());
        }
    }

    /**
     * No-op implementation of the ControlView callback.
     */
    @Override
    public void onResult(final ModelListener.ResultCallback callback, int requestId,
            Bundle requestArguments) {
    }

    /**
     * Always returns null, so the presenter gets no action result from this view.
     */
    @Override
    public Object onAction(int type, Bundle data) {
        return null;
    }

    /**
     * Stores the SettingsState under "result_data" and the "dgns_result" int (0 if absent) in the
     * activity intent, where the result fragment's loadIntentData reads them. The button stays
     * disabled on the wait label until onReady resets it.
     */
    @Override
    public void onEvent(Bundle result) {
        if(result == null){
            return;
        }

        SettingsState grr = (SettingsState) result
                .getSerializable("diagnosis_result");
        if (grr != null) {
            diagnosisButton.setText(R.string.dgns_wait);
            diagnosisButton.setClickable(false);

            Intent i = getActivity().getIntent();
            i.putExtra("result_data", grr);
            i.putExtra("dgns_result", result.getInt("dgns_result", 0));
        }
    }



    @Override
    public void showToast(final String toast) {
        Toast.makeText(getActivity(), toast,
                Toast.LENGTH_SHORT).show();

    }

    /**
     * When shown again, reads and clears "need_rediagnosis" before clicking, so one request from
     * the result screen causes exactly one restart.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            boolean needRedialogsis = getActivity().getIntent().getBooleanExtra(
                    "need_rediagnosis", false);
            getActivity().getIntent().putExtra("need_rediagnosis", false);

            if (needRedialogsis) {
                diagnosisButton.performClick();
            }
        }
    }

    /**
     * With the "isSystemBackgroundTest" setting on and a diagnosis running, the controller is
     * refreshed and dropped, leaving the test to go on in the background. Otherwise it is stopped.
     * In both cases the back click then finishes the activity.
     */
    public void stopAndExit() {

        boolean isSystemBackgroundTest = IManager.ManagerHolder.requireInstance()
                .getSettings().getBoolean("isSystemBackgroundTest", false);
        if (controller != null) {
            if (isSystemBackgroundTest && controller.isAnimating()) {
                showToast(getString(R.string.alert_testing_in_background));
                controller.refresh();
                controller = null;
            } else {
                controller.stop();
            }
        }
        backButton.performClick();

    }

    /**
     * No-op implementation of the ControlView callback.
     */
    @Override
    public void setSpeed(int speed) {

    }

}
