package com.calbelix.mobileiq.app.contract2;

import com.calbelix.mobileiq.app.view.ReportView;

import java.util.Map;

/**
 * report sends typed parameters under a token; isRunning reflects start and stop.
 */
public interface ViewWithMap extends BaseView {
    void start();
    void report(int type, String token, Map<String, Object> params);
    void setListener(ReportView listener);
    void setData(Map<String, Object> data);
    void stop();

    boolean isRunning();
}
