/*
 * Integer modes, states, types, flags, bit values and a code for diagnosis, plus string keys for
 * diagnosis notices and results.
 */
package com.calbelix.mobileiq.constants;

public interface DiagnosisKeys {
	public static final int DIAG_MODE_ONE = 1;
	public static final int DIAG_MODE_TWO = 2;

	public static final int DIAG_STATE_ZERO = 0;
	public static final int DIAG_STATE_ONE = 1;
	public static final int DIAG_STATE_TWO = 2;

	public static final int DIAG_TYPE_ONE = 1;
	public static final int DIAG_TYPE_TWO = 2;
	public static final int DIAG_TYPE_THREE = 3;
	public static final int DIAG_TYPE_FOUR = 4;
	public static final int DIAG_TYPE_FIVE = 5;
	public static final int DIAG_TYPE_SIX = 6;
	public static final int DIAG_TYPE_SEVEN = 7;
	
	public static final int DIAG_FLAG_ZERO = 0;
	/**
	 * DIAG_FLAG_ZERO_B equals DIAG_FLAG_ZERO, so both cannot be case labels in one switch; the
	 * compiler rejects duplicate labels.
	 */
	public static final int DIAG_FLAG_ZERO_B = 0;
	public static final int DIAG_FLAG_ONE = 1;
	public static final int DIAG_FLAG_TWO = 2;
	
	/**
	 * Each non-zero DIAG_BIT_ value holds a single distinct bit, so they combine with | and test
	 * with &; DIAG_BIT_TWO | DIAG_BIT_EIGHT is 10, and 10 & DIAG_BIT_FOUR is 0.
	 */
	public static final int DIAG_BIT_ZERO = 0;
	public static final int DIAG_BIT_ONE = 1;
	public static final int DIAG_BIT_TWO = 2;
	public static final int DIAG_BIT_FOUR = 4;
	public static final int DIAG_BIT_EIGHT = 8;
	public static final int DIAG_BIT_SIXTEEN = 16;
	public static final int DIAG_BIT_THIRTY_TWO = 32;
	public static final int DIAG_BIT_SIXTY_FOUR = 64;

	public static final int DIAG_CODE_ONE = 1;

	public static final String KEY_DIAGNOSIS_RESULT = "diagnosis_result";
	public static final String KEY_DIAGNOSIS_NOTIFY_TYPE = "diagnosis_notify_type";
	public static final String KEY_DIAGNOSIS_NOTIFY_STATE = "diagnosis_notify_state";
	public static final String KEY_DIAGNOSIS_NOTIFY_MSG = "diagnosis_notify_msg";
	public static final String KEY_RESULT_DATA = "result_data";
	public static final String KEY_DGNS_RESULT = "dgns_result";
	public static final String KEY_NEED_REDIAGNOSIS = "need_rediagnosis";
	/**
	 * RestoreTestKeys has a KEY_TEST_RESTORE_STATUS with the same value, so either name addresses
	 * the same Bundle entry.
	 */
	public static final String KEY_TEST_RESTORE_STATUS = "key_test_restore_status";
	public static final String KEY_TEST_RESTORE_WAITING_FOR_RESULT = "key_test_restore_waiting_for_result";
}
