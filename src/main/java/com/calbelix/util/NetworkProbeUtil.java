package com.calbelix.util;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tells whether a host answers on its web port, failing fast when offline.
 */
public class NetworkProbeUtil {
    private static final int TIMEOUT_MS = 1500;

    /**
     * The system property calbelix.probe.host, when set, replaces the host asked for (runs and
     * tests point the public host the code names at this machine).
     */
    public static boolean isReachable(String host) {
        host = System.getProperty("calbelix.probe.host", host);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, 80), TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            CommonUtils2.closeQuietly(socket);
        }
    }
}
