package com.calbelix.startup;

import android.content.Context;

import com.calbelix.common.Releasable;

/**
 * The SDK's start-up tools; closing them releases what the start-up set up.
 */
public interface ToolUtils extends Releasable {

    class ToolUtilsFactory {
        private ToolUtilsFactory() {
        }

        /**
         * Runs the application's initializer (resources, language pack, system and process
         * monitors) and returns it.
         */
        public static ToolUtils getInstance(Context context) {
            return new AppInitializer(context);
        }
    }
}
