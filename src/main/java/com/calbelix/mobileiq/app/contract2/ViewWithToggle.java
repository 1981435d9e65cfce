/*
 * Contract pairing start with reset, which takes a single boolean flag.
 */
package com.calbelix.mobileiq.app.contract2;

public interface ViewWithToggle extends BaseView {
    void start();
    void reset(boolean enabled);
}
