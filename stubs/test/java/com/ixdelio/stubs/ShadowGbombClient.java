package com.ixdelio.stubs;

import com.ixdelio.GbombClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native layer: a Robolectric shadow of GbombClient's native init() and
 * callback(int, String) that keeps what they receive, "init" or "signature json", in order.
 */
@Implements(GbombClient.class)
public class ShadowGbombClient {

	public static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	/**
	 * Only records the call; no native code runs.
	 */
	@Implementation
	protected static void init() {
		received.add("init");
	}

	@Implementation
	protected static void callback(int callBackSignature, String JsonString) {
		received.add(callBackSignature + " " + JsonString);
	}
}
