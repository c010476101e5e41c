package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's app events: activateApp only keeps the application id it was
 * given. Kept out of the SDK's jar.
 */
public class AppEventsLogger {

	public static String activatedApplicationId;

	public static void activateApp(Context context, String applicationId) {
		activatedApplicationId = applicationId;
	}
}
