/*
 * Constants shared by agent-related code: small integer states, codes, levels and modes, a retry
 * count, a timeout and string keys. As interface fields they are implicitly public static final
 * compile-time constants, so callers inline the values and must be recompiled when one changes.
 */
package com.calbelix.mobileiq.constants;

public interface AgentKeys {
	public static final int STATE_ZERO = 0;
	public static final int STATE_ONE = 1;
	public static final int STATE_TWO = 2;

	/**
	 * Several of these equal STATE_ and LEVEL_ values (CODE_TWO, STATE_TWO and LEVEL_TWO are all
	 * 2), so an int alone cannot tell which set it came from.
	 */
	public static final int CODE_ZERO = 0;
	public static final int CODE_ONE = 1;
	public static final int CODE_TWO = 2;
	public static final int CODE_THREE = 3;
	public static final int CODE_FOUR = 4;
	public static final int CODE_FIVE = 5;
	public static final int CODE_SIX = 6;
	public static final int CODE_SEVEN = 7;
	public static final int CODE_EIGHT = 8;
	public static final int CODE_NINE = 9;
	public static final int CODE_TEN = 10;
	public static final int CODE_ELEVEN = 11;
	public static final int CODE_TWELVE = 12;
	public static final int CODE_THIRTEEN = 13;
	public static final int CODE_FOURTEEN = 14;
	public static final int CODE_FIFTEEN = 15;

	public static final int LEVEL_ZERO = 0;
	public static final int LEVEL_ONE = 1;
	public static final int LEVEL_TWO = 2;
	public static final int LEVEL_THREE = 3;
	public static final int LEVEL_FOUR = 4;
	public static final int LEVEL_FIVE = 5;
	public static final int LEVEL_SIX = 6;
	public static final int LEVEL_SEVEN = 7;
	public static final int LEVEL_EIGHT = 8;

	/**
	 * CONNECT_TIMEOUT_MS is an int while ExtendedAgentKeys.EXTRA_TIMEOUT_MS is a long; both widen
	 * without loss where a long is expected.
	 */
	public static final int MAX_RETRY_COUNT = 3;
	public static final int CONNECT_TIMEOUT_MS = 30000;
	
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	
	/**
	 * TrafficKeys declares a PLACEHOLDER_TEXT with the same value; a class implementing both
	 * interfaces must qualify the name, as an unqualified use is ambiguous and will not compile.
	 */
	public static final String PLACEHOLDER_TEXT = "-";	
	/**
	 * Keys match by string value, so reader and writer must use the same constant.
	 */
	public static final String KEY_LOGIN_INFO = "login_info";
	public static final String KEY_LOGIN_ERROR_CODE = "login_error_code";
	public static final String KEY_UPDATE_TITLE_STATUS = "key_update_title_status";
	public static final String KEY_UPDATE_RESULT_STATUS = "key_update_result_status";
	public static final String KEY_UPDATE_TASK_STATUS = "key_update_task_status";
	public static final String KEY_VERIFY_CODE_IMAGE = "key_verify_code_image";
	public static final String KEY_AGENT_CONNECT_STATUS = "key_agent_connect_status";
	public static final String KEY_AGENT_USER_ID = "key_agent_user_id";
	public static final String KEY_AGENT_CONNECTED_TOTAL_TIME = "key_agent_connected_total_time";
	public static final String KEY_AGENT_CONNECTED_UPLOAD_TRAFFIC = "key_agent_connected_upload_traffic";
	public static final String KEY_AGENT_CONNECTED_DOWNLOAD_TRAFFIC = "key_agent_connected_download_traffic";
	public static final String KEY_AGENT_CONNECTED_TIME_LEFT = "key_agent_connected_time_left";
	public static final String KEY_AGENT_REPORT_COUNT = "key_agent_report_count";
	public static final String KEY_AGENT_LAST_REPORT_TIME = "key_agent_last_report_time";
	public static final String KEY_AGENT_TASKS = "key_agent_tasks";
	public static final String KEY_NEW_ACTION = "key_new_action";
}
