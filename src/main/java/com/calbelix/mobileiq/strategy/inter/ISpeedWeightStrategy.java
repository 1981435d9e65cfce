/*
 * Declares the weight-config parsing call. Its Stub hands out one shared implementation: on the
 * first call it tries to load and instantiate a named handler class through reflection, and if
 * that fails it uses SpeedWeightDefaultStrategy.
 */
package com.calbelix.mobileiq.strategy.inter;

import com.calbelix.mobileiq.strategy.inter.impl.SpeedWeightDefaultStrategy;
import com.calbelix.util.Logger;

import org.json.JSONObject;

/**
 * 测速结果智能化处理接口
 */
public interface ISpeedWeightStrategy{
    /**
     * 解析测速结果加权配置
     */
    public JSONObject parseWeightConfig();

    public static class Stub {

        private static final String TAG = "ISpeedWeightHandler.Stub";

        private static ISpeedWeightStrategy sInstance;

        public static synchronized ISpeedWeightStrategy asInterface(){
            try {
                if (sInstance == null) {
                    // Once sInstance is set, later calls return it without using reflection.
                    sInstance = (ISpeedWeightStrategy) Class.forName("com.calbelix.mobileiq.strategy.inter.SpeedWeightHandler").newInstance();
                }
                return sInstance;
            } catch (Exception e) {
                Logger.warn(TAG ,"Use default AAA info processor!");
                // The fallback is cached too, so a failed load is not tried again.
                sInstance = new SpeedWeightDefaultStrategy();
            }
            return sInstance;
        }
    }
}
