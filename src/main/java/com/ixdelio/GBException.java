package com.ixdelio;

/**
 * The error a page, the sign-in or a session ends with; its message is reported to native code.
 */
public class GBException extends Exception {
	/**
	 * May be null, as from an error url without error_message.
	 */
	public GBException(String message) {
		super(message);
	}
}
