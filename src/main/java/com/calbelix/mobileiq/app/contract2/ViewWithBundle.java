package com.calbelix.mobileiq.app.contract2;

import android.os.Bundle;

/**
 * handleCommit receives the data to commit; clearCommitToken drops the results still due.
 */
public interface ViewWithBundle extends BaseView {
    void clearCommitToken();
    void handleCommit(Bundle data);
}
