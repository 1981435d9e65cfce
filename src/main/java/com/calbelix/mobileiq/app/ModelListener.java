/*
 * Contract for a model that answers typed requests with Bundle arguments and reports results
 * through callbacks for success, failure, updates and completion.
 */
package com.calbelix.mobileiq.app;

import android.os.Bundle;

public interface ModelListener {
    Object request(int type, Bundle args);
    void dispatch(ModelListener.ResultCallback callback, int type, Bundle data);

    public interface ResultCallback {

        void onSuccess(int type, Bundle result);

        void onFailure(int type, Bundle result);

        void onUpdate(int type, Bundle result);

        void onComplete(int type, Bundle result);
    }
}
