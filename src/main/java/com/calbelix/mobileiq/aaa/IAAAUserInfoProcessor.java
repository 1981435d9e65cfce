/*
 * Declares the AAA query, parse and merge steps and supplies one shared instance, built by
 * reflection, with DefaultAAAProcessor as the fallback.
 */
package com.calbelix.mobileiq.aaa;

import com.calbelix.util.Logger;

import org.json.JSONObject;

public interface IAAAUserInfoProcessor {
    /**
     * Merges parsed AAA info into the network-info object and returns the merged object.
     */
    JSONObject fillAAAInfoTo(JSONObject ipPortInfo, JSONObject aaaInfo);

    /**
     * 请求AAA接口
     */
    String requestAAAUserInfo();

    /**
     * 请求AAA接口。
     */
    String requestAAAUserInfoByAccount(String account);

    JSONObject formatUserInfo(String userInfo);

    final class Stub {
        private static final String TAG = "IAAAUserInfoProcessor.Stub";

        private static IAAAUserInfoProcessor AAA_USER_INFO_PROCESSOR;

        /**
         * Creates the instance on the first call under the class lock and caches it. Any exception
         * from loading, instantiating or casting selects DefaultAAAProcessor, which is cached too,
         * so the reflective lookup is not retried.
         */
        public static synchronized IAAAUserInfoProcessor asInterface() {
            if (AAA_USER_INFO_PROCESSOR == null) {
                try {
                    AAA_USER_INFO_PROCESSOR =
                            (IAAAUserInfoProcessor) Class
                                    .forName("com.calbelix.mobileiq.aaa.AAAUserInfoProcessor")
                                    .newInstance();
                } catch (Exception e) {
                    Logger.warn(TAG, "Use default AAA info processor!");

                    AAA_USER_INFO_PROCESSOR = new DefaultAAAProcessor();
                }
            }

            return AAA_USER_INFO_PROCESSOR;
        }
    }
}
