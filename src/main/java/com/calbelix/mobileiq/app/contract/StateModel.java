package com.calbelix.mobileiq.app.contract;

import android.os.Bundle;

public interface StateModel extends ModelBase {

        public void requestStart();

        public void stopTest();

        /**
         * restoreTestStatus returns the parked test's Bundle and saveTestStatus parks the running
         * test, so the implementor holds the state itself.
         */
        public Bundle restoreTestStatus();

        public void saveTestStatus();
}
