/*
 * Runs a speed test for a ProgressView through a SpeedTestController, with testState moving
 * between idle, transitional and running. startTest checks connectivity and the apn network type
 * from idle before cancelTest launches the model. While running, startTest asks the model to stop.
 * Model callbacks only post handler messages, and handleMessage2 applies the state changes and
 * view updates. While no view is attached, sendResult can merge events into a pending bundle that
 * takePendingResult later hands over.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;
import android.os.Message;

import com.calbelix.common.ResourceLoader;
import com.calbelix.mobileiq.app.contract.JsonModel;
import com.calbelix.mobileiq.app.model.SpeedTestController;
import com.calbelix.mobileiq.app.contract2.ViewWithStatus;
import com.calbelix.mobileiq.app.view.ProgressView;
import com.calbelix.mobileiq.constants.SpeedTestKeys;
import com.calbelix.mobileiq.resource.DeviceHelper;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.util.Logger;

public class SpeedTestPresenter extends BasePresenter<ProgressView, JsonModel> implements ViewWithStatus, SpeedTestKeys {

    private static final String TAG = "SpeedTestPresenter";

    // 0: idle, 1: starting or stopping, 2: running
    private int testState = 0;
    /**
     * Stored by startTest and reused when message 9 restarts a run.
     */
    private Bundle testParams;

    public SpeedTestPresenter(ProgressView view, boolean retainState) {
        super(view, new SpeedTestController(), retainState);
    }

    public SpeedTestPresenter(ProgressView view) {
        this(view, true);
    }

    @Override
    protected void onResult(int productCode, Bundle data) {
        // Codes map to handler messages with the data bundle as obj, except code 3, which sends an
        // empty message 11; for example, product 12 becomes message 5, a plain progress event.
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

    /**
     * Progress reaches this presenter only through onResult.
     */
    @Override
    public void onDataUpdated(Bundle data) {
        // ignore
    }

    @Override
    protected void onError(int responseCode, Bundle data) {
        getHandler().sendEmptyMessage(4);
    }

    @Override
    protected void onFinished(int responseCode, Bundle data) {
        if (isDestroyed()) {
            return;
        }

        // Stopping comes first, so any response code ends the model's run, but only 1, 3 and 13
        // post a message that resets testState.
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
     * Starts a run despite the name: sets the transitional state, calls onBegin, reports status 1
     * with the cancel_test text, then starts the model with testParams. It then reports status 2
     * with progress 0 and finally sets the running state.
     */
    @Override
    public void cancelTest() {
        if (isDestroyed()) {
            return;
        }

        ProgressView view = getView();

        testState = 1;
        if (view != null) {
            view.onBegin();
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
        // This second event reuses the first bundle, so it still holds the status description and
        // update flag.
        bundle.putInt("key_test_progress", 0);
        sendResult(bundle);

        testState = 2;
    }

    @Override
    public boolean isTesting() {
        return testState != 0;
    }

    private boolean hasPendingResult;
    private Bundle pendingResult;

    @Override
    public void attachView(ProgressView view) {
        setView(view);
        // A detach during a test enables collecting, but events are merged only once
        // setPendingResult provides a bundle.
        if (view == null && isTesting()) {
            hasPendingResult = true;
        }
    }

    @Override
    public Bundle takePendingResult() {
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
            // Null still enables collecting, into an empty bundle.
            pendingResult = new Bundle();
        }
    }

    @Override
    public void onReportResult(int result, long reportId) {
        ProgressView view = getView();
        JsonModel model = getModel();

        // A negative id is final: the test goes idle and the view reports failure.
        if (reportId < 0) {
            testState = 0;
            if (view != null) {
                view.onFail();
            }
            if (Logger.enabled) Logger.debug(TAG, "failed report id can't less than 0!");
            return;
        }

        // For results 0 and 1 the test goes idle and onFail runs, and result 0 also passes the
        // report to the model. Result 2 leaves testState unchanged for a later callback.
        switch (result) {
            case 0:
                testState = 0;
                if (view != null) {
                    view.onFail();
                }
                if (model != null) {
                    model.handleFailedReport(result, reportId);
                }
                break;

            case 1:
                testState = 0;
                if (view != null) {
                    view.onFail();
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

        // State 1 ignores calls, so repeated taps during a start or stop do nothing.
        switch (testState) {
            case 0:
                if (!IManager.ManagerHolder.requireInstance().isConnected()) {
                    getHandler().sendEmptyMessage(2);
                    return;
                }

                // The apn network type blocks the test and shows step 4.
                if ("apn".equals(DeviceHelper.getNetworkType())) {
                    ProgressView view = getView();
                    if (view != null) {
                        view.setStep(4);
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
                // Back to transitional until the model's cancel or finish message arrives.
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
                // A restart by message 9 after this point passes null parameters.
                testParams = null;
                break;
        }
    }

    @Override
    protected void handleMessage2(Message msg) {
        if (isDestroyed()) {
            return;
        }

        ProgressView view = getView();
        // Codes 2, 3, 4, 7, 8, 9 and 11 reset testState before calling the view; 5, 16, 17 and 18
        // only update it.
        switch (msg.what) {
            case 2:
                testState = 0;
                if (view != null) {
                    view.setStep(0);
                }
                break;

            case 3:
                testState = 0;
                if (view != null) {
                    view.setStep(1);
                }
                break;

            case 4:
                testState = 0;
                if (view != null) {
                    view.onBegin();
                }
                break;

            case 5:
                sendResult((Bundle) msg.obj);
                break;

            case 7:
                testState = 0;
                if (view != null) {
                    view.onBegin();
                }
                break;

            case 8:
                testState = 0;
                sendResult((Bundle) msg.obj);
                if (view != null) {
                    view.setStep(2);
                }
                break;

            case 9:
                testState = 0;
                sendResult((Bundle) msg.obj);
                if (view != null) {
                    view.onBegin();
                    view.onStatus(6, (String) null);
                }
                // testState was reset just above, so startTest takes the idle path and may begin a
                // new run.
                startTest(testParams);
                break;

            case 10:
                Bundle params = (Bundle) msg.obj;
                boolean success = params.getBoolean("report_result_success", false);
                long reportId = params.getLong("failed_report_id", -1L);
                // Only a success or a missing failed-report id ends the test here; otherwise
                // onReportResult decides.
                if (success || reportId < 0) {
                    testState = 0;
                    if (view != null) {
                        view.onFail();
                    }
                }
                sendResult(params);
                break;

            case 11:
                testState = 0;
                if (view != null) {
                    view.onFinish();
                }
                break;

            // Codes 16 and 17 are passed through as steps; their bundles are ignored.
            case 16:
                if (view != null) {
                    view.setStep(16);
                }
                break;

            case 17:
                if (view != null) {
                    view.setStep(17);
                }
                break;

            case 18:
                sendResult((Bundle) msg.obj);
                break;
        }
    }

    /**
     * Without a view and without an enabled pending bundle, the event is lost.
     */
    private void sendResult(Bundle args) {
        ProgressView view = getView();

        if (view != null) {
            view.onEvent(args);
        } else if (hasPendingResult && pendingResult != null) {
            pendingResult.putAll(args);
        }
    }
}
