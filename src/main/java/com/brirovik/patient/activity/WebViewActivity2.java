/*
 * Shows a sales-coupon activity page, named by the "pageUrl" extra, inside native title, progress,
 * back, share and follow controls. As in WebViewActivity, the page client tracks whether the start
 * page is shown and pulls share fields through the local_obj bridge. Reaching the activity index
 * address also takes the SalesCoupon from the launching intent, and that object gates ordering,
 * sharing and following. Navigating to the order address opens SalesCouponOrderActivity instead of
 * loading it. Following posts the account and coupon id on AddInterestThread; an "ACK" reply sends
 * a message to mHandler, which updates the heart icon and a refresh flag on the main thread.
 */
package com.brirovik.patient.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.brirovik.model.SalesCoupon;
import com.brirovik.view.CustomShareBoard;
import com.brirovik.view.MyWebChromeClient;
import com.brirovik.view.TitleImageView;
import com.brirovik.view.TitleTextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 销售品活动的webview界面
 * 
 */

public class WebViewActivity2 extends BaseActivity {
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
	@ViewInject(id = R.id.collect_iv, click = "click")
	private TitleImageView collectIV;
	@ViewInject(id = R.id.toback, click = "click")
	private TitleImageView backIV;
	// webview第一次加载的URL
	private String firstLoadUrl = "";
	// 判断当前显示的是不是首页
	private boolean isShow = false;
	// 分享的链接
	private String shareUrl = "";
	// 分享标题
	private String htmlTitle = "";
	// 分享内容
	private String htmlContent = "";
	// 分享图片
	private String htmlPic = "";
	/**
	 * Stays null until an activity index address is seen, and even then only if the intent carried
	 * a "salesCoupon" extra.
	 */
	private SalesCoupon salesCoupon = null;
	/**
	 * Login name from the "data" preferences, or "" when none is stored.
	 */
	private String accountNo;
	/**
	 * Once true, collect taps no longer post a follow request.
	 */
	private boolean isFollowed = false;
	private SharedPreferences sharedata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web_view2);
		// Private "data" preferences, read here for the login name and written by mHandler for the
		// list-refresh flag.
		sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		initView();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void initView() {
		Intent intent = getIntent();
		String url = intent.getStringExtra("pageUrl");
		firstLoadUrl = url;
		// Share and follow are visible from the start; unlike WebViewActivity, the page client
		// never hides share.
		shareIV.setVisibility(View.VISIBLE);
		collectIV.setVisibility(View.VISIBLE);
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
		// Same local_obj bridge as in WebViewActivity; onPageFinished calls its showSource.
		webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Compares the address without its query string against the order and index
				// addresses.
				String[] payUrl = url.split("\\?");
				if (TextUtils.equals(
						"https://im.clinic.example/addActivityOrder.action",
						payUrl[0])) {
					Log.e("进入", "进入");
					// An order opens only once salesCoupon is set; otherwise the tap does nothing
					// here.
					if (salesCoupon != null) {
						Intent intent = new Intent();
						intent.setClass(context, SalesCouponOrderActivity.class);
						intent.putExtra("salesCoupon", salesCoupon);
						startActivity(intent);
					}
				}else if(TextUtils.equals(
						"https://im.clinic.example/activityIndex.action",
						payUrl[0])){
					Log.e("赋值", "成功");
					// The coupon always comes from the launching intent's extra, not from the
					// page, and is null if that extra is absent.
					salesCoupon = (SalesCoupon) getIntent().getSerializableExtra(
							"salesCoupon");
				}else {
					// Every other address is loaded into this same WebView, and the method returns
					// false in every case.
					view.loadUrl(url);
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e("加载的网页", url);
				// 是否正在下单
				String[] payUrl = url.split("\\?");
				if (TextUtils.equals(
						"https://im.clinic.example/addActivityOrder.action",
						payUrl[0])) {
					// A finished order page is popped so the WebView returns to the page before
					// it.
					view.goBack();
				} else {
					if(TextUtils.equals(
							"https://im.clinic.example/activityIndex.action",
							payUrl[0])){
						Log.e("赋值", "成功");
						salesCoupon = (SalesCoupon) getIntent().getSerializableExtra(
								"salesCoupon");
						// A followed value of "Y" shows the solid heart and blocks further follow
						// posts; null or any other value leaves the icon as it is.
						if (salesCoupon != null) {
							String followed = salesCoupon.getFollowed();
							if (followed != null && followed.equals("Y")) {
								isFollowed = true;
								collectIV.setImageResource(R.drawable.heart_solid);
							}
						}
					}
					// Only back-to-previous toggles here; share stays visible on every page.
					if (TextUtils.equals(url, firstLoadUrl)) {
						backPre.setVisibility(View.GONE);
						isShow = false;
					} else {
						backPre.setVisibility(View.VISIBLE);
						shareUrl = url;
						isShow = true;
					}
					// Same share-field script as in WebViewActivity; its values reach the html*
					// fields, but the share board here is built from salesCoupon.
					view.loadUrl("javascript:window.local_obj.showSource(document.getElementById('shareTitle').value,document.getElementById('shareContent').value,document.getElementById('sharePic').value)");
					super.onPageFinished(view, url);
				}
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
		case R.id.collect_iv:
			// Needs salesCoupon so the thread can read its id; isFollowed turns true only after
			// mHandler gets an "ACK".
			if(!isFollowed && salesCoupon != null){
			new AddInterestThread().start();
			}
			break;
		case R.id.share_iv:
			// 分享内容
			if (salesCoupon != null) {
				// The share board is built from the coupon alone, not from the html* fields or
				// shareUrl.
				CustomShareBoard shareBoard = new CustomShareBoard(this,salesCoupon);
				shareBoard.showAtLocation(getWindow().getDecorView(),Gravity.BOTTOM, 0, 0);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 获取分享内容
	final class InJavaScriptLocalObj {
		@JavascriptInterface
		public void showSource(String title, String content, String pic) {
			Log.e("加载网页内容", "加载网页内容");
			Log.e("html", "title=" + title + ",content=" + content + ",pic="
					+ pic);
			htmlTitle = title;
			htmlContent = content;
			htmlPic = pic;
		}

	}
	/**
	 * Runs the blocking HTTP request off the UI thread and touches no views; a successful result
	 * reaches the UI only through mHandler.
	 */
	private class AddInterestThread extends Thread{
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost("https://im.clinic.example/gateway/followSaleCoupon.action");
		
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// accountNo may be "" when no login name is stored.
			nameValuePairs.add(new BasicNameValuePair("fromAccountNo", accountNo));
			Log.e("fromAccountNo",accountNo);
			nameValuePairs.add(new BasicNameValuePair("saleCouponId", String.valueOf(salesCoupon.getSaleCouponId())));
			Log.e("saleCouponId", String.valueOf(salesCoupon.getSaleCouponId()));
		
			UrlEncodedFormEntity formEntiry;
			try {
				formEntiry = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(httpPost);
				HttpEntity httpEntity = response.getEntity();
				InputStream in = httpEntity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				// Only the first line of the reply is read, so the JSON object must arrive on one
				// line; {"errorCode":"ACK"} leads to message 1.
				String json = br.readLine();
			if(json != null){
				Log.e("收到关注活动返回值",json);
				JSONObject jsonObject = new JSONObject(json);
				if(jsonObject != null){
					// getString throws JSONException when errorCode is missing; the catch below
					// handles it and no message is sent.
					if(jsonObject.getString("errorCode") != null && jsonObject.getString("errorCode").equals("ACK")){
						mHandler.sendEmptyMessage(1);
					}
				}
			}
				
			} catch (Exception e) {				
				// Network, encoding and parse failures are only logged, so the icon and isFollowed
				// stay unchanged.
				e.printStackTrace();
			}
	        super.run();
		}
}
	/**
	 * A Handler built without a Looper binds to the thread that creates it, which is the main
	 * thread for this field initializer, so handleMessage may touch views.
	 */
	private Handler mHandler = new Handler(){  
        
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            case 1:  
            	isFollowed = true;
            	// commit writes the refresh flag synchronously, so a later reader of
            	// "salescouponlistrefresh" sees true.
            	sharedata.edit().putBoolean("salescouponlistrefresh", true).commit();
            	collectIV.setImageResource(R.drawable.heart_solid);
                break;  
            }  
        }  
    };
}
