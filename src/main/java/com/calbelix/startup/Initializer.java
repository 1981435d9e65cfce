package com.calbelix.startup;

import com.calbelix.common.SystemManager;

/**
 * A start-up step of the SDK; close() undoes it.
 */
public interface Initializer extends ToolUtils {

    class Cleanup {
        private Cleanup() {
        }

        /**
         * Stops the location updates that the system manager may have started.
         */
        static void run() {
            SystemManager.getInstance().stopPeriodicLocation();
        }
    }
}
