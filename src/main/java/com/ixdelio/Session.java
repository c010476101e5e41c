package com.ixdelio;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.List;

/**
 * The Gbomb account session, shaped like Facebook's: openActiveSession starts LoginActivity for
 * result, and onActivityResult opens the session with the access_token the sign-in page returned.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/**
	 * Must differ from com.facebook.Session's 64206 and InAppPurchaseHelper's 10001, since each
	 * onActivityResult claims a result by its request code alone.
	 */
	public static final int REQUEST_CODE = 0x6b0b;
	private static Session activeSession;
	private StatusCallback callback;
	private SessionState state = SessionState.OPENING;
	private String accessToken;

	private Session(StatusCallback callback) {
		this.callback = callback;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * allowLoginUI is there for Facebook's shape: there is no cached token, so the sign-in page is
	 * always shown.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
		Session session = new Session(callback);
		// Any earlier active session is replaced, not closed.
		setActiveSession(session);
		Intent intent = new Intent(activity, LoginActivity.class);
		// permissions must not be null; ["email"] gives "email".
		intent.putExtra(LoginActivity.EXTRA_SCOPE, TextUtils.join(",", permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
		return session;
	}

	/**
	 * Takes LoginActivity's result; returns false for another request code.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		// A cancelled LoginActivity also carries data, but no access_token, so a cancel fails like
		// an error; resultCode is never read.
		String token = data == null ? null : data.getStringExtra("access_token");
		// An empty token still opens the session; only a missing one fails.
		if (token == null) {
			state = SessionState.CLOSED_LOGIN_FAILED;
			// The callback is called without a null check, so a session opened with a null
			// callback must never get this result.
			callback.call(this, state, new GBException("The sign-in returned no access_token"));
		} else {
			accessToken = token;
			state = SessionState.OPENED;
			callback.call(this, state, null);
		}
		return true;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		state = SessionState.CLOSED;
	}
}
