package com.calbelix.mobileiq.app.contract2;

import android.os.Bundle;

/**
 * restoreState receives state that the host saved earlier.
 */
public interface ViewWithBundle extends BaseView {
    void start();
    void restoreState(Bundle savedInstanceState);
}
