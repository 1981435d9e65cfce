/*
 * Fetches the current user's info through IAAAUserInfoProcessor, returns it in a Bundle with the
 * same keys as the by-account task, and stores it in SystemManager as the region code.
 */
package com.calbelix.mobileiq.d.api.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.aaa.IAAAUserInfoProcessor;
import com.calbelix.mobileiq.task2.ExecutableTask;

public class AaaUserInfoTask implements ExecutableTask.ResultSource {

    /**
     * Fixed at construction, so every getResult call on one instance reports the same token.
     */
    public long token = (long) (System.nanoTime() + Math.random() * 100000000);

    @Override
    public Bundle getResult() {
        IAAAUserInfoProcessor iface = IAAAUserInfoProcessor.Stub.asInterface();
        String aaaUserInfo = iface.requestAAAUserInfo();

        boolean success = !TextUtils.isEmpty(aaaUserInfo);
        Bundle b = new Bundle();
        b.putBoolean("result_success", success);
        b.putString("result_token", "" + token);
        if (success) {
            b.putString("result_content", aaaUserInfo);
            // The whole returned text is stored as the region code; on failure it is reset to "",
            // so no old value survives a failed call.
            SystemManager.getInstance().setRegionCode(aaaUserInfo);
        } else {
            // clears region code on failure
            SystemManager.getInstance().setRegionCode("");
        }
        return b;
    }
}
