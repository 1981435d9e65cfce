/*
 * Unchecked Android runtime exception whose message is the given name.
 */
package com.calbelix.util;

import android.util.AndroidRuntimeException;

public class NotCalledInCreateMethodException extends AndroidRuntimeException {

	public NotCalledInCreateMethodException(String name) {
		super(name);
	}

}
