/*
 * Lifecycle of a Session: OPENING until the sign-in answers, then OPENED, CLOSED_LOGIN_FAILED or
 * CLOSED.
 */
package com.ixdelio;

public enum SessionState {
	OPENING,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
