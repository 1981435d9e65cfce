package com.calbelix.mobileiq.app.contract2;

import android.os.Bundle;

import com.calbelix.mobileiq.app.view.DiagnoseView;

/**
 * Attaches a DiagnoseView object, which is different
 * from {@link ViewWithStatus}
 */
public interface ViewWithStatusAlt extends BaseView {
    void cancelTest();
    void onReportResult(int type, long arg);
    /**
     * Declares the methods of ViewWithStatus with a different attachView parameter type and
     * saveData in place of onDataUpdated, so neither interface extends the other.
     */
    void attachView(DiagnoseView progress);
    void startTest(Bundle params);

    boolean isTesting();

    void setPendingResult(Bundle outState);
    void saveData(Bundle data);

    Bundle takePendingResult();
}
