/*
 * Shows a web store page in a full-screen WebView. The base URL comes from the "urlStore" intent
 * extra, and the device language and the stored user id are appended to it. A spinner stays
 * visible until a page finishes loading. A load error on the main page replaces it with a blank
 * page and shows a no-internet toast.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Locale;

/**
 * Show external web url
 */
public class Store extends Activity {

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);
// display the phone in portrait mode only
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Store page reached through the "urlStore" intent extra.
		//URL
		Intent intent = getIntent();
		String language = Locale.getDefault().getLanguage();

		String uid;
		// With no stored UID the literal "generate" is sent as the user id.
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID", null) != null) {
			uid = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("UID", null);
		}else {
			uid = "generate";
		}
		String url = (String) intent.getSerializableExtra("urlStore"); // Recupera url
		// The base must already carry a query string, since only "&" parameters are added: a base
		// ending in "?shop=1" with language "it" gives "?shop=1&lang=it&userId=generate".
		String urlString = url + "&lang="+language+"&userId="+uid;

		mWebView=findViewById(R.id.webView);

		// Enable Javascript
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.clearCache(true);

		mWebView.loadUrl(urlString);



		 final ProgressBar spinner = findViewById(R.id.spinner);
		 spinner.setVisibility(View.VISIBLE);
		mWebView.setWebViewClient(new WebViewClient() {

			// Legacy overload without @Override. The newer overload forwards here for the page
			// itself, so both paths blank the page and show the no-internet toast.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

					view.loadUrl("about:blank");
					super.onReceivedError(view, errorCode, description, "");
					Toast toast = Toast.makeText(Store.this, R.string.NoInternet,
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Errors from images, scripts and other subresources are ignored; only the main
				// page triggers the blank page and toast.
				if (request.isForMainFrame())
					onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
			}

			// Progress bar
			public void onPageFinished(WebView view, String url) {
				// Also runs after the blank page loads, so the spinner hides after an error too.
				spinner.setVisibility(View.GONE);
			}

		});
	}
}
