/*
 * Logs a user in through an Ixdelio Session that asks for the email permission, then reports the
 * outcome as SDKResponse JSON to the listener. If the session callback gets an exception, it
 * reports signature 1100. Once the session opens, a new thread fetches the profile for the
 * session's access token. It reports 100 with the login data, or 1300 when the uid is empty or
 * reading the profile fails. Any other session state reports nothing.
 */
package com.ixdelio;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixdelio.GBClientProxy.OnCompletedListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class GbombLoginStrategy implements LoginStrategy {

	private static final String TAG = "Ixdelio-GBClient-GbombLoginStrategy";

	@Override
	public void handle(final Context context, final OnCompletedListener onCompletedListener) {
		Log.d(TAG, "start ixdelio");
        Session.openActiveSession((Activity)context, true, Arrays.asList("email"), new Session.StatusCallback() {
            @Override
            public void call(final Session session, SessionState session_state, Exception exception) {
                // An exception is reported even if the session also shows as opened, because this
                // check returns first.
                if (exception != null)
                {
                	Log.d(TAG, exception.toString());
                	SDKResponse sdkResponse = new SDKResponse();
                	sdkResponse.status = "error";
                	
        			Map<String, String> data = new HashMap<String, String>();        			
        			data.put("message", "Gbomb login failed");
        			
        			sdkResponse.data = data;
        			
        			Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
        			onCompletedListener.onCompleted(1100, gson.toJson(sdkResponse));
        			return;
                }
     
                if (session.isOpened()) {
                	// The profile is fetched on a separate thread, so the listener is called from
                	// that thread rather than the UI thread.
                	Thread th = new Thread(new Runnable() {
						
						@Override
						public void run() {
							String json = GBClientProxy.getProfile("Gbomb", session.getAccessToken());
							
							try {
								JSONObject jsonObject = new JSONObject(json);
								
								// A missing uid key throws JSONException from getString, so both a
								// missing and an empty uid end with signature 1300.
								if(jsonObject.getString("uid").isEmpty())
								{
									SDKResponse sdkResponse = new SDKResponse();
				                	sdkResponse.status = "error";
				                	
				        			Map<String, String> data = new HashMap<String, String>();      			
				        			data.put("message", "Gbomb login failed");
				        			
				        			sdkResponse.data = data;
				        			
				        			Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
				        			onCompletedListener.onCompleted(1300, gson.toJson(sdkResponse));
				        			return;
								}
								
								LoginResponseData loginResponseData = new LoginResponseData();
								loginResponseData.uid = jsonObject.getString("uid");
								loginResponseData.token = session.getAccessToken();
								// A constant, not read from the session or the profile.
								loginResponseData.expires = "100000000";
								loginResponseData.provider_id = "Gbomb";
								// A missing id key also throws JSONException and lands in the
								// catch below with signature 1300.
								loginResponseData.user_id = jsonObject.getString("id");
								
								SDKResponse sdkResponse = new SDKResponse();
			                	sdkResponse.status = "success";
			                	
			        			sdkResponse.data = loginResponseData.toMap();
			        			
			        			Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
			        			onCompletedListener.onCompleted(100, gson.toJson(sdkResponse));
							} catch (JSONException jsonEx) {
								SDKResponse sdkResponse = new SDKResponse();
			                	sdkResponse.status = "error";
			                	
			        			Map<String, String> data = new HashMap<String, String>();        			
			        			data.put("message", jsonEx.getMessage());
			        			
			        			sdkResponse.data = data;
			        			
			        			Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
			        			onCompletedListener.onCompleted(1300, gson.toJson(sdkResponse));
								jsonEx.printStackTrace();
							} catch (Exception ex)
							{
								SDKResponse sdkResponse = new SDKResponse();
			                	sdkResponse.status = "error";
			                	
			        			Map<String, String> data = new HashMap<String, String>();        			
			        			data.put("message", ex.getMessage());
			        			
			        			sdkResponse.data = data;
			        			
			        			Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
			        			onCompletedListener.onCompleted(1300, gson.toJson(sdkResponse));
			        			ex.printStackTrace();
							}
							
						}
					});
                	
                	th.start();
                }
            }
        });
    }	
}
