/*
 * Traffic mode numbers 0 to 2 and string keys for traffic, app list and process list updates and
 * their receive, transmit, mobile, Wi-Fi and total figures.
 */
package com.calbelix.mobileiq.constants;

public interface TrafficKeys {
	public static final int TRAFFIC_MODE_ZERO = 0;
	public static final int TRAFFIC_MODE_ONE = 1;
	public static final int TRAFFIC_MODE_TWO = 2;
	
	/**
	 * Shares name and value with AgentKeys.PLACEHOLDER_TEXT, and KEY_UPDATE_TRAFFIC_INFO matches
	 * NetworkInfoKeys; implementing either pair of interfaces needs qualified names.
	 */
	public static final String PLACEHOLDER_TEXT = "-";
	public static final String KEY_UPDATE_TRAFFIC_INFO = "key_update_traffic_info";
	public static final String KEY_UPDATE_APP_LIST_INFO = "key_update_app_list_info";
	public static final String KEY_UPDATE_PROCESS_LIST_INFO = "key_update_process_list_info";
	public static final String KEY_ON_UPDATE_RX = "key_on_update_rx";
	public static final String KEY_ON_UPDATE_TX = "key_on_update_tx";
	public static final String KEY_ON_UPDATE_MOBILE_TRAFFIC = "key_on_update_mobile_traffic";
	public static final String KEY_ON_UPDATE_WIFI_TRAFFIC = "key_on_update_wifi_traffic";
	public static final String KEY_ON_UPDATE_TOTAL_TRAFFIC = "key_on_update_total_traffic";
}
