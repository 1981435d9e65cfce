/*
 * Contract with a single start method plus lifecycle observer callbacks.
 */
package com.calbelix.mobileiq.app.contract2;

import com.calbelix.mobileiq.app.LifecycleObserver;

public interface ViewWithHost extends BaseView, LifecycleObserver {
    void start();
}
