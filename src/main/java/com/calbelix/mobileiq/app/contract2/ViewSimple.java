/*
 * Contract for a presenter driven only by paired start and stop calls.
 */
package com.calbelix.mobileiq.app.contract2;

public interface ViewSimple extends BaseView {
    void start();
    void stop();
}
