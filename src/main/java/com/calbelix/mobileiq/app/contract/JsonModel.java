package com.calbelix.mobileiq.app.contract;

import android.os.Bundle;

import org.json.JSONObject;

public interface JsonModel extends ModelBase {

    public void start();

    /**
     * Values are recorded by int key; save and restore go through a Bundle.
     */
    public void record(int key, long value);

    public JSONObject toJson();

    public void restore(Bundle data);

    public void save(Bundle data);
}
