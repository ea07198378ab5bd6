/*
 * Loads the page named by the url extra into the layout's WebView with JavaScript enabled. The
 * plain WebViewClient keeps links the page follows inside this view instead of handing them to
 * another app.
 */
package com.jalnerix.tvapp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "url" extra.
 */
public class browserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		WebView webView = findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
