/*
 * Sends a comment synchronization request to a reply model and reports its outcome to the view. A
 * request (what 7) stamps a fresh token from the current time into a bundle before handing it to
 * the model. When the model later finishes or returns a result for id 7, the bundle's token is
 * compared with the latest stamp, so replies to earlier requests are ignored. A matching finish is
 * reported with a false sync status and a matching result with true.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;

import com.calbelix.mobileiq.app.ModelListener;
import com.calbelix.mobileiq.app.contract.BaseModel;
import com.calbelix.mobileiq.app.model.ReplyModel;
import com.calbelix.mobileiq.app.contract2.ViewEmpty;
import com.calbelix.mobileiq.app.view.HistorySyncListener;
import com.calbelix.mobileiq.constants.ComplaintKeys;

public class CommentSyncPresenter extends BasePresenter<HistorySyncListener, BaseModel>
        implements ViewEmpty, ComplaintKeys {
    /**
     * Starts at -1, so before any request a reply bundle without a token (read as 0) or with any
     * time stamp does not match.
     */
    private long commitToken = -1;

    public CommentSyncPresenter(HistorySyncListener historySyncListener) {
        super(historySyncListener, new ReplyModel());
    }

    @Override
    public void dispatch(ModelListener.ResultCallback callback, int what, Bundle bundle) {
        switch (what) {
            // comment synchronization request
            case 7:
                requestCommit();
                break;
        }
    }

    @Override
    protected void onFinished(int id, Bundle bundle) {
        switch (id) {
            case 7:
                if (bundle.getLong("key_commit_token", 0L) == commitToken) {
                    bundle.putBoolean("key_status_sync_comments", false);
                    getView().onEvent(bundle);
                }
                break;
        }
    }

    @Override
    protected void onResult(int id, Bundle bundle) {
        switch (id) {
            case 7:
                // Only the newest request's reply passes: after requests stamped 1000 and 1005, a
                // result carrying 1000 is dropped.
                if (bundle.getLong("key_commit_token", 0L) == commitToken) {
                    bundle.putBoolean("key_status_sync_comments", true);
                    getView().onEvent(bundle);
                }
                break;
        }
    }

    private void requestCommit() {
        // Two requests in the same millisecond get the same token, so replies to both would pass
        // the check.
        commitToken = System.currentTimeMillis();
        Bundle bundle = new Bundle();
        bundle.putLong("key_commit_token", commitToken);
        getModel().dispatch(null, 7, bundle);
    }
}
