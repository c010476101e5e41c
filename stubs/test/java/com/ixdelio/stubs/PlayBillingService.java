package com.ixdelio.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Google Play's billing service. Its buy intent is a purchase screen whose answer is
 * unpaid (the user cancelled); only a test's own call to sell() makes the next screen answer with
 * a purchase, signed with a key of this stand-in's and not Google's.
 */
public class PlayBillingService extends IInAppBillingService.Stub {

	private static Intent sale;

	public static void sell(String sku) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		String purchase = new JSONObject().put("productId", sku).put("purchaseState", 0).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(generator.generateKeyPair().getPrivate());
		signer.update(purchase.getBytes("UTF-8"));
		sale = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
	}

	/**
	 * The buy intent carries what its purchase screen hands back.
	 */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// Arguments are ignored: the pending sale answers any sku, whereas Play buys only the
		// requested one.
		Intent answer = sale != null ? sale : new Intent().putExtra("RESPONSE_CODE", 1);
		sale = null;
		Bundle buyIntent = new Bundle();
		buyIntent.putInt("RESPONSE_CODE", 0);
		buyIntent.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, answer,
				PendingIntent.FLAG_IMMUTABLE));
		return buyIntent;
	}
}
