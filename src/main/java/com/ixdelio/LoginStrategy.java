/*
 * Contract for login providers: handle starts a login and reports the result through the listener.
 */
package com.ixdelio;

import android.content.Context;

import com.ixdelio.GBClientProxy.OnCompletedListener;

interface LoginStrategy {
	public void handle(Context context, OnCompletedListener onCompletedListener);
}
