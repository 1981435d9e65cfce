/*
 * State numbers from -1 to 10 and string keys for the restore test's status, progress, final
 * result and first video frame.
 */
package com.calbelix.mobileiq.constants;

public interface RestoreTestKeys {
	public static final int RESTORE_STATE_ZERO = 0;
	public static final int RESTORE_STATE_ONE = 1;
	public static final int RESTORE_STATE_TWO = 2;
	public static final int RESTORE_STATE_THREE = 3;
	public static final int RESTORE_STATE_FOUR = 4;
	public static final int RESTORE_STATE_FIVE = 5;
	public static final int RESTORE_STATE_SIX = 6;
	public static final int RESTORE_STATE_SEVEN = 7;
	public static final int RESTORE_STATE_EIGHT = 8;
	public static final int RESTORE_STATE_NINE = 9;
	public static final int RESTORE_STATE_TEN = 10;
	/**
	 * RESTORE_STATE_MINUS_ONE is the only negative state, so a check such as state >=
	 * RESTORE_STATE_ZERO excludes just it.
	 */
	public static final int RESTORE_STATE_MINUS_ONE = -1;
	
	/**
	 * DiagnosisKeys holds the same KEY_TEST_RESTORE_STATUS value, so both constants reach one
	 * Bundle entry; a class implementing both must qualify the name.
	 */
	public static final String KEY_TEST_RESTORE_STATUS = "key_test_restore_status";
	public static final String KEY_TEST_RESTORE_PROGRESS = "key_test_restore_progress";
	public static final String KEY_TEST_WAITING_FOR_LAST_RESULT = "key_test_waiting_for_last_result";
	public static final String KEY_TEST_RESULT_ORI = "key_test_result_ori";
	public static final String KEY_ON_GET_RESULT = "key_on_get_result";
	public static final String KEY_ON_GET_VIDEO_FIRST_FRAME = "key_on_get_video_first_frame";
}
