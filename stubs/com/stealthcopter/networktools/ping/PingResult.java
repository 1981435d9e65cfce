// Stand-in for AndroidNetworkTools (com.stealthcopter.networktools), which is not served: the result of one ping.
package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

public class PingResult {
    final InetAddress ia;
    boolean isReachable;
    String error;
    float timeTaken;

    PingResult(InetAddress ia) {
        this.ia = ia;
    }

    public boolean isReachable() {
        return isReachable;
    }

    public boolean hasError() {
        return error != null;
    }

    /** Round trip in ms. */
    public float getTimeTaken() {
        return timeTaken;
    }

    @Override
    public String toString() {
        return "PingResult{ia=" + ia + ", isReachable=" + isReachable + ", error='" + error + "', timeTaken=" + timeTaken + '}';
    }
}
