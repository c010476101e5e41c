package com.facebook;

/**
 * Stand-in for the Facebook SDK's session states (see Session).
 */
public enum SessionState {
	OPENING,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
