package com.ixdelio;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixdelio.example.GameActivity;
import com.ixdelio.stubs.GbombServer;
import com.ixdelio.stubs.PlayBillingService;
import com.ixdelio.stubs.ShadowGbombClient;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the example game on a device that has the Play Store, against the stand-in server, and
 * plays the pages' part: a page ends by loading its gbconnect:// url into its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

	static final String ANDROID_ID = "3f2c9a41d07be856";
	GameActivity game;

	@Before
	public void startGame() throws Exception {
		// start() does nothing after the first call, so installs, accounts and used orders persist
		// across tests.
		GbombServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID gives the same device id in every test.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		// Binding the Play Store billing intent reaches PlayBillingService in this process, the
		// only kind Stub.asInterface takes.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
				new PlayBillingService());
		// A new start of the game: no proxy is left from the last test's activity.
		Field proxy = GBClientProxy.class.getDeclaredField("_instance");
		proxy.setAccessible(true);
		proxy.set(null, null);
		// Drops what earlier tests left, so callback() reads only this test's results.
		ShadowGbombClient.received.clear();

		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		// init must be the first thing native code receives.
		assertEquals("init", ShadowGbombClient.received.poll(10, SECONDS));
		// Runs posted main-thread work, such as the billing service connection, before the test
		// begins.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The next result native code receives, which must carry this signature.
	 */
	static JSONObject callback(int signature) throws Exception {
		String received = ShadowGbombClient.received.poll(10, SECONDS);
		// poll gives null after 10 seconds.
		assertNotNull("native code received nothing", received);
		// Each message is "<signature> <json>", e.g. "100 {...}".
		assertTrue(received, received.startsWith(signature + " "));
		return new JSONObject(received.substring(received.indexOf(' ') + 1));
	}

	static WebView page() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The WebView is the only child of the dialog's content view, as GDialog sets it.
		return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void endPage(String url) {
		WebView page = page();
		// true means GDialog took the url as a gbconnect ending.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
	}
}
