/*
 * Root model contract of request/dispatch plus lifecycle callbacks, with a settable ResultCallback
 * for reporting results.
 */
package com.calbelix.mobileiq.app.contract;

import com.calbelix.mobileiq.app.LifecycleObserver;
import com.calbelix.mobileiq.app.ModelListener;

public interface ModelBase extends ModelListener, LifecycleObserver {

    public void setCallback(ResultCallback callback);


}
