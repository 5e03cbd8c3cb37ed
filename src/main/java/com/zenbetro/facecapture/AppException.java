/*
 * Checked exception carrying an optional message, with no added fields or behavior.
 */
package com.zenbetro.facecapture;

public class AppException extends Exception {
	public AppException() {
		super();
	}

	public AppException(String message) {
		super(message);
	}
}
