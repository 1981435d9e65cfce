/*
 * Extends AgentKeys, so implementing it brings in every AgentKeys constant along with these extra
 * numbers, a long timeout of 10000 and four text constants.
 */
package com.calbelix.mobileiq.constants;

public interface ExtendedAgentKeys extends AgentKeys{

	public static final int EXTRA_ZERO = 0;
	public static final int EXTRA_ONE = 1;
	public static final int EXTRA_TWO = 2;
	public static final int EXTRA_THREE = 3;
	
	public static final long EXTRA_TIMEOUT_MS = 10000;
	public static final String EMPTY_TEXT_A = "";
	public static final String EMPTY_TEXT_B = "";
	public static final String EMPTY_TEXT_C = "";
	public static final String EMPTY_TEXT_D = "";
}
