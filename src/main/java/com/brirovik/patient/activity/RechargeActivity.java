/*
 * Collects a recharge amount and posts it, with the stored login name, to the recharge service on
 * a background thread. When the reply is acknowledged, it opens the payment screen with the
 * returned order. The amount field is rewritten as the user types so that it stays a plain decimal
 * with at most two places. PayThread writes price, content, orderNo and orderType into the
 * activity's fields and then signals the handler, which reads them on the main thread; message 1
 * means success and message 2 means a rejected request.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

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
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends BaseActivity{
	private static final String TAG = "Brirovik.PayActivity";
	private String accountNo;
	private String price;
	private String orderNo;
	private String orderType;
	private String content;
	
	@ViewInject(click="click",id=R.id.toback)private ImageView backIV;
	@ViewInject(id=R.id.amount_et)private EditText priceET;
	@ViewInject(click="click",id=R.id.doctor_detail_btn_chat)private Button submitBtn;
	@ViewInject(click="click",id=R.id.zfb_rl)private RelativeLayout zfbRl;
	@ViewInject(click="click",id=R.id.wx_rl)private RelativeLayout wxRl;
	@ViewInject(click="click",id=R.id.card_rl)private RelativeLayout cardRl;
	@ViewInject(id=R.id.zfb_check_icon)private ImageView zfbCheckIV;
	@ViewInject(id=R.id.wx_check_icon)private ImageView wxCheckIV;
	@ViewInject(id=R.id.card_check_icon)private ImageView cardCheckIV;
	@ViewInject(id=R.id.pay_ll)private LinearLayout payLL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_recharge);
		SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
		// Empty string when no login has been stored; the request still goes out with that empty
		// account.
		accountNo = sharedata.getString("loginname", "");
		priceET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			// Rewrites the field in three cases. Each setText runs this callback again, and the
			// new text then passes through unchanged. A lone "0" is erased, so amounts below one
			// start by typing "."; a lone "." becomes "0." with the cursor after it. Extra
			// decimals are cut: "12.345" has its dot at index 2, and 2 < 6-3, so it becomes
			// "12.34" with the cursor at 5.
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if(text.equals("0")){
					priceET.setText("");
				}else if (text.equals(".")){
					priceET.setText("0.");
					priceET.setSelection(2);
				}else{
					if(text.contains(".")){
						if(text.lastIndexOf(".") < text.length() - 3){
							priceET.setText(text.substring(0, text.lastIndexOf(".") + 3));
							priceET.setSelection(text.lastIndexOf(".")+3);
						}
					}
				}
			}
		});
	}
	/**
	 * Handles taps routed by the click="click" annotations; only back and the submit button have
	 * cases here, so the three payment rows do nothing in this method.
	 */
	public void click(View view){
		switch(view.getId()){
		case R.id.toback:finish();break;
		case R.id.doctor_detail_btn_chat:
			// Only emptiness is checked; the trimmed text is sent as entered, already held to two
			// decimals by the watcher.
			price = priceET.getText().toString().trim();
			if(price == null || price.equals("")){
				Toast.makeText(RechargeActivity.this, "金额不能为空,请重新输入", Toast.LENGTH_SHORT).show();
			}else{
				new PayThread().start();
			}
			break;
		}
	}
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Intent intent = new Intent();
				intent.setClass(RechargeActivity.this, MyPayActivity.class);
				// content carries the raw first line of the server reply alongside the parsed
				// order fields.
				intent.putExtra("orderNo", orderNo);
				intent.putExtra("content", content);
				intent.putExtra("orderType", orderType);
				intent.putExtra("showTime", false);
				startActivity(intent);
				break;
			case 2:
				Toast.makeText(RechargeActivity.this, "支付请求出错", Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		}
	};
	private class PayThread extends Thread{
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost("https://im.health-app.example/gateway/recharge.action");
			// Form-encoded as UTF-8, with fromAccountNo and price read from the activity at the
			// moment the thread runs.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			params.add(new BasicNameValuePair("price", price));
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params, "utf-8");  
		        httpPost.setEntity(formEntiry);
		        HttpClient httpClient = new DefaultHttpClient();
		        HttpResponse response = httpClient.execute(httpPost);
		        HttpEntity entity = response.getEntity();  
	            InputStream is = entity.getContent();  
	            BufferedReader br = new BufferedReader(new InputStreamReader(is)); 
	            String str;
	            // Only the first line of the body is read and treated as the whole JSON reply; an
	            // empty body sends no message and leaves the screen as it was.
	            if((str = br.readLine()) != null){
	            	Log.e("订单支付返回值", str);
	            	content = str;
					try {
						JSONObject obj = new JSONObject(str);
						// getString throws JSONException when errorCode is absent, so such a reply
						// is only printed and neither message is sent.
						if(obj != null && obj.getString("errorCode") != null){
							if(obj.getString("errorCode").equals("ACK")){
								orderNo = obj.getString("orderNo");
								orderType = obj.getString("orderType");
								handler.sendEmptyMessage(1);
							}else{
								handler.sendEmptyMessage(2);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
			} catch (Exception e) {
				// Network and I/O failures are printed only; the user sees no toast in that case.
				e.printStackTrace();
			}
			super.run();
		}
	}
	
}
