package com.calbelix.mobileiq.app.contract;

import com.calbelix.mobileiq.app.Controller;
import com.calbelix.mobileiq.app.ModelListener;

public interface ModelController extends Controller, ModelBase {

    /**
     * bindCallback sits beside setCallback from ModelBase; both take a ResultCallback.
     */
    public void bindCallback(ModelListener.ResultCallback callback);

    public void refresh();

}
