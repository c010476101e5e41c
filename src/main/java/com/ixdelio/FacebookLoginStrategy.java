/*
 * Logs a user in through a Facebook session and then the SDK's own backend, and reports the
 * outcome to a GBClientProxy.OnCompletedListener as a numeric code plus a Gson-encoded
 * SDKResponse. handle opens the session with the "email" permission. On an exception the status
 * callback reports 1100. Once the session is open, it shows an APP_LOGIN GDialog on the UI thread,
 * pointed at the app callback page with the access token. When that dialog completes, a new thread
 * fetches the profile through GBClientProxy.getProfile and reports 100 with the login data, or
 * 1200 on any failure. The context must be an Activity, because it is cast for both the session
 * and runOnUiThread.
 */
package com.ixdelio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ixdelio.widget.GDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookLoginStrategy implements LoginStrategy {

	private final static String TAG = "Ixdelio-GBClient-FacebookLoginStrategy";

	@Override
	public void handle(final Context context, final GBClientProxy.OnCompletedListener listener) {
		// The cast means a context that is not an Activity fails with ClassCastException before
		// any listener call.
		com.facebook.Session.openActiveSession((Activity)context, true, Arrays.asList("email"), new com.facebook.Session.StatusCallback() {


			@Override
			public void call(final com.facebook.Session session, com.facebook.SessionState state, Exception exception) {
				// A session exception ends the login with 1100 and a fixed message; the exception
				// text goes only to the log.
				if(exception != null) {
					Log.d(TAG, exception.toString());
					SDKResponse resp = new SDKResponse();
					resp.status = "error";
					Map<String,String> data = new HashMap<String, String>();
					data.put("message","Facebook login failed");
					resp.data = data;
					Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
					listener.onCompleted(1100, gson.toJson(resp));
				}
				else if(session.isOpened()){
					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {

							// The URL becomes sdkUrl +
							// "/app_callback.php?access_token=<token>&provider_id=Facebook".
							String url = GbombClient.sdkUrl + "/app_callback.php?";
							url += "access_token=" + session.getAccessToken();
							url += "&provider_id=Facebook";
							GDialog dialog = GDialog.createGDialog(context, url, GDialog.DialogType.APP_LOGIN );
							dialog.setOnCompleteListener(new GDialog.OnCompleteListener() {

								@Override
								public void onComplete(final Bundle values, final GBException error) {

									// getProfile does blocking HTTP, so the profile step runs on a
									// new thread, and the listener is called from that thread.
									Thread thread = new Thread(new Runnable(){

										@Override
										public void run() {
											// Facebook登录成功，访问GB，获取GB session。
											String ret = GBClientProxy.getProfile("Facebook",session.getAccessToken());
											try {
												// A failed or cancelled app-callback page ends the login with 1200.
												if (error != null) throw error;
												// getProfile returns "" when the status is not 200
												// or on an I/O error, so parsing throws here and the
												// JSONException branch reports 1200 with the
												// parser's message.
												JSONObject json = new JSONObject(ret);
												// A missing "uid" key throws JSONException and is
												// also reported as 1200. Only a present but empty
												// uid gets the fixed message below.
												if (json.getString("uid").isEmpty()) {
													SDKResponse resp = new SDKResponse();
													resp.status = "error";
													Map<String,String> data = new HashMap<String, String>();
													data.put("message","Facebook login failed");
													resp.data = data;
													Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
													listener.onCompleted(1200, gson.toJson(resp));
													return;
												}
												LoginResponseData respData = new LoginResponseData();
												respData.uid = json.getString("uid");
												respData.token = session.getAccessToken();
												// expires is a fixed string, not taken from the
												// session.
												respData.expires = "100000000";
												// A profile without "id" throws here, so the login
												// fails with 1200 even when uid is present.
												respData.user_id = json.getString("id");
												respData.provider_id = "Facebook";

												SDKResponse resp = new SDKResponse();
												resp.status = "success";
												resp.data = respData.toMap();
												Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();

												listener.onCompleted(100, gson.toJson(resp));
											}
											catch(JSONException e) {
												SDKResponse resp = new SDKResponse();
												resp.status = "error";
												Map<String,String> data = new HashMap<String, String>();
												data.put("message", e.getMessage());
												resp.data = data;
												Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
												listener.onCompleted(1200, gson.toJson(resp));
												
												e.printStackTrace();
											}
											catch(Exception e){
												SDKResponse resp = new SDKResponse();
												resp.status = "error";
												Map<String,String> data = new HashMap<String, String>();
												data.put("message", e.getMessage());
												resp.data = data;
												Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
												listener.onCompleted(1200, gson.toJson(resp));
												
												e.printStackTrace();
											}
										}									
									});
									thread.start();
								}
							});
							dialog.show();
						}
					});
				}
			}
		});
	}
}
