/*
 * Shows a tariff page in a full-screen WebView, taking its URL from the "urlTariff" intent extra
 * and appending the device language. Links and redirects load in the same view, and a spinner
 * hides once a page finishes. URLs containing ".pdf" are passed to an online document viewer,
 * which renders the file.
 */
package com.zalmevik.nextcharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.Locale;

public class Tariff extends Activity {

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// no title bar
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);

		Intent intent = getIntent();
		String urlString = (String) intent.getSerializableExtra("urlTariff"); // Retrieves the tariff url
		String language = Locale.getDefault().getLanguage();



		// Example: language "en" turns a base ending in "?id=7" into "?id=7&lang=en".
		urlString = urlString + "&lang="+language;

		mWebView=findViewById(R.id.webView);

		// Enable Javascript
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Clear the cache
		mWebView.clearCache(true);

		
		 final ProgressBar spinner = findViewById(R.id.spinner);
		 spinner.setVisibility(View.VISIBLE);
		// Force links and redirects to open in the WebView instead of in a browser
		mWebView.setWebViewClient(new WebViewClient() {
			@Override

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			// Progress bar
			public void onPageFinished(WebView view, String url) {
				spinner.setVisibility(View.GONE);
			}
		});

		// The check is on the whole string, so a URL that has ".pdf" anywhere in it, even in a
		// query value, goes to the viewer.
		if (urlString != null && urlString.contains(".pdf")){

			mWebView.loadUrl("https://docs.google.com/viewer?url=" + urlString);
		}else {
			mWebView.loadUrl(urlString);
		}
	}
}
