package com.calbelix.mobileiq.app.contract;

import android.os.Bundle;

public interface StateModel extends ModelBase {

        public void start();

        public void stop();

        /**
         * saveState returns a Bundle but restoreState takes none, so the implementor must hold the
         * state it restores.
         */
        public Bundle saveState();

        public void restoreState();
}
