/*
 * Contract implemented by TrafficMonitorModel: ModelBase plus lifecycle callbacks and a start
 * call.
 */
package com.calbelix.mobileiq.app.contract;

import com.calbelix.mobileiq.app.LifecycleObserver;

public interface TrafficPresenter extends ModelBase, LifecycleObserver {
    public void start();
}
