/*
 * APN status codes 0 to 4 and string keys for APN info, the default APN and fix results; each
 * status value is distinct, so one int identifies exactly one status.
 */
package com.calbelix.mobileiq.constants;

public interface ApnKeys {
	public static final int APN_STATUS_NONE = 0;
	public static final int APN_STATUS_ACTIVE = 1;
	public static final int APN_STATUS_INACTIVE = 2;
	public static final int APN_STATUS_FIXED = 3;
	public static final int APN_STATUS_FAILED = 4;
	
	public static final String KEY_APN_INFO = "key_apn_info";
	public static final String KEY_APN_DEFAULT = "key_apn_default";
	public static final String KEY_UPDATE_APN_INFO_LIST = "key_update_apn_info_list";
	public static final String KEY_UPDATE_APN_DEFAULT_LIST = "key_update_apn_default_list";
	public static final String KEY_UPDATE_APN_FIX_RESULT = "key_update_apn_fix_result";
	
}
