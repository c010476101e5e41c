/*
 * Keeps one shared helper that binds Google Play's billing service when Init runs and holds it
 * until the connection drops. A purchase goes startInAppBilling, then the Play purchase screen,
 * then onActivityResult, which checks the RSA signature against the game's key before reporting.
 * Every outcome, even a missing service or a thrown exception, ends in exactly one report call
 * that serializes an SDKResponse for GbombClient.callback. Init must have run, and the service
 * must have connected, before startInAppBilling can succeed.
 */
package com.ixdelio.inapppurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixdelio.GbombClient;
import com.ixdelio.SDKResponse;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

/**
 * In-app billing through Google Play's billing service (v3). Results go straight to native code:
 * 100 with the signed purchase, or 3000 with a message.
 */
public class InAppPurchaseHelper {

	private final static String TAG = "Ixdelio-InAppPurchaseHelper";
	public static final int REQUEST_CODE = 10001;
	/**
	 * Created lazily by getInstance and never reset, so the activity, key and service persist
	 * between purchases.
	 */
	private static InAppPurchaseHelper _instance = null;

	private Activity activity;
	private String publicKey;
	private IInAppBillingService service;

	public static InAppPurchaseHelper getInstance() {
		if (_instance == null) {
			_instance = new InAppPurchaseHelper();
		}
		return _instance;
	}

	/**
	 * key is the game's Google Play public key (base64), which every purchase must be signed for.
	 */
	public void Init(Activity activity, String key) {
		this.activity = activity;
		this.publicKey = key;
		// Setting the package limits the bind to the Play Store's own billing service.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		activity.bindService(intent, new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Binding is asynchronous, so service stays null until this callback runs, and
				// early purchases fail below.
				service = IInAppBillingService.Stub.asInterface(binder);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		}, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Starts Google Play's purchase screen for itemId; its result comes back through
	 * onActivityResult.
	 */
	public void startInAppBilling(String itemId) {
		// A null service means the bind has not connected yet or was lost, so it is reported as an
		// error (3000) rather than throwing.
		if (service == null) {
			fail("Google Play billing is not available");
			return;
		}
		try {
			// The arguments are API version 3, the "inapp" item type, and the game id as developer
			// payload.
			Bundle buyIntent = service.getBuyIntent(3, activity.getPackageName(), itemId, "inapp", GbombClient.gameId);
			// Zero is the billing service's OK code; any other value is reported together with the
			// number.
			int responseCode = buyIntent.getInt("RESPONSE_CODE");
			if (responseCode != 0) {
				fail("Purchase not completed, response code " + responseCode);
				return;
			}
			PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			fail(ex.getMessage());
		}
	}

	/**
	 * Takes the purchase screen's result; results for other request codes are left alone.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return;
		}
		// When RESPONSE_CODE is absent it defaults to 0, so the request is rejected only for a
		// non-OK result, missing data or an explicit nonzero code.
		if (resultCode != Activity.RESULT_OK || data == null || data.getIntExtra("RESPONSE_CODE", 0) != 0) {
			fail("Purchase not completed");
			return;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (!verify(purchaseData, signature)) {
			fail("Purchase signature verification failed");
			return;
		}
		Map<String,String> result = new HashMap<String, String>();
		result.put("purchase_data", purchaseData);
		result.put("signature", signature);
		report(100, "success", result);
	}

	private boolean verify(String purchaseData, String signature) {
		try {
			// The RSA key is decoded from base64 X.509 bytes, and the signature is checked over
			// the UTF-8 bytes of the purchase JSON.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception ex) {
			Log.d(TAG, ex.toString());
			return false;
		}
	}

	private void fail(String message) {
		Map<String,String> data = new HashMap<String, String>();
		data.put("message", message);
		report(3000, "error", data);
	}

	/**
	 * The first argument (signature) is the code native code receives: 100 on success, 3000 on
	 * failure.
	 */
	private void report(int signature, String status, Map<String,String> data) {
		SDKResponse resp = new SDKResponse();
		resp.status = status;
		resp.data = data;
		Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
		GbombClient.callback(signature, gson.toJson(resp));
	}
}
