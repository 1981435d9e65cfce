/*
 * Adds two preference key names to the keys inherited from IntentKeys.
 */
package com.calbelix.network;

import com.calbelix.event.IntentKeys;

/**
 * Known preference names
 */
public interface ConfigKeys extends IntentKeys {

    String NET_IP_KEY = "net_ip";
    String ATTRIBUTION_AREA_KEY = "attribution_area";

}
