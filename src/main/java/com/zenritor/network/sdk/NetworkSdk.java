package com.zenritor.network.sdk;

import android.app.Activity;
import android.content.Intent;

import com.zenritor.network.sdk.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry of the network-design SDK: the host app hands over its network info and opens the design screen,
 * which returns the report as the String extra "report" with RESULT_OK under REQUEST_CODE.
 */
public class NetworkSdk {
    public static final int REQUEST_CODE = 9875;
    private static final NetworkSdk INSTANCE = new NetworkSdk();
    private final Map<String, Object> networkInfo = new HashMap<>();

    public static NetworkSdk getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the entries to the network info that goes into the report; later calls keep earlier keys.
     */
    public void setNetworkInfo(Map<String, ?> info) {
        networkInfo.putAll(info);
    }

    public Map<String, Object> getNetworkInfo() {
        return networkInfo;
    }

    public void launchNetworkDesign(Activity activity) {
        ToastUtils.init(activity);
        activity.startActivityForResult(new Intent(activity, NetworkDesignActivity.class), REQUEST_CODE);
    }
}
