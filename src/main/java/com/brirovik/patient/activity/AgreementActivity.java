/*
 * Shows a web page in a full-screen WebView with a progress bar and a title bar, either the fixed
 * registration user agreement or a page chosen by the caller. The "isRegister" extra picks the
 * mode; otherwise the "pageUrl" and "title" extras are used, and the page's own title replaces the
 * text once the WebView receives it.
 */
package com.brirovik.patient.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirovik.view.TitleImageView;

/**
 * C端注册协议activity
 * 
 * 
 */
public class AgreementActivity extends Activity implements View.OnClickListener {

	private WebView showAgreement;
	private TitleImageView toBack;
	private ProgressBar bar;
	private boolean isRegister;
	private TextView titleTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_agreement);
		// Read before init() because initView chooses the page from it; it defaults to false, the
		// pageUrl mode.
		isRegister=getIntent().getBooleanExtra("isRegister", false);
		init();
	}

	private void init() {
		initView();
		initEvent();
	}

	private void initEvent() {
		toBack.setOnClickListener(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		titleTV=(TextView) findViewById(R.id.title_tv);
		bar = (ProgressBar) findViewById(R.id.myProgressBar);
		toBack = (TitleImageView) findViewById(R.id.toback);
		showAgreement = (WebView) findViewById(R.id.wv_agreement_show);
		showAgreement.getSettings().setJavaScriptEnabled(true);
		if(isRegister)
			showAgreement.loadUrl("https://im.patientapp.example/user-agreement.jsp");
		else{
			// In this mode the caller must supply pageUrl; the title extra shows only until
			// onReceivedTitle overwrites it.
			String url=getIntent().getStringExtra("pageUrl");
			String title=getIntent().getStringExtra("title");
			titleTV.setText(title);
			showAgreement.loadUrl(url);
		}
			
		showAgreement.getSettings().setUseWideViewPort(true);
		showAgreement.getSettings().setLoadWithOverviewMode(true);
		showAgreement.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Hides the bar at 100; any lower value shows it again, so a later navigation
				// displays its progress once more.
				if (newProgress == 100) {
					bar.setVisibility(View.INVISIBLE);
				} else {
					if (View.INVISIBLE == bar.getVisibility()) {
						bar.setVisibility(View.VISIBLE);
					}
					bar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				Log.e("标题", title);
				titleTV.setText(title);
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		}
	}

}
