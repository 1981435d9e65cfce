/*
 * Numbers and string keys for a speed test: modes, codes, states, levels, phases, kinds, steps and
 * stages, plus keys carrying pointer angle, upload and download speed, ping, progress, bandwidth
 * and result data. Many groups reuse the same small integers, so a value alone does not say which
 * group it belongs to. All are compile-time constants inlined into callers.
 */
package com.calbelix.mobileiq.constants;

public interface SpeedTestKeys {
	public static final int SPEED_MODE_ZERO = 0;
	public static final int SPEED_MODE_ONE = 1;
	public static final int SPEED_MODE_TWO = 2;
	
	/**
	 * Codes are not consecutive: 11 to 15, then 18 and -1.
	 */
	public static final int SPEED_CODE_ELEVEN = 11;
	public static final int SPEED_CODE_TWELVE = 12;
	public static final int SPEED_CODE_THIRTEEN = 13;
	public static final int SPEED_CODE_FOURTEEN = 14;
	public static final int SPEED_CODE_FIFTEEN = 15;
	public static final int SPEED_CODE_EIGHTEEN = 18;
	/**
	 * SPEED_CODE_MINUS_ONE, SPEED_STATE_MINUS_ONE and SPEED_FLAG_MINUS_ONE are all -1 and cannot
	 * be told apart by value.
	 */
	public static final int SPEED_CODE_MINUS_ONE = -1;	
	
	public static final int SPEED_STATE_ZERO = 0;
	public static final int SPEED_STATE_ONE = 1;
	public static final int SPEED_STATE_MINUS_ONE = -1;
	
	public static final int SPEED_LEVEL_ZERO = 0;
	public static final int SPEED_LEVEL_ONE = 1;
	public static final int SPEED_LEVEL_TWO = 2;
	public static final int SPEED_LEVEL_THREE = 3;
	public static final int SPEED_LEVEL_FOUR = 4;
	
	/**
	 * SPEED_MODE_ZERO_B equals SPEED_MODE_ZERO, so the two cannot both label cases in one switch.
	 */
	public static final int SPEED_MODE_ZERO_B = 0;
	
	public static final int PHASE_ZERO = 0;
	public static final int PHASE_ONE = 1;
	public static final int PHASE_TWO = 2;
	public static final int PHASE_THREE = 3;
	
	/**
	 * KIND_ONE, KIND_TWO and KIND_FOUR each hold one distinct bit; KIND_ONE | KIND_FOUR is 5, and
	 * 5 & KIND_TWO is 0.
	 */
	public static final int KIND_ZERO = 0;
	public static final int KIND_ONE = 1;
	public static final int KIND_TWO = 2;
	public static final int KIND_FOUR = 4;
	
	public static final String KEY_UPDATE_POINTER_ANGLE = "key_update_pointer_angle";
	public static final String KEY_UPDATE_UPLOAD_SPEED = "key_update_upload_speed";
	public static final String KEY_UPDATE_DOWNLOAD_SPEED = "key_update_download_speed";
	public static final String KEY_UPDATE_PING_TEST = "key_update_ping_test";
	public static final String KEY_UPDATE_TEST_STATUS = "key_update_test_status";
	public static final String KEY_UPDATE_TEST_REPORT_STATUS = "key_update_test_report_status";
	public static final String REPORT_RESULT_SUCCESS = "report_result_success";

	public static final int SPEED_FLAG_MINUS_ONE = -1;
	/**
	 * Declared long, so products with it are computed in long arithmetic; 50,000,000 × 100 is
	 * 5,000,000,000, which would not fit in an int.
	 */
	public static final long BANDWIDTH_50M = 50000000;
	
	/**
	 * Step values run 1 to 11, then skip to 16 and 17; stages below run 0 to 10 without gaps.
	 */
	public static final int STEP_ONE = 1;
	public static final int STEP_TWO = 2;
	public static final int STEP_THREE = 3;
	public static final int STEP_FOUR = 4;
	public static final int STEP_FIVE = 5;
	public static final int STEP_SIX = 6;
	public static final int STEP_SEVEN = 7;
	public static final int STEP_EIGHT = 8;
	public static final int STEP_NINE = 9;
	public static final int STEP_TEN = 10;
	public static final int STEP_ELEVEN = 11;
	public static final int STEP_SIXTEEN = 16;
	public static final int STEP_SEVENTEEN = 17;	
	
	public static final int STAGE_ZERO = 0;
	public static final int STAGE_ONE = 1;
	public static final int STAGE_TWO = 2;
	public static final int STAGE_THREE = 3;
	public static final int STAGE_FOUR = 4;
	public static final int STAGE_FIVE = 5;
	public static final int STAGE_SIX = 6;
	public static final int STAGE_SEVEN = 7;
	public static final int STAGE_EIGHT = 8;
	public static final int STAGE_NINE = 9;
	public static final int STAGE_TEN = 10;
	
	public static final String KEY_UPDATE_TEST_PROGRESS = "key_update_test_progress";
	public static final String KEY_UPDATE_TEST_REFERENCE_POINTS = "key_update_test_reference_points";
	public static final String KEY_POINTER_ANGLE = "key_pointer_angle";
	public static final String KEY_POINTER_ANGLE_SHARE = "key_pointer_angle_share";
	public static final String KEY_UP_TRAFFIC = "key_up_traffic";
	public static final String KEY_DOWN_TRAFFIC = "key_down_traffic";
	public static final String KEY_DELAY_TEST = "key_delay_test";
	public static final String KEY_LOSS_PACKAGE = "key_loss_package";
	public static final String KEY_JITTER_PACKAGE = "key_jitter_package";
	public static final String KEY_TEST_STATUS = "key_test_status";
	public static final String KEY_TEST_PROGRESS = "key_test_progress";
	public static final String KEY_TEST_TRAFFIC_MEASURE = "key_test_traffic_measure";
	public static final String KEY_TEST_STATUS_DESC = "key_test_status_desc";
	public static final String KEY_TEST_SERIAL_ID = "key_test_serial_id";
	public static final String KEY_TEST_BANDWIDTH_REAL = "key_test_bandwidth_real";
	public static final String KEY_TEST_BANDWIDTH_REACH_PERCENT = "key_test_bandwidth_reach_percent";
	public static final String KEY_TEST_BANDWIDTH_INFO = "key_test_bandwidth_info";
	/**
	 * Same value as the other placeholder constants; the _C suffix keeps it from clashing when
	 * several key interfaces are implemented together.
	 */
	public static final String PLACEHOLDER_TEXT_C = "-";
	public static final String ELLIPSIS_TEXT = "...";
	public static final String KEY_TEST_REFERENCE_POINTS = "key_test_reference_points";
	/**
	 * Values match NetworkTestKeys' KEY_TEST_RESULT_ORIGIN and KEY_TEST_RESULT, so code using
	 * either interface reaches the same entries.
	 */
	public static final String KEY_TEST_RESULT_ORIGIN_B = "key_test_result_origin";
	public static final String KEY_TEST_RESULT = "key_test_result";
	public static final String KEY_SPEED_WEIGHT = "key_speed_weight";
	public static final String KEY_UPLOAD_COMPLETE = "key_upload_complete";
	public static final String KEY_DOWNLOAD_COMPLETE = "key_download_complete";
	public static final String KEY_CONNECT_SPEED = "key_connect_speed";
}
