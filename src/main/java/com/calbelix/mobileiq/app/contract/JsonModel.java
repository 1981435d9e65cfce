package com.calbelix.mobileiq.app.contract;

import android.os.Bundle;

import org.json.JSONObject;

public interface JsonModel extends ModelBase {

    public void start(Bundle extras);

    public void stop();

    /**
     * A failed report is handled by action and report id; extras go in through a Bundle.
     */
    public void handleFailedReport(int action, long id);

    public JSONObject getResultJson();

    public void setExtras(Bundle extras);
}
