/*
 * Modes, step numbers and string keys for a network test covering HTTP, trace, ping and DNS
 * targets, test items, results, export and restore status. Values are compile-time constants
 * inlined into callers.
 */
package com.calbelix.mobileiq.constants;

public interface NetworkTestKeys {
	public static final int TEST_MODE_ZERO = 0;
	public static final int TEST_MODE_ONE = 1;
	public static final int TEST_MODE_TWO = 2;
	public static final int TEST_MODE_THREE = 3;
	public static final int TEST_MODE_FOUR = 4;
	public static final int TEST_MODE_FIVE = 5;
	public static final int TEST_MODE_SIX = 6;
	
	public static final int TEST_STEP_ONE = 1;
	/**
	 * TEST_STEP_ONE, _B and _C are all 1, and the TWO set all 2, so comparing a step against any
	 * of them gives the same result and no two can share one switch.
	 */
	public static final int TEST_STEP_ONE_B = 1;
	public static final int TEST_STEP_ONE_C = 1;
	public static final int TEST_STEP_TWO = 2;
	public static final int TEST_STEP_TWO_B = 2;
	public static final int TEST_STEP_TWO_C = 2;
	public static final int TEST_STEP_THREE = 3;
	public static final int TEST_STEP_FOUR = 4;
	public static final int TEST_STEP_FIVE = 5;	
	
	/**
	 * Same value as the other placeholder constants; its distinct name keeps it from clashing when
	 * several of these interfaces are implemented together.
	 */
	public static final String PLACEHOLDER_TEXT_B = "-";
	public static final String KEY_ON_UPDATE_CONFIG = "key_on_update_config";
	public static final String KEY_UPDATE_CONFIG_CONTENT = "key_update_config_content";
	public static final String KEY_HTTP_WEB_SITES = "key_http_web_sites";
	public static final String KEY_TRACE_WEB_SITES = "key_trace_web_sites";
	public static final String KEY_PING_WEB_SITES = "key_ping_web_sites";
	public static final String KEY_DNS_WEB_SITES = "key_dns_web_sites";
	public static final String KEY_DNS_WEB_SERVERS = "key_dns_web_servers";
	public static final String KEY_HTTP_TEST_ITEMS = "key_http_test_items";
	public static final String KEY_TRACE_TEST_ITEMS = "key_trace_test_items";
	public static final String KEY_PING_TEST_ITEMS = "key_ping_test_items";
	public static final String KEY_DNS_TEST_ITEMS = "key_dns_test_items";
	public static final String KEY_TEST_TIME_OUT = "key_test_time_out";
	/**
	 * SpeedTestKeys has KEY_TEST_RESULT with this same value and KEY_TEST_RESULT_ORIGIN_B with the
	 * value of KEY_TEST_RESULT_ORIGIN, so both interfaces address the same entries;
	 * KEY_TEST_RESULT must be qualified in a class implementing both.
	 */
	public static final String KEY_TEST_RESULT = "key_test_result";
	public static final String KEY_TEST_RESULT_ORIGIN = "key_test_result_origin";
	public static final String KEY_HTTP_TEST_RESULTS = "key_http_test_results";
	public static final String KEY_TRACE_TEST_RESULTS = "key_trace_test_results";
	public static final String KEY_PING_TEST_RESULTS = "key_ping_test_results";
	public static final String KEY_DNS_TEST_RESULTS = "key_dns_test_results";
	public static final String KEY_TEST_TYPE = "key_test_type";
	public static final String KEY_EXPORT_TEST_RESULT = "key_export_test_result";
	public static final String KEY_RESTORE_STATUS_TEST_TYPE = "key_restore_status_test_type";
	public static final String KEY_RESTORE_STATUS_TEST_WEB_SITE = "key_restore_status_test_web_site";
	public static final String KEY_RESTORE_STATUS_TEST_RUNNING = "key_restore_status_test_running";
	public static final String KEY_RESTORE_STATUS = "key_restore_status";
}
