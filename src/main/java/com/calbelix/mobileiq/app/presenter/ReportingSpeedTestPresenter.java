/*
 * Runs a speed test for a DiagnoseView through a SpeedTestController and tracks idle, transitional
 * or running in testState. From idle, startTest checks connectivity and network type, then
 * cancelTest launches the model with the stored parameters; while running, startTest asks the
 * model to stop. onResult, onError and onFinished only turn model codes into handler messages, so
 * state changes and view updates happen in handleMessage2. sendResult passes events to the view,
 * or into a pending bundle while detached.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;
import android.os.Message;

import com.calbelix.common.ResourceLoader;
import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.app.contract.JsonModel;
import com.calbelix.mobileiq.app.model.SpeedTestController;
import com.calbelix.mobileiq.app.contract2.ViewWithStatusAlt;
import com.calbelix.mobileiq.app.view.DiagnoseView;
import com.calbelix.mobileiq.constants.SpeedTestKeys;
import com.calbelix.mobileiq.resource.DeviceHelper;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportingSpeedTestPresenter extends BasePresenter<DiagnoseView, JsonModel> implements ViewWithStatusAlt, SpeedTestKeys {

    private static final String TAG = "SpeedTestPresenter";

    // 0: idle, 1: starting or stopping, 2: running
    private int testState = 0;
    /**
     * Parameters of the last started run; message 9 reuses them to start again.
     */
    private Bundle testParams;

    public ReportingSpeedTestPresenter(DiagnoseView view, boolean retainState) {
        super(view, new SpeedTestController(), retainState);
    }

    public ReportingSpeedTestPresenter(DiagnoseView view) {
        this(view, true);
    }

    @Override
    protected void onResult(int productCode, Bundle data) {
        // Each product code becomes a handler message, carrying the bundle as obj except for code
        // 3; unlisted codes are dropped. For example, product 11 becomes message 10, which holds
        // the report outcome.
        switch (productCode) {
            case 3:
                getHandler().sendEmptyMessage(11);
                break;
            case 5:
                Message.obtain(getHandler(), 8, data).sendToTarget();
                break;
            case 6:
                Message.obtain(getHandler(), 9, data).sendToTarget();
                break;
            case 11:
                Message.obtain(getHandler(), 10, data).sendToTarget();
                break;
            case 12:
                Message.obtain(getHandler(), 5, data).sendToTarget();
                break;
            case 16:
                Message.obtain(getHandler(), 16, data).sendToTarget();
                break;
            case 17:
                Message.obtain(getHandler(), 17, data).sendToTarget();
                break;
            case 18:
                Message.obtain(getHandler(), 18, data).sendToTarget();
                break;
        }
    }

    @Override
    protected void onError(int responseCode, Bundle data) {
        // Every error resets the view through message 4, whatever the response code.
        getHandler().sendEmptyMessage(4);
    }

    @Override
    protected void onFinished(int responseCode, Bundle data) {
        if (isDestroyed()) {
            return;
        }

        // The model is stopped before the switch, so codes other than 1, 3 and 13 end its run but
        // leave testState unchanged.
        getModel().stop();

        switch (responseCode) {
            case 1:
                getHandler().sendEmptyMessage(2);
                break;

            case 3:
                getHandler().sendEmptyMessage(3);
                break;

            case 13:
                getHandler().sendEmptyMessage(7);
        }
    }

    /**
     * Starts a run: marks the state transitional, resets the view, publishes a cancel_test status,
     * calls the model with testParams, then publishes running status and marks the state running.
     */
    @Override
    public void cancelTest() {
        if (isDestroyed()) {
            return;
        }

        DiagnoseView view = getView();

        testState = 1;
        if (view != null) {
            view.resetTestView();
        }

        // report operation to present most current progress
        Bundle bundle = new Bundle();
        // set text
        bundle.putString("key_test_status_desc", ResourceLoader.getString("cancel_test"));
        bundle.putBoolean("key_update_test_status", true);
        bundle.putInt("key_test_status", 1);
        sendResult(bundle);

        // send test request
        getModel().start(testParams);

        // report operation to present most current progress
        bundle.putInt("key_test_status", 2);
        // clear data
        bundle.putBoolean("key_update_test_progress", true);
        // The same bundle is reused, so this second event still carries the cancel_test text, now
        // with status 2 and progress 0.
        bundle.putInt("key_test_progress", 0);
        sendResult(bundle);

        testState = 2;
    }

    @Override
    public boolean isTesting() {
        // Both the transitional and the running state count as testing.
        return testState != 0;
    }

    private boolean hasPendingResult;
    private Bundle pendingResult;

    @Override
    public void attachView(DiagnoseView view) {
        setView(view);
        // Only the flag is raised; sendResult keeps events only once setPendingResult has also
        // supplied a bundle.
        if (view == null && isTesting()) {
            hasPendingResult = true;
        }
    }

    @Override
    public Bundle takePendingResult() {
        // Returns the collected bundle, possibly null, and stops collecting until setPendingResult
        // is called again.
        Bundle bundle = pendingResult;
        pendingResult = null;
        hasPendingResult = false;
        return bundle;
    }

    @Override
    public void setPendingResult(Bundle bundle) {
        hasPendingResult = true;
        if (bundle != null) {
            pendingResult = bundle;
        } else {
            pendingResult = new Bundle();
        }
    }

    @Override
    public void onReportResult(int result, long reportId) {
        DiagnoseView view = getView();
        JsonModel model = getModel();

        // A negative report id ends the test and offers a retry, whatever the result code.
        if (reportId < 0) {
            testState = 0;
            if (view != null) {
                view.onRetry();
            }
            if (Logger.enabled) Logger.debug(TAG, "failed report id can't less than 0!");
            return;
        }

        // Results 0 and 1 end the test and offer a retry, and 0 also hands the failed report to
        // the model. Result 2 only hands it over and keeps testState.
        switch (result) {
            case 0:
                testState = 0;
                if (view != null) {
                    view.onRetry();
                }
                if (model != null) {
                    model.handleFailedReport(result, reportId);
                }
                break;

            case 1:
                testState = 0;
                if (view != null) {
                    view.onRetry();
                }
                break;

            case 2:
                if (model != null) {
                    model.handleFailedReport(result, reportId);
                }
                break;
        }
    }

    @Override
    public void startTest(Bundle params) {
        if (isDestroyed()) {
            return;
        }

        // Works as a toggle: idle starts, transitional ignores repeated calls, running requests a
        // stop.
        switch (testState) {
            case 0:
                // Without a connection, message 2 keeps the state idle and shows progress 0.
                if (!IManager.ManagerHolder.requireInstance().isConnected()) {
                    getHandler().sendEmptyMessage(2);
                    return;
                }

                // On the apn network type no test starts; the view gets progress 4 instead.
                if ("apn".equals(DeviceHelper.getNetworkType())) {
                    DiagnoseView view = getView();
                    if (view != null) {
                        view.setProgress(4);
                    }
                    return;
                }

                testParams = params;
                cancelTest();
                break;

            case 1:
                // ignore;
                break;

            case 2:
                // The state stays transitional until a finish, error or cancel message from the
                // model sets it to 0.
                testState = 1;

                // start to cancel task
                Bundle bundle = new Bundle();
                bundle.putBoolean("key_update_test_status", true);

                // set text
                bundle.putString("key_test_status_desc", ResourceLoader.getString("canceling_test"));
                bundle.putInt("key_test_status", 1);
                sendResult(bundle);

                // send cancel request
                getModel().stop();
                testParams = null;
                break;
        }
    }

    @Override
    protected void handleMessage2(Message msg) {
        if (isDestroyed()) {
            return;
        }

        DiagnoseView view = getView();
        // Every code that ends a test sets testState to 0 even with no view attached, so startTest
        // accepts a new run afterwards.
        switch (msg.what) {
            case 2:
                testState = 0;
                if (view != null) {
                    view.setProgress(0);
                }
                break;

            case 3:
                testState = 0;
                if (view != null) {
                    view.setProgress(1);
                }
                break;

            case 4:
                testState = 0;
                if (view != null) {
                    view.resetTestView();
                }
                break;

            case 5:
                sendResult((Bundle) msg.obj);
                break;

            case 7:
                testState = 0;
                if (view != null) {
                    view.resetTestView();
                }
                break;

            case 8:
                testState = 0;
                sendResult((Bundle) msg.obj);
                if (view != null) {
                    view.setProgress(2);
                }
                break;

            case 9:
                testState = 0;
                sendResult((Bundle) msg.obj);
                if (view != null) {
                    view.resetTestView();
                    view.onStatus(6, (String) null);
                }
                // With testState now 0, this starts a new run with the stored parameters if the
                // connection and network checks pass; after a stop request those parameters are
                // null.
                startTest(testParams);
                break;

            case 10:
                Bundle params = (Bundle) msg.obj;
                boolean success = params.getBoolean("report_result_success", false);
                long reportId = params.getLong("failed_report_id", -1L);
                // A failed report with an id of 0 or more leaves testState unchanged until
                // onReportResult settles it.
                if (success || reportId < 0) {
                    testState = 0;
                    if (view != null) {
                        view.onRetry();
                        // The Wi-Fi link speed is added under key_connect_speed before the view
                        // receives the JSON; a JSONException is only printed.
                        JSONObject json = getModel().getResultJson();
                        try {
                            json.put("key_connect_speed",
                                    SystemManager.getInstance().ensureWifiManager().getConnectionInfo().getLinkSpeed());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Logger.error("zhangsan","发送的返回数据"+params.toString());
                        view.onJsonLoaded(json);
                    }
                }
                // The report bundle is forwarded in both branches.
                sendResult(params);
                break;

            case 11:
                testState = 0;
                if (view != null) {
                    view.onTestCancelled();
                }
                break;

            case 16:
                if (view != null) {
                    view.setProgress(16);
                }
                break;

            case 17:
                if (view != null) {
                    view.setProgress(17);
                }
                break;

            case 18:
                sendResult((Bundle) msg.obj);
                break;
        }
    }

    /**
     * An event is dropped when no view is attached and collecting is off or has no bundle.
     */
    private void sendResult(Bundle args) {
        DiagnoseView view = getView();

        if (view != null) {
            view.onEvent(args);
        } else if (hasPendingResult && pendingResult != null) {
            pendingResult.putAll(args);
        }
    }

    @Override
    public void saveData(Bundle params) {
        getModel().setExtras(params);
    }
}
