package com.calbelix.common;

/**
 * One socket of a /proc/net table (tcp, udp, tcp6, udp6).
 */
public class ConnectionInfo {
    public String uid;
    public String localAddress;
    public String localPort;
    public String remoteAddress;
    public String remotePort;
    public int state;
    public String protocol;
    /** Transmit and receive queue sizes. */
    public int[] queueSizes = new int[2];
    /** Timer kind and jiffies until it expires. */
    public int[] timerInfo = new int[2];
}
