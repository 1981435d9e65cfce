/*
 * Model contract combining ModelBase and lifecycle callbacks with a no-argument start.
 */
package com.calbelix.mobileiq.app.contract;

import com.calbelix.mobileiq.app.LifecycleObserver;

public interface LifecycleModel extends ModelBase, LifecycleObserver {

    public void start();

}
