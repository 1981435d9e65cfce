package com.calbelix.util;

import android.util.AndroidRuntimeException;

/**
 * This exception is thrown when the super methods are not called
 * in the corresponding methods.
 */
public class SuperNotCalledException extends AndroidRuntimeException {
	public SuperNotCalledException(String msg) {
		super(msg);
	}
}
