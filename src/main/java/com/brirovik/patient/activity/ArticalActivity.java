/*
 * Opens a title-less screen that loads one fixed web page into its WebView on creation, reading
 * nothing from the intent.
 */
package com.brirovik.patient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class ArticalActivity extends Activity{

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_artical);
		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.loadUrl("http://www.baidu.com");
	}
}
