/*
 * Integer modes and states for complaint handling, and the string keys under which complaint form
 * values and results are passed.
 */
package com.calbelix.mobileiq.constants;

public interface ComplaintKeys {
	public static final int COMPLAINT_MODE_ZERO = 0;
	public static final int COMPLAINT_MODE_ONE = 1;
	public static final int COMPLAINT_MODE_TWO = 2;

	public static final int COMPLAINT_STATE_ZERO = 0;
	public static final int COMPLAINT_STATE_ONE = 1;
	/**
	 * State values run 0, 1 and then 3 to 7; there is no constant here for 2.
	 */
	public static final int COMPLAINT_STATE_THREE = 3;
	public static final int COMPLAINT_STATE_FOUR = 4;
	public static final int COMPLAINT_STATE_FIVE = 5;
	public static final int COMPLAINT_STATE_SIX = 6;
	public static final int COMPLAINT_STATE_SEVEN = 7;
	
	public static final String EMPTY_TEXT = "";
	/**
	 * DiagnosisKeys also declares KEY_DGNS_RESULT but with the value dgns_result, so the two names
	 * reach different entries, and a class implementing both must qualify it or the unqualified
	 * use will not compile.
	 */
	public static final String KEY_DGNS_RESULT = "key_dgns_result";
	public static final String KEY_COMMIT_TOKEN = "key_commit_token";
	public static final String KEY_STATUS_SYNC_COMMENTS = "key_status_sync_comments";
	public static final String KEY_TYPE_NAME = "key_type_name";
	public static final String KEY_BUSINESS_TYPE_NAME = "key_business_type_name";
	public static final String KEY_TIME_SLOT = "key_time_slot";
	public static final String KEY_PHONE_NUM_INPUT = "key_phone_num_input";
	public static final String KEY_USER_CONTENT_INPUT = "key_user_content_input";
	public static final String KEY_COMPLAINTS_TYPE = "key_complaints_type";
	public static final String KEY_COMPLAINTS_BUSINESS_TYPE = "key_complaints_business_type";
	public static final String KEY_TIME_SLOT_TYPE = "key_time_slot_type";
	public static final String KEY_PROBLEM_OCCURS_TYPE = "key_problem_occurs_type";
	public static final String KEY_PROBLEM_OCCURS_TYPE_ELEMENT_VALUE = "key_problem_occurs_type_element_value";
	public static final String KEY_PROBLEM_POSITION_TYPE_ELEMENT_VALUE = "key_problem_position_type_element_value";
}
