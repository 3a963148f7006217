/*
 * Shows one web page, named by the "pageUrl" extra, inside native title, progress, back and share
 * controls. initView sets up the WebView, loads the start page and installs two callbacks. The
 * page client decides on each finished load whether the user is still on the start page, then runs
 * a script that pushes the page's share fields into InJavaScriptLocalObj. The chrome client drives
 * the progress bar and the title text. Loads of the payment-order address open MyPayActivity
 * instead, and click reads the isShow, shareUrl and html* fields that these callbacks write.
 */
package com.brirovik.patient.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirovik.view.CustomShareBoard;
import com.brirovik.view.MyWebChromeClient;
import com.brirovik.view.TitleImageView;
import com.brirovik.view.TitleTextView;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * webview界面
 * 
 */

public class WebViewActivity extends BaseActivity {
	private Context context;
	@ViewInject(id = R.id.webview1)
	private WebView webview;
	@ViewInject(id = R.id.title_tv)
	private TitleTextView titleTV;
	@ViewInject(id = R.id.myProgressBar)
	private ProgressBar bar;
	@ViewInject(id = R.id.back_pre, click = "click")
	private TextView backPre;
	@ViewInject(id = R.id.share_iv, click = "click")
	private TitleImageView shareIV;
	@ViewInject(id = R.id.toback, click = "click")
	private TitleImageView backIV;
	//webview第一次加载的URL
	private String firstLoadUrl = "";
	//判断当前显示的是不是首页
	private boolean isShow = false;
	//分享的链接
	private String shareUrl = "";
	//分享标题
	private String htmlTitle = "";
	//分享内容
	private String htmlContent = "";
	/**
	 * Filled only by showSource from the page's sharePic element, like the other html* fields.
	 */
	private String htmlPic = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web_view);
		initView();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void initView() {
		Intent intent = getIntent();
		// firstLoadUrl is compared exactly with every finished address, so a redirect or an added
		// query string counts as a different page.
		String url = intent.getStringExtra("pageUrl");
		firstLoadUrl = url;
		WebSettings setting = webview.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(true);
		setting.setSupportZoom(true);
		setting.setBuiltInZoomControls(true);
		webview.requestFocus();
		setting.setDomStorageEnabled(true);
		webview.loadUrl(url);
		setting.setUseWideViewPort(true);
		setting.setLoadWithOverviewMode(true);
		// Exposes the bridge to page script as window.local_obj; the script run in onPageFinished
		// calls its showSource.
		webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e("加载的网页", url);
				//是否正在支付
				String[] payUrl = url.split("\\?");
				if (TextUtils.equals(
						"https://im.clinic.example/order/payOrder.action",
						payUrl[0])) {
					// A finished payment-order page is popped so the WebView returns to the
					// previous page; the order itself is handed to MyPayActivity in
					// shouldOverrideUrlLoading.
					view.goBack();
				} else {
					// On the start page, back-to-previous and share are hidden and toback closes
					// the activity. On any other page both are shown and its address becomes the
					// share link.
					if (TextUtils.equals(url, firstLoadUrl)) {
						backPre.setVisibility(View.GONE);
						shareIV.setVisibility(View.GONE);
						isShow = false;
					} else {
						backPre.setVisibility(View.VISIBLE);
						shareIV.setVisibility(View.VISIBLE);
						shareUrl = url;
						isShow = true;
					}
					// Reads the values of the shareTitle, shareContent and sharePic elements; if
					// one is missing, getElementById returns null, the script throws and the
					// previous html* values stay.
					view.loadUrl("javascript:window.local_obj.showSource(document.getElementById('shareTitle').value,document.getElementById('shareContent').value,document.getElementById('sharePic').value)");
					super.onPageFinished(view, url);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String[] payUrl = url.split("\\?");
				if (TextUtils.equals(
						"https://im.clinic.example/order/payOrder.action",
						payUrl[0])) {
					// Takes everything after the first "orderNo=" in the query, so
					// "a=1&orderNo=88" gives "88". No query or no "orderNo=" gives "", and nothing
					// opens; the -1 limit keeps "orderNo=" from failing on an empty tail.
					String orderNo = payUrl.length > 1 && payUrl[1].contains("orderNo=") ? payUrl[1].split("orderNo=", -1)[1] : "";
					Log.e("订单号", orderNo);
					if (!TextUtils.isEmpty(orderNo)) {
						Log.e("进入", "进入");
						Intent intent = new Intent();
						intent.setClass(WebViewActivity.this,
								MyPayActivity.class);
						intent.putExtra("orderNo", orderNo);
						intent.putExtra("orderType", "activity");
						startActivity(intent);
					}
				} else {
					// Every other address is loaded into this same WebView, and the method returns
					// false in every case.
					view.loadUrl(url);
				}
				return false;
			}
		});

		webview.setWebChromeClient(new MyWebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// At 100 the bar hides; a later load below 100 shows it again before setting the
				// value.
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
				Log.e("文字标题", title);
				titleTV.setText(title);
			}
		});
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			// isShow means a page past the start page, so toback steps back in history; on the
			// start page it closes the activity.
			if (isShow) {
				webview.goBack();
			} else {
				finish();
			}
			break;
		case R.id.back_pre:
			finish();
			break;
		case R.id.share_iv:
			//分享内容
			CustomShareBoard shareBoard = new CustomShareBoard(this, htmlTitle,
					htmlContent, shareUrl, htmlPic);
			shareBoard.showAtLocation(getWindow().getDecorView(),
					Gravity.BOTTOM, 0, 0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	//获取分享内容
	final class InJavaScriptLocalObj {
		/**
		 * Page script calls this on the WebView's JavaScript thread, not the UI thread. Since API
		 * 17 only annotated methods are reachable from script.
		 */
		@JavascriptInterface
		public void showSource(String title, String content,String pic) {
			Log.e("加载网页内容", "加载网页内容");
			Log.e("html","title="+title+",content="+content+",pic="+pic);
			htmlTitle = title;
			htmlContent = content;
			htmlPic = pic;
		}

	}

}
