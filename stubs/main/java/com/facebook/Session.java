package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's session (sign-in is not rebuilt here). openActiveSession starts
 * Facebook's login for result; onActivityResult opens the session with the access_token of that
 * result, or calls back with an exception when there is none. Kept out of the SDK's jar.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final int REQUEST_CODE = 64206;
	private static Session activeSession;
	private StatusCallback callback;
	private SessionState state = SessionState.OPENING;
	private String accessToken;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * allowLoginUI is ignored and login always starts, unlike Facebook's SDK, which shows no login
	 * when it is false.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
		activeSession = new Session();
		activeSession.callback = callback;
		Intent intent = new Intent().setClassName(activity, "com.facebook.LoginActivity");
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
		return activeSession;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		accessToken = data == null ? null : data.getStringExtra("access_token");
		state = accessToken == null ? SessionState.CLOSED_LOGIN_FAILED : SessionState.OPENED;
		callback.call(this, state, accessToken == null ? new Exception("Facebook login returned no access_token") : null);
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
