package com.calbelix.mobileiq.app.contract2;

import com.calbelix.mobileiq.constants.DiagnosisKeys;

/**
 * This interface extends {@link BaseView} with methods to check whether
 * the operations are finished.
 */
public interface ViewWithCheck extends BaseView, DiagnosisKeys {
    void start();
    /**
     * Also inherits the DiagnosisKeys constants; isDone reports whether the work has finished.
     */
    boolean isDone();

    void reset();
}
