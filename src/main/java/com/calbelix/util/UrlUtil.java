/*
 * Builds a URL from a string. A malformed string is printed, logged when Logger is enabled, and
 * gives null.
 */
package com.calbelix.util;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtil {

	private UrlUtil() {
		// private constructor
	}

	private static final String TAG = "URLUtil";

	public static URL parseUrl(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if (Logger.enabled) {
				Logger.debug(TAG, String.valueOf(e));
			}
		}
		return null;
	}
}
