/*
 * Start, stop and refresh contract, with isRunning reporting the current state.
 */
package com.calbelix.mobileiq.app.contract2;

public interface ViewWithFlag extends BaseView {
    void start();
    void stop();

    boolean isRunning();

    void refresh();
}
