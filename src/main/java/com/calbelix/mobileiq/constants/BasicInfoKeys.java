/*
 * Bundle keys and fallbacks for the basic-info update that WirelessInfoFragment reads: a boolean
 * flag key gates the update, four string keys carry text and one int key carries the signal level,
 * with PLACEHOLDER_TEXT_D and BASIC_STATE_ZERO used when a key is absent.
 */
package com.calbelix.mobileiq.constants;

public interface BasicInfoKeys {
	public static final int BASIC_STATE_ZERO = 0;
	public static final int BASIC_STATE_ONE = 1;	
	
	public static final String PLACEHOLDER_TEXT_D = "-";
	public static final String KEY_ON_UPDATE_BASIC_INFO = "key_on_updte_basic_info";
	public static final String KEY_ON_UPDATE_CURRENT_TELEPHONY = "key_on_update_current_telephony";
	public static final String KEY_ON_UPDATE_STATION_SINGAL = "key_on_update_station_singal";
	public static final String KEY_ON_UPDATE_LATITUDE = "key_on_udpate_latitude";
	public static final String KEY_ON_UPDATE_LONGITUDE = "key_on_udpate_longitude";
	public static final String KEY_ON_UPDATE_SIGNAL_LEVEL = "key_on_udpate_signal_level";	
}
