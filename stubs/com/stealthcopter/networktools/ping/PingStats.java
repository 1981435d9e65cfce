// Stand-in for AndroidNetworkTools (com.stealthcopter.networktools), which is not served: totals of a series of pings.
package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

public class PingStats {
    private final InetAddress ia;
    private final long noPings;
    private final long packetsLost;
    private final float averageTimeTaken;
    private final float minTimeTaken;
    private final float maxTimeTaken;

    public PingStats(InetAddress ia, long noPings, long packetsLost, float totalTimeTaken, float minTimeTaken,
                     float maxTimeTaken) {
        this.ia = ia;
        this.noPings = noPings;
        this.packetsLost = packetsLost;
        this.averageTimeTaken = noPings > packetsLost ? totalTimeTaken / (noPings - packetsLost) : 0;
        this.minTimeTaken = minTimeTaken;
        this.maxTimeTaken = maxTimeTaken;
    }

    public long getNoPings() {
        return noPings;
    }

    public long getPacketsLost() {
        return packetsLost;
    }

    public float getMinTimeTaken() {
        return minTimeTaken;
    }

    @Override
    public String toString() {
        return "PingStats{ia=" + ia + ", noPings=" + noPings + ", packetsLost=" + packetsLost + ", averageTimeTaken="
                + averageTimeTaken + ", minTimeTaken=" + minTimeTaken + ", maxTimeTaken=" + maxTimeTaken + '}';
    }
}
