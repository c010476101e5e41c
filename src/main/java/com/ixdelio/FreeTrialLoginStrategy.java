/*
 * Completes a free-trial login on a background thread, using a token that the login dialog
 * returned in its result Bundle. The constructor keeps that Bundle. handle looks up the
 * "FreeTrial" profile for the bundle's "token" and reports to the listener: 100 with uid, token, a
 * fixed expiry and the provider when the profile has a non-empty uid, and otherwise 1200 with an
 * error message. The listener is called from the worker thread.
 */
package com.ixdelio;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class FreeTrialLoginStrategy implements LoginStrategy {

	private final static String TAG = "Ixdelio-GBClient-FreeTrialLoginStrategy";
	/**
	 * Result Bundle from the login dialog; handle reads only its "token" entry. A missing token is
	 * concatenated into the profile URL as the text "null".
	 */
	private Bundle values;
	
	public FreeTrialLoginStrategy(Bundle values) {
		this.values = values;
	}

	@Override
	public void handle(final Context context, final GBClientProxy.OnCompletedListener listener) {
		// getProfile blocks on the network, so the work runs on a new thread instead of the
		// caller's.
		Thread thread = new Thread(new Runnable(){

			@Override
			public void run() {
				// An empty reply, from a non-200 status or an I/O error, makes the JSONObject
				// constructor throw, which becomes 1200 with the parser's message.
				String ret = GBClientProxy.getProfile("FreeTrial",values.getString("token"));
				try {
					JSONObject json = new JSONObject(ret);
					// A missing "uid" key throws and lands in the JSONException branch; a present
					// but empty uid reports the fixed message.
					if (json.getString("uid").isEmpty()) {
						SDKResponse resp = new SDKResponse();
						resp.status = "error";
						Map<String,String> data = new HashMap<String, String>();
						data.put("message", "FreeTrial login failed");
						resp.data = data;
						Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
		                listener.onCompleted(1200, gson.toJson(resp));
						return;
					}
					LoginResponseData respData = new LoginResponseData();
					respData.uid = json.getString("uid");
					respData.token = values.getString("token");
					respData.expires = "100000000";
					// Unlike the Facebook path, user_id is never set here.
					respData.provider_id = "FreeTrial";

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
}
