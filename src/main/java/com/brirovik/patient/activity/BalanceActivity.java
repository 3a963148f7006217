/*
 * Shows the patient's account balance and leads to the recharge, balance detail, withdrawal or
 * bank-account setup screens. Each onStart runs GetBalanceThread, which posts the login name and
 * stores balance, availWithdraw, bankAccounts and withdrawTip in fields from the worker thread,
 * then sends an empty message. The handler reads those fields on the main thread to fill the
 * balance text and tip and to enable or grey out the withdraw button. Withdraw opens
 * WithdrawActivity when bank accounts are known; otherwise it opens NewBankActivity, whose OK
 * result is sent on to WithdrawActivity.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirovik.view.TitleSideTextView;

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

public class BalanceActivity extends BaseActivity {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;

	// 充值按钮
	@ViewInject(click = "click", id = R.id.recharge_ll)
	private LinearLayout RechargeLL;

	// 结余金额
	@ViewInject(id = R.id.balance_tv)
	private TextView balanceTV;

	// 提现按钮
	@ViewInject(click = "click", id = R.id.withdraw_ll)
	private LinearLayout WithdrawLL;

	// 余额明细按钮
	@ViewInject(click = "click", id = R.id.detail_rl)
	private RelativeLayout detailRL;
	
	@ViewInject(click = "click", id = R.id.tst_detail)
	private TitleSideTextView tstDetail;
	
	@ViewInject(id = R.id.tv_tixian)
	private TextView tiXianTv;
	
	// 绑定微信按钮
	@ViewInject(click = "click", id = R.id.weixin_ll)
	private LinearLayout weiXinLL;
	@ViewInject(id = R.id.tv_weixin)
	private TextView weiXinTV;

	@ViewInject(id = R.id.whole_withdraw_ll)
	private LinearLayout wholeWithdrawLL;

	// 是否绑定微信
	private int isWeiXinBinded = 0;

	// 是否可提现
	private int availWithdraw;

	@ViewInject(id = R.id.tv_prompt)
	private TextView promptTv;

	/**
	 * Written by GetBalanceThread and read by the handler; balance is the server's string as sent.
	 */
	private String accountNo, balance, withdrawTip;

	/**
	 * Starts as "" so withdraw goes to NewBankActivity until a reply supplies a value longer than
	 * two characters.
	 */
	private String bankAccountsString;

	/**
	 * The message code is ignored; any message redraws from the current fields.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			balanceTV.setText("￥ " + balance);
			if (!TextUtils.isEmpty(withdrawTip)) {
				withdrawTip = "提示: " + withdrawTip;
				promptTv.setText(withdrawTip);
				promptTv.setVisibility(View.VISIBLE);
			} else {
				promptTv.setVisibility(View.GONE);
			}
			if (availWithdraw == 1) {
				WithdrawLL.setEnabled(true);
				WithdrawLL.setVisibility(View.VISIBLE);
				tiXianTv.setTextColor(Color.BLACK);
			} else {
				WithdrawLL.setEnabled(false);
				WithdrawLL.setBackgroundResource(R.drawable.btn_gray_tixian_gray);
				tiXianTv.setTextColor(Color.BLACK);
			}
			// Compared as text: a balance of "0" disables withdrawal even when availWithdraw is 1,
			// but "0.00" does not match.
			if (TextUtils.equals("0", balance)) {
				WithdrawLL.setEnabled(false);
				WithdrawLL.setBackgroundResource(R.drawable.btn_gray_tixian_gray);
				tiXianTv.setTextColor(Color.BLACK);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_balance);
		SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
		accountNo = sp.getString("loginname", "");
		// Reset before any reply so withdrawal stays disabled until the server allows it.
		availWithdraw = 0;
		bankAccountsString = "";
		// 是否绑定微信
		isWeiXinBinded = sp.getInt("weixinBinded", 0);

		if (isWeiXinBinded == 0) {
			weiXinTV.setText("绑定微信");// 按钮
		} else if (isWeiXinBinded == 1) {
			weiXinTV.setText("微信提现");// 按钮；
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fetches on every onStart, so the balance is current again after returning from recharge
		// or withdraw screens.
		if (accountNo != null)
			new GetBalanceThread().start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A request-1 result needs no work here; the onStart fetch refreshes the screen.
		if (resultCode == RESULT_OK && requestCode == 1) {
		} else if (resultCode == RESULT_OK && requestCode == 2) {
			// Request 2 is NewBankActivity; its result intent is redirected to WithdrawActivity
			// with the current balance and started as request 1.
			data.setClass(this, WithdrawActivity.class);
			data.putExtra("balance", balance);
			startActivityForResult(data, 1);
		}
	}

	public void click(View v) {
		Intent in = new Intent();
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.tst_detail:
			in.setClass(BalanceActivity.this, BalanceDetailActivity.class);
			startActivity(in);
			break;
		
		case R.id.recharge_ll:
			in.setClass(BalanceActivity.this, RechargeActivity.class);
			startActivityForResult(in, 1);
			break;
		case R.id.withdraw_ll:
			// Length over 2 is the test for having accounts, so "" or a two-character value such
			// as "[]" counts as none.
			if (bankAccountsString != null && bankAccountsString.length() > 2) {
				in.setClass(BalanceActivity.this, WithdrawActivity.class);
				in.putExtra("bankAccounts", bankAccountsString);
				in.putExtra("balance", balance);
				startActivityForResult(in, 1);
			} else {
				in.setClass(BalanceActivity.this, NewBankActivity.class);
				startActivityForResult(in, 2);
			}
			break;
		default:
			break;
		}

	}

	private class GetBalanceThread extends Thread {
		public void run() {
			HttpPost httpPost = new HttpPost("https://im.clinic.example/gateway/getPatientAccountBalance.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			try {
				UrlEncodedFormEntity formEntiry = null;
				formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				String line = br.readLine();
				if (line != null) {
					Log.e("收到账号余额", "accountBalance");
					JSONObject object = new JSONObject(line);
					if (object != null
							&& object.getString("errorCode") != null
							&& object.getString("errorCode").equals("ACK")) {
						// A missing accountBalance makes getString throw, so no message is sent;
						// the optional fields are read only when has() finds them.
						balance = object.getString("accountBalance");
						if (object.has("availWithdraw")) {
							availWithdraw = object.getInt("availWithdraw");
						}
						if (object.has("bankAccounts")) {
							bankAccountsString = object.getString("bankAccounts");
							Log.e("收到取现账号", "bankAccounts");
						}
						if (object.has("withdrawTip")) {
							withdrawTip = object.getString("withdrawTip");
						}
						if (balance != null) {
							handler.sendEmptyMessage(1);
						}
					}
				}
			} catch (Exception e) {
				// On failure nothing is posted, so the screen keeps its previous values.
				e.printStackTrace();
			}
			super.run();
		}
	}
}
