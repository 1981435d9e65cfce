/*
 * Forwards a commit bundle to a complaint model and passes to the view only those model
 * notifications that carry the token of the latest commit. handleCommit records the bundle's token
 * before starting submission, so it must run before the notifications it should let through.
 * clearCommitToken resets the token to -1 so later notifications are dropped.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;

import com.calbelix.mobileiq.app.contract.BundleModel;
import com.calbelix.mobileiq.app.model.ComplaintModel;
import com.calbelix.mobileiq.app.contract2.ViewWithBundle;
import com.calbelix.mobileiq.app.view.CommitResultListener;
import com.calbelix.mobileiq.constants.ComplaintKeys;

public class CommitPresenter extends BasePresenter<CommitResultListener, BundleModel> implements ViewWithBundle,
        ComplaintKeys {
    private long commitToken = -1;

    public CommitPresenter(CommitResultListener commitResultListener) {
        super(commitResultListener, new ComplaintModel());
    }

    @Override
    public void handleCommit(Bundle bundle) {
        // A bundle without a token records 0, and then notifications without a token, which also
        // read as 0, will pass the filter in onNotify.
        commitToken = bundle.getLong("key_commit_token", 0L);
        getModel().startSubmit(bundle);
    }

    @Override
    public void clearCommitToken() {
        commitToken = -1;
    }

    @Override
    protected void onNotify(int what, Bundle bundle) {
        if (bundle.getLong("key_commit_token", 0L) != commitToken) {
            return;
        }
        getView().onCommitResult(what);
    }


}
