// Stand-in for AndroidNetworkTools (com.stealthcopter.networktools), which is not served: one real ping through
// InetAddress.isReachable (ICMP echo where the process may, else a TCP probe), timed.
package com.stealthcopter.networktools.ping;

import java.io.IOException;
import java.net.InetAddress;

public class PingTools {

    public static PingResult doPing(InetAddress ia, int timeOutMillis) {
        PingResult result = new PingResult(ia);
        long start = System.nanoTime();
        try {
            result.isReachable = ia.isReachable(timeOutMillis);
            result.timeTaken = (System.nanoTime() - start) / 1e6f;
            if (!result.isReachable) {
                result.error = "Timed Out";
            }
        } catch (IOException e) {
            result.error = "IOException: " + e.getMessage();
        }
        return result;
    }
}
