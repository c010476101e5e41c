/*
 * Bridges a native layer and the Java SDK through static methods and shared static fields.
 * init(Activity) stores the activity, then a background thread reads manifest meta-data,
 * initializes the in-app purchase helper and GBClientProxy, and finally calls native init. login,
 * purchase and callService post their proxy calls to the UI thread, and each listener forwards its
 * signature and JSON to the native callback. onActivityResult passes results to the purchase
 * helper and to the session for the recorded login method. A non-OK result is reported as an error
 * with signature 1500. init(Activity) must run first, since every other method uses
 * currentActivity.
 */
package com.ixdelio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.ixdelio.GBClientProxy.OnCompletedListener;
import com.ixdelio.inapppurchase.InAppPurchaseHelper;

public class GbombClient {
	
	public static final String TAG = "GbombSDK";
	/**
	 * Set by init(Activity); login and purchase return without doing anything while it is null.
	 */
	public static Activity currentActivity;
	public static String packageName;
	public static String gameId;
	// Server roots; init's thread replaces them with meta-data com.ixdelio.sdk.sdkUrl and
	// com.ixdelio.sdk.apiUrl when the manifest gives them.
	public static String sdkUrl = "https://sdkv2.ixdelio.com";
	public static String apiUrl = "https://apiv2.ixdelio.com";
	
	/**
	 * Implemented natively; init's background thread calls it last, after the purchase helper and
	 * proxy are set up.
	 */
	public static native void init();
	/**
	 * Native receiver for a signature code and JSON string; every listener in this class and the
	 * error path of onActivityResult end here.
	 */
	public static native void callback(int callBackSignature, String JsonString);
	
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult");
		// The purchase helper gets every result first, whatever the result code.
		InAppPurchaseHelper helper = InAppPurchaseHelper.getInstance();
		helper.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == Activity.RESULT_OK)
		{
			Log.d(TAG, "result ok");
			GBClientProxy gbClientProxy = GBClientProxy.getInstance();
			// The login method recorded by the proxy picks which session gets the result; an empty
			// string matches no session.
			String method = gbClientProxy.getLoginMethod();
			
			if(method.equals(""))
			{
				
			}else if(method.equals("facebook"))
			{
				com.facebook.Session.getActiveSession()
					.onActivityResult(currentActivity,
                        requestCode, resultCode, data);				
			}else if(method.equals("ixdelio"))
			{
				Session.getActiveSession().onActivityResult(currentActivity,
                        requestCode, resultCode, data);
			}
		}else
		{
			// Any result other than RESULT_OK, such as RESULT_CANCELED, reaches native code as
			// this fixed error with empty data.
			String response = "{\"data\":{}, \"status\": \"error\"}";
			callback(1500, response);
		}
	}
	
	/**
	 * Reads the Facebook application id from manifest meta-data on every resume; if the package
	 * lookup fails or the manifest has no meta-data, activateApp gets a null id.
	 */
	public static void onResume() {
		String apiKey = null;
		try {
			ApplicationInfo ai = currentActivity.getPackageManager().getApplicationInfo(
					currentActivity.getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData != null ? ai.metaData : new Bundle();
				apiKey = bundle.getString("com.facebook.sdk.ApplicationId");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		AppEventsLogger.activateApp(currentActivity,apiKey);
	}
	
	public static void init(Activity activity)
	{
		currentActivity = activity;
		packageName = currentActivity.getPackageName();
		Log.d(TAG, packageName);
		
		// Setup runs off the calling thread, so init returns before gameId and the URLs are read;
		// right after the call gameId can still be null.
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				InAppPurchaseHelper helper = InAppPurchaseHelper.getInstance();
				String apiKey = null;
				try {
					ApplicationInfo ai = currentActivity.getPackageManager().getApplicationInfo(
							currentActivity.getPackageName(), PackageManager.GET_META_DATA);
						Bundle bundle = ai.metaData != null ? ai.metaData : new Bundle();
						apiKey = bundle.getString("com.ixdelio.sdk.googleplaykey");
						gameId = bundle.getString("com.ixdelio.sdk.gameId");
						// Passing the current value as the default keeps the built-in URL when the
						// manifest lacks the key.
						sdkUrl = bundle.getString("com.ixdelio.sdk.sdkUrl", sdkUrl);
						apiUrl = bundle.getString("com.ixdelio.sdk.apiUrl", apiUrl);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// If the package lookup failed, apiKey is still null here, yet the helper is
				// initialized anyway.
				helper.Init(currentActivity, apiKey);
						
				GBClientProxy gbclientProxy = GBClientProxy.getInstance();
				
				gbclientProxy.init();
				GbombClient.init();
			}
		});
		
		th.start();
	}
	
	public static void login()
	{
		Log.d(TAG, "start login");
				
		if(currentActivity == null)
		{
			Log.d(TAG, "activity is null");
			return;
		}
		
		// The proxy login runs on the UI thread; its signature and JSON go to native code
		// unchanged.
		currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				GBClientProxy gbclientProxy = GBClientProxy.getInstance();
				
				gbclientProxy.login(new OnCompletedListener() {
					
					@Override
					public void onCompleted(int signature, String jsonString) {
						
						Log.d(TAG, "onCompleted, going to native");
						callback(signature, jsonString);
					}
					
				});
			}
		});
	}
	
	public static void purchase(final String itemId, final String user_id, final String character_id, final String server_id,
			final String access_token, final String provider_id) {

		if (currentActivity == null) {
			Log.d(TAG, "activity is null");
			return;
		}

		// The six strings are passed straight to the proxy; results reach native code the same way
		// login's do.
		currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				GBClientProxy gbclientProxy = GBClientProxy.getInstance();

				gbclientProxy.purchase(itemId, user_id, character_id, server_id, access_token, provider_id, new OnCompletedListener() {

					@Override
					public void onCompleted(int signature, String jsonString) {
						callback(signature, jsonString);
					}

				});
			}
		});
	}
	
	public static void callService(final String characterProfileStr)
	{
		Log.d(TAG, "start callService");
		// Unlike login and purchase, there is no null check on the activity before posting.
		currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				GBClientProxy gbclientProxy = GBClientProxy.getInstance();
				gbclientProxy.callService(characterProfileStr, new OnCompletedListener(){
					
					@Override
					public void onCompleted(int signature, String jsonString) {
						
						callback(signature, jsonString);
					}
				
				});
			}
		});
	}
}
