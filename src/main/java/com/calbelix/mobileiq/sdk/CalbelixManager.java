package com.calbelix.mobileiq.sdk;

import android.app.Activity;

/**
 * Static entry points that forward to SpeedTestSdk; the private constructor keeps the class from
 * being instantiated.
 */
public class CalbelixManager {

    /* Speed test sdk. */
    /**
     * Query this uri for getting speed test result.
     */
    public static final String URI_SPEED_TEST = "content://com.calbelix.mobileiq.sdk/view/speedTest";
    /**
     * Server address, format: server_ip:port. eg: "203.0.113.10:28080".
     */
    public static final String KEY_SERVER_ADDRESS = "serverAddress";

    private CalbelixManager() {
    }

    /**
     * Starts a speed test against the default server address: the setting (system property)
     * "calbelix.speedtest.server", in server_ip:port form, else the KEY_SERVER_ADDRESS example.
     */
    public static boolean startSpeedTest() {
        return SpeedTestSdk.startSpeedTest(System.getProperty("calbelix.speedtest.server", "203.0.113.10:28080"));
    }

    public static boolean startSpeedTest(String serverAddress) {
        return SpeedTestSdk.startSpeedTest(serverAddress);
    }

    public static boolean startSpeedTest(String serverAddress, String user) {
        return SpeedTestSdk.startSpeedTestWithAccount(serverAddress, user);
    }

    public static boolean startSpeedTest(String severAddress, String user, Activity activity) {
        return SpeedTestSdk.startSpeedTestForResult(severAddress, user, activity);
    }
}
