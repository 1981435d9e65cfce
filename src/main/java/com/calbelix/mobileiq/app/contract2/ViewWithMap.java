package com.calbelix.mobileiq.app.contract2;

import com.calbelix.mobileiq.app.view.ProfessionalTestView;

import java.util.Map;

/**
 * toggleTest starts or stops a typed test of a host; isRunning reflects it.
 */
public interface ViewWithMap extends BaseView {
    void cancelTest();
    void toggleTest(int type, String token, Map<String, Object> params);
    void attachView(ProfessionalTestView listener);
    void restoreState(Map<String, Object> data);
    void exportResults();

    boolean isRunning();
}
