/*
 * Callback for network events: the listener gets a type from the TYPE_ strings, a level from 1
 * (low) to 3 (high) and free-form info.
 */
package com.calbelix.common;

/**
 * Network Event Listener
 *
 */

public interface NetworkEventListener {

    /**
     * Network Event Type
     */
    public final static String TYPE_IP = "IP";
    public final static String TYPE_GATEWAY = "GATEWAY";
    public final static String TYPE_DNS = "DNS";
    public final static String TYPE_OPERATOR = "OPERATOR";
    public final static String TYPE_INTERNET = "INTERNET";
    public final static String TYPE_HTTP = "HTTP";
    public final static String TYPE_SYSTEM = "SYSTEM";

    /**
     * Network Event Level
     */
    public final static int LEVEL_LOW = 1;
    public final static int LEVEL_MEDIUM = 2;
    public final static int LEVEL_HIGH = 3;

    /**
     * Nothing here forces eventType or eventLevel to be one of the declared constants.
     */
    public void onNetworkEvent(String eventType, int eventLevel, String info);
}
