package com.ixdelio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixdelio.widget.GDialog;

/**
 * Shows the Gbomb sign-in page for Session: the page's values (access_token) become the RESULT_OK
 * data, and an error cancels with its message.
 */
public class LoginActivity extends Activity {

	public static final String EXTRA_SCOPE = "scope";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = GbombClient.sdkUrl + "/oauth.php?view=mobile";
		url += "&game_id=" + GbombClient.gameId;
		// With no scope extra this appends the text "null"; Session passes its permissions joined
		// by commas, e.g. scope=email.
		url += "&scope=" + getIntent().getStringExtra(EXTRA_SCOPE);
		GDialog dialog = GDialog.createGDialog(this, url, GDialog.DialogType.LOGIN);
		dialog.setOnCompleteListener(new GDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, GBException error) {
				Intent data = new Intent();
				if (error != null) {
					// Session reads only access_token, so any error here ends as a failed login
					// whatever its message.
					data.putExtra("error_message", error.getMessage());
					setResult(RESULT_CANCELED, data);
				} else {
					// Every query entry of the success url is copied, so access_token arrives as a
					// string extra.
					data.putExtras(values);
					setResult(RESULT_OK, data);
				}
				finish();
			}
		});
		dialog.show();
	}
}
