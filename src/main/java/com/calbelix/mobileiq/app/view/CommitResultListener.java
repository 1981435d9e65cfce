package com.calbelix.mobileiq.app.view;

/**
 * The feedback form: gets the result code of its commit.
 */
public interface CommitResultListener extends BaseView {
    void onCommitResult(int result);
}
