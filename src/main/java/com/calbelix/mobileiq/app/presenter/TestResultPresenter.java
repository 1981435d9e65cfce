package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;

import com.calbelix.mobileiq.app.contract.StateModel;
import com.calbelix.mobileiq.app.model.VideoTestModel;
import com.calbelix.mobileiq.app.contract2.ViewWithFlag;
import com.calbelix.mobileiq.app.view.SpeedView;
import com.calbelix.mobileiq.constants.RestoreTestKeys;
import com.calbelix.mobileiq.sdk.IManager;

/**
 * Tracks a test with running and awaitingResult. A result reaches the view through onResult code
 * 5, and at most one follow-up arrives through onNotify code 9.
 */
public class TestResultPresenter extends BasePresenter<SpeedView, StateModel> implements ViewWithFlag,
        RestoreTestKeys {

    private boolean running = false;
    private boolean awaitingResult = false;

    /**
     * Instantiates a new TestResultPresenter.
     *
     * @param sb the view to drive
     */
    public TestResultPresenter(SpeedView sb) {
        super(sb, new VideoTestModel());
        // A stored last result marks the test as running and is shown at once.
        Bundle args = getModel().restoreTestStatus();
        if (args != null) {
            running = true;
            getView().onEvent(args);
        }
    }

    @Override
    public void start() {
        // Clears any pending follow-up and stops a run in progress. A restart happens only when
        // the manager is connected; otherwise the view gets level 8.
        awaitingResult = false;
        if (running) {
            running = false;
            getModel().stopTest();
        }

        if (IManager.ManagerHolder.requireInstance().isConnected()) {
            getModel().requestStart();
        } else {
            getView().setLevel(8);
        }
    }

    @Override
    public void stop() {
        awaitingResult = false;
        StateModel model = getModel();
        if (model != null) {
            model.stopTest();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void refresh() {
        if (getModel() != null) {
            getModel().saveTestStatus();
        }
    }

    /**
     * Notify the presenter of a new response or event.
     *
     * @param productCode the indicator of a response or event.
     * @param data        the data which could be used to refresh the view.
     */
    @Override
    protected void onNotify(int productCode, Bundle data) {
        switch (productCode) {
            case 3:
                // Codes 3 and 4 call the view only when running actually changes, so repeats are
                // ignored.
                if (!running) {
                    running = true;
                    getView().onComplete();
                }
                break;

            case 4:
                if (running) {
                    running = false;
                    getView().onStarted();
                }
                break;

            case 9:
                // Only the first code 9 after a code 5 result updates the view.
                if (awaitingResult) {
                    awaitingResult = false;
                    getView().onEvent(data);
                }

                break;

            default:
                break;
        }
    }

    /**
     * deal with error response from data port
     * @param responseCode the indicator of a response
     * @param data the data which could be used to refresh the view.
     */
    @Override
    protected void onFinished(int responseCode, Bundle data){
        switch (responseCode) {
            case 2:
                // Code 2 sets level 2 only if a test was running.
                if (running) {
                    running = false;
                    getView().setLevel(2);
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onResult(int responseCode, Bundle data) {
        switch (responseCode) {
            case 5:
                // The waiting flag lets a result through even when not running. data must not be
                // null here.
                if (running || data.getBoolean("key_test_waiting_for_last_result", false)) {
                    running = false;
                    awaitingResult = true;
                    getView().onEvent(data);
                }
                break;

            default:
                break;
        }
    }
}
