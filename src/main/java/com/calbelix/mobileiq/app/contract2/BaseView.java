package com.calbelix.mobileiq.app.contract2;

import com.calbelix.mobileiq.app.LifecycleObserver;
import com.calbelix.mobileiq.app.ModelListener;

/**
 * Base interface for all other interfaces of this package.
 */
public interface BaseView extends ModelListener, LifecycleObserver {
    /**
     * ViewRegistry calls this when an entry is replaced or when the registry is cleared.
     */
    void destroy();
}
