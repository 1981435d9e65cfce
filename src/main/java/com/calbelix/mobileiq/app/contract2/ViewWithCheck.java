package com.calbelix.mobileiq.app.contract2;

import com.calbelix.mobileiq.constants.DiagnosisKeys;

/**
 * This interface extends {@link BaseView} with methods to check whether
 * the operations are finished.
 */
public interface ViewWithCheck extends BaseView, DiagnosisKeys {
    void start();
    /**
     * Also inherits the DiagnosisKeys constants; isAnimating reports whether the work is still running.
     */
    boolean isAnimating();

    void refresh();

    void stop();
}
