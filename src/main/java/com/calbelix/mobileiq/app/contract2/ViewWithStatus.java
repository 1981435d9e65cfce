package com.calbelix.mobileiq.app.contract2;

import android.os.Bundle;

import com.calbelix.mobileiq.app.view.ProgressView;

/**
 * A status contract that attaches a ProgressView; results wait in a Bundle while no view
 * is attached.
 */
public interface ViewWithStatus extends BaseView {
    void cancelTest();
    void onReportResult(int type, long arg);
    void attachView(ProgressView progress);
    void startTest(Bundle params);

    boolean isTesting();

    void setPendingResult(Bundle outState);
    void onDataUpdated(Bundle data);

    Bundle takePendingResult();

}
