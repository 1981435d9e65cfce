package com.calbelix.net;

import com.calbelix.util.Logger;

public class HttpLog {

	private static boolean enabled;

	/**
	 * Writes at error level under the OkHttp tag, and only while enabled is true.
	 */
	public static void log(String msg) {
		if (enabled) {
			Logger.error("OkHttp", msg);
		}
	}
}
