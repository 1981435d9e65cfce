/*
 * Checks and repairs the device's APN settings for the current operator, with the work done in
 * handleMessage2 on the executor handler. start queues message 0, which checks root access,
 * rebuilds the APNs for the operator type, reloads them and reports a result string; stop queues
 * message 4, which only reloads and reports the current APNs. Each reload sends list rows through
 * onSuccess with type 1, and the fix result goes out with type 2.
 */
package com.calbelix.mobileiq.app.model;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.app.contract.ServiceController;
import com.calbelix.mobileiq.bean.ListItem;
import com.calbelix.mobileiq.constants.ApnKeys;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.util.ApnHelper;

import java.util.ArrayList;
import java.util.Map;

public class ApnFixModel extends BasicModel implements
        ServiceController, ApnKeys {

    private ApnHelper apnHelper = new ApnHelper(IManager.ManagerHolder
            .requireInstance().getContext());

    /**
     * When set, a successful fix reports apn_autofix_success; fixApn clears it after each run that
     * gets past the root check.
     */
    private boolean autoFix;

    @Override
    protected void handleMessage2(Message msg) {
        switch (msg.what) {
            case 0:
                fixApn();
                break;
            case 4:
               loadApnInfo(false);
                break;
        }
    }

    private void fixApn() {
        // Rewriting APNs needs root access from API 14 on
        if (Build.VERSION.SDK_INT >= 14) {
            SystemManager sm = SystemManager.getInstance();
            if (!sm.checkRootAccess()) {
                // Type 3 with a null Bundle reports missing root access; nothing is rebuilt or
                // reported after it.
                getCallback().onComplete(3, null);
                return;
            }
        }
        IManager.ManagerHolder.requireInstance().sendReport(14);

        int operator = SystemManager.getInstance().getOperatorType();
        apnHelper.rebuildApns(operator, false);
        String fixResult;
        // Success is judged only by whether the preferred APN matches the operator after the
        // rebuild, not by the full list.
        if (loadApnInfo(true)) {
            if (!autoFix) {
                fixResult = "apn_fix_success";
            } else {
                fixResult = "apn_autofix_success";
            }
        } else {
            fixResult = "apn_fix_failed";
        }
        Bundle data = new Bundle();
        data.putString("key_update_apn_fix_result", fixResult);
        getCallback().onSuccess(2, data);
        autoFix = false;
    }

    /**
     * Returns whether the preferred APN matches the operator type, and calls onSuccess(1, …) up to
     * twice: once for the preferred APN when one exists, then once for all APNs.
     */
    private boolean loadApnInfo(boolean onlyShowDefaultApn) {
        // preferred APN
        Map<String, String> defaultMap = apnHelper.getPreferApnMap();

        boolean isDefaultApnOK = apnHelper.isApnMatchOperator(defaultMap,
                SystemManager.getInstance().getOperatorType());

        // An empty map means no preferred APN, so only the full list is sent.
        if (defaultMap.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_update_apn_default_list",
                    buildApnItems(defaultMap, isDefaultApnOK));
            bundle.putBoolean("key_apn_default", true);
            getCallback().onSuccess(1,bundle);
        }
        // all APNs the device currently has
        ArrayList<Map<String, String>> apnList = apnHelper.getApnList();

        ArrayList<ListItem> apnAllList = new ArrayList<ListItem>();
        for (int i = 0; i < apnList.size(); i++) {
            Map<String, String> map = apnList.get(i);
            boolean isApnOK = apnHelper.isApnMatchOperator(map, SystemManager.getInstance().getOperatorType());
            // Each APN adds five rows, so three APNs give a flat list of fifteen items, each APN's
            // rows tagged with its own match result.
            apnAllList.addAll(buildApnItems(map, isApnOK));
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("key_update_apn_info_list", apnAllList);
        bundle.putBoolean("key_apn_info", true);
        getCallback().onSuccess(1, bundle);
        return isDefaultApnOK;
    }

    /**
     * Turns one APN map into five display rows, filled from the name, apn, proxy, port and type
     * keys in that order, all sharing one match flag; a missing key leaves a null value in its
     * row.
     */
    private ArrayList<ListItem> buildApnItems(Map<String, String> map,
                                              boolean isApnInfoOK) {
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        String apnName = map.get("apn");
        String apnPort = map.get("port");
        String apnProxy = map.get("proxy");
        String apnAuth = map.get("name");
        String apnApnType = map.get("type");

        items.add(new ListItem("名称", apnAuth, true, true, isApnInfoOK));
        items.add(new ListItem("APN", apnName, true, false,
                isApnInfoOK));
        items.add(new ListItem("代理地址", apnProxy, true, false, isApnInfoOK));
        items.add(new ListItem("端口", apnPort, true, false, isApnInfoOK));
        items.add(new ListItem("APN类型", apnApnType, true, false, isApnInfoOK));
        return items;
    }

    @Override
    public void start() {
        getExecutorHandler().sendEmptyMessage(0);
    }

    @Override
    public void stop() {
        getExecutorHandler().sendEmptyMessage(4);
    }
}
