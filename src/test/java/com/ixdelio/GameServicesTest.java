/*
 * Exercises purchases, customer service, Facebook activation and the device id through GbombClient
 * on the started example game. Each check reads what native code received, through
 * ShadowGbombClient.received, and web payments are confirmed by GbombServer.
 */
package com.ixdelio;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AppEventsLogger;
import com.ixdelio.stubs.GbombServer;
import com.ixdelio.stubs.PlayBillingService;
import com.ixdelio.stubs.ShadowGbombClient;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GameServicesTest extends GameTest {

	private static final String TOKEN = "a-token";

	@Test
	public void webPaymentConfirmsTheOrder() throws Exception {
		// order-1 and this timestamp match the values in the page url, so the server recomputes
		// the same hmac. Its usedOrders set accepts order-1 only once per run.
		payOnThePaymentPage(GbombServer.sign("order-1", "1700000000"));
		assertEquals("success", callback(100).getString("status"));
	}

	@Test
	public void webPaymentRefusedByTheServerGives3000() throws Exception {
		// An hmac computed over a different order id cannot match the one the server derives for
		// order-1.
		payOnThePaymentPage(GbombServer.sign("another order", "1700000000"));
		assertEquals("Invalid order signature", callback(3000).getJSONObject("data").getString("message"));
	}

	@Test
	public void inAppBillingAnsweredUnpaidGives3000() throws Exception {
		buyOnGooglePlay(Activity.RESULT_CANCELED);
		assertEquals("Purchase not completed", callback(3000).getJSONObject("data").getString("message"));
		// After the 3000 report, native code also receives a 1500 message; this checks that it
		// comes next.
		callback(1500);
	}

	@Test
	public void gameWithoutMetaDataStartsResumesAndBuysInApp() throws Exception {
		// Simulates a manifest with no meta-data, then runs init again on the same activity.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = null;
		GbombClient.init(game);
		assertEquals("init", ShadowGbombClient.received.poll(10, SECONDS));
		GbombClient.onResume();
		assertNull(AppEventsLogger.activatedApplicationId);
		buyOnGooglePlay(Activity.RESULT_CANCELED);
		assertEquals("Purchase not completed", callback(3000).getJSONObject("data").getString("message"));
	}

	@Test
	public void inAppPurchaseNotSignedByGooglePlayIsRefused() throws Exception {
		PlayBillingService.sell("gem100");
		buyOnGooglePlay(Activity.RESULT_OK);
		assertEquals("Purchase signature verification failed", callback(3000).getJSONObject("data").getString("message"));
	}

	@Test
	public void callServiceOpensTheCustomerServicePage() {
		GbombClient.callService("character_id=7&server_id=2");
		assertEquals("http://127.0.0.1:" + GbombServer.PORT
				+ "/call_service.php?view=mobile&game_id=example-game&character_id=7&server_id=2",
				shadowOf(page()).getLastLoadedUrl());
	}

	@Test
	public void onResumeActivatesFacebookWithTheManifestAppId() {
		// The static id may still hold a value from setup's onResume, so it is cleared before the
		// check.
		AppEventsLogger.activatedApplicationId = null;
		GbombClient.onResume();
		assertEquals("example-facebook-app", AppEventsLogger.activatedApplicationId);
	}

	@Test
	public void cancelledActivityResultGives1500() throws Exception {
		// Request code 1 matches neither InAppPurchaseHelper.REQUEST_CODE (10001) nor
		// Session.REQUEST_CODE.
		GbombClient.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertEquals("1500 {\"data\":{}, \"status\": \"error\"}", ShadowGbombClient.received.poll(10, SECONDS));
	}

	@Test
	public void deviceIdIsStableAndComesFromAndroidId() throws Exception {
		// nameUUIDFromBytes is deterministic, so the same ANDROID_ID always gives the same
		// expected id.
		String expected = "ANDROID_ID-" + UUID.nameUUIDFromBytes(ANDROID_ID.getBytes("utf8"));
		assertEquals(expected, GBClientProxy.getCurDeviceUUID(game));
		// A second call must return the same value.
		assertEquals(expected, GBClientProxy.getCurDeviceUUID(game));
	}

	/**
	 * Google Play's purchase screen hands its answer back to the game with resultCode.
	 */
	private void buyOnGooglePlay(int resultCode) {
		// The 3rd meta-data flag is not set here, so the purchase goes through Google Play
		// billing.
		GbombClient.purchase("gem100", "1", "7", "2", TOKEN, "Gbomb");
		Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The request code is taken from the recorded intent-sender request, so it matches the
		// helper's own code.
		GbombClient.onActivityResult(shadowOf(game).getLastIntentSenderRequest().requestCode, resultCode, answer);
	}

	/**
	 * With meta-data com.ixdelio.sdk.3rd set, the payment page gives order-1 with hmac.
	 */
	private void payOnThePaymentPage(String hmac) throws Exception {
		// Adds the flag to the existing meta-data so that purchase opens the payment page instead
		// of Play billing.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
				.applicationInfo.metaData.putBoolean("com.ixdelio.sdk.3rd", true);
		GbombClient.purchase("gem100", "1", "7", "2", TOKEN, "Gbomb");
		endPage("gbconnect://success?order_id=order-1&timestamp=1700000000&hmac=" + hmac);
	}
}
