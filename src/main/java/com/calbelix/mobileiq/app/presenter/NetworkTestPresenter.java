/*
 * Runs network tests through a model, shows progress against a timeout, sorts result strings into
 * per-kind queues and exports them. toggleTest starts a test or stops a running one, and the
 * running flag gates every model message and result. When the model reports a start (result 3), a
 * runnable on the presenter's handler updates progress each second until completion (result 5)
 * removes it or the time runs out, in which case it stops the model itself. Result strings arrive
 * as message 5, and exportResults hands the key-to-queue map to the model. If the view detaches
 * mid-run, restoreState replays the state to the next view.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.calbelix.common.ResourceLoader;
import com.calbelix.mobileiq.app.contract.MapModel;
import com.calbelix.mobileiq.app.model.ProfessionalTestModel;
import com.calbelix.mobileiq.app.contract2.ViewWithMap;
import com.calbelix.mobileiq.app.view.ProfessionalTestView;
import com.calbelix.mobileiq.constants.NetworkTestKeys;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.util.CommonUtils2;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class NetworkTestPresenter extends BasePresenter<ProfessionalTestView, MapModel> implements
        ViewWithMap, NetworkTestKeys {

    private boolean running = false;

    /**
     * Divisor for the elapsed value from nanoTimeMicros when computing percent progress; onResult
     * replaces it with the model's reported timeout plus 20 percent.
     */
    private long timeoutMillis = 10000;
    private long startMicros = 0;

    private Queue<String> httpResults = new LinkedList<String>();
    private Queue<String> traceResults = new LinkedList<String>();
    private Queue<String> pingResults = new LinkedList<String>();
    private Queue<String> dnsResults = new LinkedList<String>();

    /**
     * Holds the same queue instances as the fields above, so results offered later appear in the
     * export map without being put again.
     */
    private Map<String, Queue<String>> resultsByKey = new HashMap<String, Queue<String>>();

    private int testType = -1;
    private String webSite = "";

    private Map<String, Object> extras;

    /**
     * Set when the view is detached while a test runs; restoreState consumes it once.
     */
    private boolean pendingRestore;

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDestroyed())
                return;
            // A value of 0 or below would divide by zero below; returning here also ends the
            // ticking without rescheduling.
            if (timeoutMillis <= 0)
                return;
            long elapsedMicros = CommonUtils2.nanoTimeMicros() - startMicros;
            // With timeoutMillis at 12000000 and 6000000 elapsed, progress is 6000000 * 100 /
            // 12000000 = 50.
            int progress = (int) (elapsedMicros * 100 / timeoutMillis);
            // Exactly 100 is not yet a timeout; only values above it are.
            boolean timeout = progress > 100;
            ProfessionalTestView networkTestView = getView();
            if (networkTestView != null)
                networkTestView.onProgress(timeout ? 100 : progress);
            if (!timeout && running) {
                getHandler().postDelayed(this, 1000);
            } else {
                running = false;
                getModel().stop();
                if (networkTestView != null) {
                    networkTestView.onProgress(timeout ? 100 : progress);
                    networkTestView.onTestStop();
                    networkTestView.showToast(ResourceLoader.getString("test_timeout"));
                }
            }
        }
    };

    public NetworkTestPresenter(ProfessionalTestView networkTestView) {
        this(networkTestView, true);
    }

    public NetworkTestPresenter(ProfessionalTestView view, boolean autoAttach) {
        super(view, new ProfessionalTestModel(), autoAttach);
        resultsByKey.put("key_http_test_results", httpResults);
        resultsByKey.put("key_trace_test_results", traceResults);
        resultsByKey.put("key_ping_test_results", pingResults);
        resultsByKey.put("key_dns_test_results", dnsResults);
    }

    @Override
    public void cancelTest() {
        getModel().loadConfig();
    }

    @Override
    public void toggleTest(int testType, String webSite, Map<String, Object> extras) {
        this.testType = testType;
        this.webSite = webSite;
        this.extras = extras;
        // testType, webSite and extras are stored before this check, so restoreState reports them
        // even when no test started.
        IManager PhoneMgr = IManager.ManagerHolder.requireInstance();
        if (!PhoneMgr.isNetworkAvailable()) {
            ProfessionalTestView networkTestView = getView();
            if (networkTestView != null)
                networkTestView.onExportResult(1);
            return;
        }
        if (running) {
            getModel().stop();
            ProfessionalTestView networkTestView = getView();
            if (networkTestView != null)
                networkTestView.onTestStop();
            getHandler().removeCallbacks(timeoutRunnable);
            running = false;
        } else {
            // An empty site starts nothing and reports nothing; running stays false.
            if (TextUtils.isEmpty(webSite))
                return;
            running = true;
            ProfessionalTestView networkTestView = getView();
            if (networkTestView != null)
                networkTestView.onTestStart();
            // Progress tracking does not start here but only once the model answers with result 3.
            getModel().startTest(testType, webSite, extras);
        }
    }

    @Override
    public void exportResults() {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {// storage media is not mounted
            ProfessionalTestView networkTestView = getView();
            if (networkTestView != null)
                networkTestView.onExportResult(3);
        } else {
            // Export code 3 means storage is not mounted and 4 means all four queues are empty;
            // only otherwise is the model asked to export.
            if (httpResults.isEmpty() && traceResults.isEmpty() &&
                    pingResults.isEmpty() && dnsResults.isEmpty()) {
                ProfessionalTestView networkTestView = getView();
                if (networkTestView != null)
                    networkTestView.onExportResult(4);
            } else {
                getModel().exportResults(resultsByKey);
            }
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void attachView(ProfessionalTestView networkTestView) {
        super.attachView(networkTestView);
        // A null view while running means the screen went away mid-test, so its state must be
        // replayed on the next attach.
        if (networkTestView == null && running)
            pendingRestore = true;
    }

    @Override
    public void restoreState(Map<String, Object> outState) {
        // Extras are copied whether or not a view is attached.
        if (extras != null)
            outState.putAll(extras);
        ProfessionalTestView networkTestView = getView();
        if (networkTestView != null) {
            if (pendingRestore) {
                pendingRestore = false;
                Bundle bundle = new Bundle();
                bundle.putInt("key_restore_status_test_type", testType);
                bundle.putString("key_restore_status_test_web_site", webSite);
                bundle.putBoolean("key_restore_status_test_running", running);
                bundle.putBoolean("key_restore_status", true);
                networkTestView.onEvent(bundle);
                // If the test ended while the view was detached, completion is replayed as well.
                if (!running)
                    networkTestView.onTestComplete();
            }
        }
    }

    @Override
    protected void onMessage(final int what, Bundle bundle) {
        // The base handling runs even when no test is running; only result recording is gated.
        super.onMessage(what, bundle);
        if (!running)
            return;
        switch (what) {
            case 5:
                recordResult(bundle);
                break;
        }
    }

    private void recordResult(Bundle bundle) {
        String result = bundle.getString("key_test_result");
        // Type 11 goes to http, 1 to ping, 5 to dns and 10 to trace; any other type is dropped.
        switch (bundle.getInt("key_test_type")) {
            case 11:
                httpResults.offer(result);
                break;
            case 1:
                pingResults.offer(result);
                break;
            case 5:
                dnsResults.offer(result);
                break;
            case 10:
                traceResults.offer(result);
                break;
        }
    }

    @Override
    protected void onResult(int what, Bundle bundle) {
        if (!running)
            return;
        switch (what) {
            // test started: track progress against the reported timeout
            case 3:
                // A reported timeout of 10000000 (also the default) gives 12000000.
                timeoutMillis = (long) (bundle.getLong("key_test_time_out", 10000000) * 1.2);
                startMicros = CommonUtils2.nanoTimeMicros();
                // Posted without delay, so the first progress update follows right after the
                // start.
                getHandler().post(timeoutRunnable);
                break;
            // test finished
            case 5:
                running = false;
                // Removing the runnable first keeps a pending tick from stopping the model and
                // showing the timeout toast after completion.
                getHandler().removeCallbacks(timeoutRunnable);
                ProfessionalTestView networkTestView = getView();
                if (networkTestView != null) {
                    networkTestView.onEvent(bundle);
                    networkTestView.onTestComplete();
                }
                break;
        }
    }

    @Override
    protected void onFinished(int what, Bundle bundle) {
        // Not gated by running, so export completion (6) and event 0 reach the view after a test
        // has ended.
        switch (what) {
            // export finished
            case 6:
                ProfessionalTestView networkTestView = getView();
                if (networkTestView != null)
                    networkTestView.showMessage(bundle.getString("key_export_test_result"));
                break;
            case 0:
                networkTestView = getView();
                if (networkTestView != null)
                    networkTestView.onEvent(bundle);
                break;
        }
    }

}
