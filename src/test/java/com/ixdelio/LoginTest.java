/*
 * Drives each login route from GbombClient.login's page, selected by the method value in the
 * gbconnect url: trial, facebook, ixdelio and logout. Each route is checked by the code and data
 * native code receives: 100 on success, and 1000, 1100, 1200, 1300 and 1400 for a failed page,
 * Facebook, trial, Gbomb and logout.
 */
package com.ixdelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdelio.stubs.GbombServer;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class LoginTest extends GameTest {

	private static final String SDK_URL = "http://127.0.0.1:" + GbombServer.PORT;

	@Test
	public void initReportsTheInstall() {
		// installs keeps every test's startGame report, so the last entry belongs to this test's
		// init.
		Map<String, String> install = GbombServer.installs.get(GbombServer.installs.size() - 1);
		assertEquals(GBClientProxy.getCurDeviceUUID(game), install.get("device_id"));
		assertEquals("com.ixdelio.example", install.get("package_name"));
		assertEquals("example-game", install.get("game_id"));
	}

	@Test
	public void trialLoginExchangesTheToken() throws Exception {
		// A fresh random token gives a new server account, so uid and id are not empty.
		String token = GbombServer.issueToken();
		GbombClient.login();
		assertTrue(shadowOf(page()).getLastLoadedUrl().startsWith(SDK_URL + "/?view=mobile&os=Android&"));
		endPage("gbconnect://success?method=trial&token=" + token);
		JSONObject data = callback(100).getJSONObject("data");
		assertEquals(token, data.getString("token"));
		assertEquals("FreeTrial", data.getString("provider_id"));
		// The server answers an empty uid when the token is missing, so a non-empty uid shows the
		// token reached it.
		assertFalse(data.getString("uid").isEmpty());

		GbombClient.login();
		// The second trial carries no token, and this is expected to give 1200.
		endPage("gbconnect://success?method=trial");
		assertEquals("FreeTrial login failed", callback(1200).getJSONObject("data").getString("message"));
	}

	@Test
	public void facebookLoginGoesThroughTheAppCallbackPage() throws Exception {
		String token = GbombServer.issueToken();
		ShadowActivity.IntentForResult facebook = startLogin("facebook");
		// Returning an access_token to the Facebook request opens the stub Facebook session.
		shadowOf(game).receiveResult(facebook.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", token));
		assertEquals(SDK_URL + "/app_callback.php?access_token=" + token + "&provider_id=Facebook", shadowOf(page()).getLastLoadedUrl());
		// A success url with no query still completes the app_callback page.
		endPage("gbconnect://success");
		JSONObject data = callback(100).getJSONObject("data");
		assertEquals("Facebook", data.getString("provider_id"));
		assertFalse(data.getString("uid").isEmpty());
		assertFalse(data.getString("user_id").isEmpty());
	}

	@Test
	public void facebookSessionErrorGives1100() throws Exception {
		ShadowActivity.IntentForResult facebook = startLogin("facebook");
		// An intent without access_token makes the Facebook stub call back with an exception.
		shadowOf(game).receiveResult(facebook.intent, Activity.RESULT_OK, new Intent());
		assertEquals("Facebook login failed", callback(1100).getJSONObject("data").getString("message"));
	}

	@Test
	public void gbombLoginGoesThroughLoginActivity() throws Exception {
		signInWithGbomb(GbombServer.issueToken());
		JSONObject data = callback(100).getJSONObject("data");
		assertEquals("Gbomb", data.getString("provider_id"));
		assertFalse(data.getString("user_id").isEmpty());
	}

	@Test
	public void gbombLoginWithAnEmptyTokenGives1300() throws Exception {
		// Session.onActivityResult accepts "" because it rejects only null. The server answers an
		// empty uid and id for an empty token, and 1300 is expected.
		signInWithGbomb("");
		assertEquals("Gbomb login failed", callback(1300).getJSONObject("data").getString("message"));
	}

	@Test
	public void logoutClosesBothSessions() throws Exception {
		// Both sessions are opened with null callbacks and their sign-ins are never answered.
		// Logout must still clear both active sessions.
		com.facebook.Session.openActiveSession(game, true, Arrays.asList("email"), null);
		Session.openActiveSession(game, true, Arrays.asList("email"), null);
		GbombClient.login();
		endPage("gbconnect://success?method=logout");
		assertEquals("logout", callback(1400).getJSONObject("data").getString("message"));
		assertNull(com.facebook.Session.getActiveSession());
		assertNull(Session.getActiveSession());
	}

	@Test
	public void loginPageThatFailsGives1000() throws Exception {
		GbombClient.login();
		WebView page = page();
		// The description passed here becomes the GBException message that native code receives
		// with 1000.
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", SDK_URL);
		assertEquals("net::ERR_NAME_NOT_RESOLVED", callback(1000).getJSONObject("data").getString("message"));
	}

	private ShadowActivity.IntentForResult startLogin(String method) {
		GbombClient.login();
		// The method value picks the login route, and that route starts an activity for result,
		// which is returned.
		endPage("gbconnect://success?method=" + method);
		return shadowOf(game).getNextStartedActivityForResult();
	}

	/**
	 * The sign-in page gives token, and LoginActivity's result is handed back to the game.
	 */
	private void signInWithGbomb(String token) {
		ShadowActivity.IntentForResult signIn = startLogin("ixdelio");
		// Builds LoginActivity from the intent the game started, so it reads the scope extra from
		// it.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn.intent).setup().get();
		// scope=email is the permission list joined with commas by Session.openActiveSession.
		assertEquals(SDK_URL + "/oauth.php?view=mobile&game_id=example-game&scope=email", shadowOf(page()).getLastLoadedUrl());
		endPage("gbconnect://success?access_token=" + token);
		assertTrue(login.isFinishing());
		// Hands LoginActivity's result and data back to the game, as Android would after finish.
		shadowOf(game).receiveResult(signIn.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}
}
