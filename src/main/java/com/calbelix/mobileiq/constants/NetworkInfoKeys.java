/*
 * Mode numbers and string keys for network, system and traffic updates, plus a custom intent
 * action name.
 */
package com.calbelix.mobileiq.constants;

public interface NetworkInfoKeys {
	public static final int SYSTEM_MODE_ZERO = 0;
	public static final int SYSTEM_MODE_ONE = 1;
	
	public static final int NET_MODE_TWO = 2;
	
	public static final String KEY_UPDATE_NET_INFO = "key_update_net_info";
	public static final String KEY_SIGNAL_NAME = "key_signal_name";
	public static final String KEY_NET_TYPE = "key_net_type";
	public static final String KEY_SIGNAL_LEVEL = "key_signal_level";
	public static final String KEY_UPDATE_SYSTEM_INFO = "key_update_system_info";
	public static final String KEY_MEMORY_USAGE = "key_memory_usage";
	public static final String KEY_CPU_USAGE = "key_cpu_usage";
	/**
	 * TrafficKeys declares KEY_UPDATE_TRAFFIC_INFO with the same value, so both name one key, but
	 * a class implementing both interfaces must qualify it.
	 */
	public static final String KEY_UPDATE_TRAFFIC_INFO = "key_update_traffic_info";
	public static final String KEY_RX = "key_rx";
	public static final String KEY_STR_RX = "key_str_rx";
	public static final String KEY_TX = "key_tx";
	public static final String KEY_STR_TX = "key_str_tx";
	public static final String KEY_TOTAL_BYTES = "key_total_bytes";
	/**
	 * Intent actions match by exact string, so any filter or sender for this action must use this
	 * full value.
	 */
	public static final String ACTION_OPEN_SETTINGS = "com.calbelix.mobileiq.app.hide.ACTION_OPEN_SETTINGS";
	
}
