/*
 * Singleton entry point through which the game talks to the SDK's web services. It reports
 * installs, shows web dialogs for login, customer service and payment, and fetches user profiles.
 * getInstance lazily builds the single instance around GbombClient.currentActivity, so that field
 * must be set before the first call. The stored context is later used for dialogs, device IDs and
 * package meta-data. login shows a LOGIN dialog and, based on the "method" value it returns, hands
 * off to a LoginStrategy or clears both sessions. purchase chooses between a web payment dialog
 * followed by a server POST, and in-app billing. Results reach OnCompletedListener as a numeric
 * code and a Gson-encoded SDKResponse.
 */
package com.ixdelio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixdelio.inapppurchase.InAppPurchaseHelper;
import com.ixdelio.widget.GDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GBClientProxy {

	/**
	 * Set once by the constructor and never replaced, so every later call uses the activity that
	 * was current at the first getInstance.
	 */
	private Context context;
	private final static String TAG = "Ixdelio-GBClient";
	/**
	 * Last method chosen in login: "", "trial", "facebook" or "ixdelio". The logout branch does
	 * not reset it.
	 */
	private String _loginMethod="";
	/**
	 * Sends one tracking GET with OS, OS version, device ID, package name and game id. The request
	 * runs on the calling thread, and Android rejects network calls on the main thread. Every
	 * exception is printed and swallowed, and the reply is only logged.
	 */
	public void init()
	{
		HttpClient httpclient = new DefaultHttpClient();
		StringBuilder builder = new StringBuilder();
		try{
        	String url = GbombClient.apiUrl + "/v1/tracking_installed.php";
			url += "?os=Android";
			url += "&version=" + Build.VERSION.RELEASE;
			url += "&device_id=" + GBClientProxy.getCurDeviceUUID(this.context);
			url += "&package_name=" + GbombClient.packageName;
			url += "&game_id=" + GbombClient.gameId;
			
			Log.d(TAG, url);
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			StatusLine statusLine = response.getStatusLine();
			String result = EntityUtils.toString(entity);
			
	        Log.d(TAG,String.format("%d", statusLine.getStatusCode()));
	        // A non-200 reply is only logged; the method behaves the same either way.
	        if(statusLine.getStatusCode() != 200){
	        	Log.d(TAG,String.format("%d", statusLine.getStatusCode() ));
	        	Log.d(TAG,String.format("%s", builder.toString() ));
	        }
	        Log.d(TAG, result);
		}catch(Exception ex ){
        	ex.printStackTrace();
        }	
		
        
	}
	public String getLoginMethod(){
		return this._loginMethod;
	}
	/**
	 * The first call fixes the context to GbombClient.currentActivity. If that is null at that
	 * moment, the instance keeps a null context.
	 */
	public static GBClientProxy getInstance(){
		if( GBClientProxy._instance == null ){
			GBClientProxy._instance = new GBClientProxy(GbombClient.currentActivity);
		}
		return GBClientProxy._instance;
	}
	
	private static GBClientProxy _instance = null;
	
	private GBClientProxy(Context context) {
		this.context = context;
	}

	/**
	 * characterProfile is appended as raw query text, so it must already be in
	 * "key=value&key=value" form. The dialog's completion is ignored, and listener is never
	 * called.
	 */
	public void callService(String characterProfile,final OnCompletedListener listener ) {
		String url = GbombClient.sdkUrl + "/call_service.php?view=mobile";
		url += "&game_id=" + GbombClient.gameId ;
		url += "&" + characterProfile;
		GDialog dialog = GDialog.createGDialog(this.context, url,GDialog.DialogType.CALL_SERVICE );		
		dialog.setOnCompleteListener(new GDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, GBException error) {
				// 客服结束。
				return;
			}
		});
		dialog.show();
	}

	/**
	 * Chooses the web payment dialog or in-app billing from the manifest meta-data flag
	 * "com.ixdelio.sdk.3rd". A missing flag means false.
	 */
	public void purchase(String itemId, String gameId, String characterId, String serverId, String accessToken, String providerId, final OnCompletedListener listener) {
		// Stays false when the package lookup throws NameNotFoundException.
		Boolean thirdParty = false;
		try {
			ApplicationInfo ai;
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
			// metaData is null when the application has no meta-data entries.
			Bundle bundle = ai.metaData != null ? ai.metaData : new Bundle();
	        thirdParty = bundle.getBoolean("com.ixdelio.sdk.3rd");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if(thirdParty) {
			// Web payment path; all values are concatenated into the query string as given,
			// without encoding.
			String url = GbombClient.sdkUrl + "/main_payment.php";
			url += "?game_id="+gameId;
			url += "&view=mobile" ;  
			url += "&server_id="+serverId;
			url += "&character_id="+characterId;
			url += "&access_token="+accessToken; 
			url += "&provider_id="+providerId;
			url += "&item_id="+itemId;
			
			GDialog dialog = GDialog.createGDialog(this.context, url,GDialog.DialogType.THIRD_PARTYPAYMENT );
			dialog.setOnCompleteListener(new GDialog.OnCompleteListener() {
				@Override
				public void onComplete(final Bundle values, final GBException error) {
					// The purchase POST blocks, so it runs on a new thread, and every listener
					// call below comes from that thread.
					Thread thread = new Thread(new Runnable(){
						@Override
						public void run() {
							SDKResponse resp = new SDKResponse();
							// A dialog error ends the purchase with 3000 and the error's message,
							// and no POST is sent.
							if(error != null) {
								Log.d(TAG, "error");
								resp.status = "error";
								Map<String,String> data = new HashMap<String, String>();
								data.put("message",error.getMessage());
								resp.data = data;
								Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
				                listener.onCompleted(3000, gson.toJson(resp));
								return; 
							}					
							
							HttpClient httpclient = new DefaultHttpClient();
							StringBuilder builder = new StringBuilder();
							try
							{
								HttpPost httppost = new HttpPost(GbombClient.apiUrl + "/v1/purchase.php");
					            // Body is {"order_id","timestamp","hmac"} taken from the dialog's
					            // Bundle. With org.json, putting a null value removes the key, so
					            // a missing Bundle entry leaves that field out.
					            JSONObject reqParams = new JSONObject();
					            reqParams.put("order_id", values.getString("order_id"));
					            reqParams.put("timestamp", values.getString("timestamp"));
					            reqParams.put("hmac",values.getString("hmac"));
					            StringEntity input = new StringEntity(reqParams.toString());
					            input.setContentType("application/json");

					            httppost.setEntity(input);
					
					            HttpResponse response = httpclient.execute(httppost);
					            HttpEntity entity = response.getEntity();
					
					            InputStream content = entity.getContent();
					            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					            String line;
					            while((line = reader.readLine()) != null){
					                builder.append(line);
					            }
					            
					            // A non-200 body is read as {"error":{"message":...}}. Any other
					            // shape throws and is reported as 3000 by the catch below, with
					            // the exception's message.
					            if (response.getStatusLine().getStatusCode() != 200) {
					            	resp.status = "error";
					            	JSONObject json = new JSONObject(builder.toString());
					            	Map<String,String> errorData = new HashMap<String, String>();
									errorData.put("message",((JSONObject)json.get("error")).getString("message"));
									resp.data = errorData;
									Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
									listener.onCompleted(3000, gson.toJson(resp));
									return;
					            }
					            
					            // A success reply carries no data, only the status.
					            resp.status = "success";
								Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
                                listener.onCompleted(100, gson.toJson(resp));
                                return;
							}
							catch(Exception ex) {
								resp.status = "error";
								Map<String,String> resultData = new HashMap<String, String>();
								resultData.put("message",ex.getMessage());
								resp.data = resultData;
								Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
				                listener.onCompleted(3000, gson.toJson(resp));
								ex.printStackTrace();
							} finally {
								// Runs on every path after the POST begins, including the early
								// returns, so the client's connections are released each time.
								httpclient.getConnectionManager().shutdown();
							}
						}									
					});
					thread.start();
				}
			});
			dialog.show();
		} else {
			// In-app billing path: listener is not used, and any result comes through
			// InAppPurchaseHelper.
			InAppPurchaseHelper helper = InAppPurchaseHelper.getInstance();
			helper.startInAppBilling(itemId);
		}
	}

	public void login( final OnCompletedListener listener ) {
		// Builds sdkUrl + "/?view=mobile&os=Android&device_model=<DEVICE>
		// <MODEL>&os_version=<release>&device_id=<uuid>&game_id=<id>". The space between device
		// and model goes in as is.
		String loginUrl = GbombClient.sdkUrl + "/";
		loginUrl += "?view=mobile&os=Android&";
		loginUrl += String.format("device_model=%s %s&",Build.DEVICE,Build.MODEL);  
		loginUrl += "os_version=" + Build.VERSION.RELEASE;
		loginUrl += String.format("&device_id=%s&",GBClientProxy.getCurDeviceUUID(this.context));
		loginUrl += String.format("game_id=%s",GbombClient.gameId);
		GDialog dialog = GDialog.createGDialog(this.context, loginUrl,GDialog.DialogType.LOGIN );
		dialog.setOnCompleteListener(new GDialog.OnCompleteListener() {

			@Override
			public void onComplete(final Bundle values, GBException error) {
				// A dialog error ends the login with 1000 before "method" is read.
				if (error != null) {
					SDKResponse resp = new SDKResponse();
					resp.status = "error";
					Map<String,String> data = new HashMap<String, String>();
					data.put("message",error.getMessage());
					resp.data = data;
					Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
	                listener.onCompleted(1000, gson.toJson(resp));
					return;
				}
				
				// A missing "method" entry makes equals throw NullPointerException. A value
				// matching none of the four branches reports nothing to the listener.
				if(values.getString("method").equals("trial")) {
					Log.d(TAG, "start trial");
					_loginMethod = "trial";
					LoginStrategy loginStrategy = new FreeTrialLoginStrategy(values);
					loginStrategy.handle(GBClientProxy.this.context, listener);
				} else if (values.getString("method").equals("facebook")) {
					_loginMethod = "facebook";
					LoginStrategy loginStrategy = new FacebookLoginStrategy();
					loginStrategy.handle(GBClientProxy.this.context, listener);
				} else if (values.getString("method").equals("ixdelio")) {
					_loginMethod = "ixdelio";
					LoginStrategy loginStrategy = new GbombLoginStrategy();
					loginStrategy.handle(GBClientProxy.this.context, listener);
				} else if (values.getString("method").equals("logout")) {
					Log.d(TAG, "clean up all the session");
					com.facebook.Session fbsession = com.facebook.Session.getActiveSession();
					if (fbsession != null) {
						fbsession.closeAndClearTokenInformation();
					}
					com.facebook.Session.setActiveSession(null);
					
					Session gbsession = Session.getActiveSession();
					if (gbsession != null) {
						gbsession.closeAndClearTokenInformation();
					}
					Session.setActiveSession(null);
					SDKResponse resp = new SDKResponse();
					resp.status = "error";
					Map<String,String> data = new HashMap<String, String>();
					data.put("message","logout");
					resp.data = data;
					Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
	                listener.onCompleted(1400, gson.toJson(resp));
				}
			}
		});
		dialog.show();		
	}
	
	/**
	 * Returns "ANDROID_ID-" plus a name-based (MD5) UUID of the ANDROID_ID's UTF-8 bytes, so the
	 * same device gives the same value on every call. Otherwise it hashes the telephony device ID
	 * the same way under a "DEVICE_ID-" prefix. If that is null too, it uses a random UUID, which
	 * differs on each call.
	 */
	public static String getCurDeviceUUID(Context context)
	{
	    String udid;
	    try {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	        // A null ANDROID_ID, or this one fixed value, falls back to the telephony device ID.
	        if ( "9774d56d682e549c".equals(androidId) || androidId == null ) {
	            final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                UUID pseudoId;
	            if ( deviceId != null) {
                    pseudoId = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                } else {
                    pseudoId = UUID.randomUUID();
                }
                udid = "DEVICE_ID-" + pseudoId.toString();
            } else {
                UUID pseudoId = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                udid = "ANDROID_ID-" + pseudoId.toString();
            }
        } catch (UnsupportedEncodingException e) {
             // Only wraps the checked exception that getBytes declares; "utf8" is a charset name
             // Java accepts.
             throw new RuntimeException(e);
        }
        return udid;
    }

	/**
	 * Blocking GET to /v1/profile.php with provider, token and game id, so callers run it off the
	 * UI thread. The body's lines are joined without newlines. The result is "" when the status is
	 * not 200 or an I/O error occurs, and callers then fail while parsing it as JSON.
	 */
	public static String getProfile(String provider_id,String access_token)
	{
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		String url ;
		url = GbombClient.apiUrl + "/v1/profile.php?";
		
		url += "provider_id=" + provider_id ;
		url += "&access_token=" + access_token ;
		url += "&game_id=" + GbombClient.gameId;

		HttpGet httpGet = new HttpGet(url);
		try
		{
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if(statusCode == 200){
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
					new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null){
					builder.append(line);				
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs after every request, whether it succeeded or failed, so each call's client is
			// shut down.
			client.getConnectionManager().shutdown();
		}
		return builder.toString();
	}

	/**
	 * onCompleted is called on whichever thread finished the step, and for network-backed results
	 * that is a newly started worker thread. Listeners that touch UI must post back to the UI
	 * thread.
	 */
	public interface OnCompletedListener {
		/**
		 * 
		 * @param signature
		 * 	success: 100
		 *  error:
		 *  	1000 login dialog error
		 *  	1100 login process error
		 *  	1200 login success callback has error
		 *  	1400 user logout
		 *  	3000 purchase error
		 * @param message JSON-encoded SDK response
		 */
		void onCompleted(int signature, String message);
	}
}
