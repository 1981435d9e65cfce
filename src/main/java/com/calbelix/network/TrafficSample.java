/*
 * Mutable holder pairing received and sent byte and packet counts with speeds.
 */
package com.calbelix.network;

public class TrafficSample {
    public long rxBytes;
    public long rxPackets;
    public long txBytes;
    public long txPackets;

    public long rxSpeed;
    public long txSpeed;
}
