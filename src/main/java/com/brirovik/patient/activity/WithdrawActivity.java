/*
 * Withdrawal screen: it picks a bank card, takes an amount from the user and posts both to the
 * server on a worker thread. The card comes from a JSON "bankAccounts" extra or a serialized
 * "bankcard" extra, and with neither it opens NewBankActivity at once. Card pickers return through
 * onActivityResult under request code 1, which replaces the card and starts GetBalanceThread to
 * reload bankAccounts. WithdrawThread reports back only through the handler, with what 1 for
 * success and 2 for failure, and isClicked blocks repeat submits until that message arrives.
 */
package com.brirovik.patient.activity;

import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import com.brirovik.model.Bankcard;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取现
 */
public class WithdrawActivity extends BaseActivity implements View.OnClickListener {
	private ImageView backIV;
	private EditText priceET;
	private TextView bankcardTV;
	private TextView balanceTV;
	private Bankcard bankcard;
	private Button withdrawBtn;
	/**
	 * Trimmed amount text, captured on click and read by WithdrawThread, so later edits don't
	 * change a request already in flight.
	 */
	private String priceString;
	/**
	 * Login name from the "data" preferences, empty when none is stored; both threads send it as
	 * fromAccountNo.
	 */
	private String accountNo;
	private String balance;
	private Handler handler;
	/**
	 * Set when a withdrawal starts and cleared by either handler message; while it is true the
	 * withdraw button does nothing.
	 */
	private boolean isClicked = false;
	/**
	 * Raw JSON array text of the user's bank accounts; GetBalanceThread replaces it after a card
	 * is picked, and it is passed on to BankcardChooseActivity.
	 */
	private String bankAccounts;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //hide the title
		setContentView(R.layout.activity_withdraw);
		backIV = (ImageView)findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		priceET = (EditText)findViewById(R.id.price_et);
		bankcardTV = (TextView)findViewById(R.id.bankcard_tv);
		bankcardTV.setOnClickListener(this);
		balanceTV = (TextView)findViewById(R.id.balance_tv);
		withdrawBtn = (Button)findViewById(R.id.withdraw_btn);
		withdrawBtn.setOnClickListener(this);
		bankAccounts = getIntent().getStringExtra("bankAccounts");
		if(bankAccounts != null && bankAccounts.length() > 0) {
			/**
			 * 解析json字符串，获取需要的bankcard
			 */
			try {
				JSONArray bankAccountsJsonArr = new JSONArray(bankAccounts); //银行卡数组
				int length = bankAccountsJsonArr.length();
				JSONObject bankCardjsonObject = null;
				for(int i = 0 ; i < length ; i++) { //遍历，找到latest和status为1的bankcard
					bankCardjsonObject = bankAccountsJsonArr.getJSONObject(i); //取得第i个bankcard的信息
					// The first card is taken unconditionally, then any later card with latest and
					// status both 1 overwrites it, so the last such card wins: for [A, B(1,1),
					// C(1,1)] the result is C, and with no match it stays A.
					if(bankcard == null ||
							(bankCardjsonObject.has("latest") && bankCardjsonObject.getInt("latest") == 1 && bankCardjsonObject.has("status") && bankCardjsonObject.getInt("status") == 1)) {
						bankcard = new Bankcard();
						bankcard.setBankAccountId(bankCardjsonObject.getInt("bankAccountId"));
						bankcard.setBankName(bankCardjsonObject.getString("bankName"));
						bankcard.setBankNo(bankCardjsonObject.getString("bankNo"));
						bankcard.setBranchName(bankCardjsonObject.getString("branchName"));
						bankcard.setCityName(bankCardjsonObject.getString("cityName"));
						bankcard.setFullName(bankCardjsonObject.getString("fullName"));
						bankcard.setLatest(bankCardjsonObject.getInt("latest"));
						bankcard.setProvinceName(bankCardjsonObject.getString("provinceName"));
						bankcard.setStatus(bankCardjsonObject.getInt("status"));
					}
				}
			} catch (JSONException e) { 
				e.printStackTrace();
			}
		} else {
			// Used only when no JSON list came in; it may still be null, which is handled further
			// down.
			bankcard = (Bankcard)getIntent().getSerializableExtra("bankcard");
		}
		balance = getIntent().getStringExtra("balance");
		balanceTV.setText(balance);
		if(bankcard != null) {
			if(bankcard.getBankName() != null && bankcard.getBankNo() != null) {
				// Shows the bank name with the last four digits, e.g. "6222001234" gives "(1234)";
				// Math.max keeps a number shorter than four characters whole instead of throwing.
				bankcardTV.setText(bankcard.getBankName()+"("+bankcard.getBankNo().substring(Math.max(0, bankcard.getBankNo().length()-4))+")");
			}
		}
		SharedPreferences sp = this.getSharedPreferences("data", Context.MODE_PRIVATE); //存储在data.xml中
		accountNo = sp.getString("loginname", ""); //获取登录名
		priceET.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        // Keeps the amount a valid money value as it is typed; each setText re-enters this
	        // method, but the rewritten text no longer matches any branch.
	        public void afterTextChanged(Editable s) 
	        {
	            String text = s.toString();
	            // A leading "00" clears the whole field rather than trimming it.
	            if(text.startsWith("00")) {
					priceET.setText("");
				} else if (text.equals(".")) {
					// A lone "." becomes "0." with the cursor placed after the dot.
					priceET.setText("0.");
					priceET.setSelection(2);
				} else if (text.contains(".") && text.lastIndexOf(".") < text.length() - 3) {
	            	priceET.setText(text.substring(0, text.lastIndexOf(".") + 3));
	            	priceET.setSelection(text.lastIndexOf(".") + 3);
	            }
	        }
	    });
		// Runs on the main thread, so WithdrawThread's result can touch views, show toasts and
		// call finish().
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 1:
					isClicked = false;
					Toast.makeText(WithdrawActivity.this, "取现成功", Toast.LENGTH_SHORT).show();
					// Lets the calling screen know the withdrawal went through before this one
					// closes.
					setResult(RESULT_OK); //设置返回结果为正确
					finish();
					break;
				case 2:
					isClicked = false;
					// A failure carries the server's errorMsg when there was one; a missing or
					// empty text falls through to the generic failure toast.
					if(msg.obj != null && msg.obj instanceof String) {
						String errorMessage = (String) msg.obj;
						if(errorMessage != null && errorMessage.length() > 0) {
							Toast.makeText(WithdrawActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
							break;
						}
					}
					Toast.makeText(WithdrawActivity.this, "取现失败", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		// With no usable card, go straight to adding one; the result comes back through
		// onActivityResult as request code 1.
		if(bankcard == null) {
			Intent intent = new Intent();
			intent.setClass(WithdrawActivity.this, NewBankActivity.class);
			startActivityForResult(intent, 1);
		}
	}
@Override
protected void onResume() {
	super.onResume();
}
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// NewBankActivity and BankcardChooseActivity are both started with request code 1 and return
	// the chosen card in a "bankcard" extra; a canceled result leaves the current card as it is.
	if(resultCode == RESULT_OK) {
		switch(requestCode) { //判断是由哪一个Activity传递过来的数据
		case 1:
			Bankcard newBankcard = (Bankcard)data.getSerializableExtra("bankcard");
			if(newBankcard != null) {
				bankcard = newBankcard;
				if(bankcard != null) {
					if(bankcard.getBankName() != null && bankcard.getBankNo() != null) {
						bankcardTV.setText(bankcard.getBankName()+"("+bankcard.getBankNo().substring(Math.max(0, bankcard.getBankNo().length()-4))+")");
						// A new or changed card may alter the account list, so bankAccounts is
						// fetched again in the background.
						new GetBalanceThread().start();
					}
				}
			}
			break;
		}
	}
}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.toback: //返回
			finish();
			break;
		case R.id.bankcard_tv:
			Intent intent = new Intent();
			// More than two characters means a non-empty JSON array, since "[]" alone is two;
			// otherwise there is nothing to choose from and a new card is added instead.
			if(bankAccounts != null && bankAccounts.length() > 2) {
				intent.setClass(WithdrawActivity.this, BankcardChooseActivity.class);
				intent.putExtra("bankAccounts", bankAccounts);
				startActivityForResult(intent, 1);
			} else {
				intent.setClass(WithdrawActivity.this, NewBankActivity.class);
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.withdraw_btn:
			if(!isClicked) {
				priceString = priceET.getText().toString().trim();
				// An empty amount or a missing card starts nothing and leaves isClicked false.
				if(priceString != null && priceString.length() > 0 && bankcard != null) {
					isClicked = true; //收到响应之前不可以再次触发
					new WithdrawThread().start();
				}
			}
			break;
		}
	}
	/**
	 * 取现请求
	 */
	private class WithdrawThread extends Thread {
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost("https://gateway.example/gateway/saveWithdraw.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountType", "patient"));
			Log.e("fromAccountType", "patient");
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			Log.e("fromAccountNo", "***");
			params.add(new BasicNameValuePair("password", ""));
			Log.e("password", "");
			params.add(new BasicNameValuePair("price", priceString));
			Log.e("price", priceString);
			params.add(new BasicNameValuePair("bankAccountId", String.valueOf(bankcard.getBankAccountId())));
			Log.e("bankAccountId", String.valueOf(bankcard.getBankAccountId()));
			params.add(new BasicNameValuePair("provinceName", bankcard.getProvinceName()));
			Log.e("provinceName", bankcard.getProvinceName());
			params.add(new BasicNameValuePair("cityName", bankcard.getCityName()));
			Log.e("cityName", bankcard.getCityName());
			params.add(new BasicNameValuePair("branchName", bankcard.getBranchName()));
			Log.e("branchName", bankcard.getBranchName());
			params.add(new BasicNameValuePair("bankName", bankcard.getBankName()));
			Log.e("bankName", bankcard.getBankName());
			params.add(new BasicNameValuePair("bankNo", bankcard.getBankNo()));
			Log.e("bankNo", "****");
			params.add(new BasicNameValuePair("fullName", bankcard.getFullName()));
			Log.e("fullName", "***");
			try {
				// All fields are form-encoded as UTF-8 so non-ASCII bank, branch and holder names
				// reach the server intact.
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResp = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResp.getEntity();
				InputStream inputStream = httpEntity.getContent();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				// Only the first line of the response is read, and it is parsed as the whole JSON
				// reply.
				String json = bufferedReader.readLine();
				if(json != null) {
					Log.e("收到提现返回值", json);
					JSONObject jsonObject = new JSONObject(json);
					// Success is an errorCode of exactly "ACK"; a reply without errorCode makes
					// getString throw, which lands in the catch below as a plain failure.
					if(jsonObject != null && jsonObject.getString("errorCode") != null && jsonObject.getString("errorCode").equals("ACK")) {
						handler.sendEmptyMessage(1); //成功
					} else { //出错
						Message message = handler.obtainMessage(2);
						message.obj = jsonObject.optString("errorMsg");
						message.sendToTarget();
					}
				} else {
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any network or parse error ends as message 2 with no text, so the user sees the
				// generic failure toast and can submit again.
				handler.sendEmptyMessage(2);
			}
			super.run();
		}
	}
	/**
	 * 重新获取bankAccounts
	 */
	private class GetBalanceThread extends Thread {
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost("https://gateway.example/gateway/getPatientAccountBalance.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			try {
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntity);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResp = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResp.getEntity();
				InputStream inputStream = httpEntity.getContent();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				String line = bufferedReader.readLine();
				if(line != null) {
					JSONObject jsonObject = new JSONObject(line);
					// Only an "ACK" reply that has a bankAccounts key replaces the stored list;
					// any other reply or error keeps the old one.
					if(jsonObject != null && jsonObject.getString("errorCode") != null && jsonObject.getString("errorCode").equals("ACK")) {
						if(jsonObject.has("bankAccounts")) {
							Log.e("重新获取", "bankAccounts");
							bankAccounts = jsonObject.getString("bankAccounts");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
}
