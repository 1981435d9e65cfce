package com.calbelix.net;

public class Preconditions {

	/**
	 * Always throws IllegalArgumentException; the message is built with String.format rules.
	 */
	public static void fail(String format, Object ... args) {
		throw new IllegalArgumentException(String.format(format, args));
	}
}
