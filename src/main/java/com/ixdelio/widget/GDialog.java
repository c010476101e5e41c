package com.ixdelio.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdelio.GBException;

/**
 * A full-screen dialog whose WebView shows one of the company's pages. A page ends by loading
 * gbconnect://success?k=v&... (the query becomes the values) or gbconnect://error?error_message=...;
 * a page that fails to load, or a cancelled dialog, ends with an error as well.
 */
public class GDialog extends Dialog {

	public enum DialogType {
		LOGIN,
		APP_LOGIN,
		CALL_SERVICE,
		THIRD_PARTYPAYMENT
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, GBException error);
	}

	private final static String REDIRECT_SCHEME = "gbconnect";
	private String url;
	private OnCompleteListener onCompleteListener;

	/**
	 * Every type is shown the same way, as a page that ends with a gbconnect:// url.
	 */
	public static GDialog createGDialog(Context context, String url, DialogType type) {
		return new GDialog(context, url);
	}

	private GDialog(Context context, String url) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.url = url;
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// The listener is called without a null check, so it must be set before the dialog
				// can be cancelled.
				onCompleteListener.onComplete(null, new GBException("User canceled"));
			}
		});
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.onCompleteListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				if (!REDIRECT_SCHEME.equals(uri.getScheme())) {
					// Any other url loads in the page as usual.
					return false;
				}
				Bundle values = new Bundle();
				// Values arrive decoded; a repeated key keeps its first value.
				for (String key : uri.getQueryParameterNames()) {
					values.putString(key, uri.getQueryParameter(key));
				}
				// dismiss(), unlike cancel(), does not run the cancel listener, so the listener
				// hears each ending once.
				dismiss();
				// Any other host, not only error, ends with an error; without error_message its
				// message is null.
				if ("success".equals(uri.getHost())) {
					onCompleteListener.onComplete(values, null);
				} else {
					onCompleteListener.onComplete(null, new GBException(values.getString("error_message")));
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				dismiss();
				// The description becomes the message, e.g. net::ERR_NAME_NOT_RESOLVED.
				onCompleteListener.onComplete(null, new GBException(description));
			}
		});
		webView.loadUrl(url);
		setContentView(webView);
	}
}
