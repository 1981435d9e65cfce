package com.calbelix.mobileiq.app.contract;

import com.calbelix.mobileiq.app.Controller;
import com.calbelix.mobileiq.app.ModelListener;

public interface ModelController extends Controller, ModelBase {

    /**
     * registerCallback sits beside setCallback from ModelBase; both take a ResultCallback.
     */
    public void registerCallback(ModelListener.ResultCallback callback);

    public void stopStatusUpdates();

    /**
     * Forgets the last status sent, so the next one is sent whole.
     */
    public void clearData();

}
