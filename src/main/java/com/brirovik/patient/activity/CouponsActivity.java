/*
 * Lists the logged-in user's coupons on two tabs, "avail" and "history", loading each list from
 * the server on a background thread. status holds the current tab and isLoading keeps at most one
 * load running. Each GetCouponsThread records the tab it started with, posts the resulting list
 * (empty on failure) as message 1, then posts that tab as message 2. The handler compares that tab
 * with the current one, so a tab switch made during a load triggers one more load and the shown
 * list ends up matching the selected tab.
 */
package com.brirovik.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirovik.model.Coupon;
import com.brirovik.patient.adapter.CouponAdapter;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class CouponsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{
	private CouponAdapter mAdapter;
	private List<Coupon> couponList;
	@ViewInject(id=R.id.listview)
	private ListView mListView;
	private RadioButton radio0;
	private RadioButton radio1;
	@ViewInject(id=R.id.toback,click="click")
	private ImageView backIV;
	@ViewInject(id=R.id.help_tv,click="click")
	private TextView helpTV;
	private boolean isLoading;
	private String accountNo;
	/**
	 * Starts on the available tab; onCheckedChanged updates it.
	 */
	private String status = "avail";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_coupons);
		radio0 = (RadioButton)findViewById(R.id.radio0);
		radio1 = (RadioButton)findViewById(R.id.radio1);
		radio0.setOnCheckedChangeListener(this);
		radio1.setOnCheckedChangeListener(this);
		// Falls back to an empty string when no login name is stored.
		accountNo = getSharedPreferences("data", Context.MODE_PRIVATE).getString("loginname", "");
		couponList = new ArrayList<Coupon>();
		mAdapter = new CouponAdapter(this,couponList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				
			}
		});
		// 列表和适配器准备好后再开始加载
		if(accountNo != null){
			isLoading = true;
			new GetCouponsThread().start();
		}
	}
	
	/*点击事件*/
	public void click(View v){
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.help_tv:
			Intent intent = new Intent();
			intent.setClass(CouponsActivity.this, CouponUseNoticeActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	private class GetCouponsThread extends Thread {
		// 本次加载的状态，加载中用户可能切换选项卡
		private final String status = CouponsActivity.this.status;

		@Override
		public void run() {
			HttpPost httpPost = new HttpPost("https://im.clinic.example/gateway/getMyCoupons.action");// 设置url
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			NameValuePair param1 = new BasicNameValuePair("fromAccountNo",accountNo);
			NameValuePair param2 = new BasicNameValuePair("couponStatus",status);
			params.add(param1);
			params.add(param2);
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity( params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream is = httpEntity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = br.readLine();
				
				boolean success = false;
				if (line != null) {
					Log.e("收到全部订单列表", line);
					JSONObject object = new JSONObject(line);
					// getString throws if errorCode is missing, which lands in the catch and shows
					// an empty list.
					if (object != null && object.getString("errorCode") != null && object.getString("errorCode").equals("ACK")) {
						JSONArray jsonArray = object.getJSONArray("coupons");
						if(jsonArray != null && jsonArray.length() > 0){
							List<Coupon> tempList = new ArrayList<Coupon>();
							int n = jsonArray.length();
							Gson gson = new Gson();
							for(int i = 0;i < n;i++){
								String json = jsonArray.getString(i);
								Coupon coupon = gson.fromJson(json, Coupon.class);
								if(coupon != null)
									tempList.add(coupon);
							}
							if(tempList.size() > 0){
								success = true;
								handler.obtainMessage(1, tempList).sendToTarget();
							}
						}
					} 
				}
				// An empty list is still posted, so the previous tab's coupons are cleared rather
				// than left on screen.
				if(!success){
					handler.obtainMessage(1, new ArrayList<Coupon>()).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.obtainMessage(1, new ArrayList<Coupon>()).sendToTarget();
			}
			// Posted after message 1 on the same handler, so the list is updated before the load
			// counts as finished.
			handler.obtainMessage(2, status).sendToTarget();
			super.run();
		}
	}
	
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.e("handler","收到消息");
				// This runs on the main thread, so couponList is only changed where the adapter
				// reads it.
				couponList.clear();
				couponList.addAll((List<Coupon>) msg.obj);
				mAdapter.notifyDataSetChanged();
				break;
			case 2:// 加载完成；加载中切换了选项卡时，重新加载当前选项卡
				// For example, a load starts on "avail" and the user switches to "history". The
				// reply carries "avail", which differs from the current status, so a new load
				// starts and isLoading stays true.
				if(status.equals(msg.obj)){
					isLoading = false;
				}else{
					new GetCouponsThread().start();
				}
				break;
			}
		};
	};

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// Radio buttons also report being unchecked, so only the newly checked one is handled.
		if(isChecked){
			switch (v.getId()) {
			case R.id.radio0:
				Log.e("按键0被按下","按键0被按下");
				status = "avail";
				// During a running load only status changes here; the finished load's message 2
				// notices the difference and reloads.
				if(!isLoading){
					isLoading = true;
					new GetCouponsThread().start();
				}
				break;
			case R.id.radio1:
				Log.e("按键1被按下","按键1被按下");
				status = "history";
				if(!isLoading){
					isLoading = true;
					new GetCouponsThread().start();
				}
				break;
			}
		}
	}
}
