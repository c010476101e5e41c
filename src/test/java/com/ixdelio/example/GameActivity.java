package com.ixdelio.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixdelio.GbombClient;

/**
 * The example host: a game's activity that starts the SDK and forwards what it must.
 */
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init comes before any other SDK call.
		GbombClient.init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwarded so the SDK can activate Facebook app events.
		GbombClient.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the SDK, which picks its own by request code.
		GbombClient.onActivityResult(requestCode, resultCode, data);
	}
}
