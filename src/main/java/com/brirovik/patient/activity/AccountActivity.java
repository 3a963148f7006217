/*
 * Shows the logged-in account's profile from a local cache and then refreshes it from the server.
 * onCreate reads the login name from the "data" preferences, draws the cached profile JSON at
 * once, and starts GetAccountThread. That thread posts the account number, stores the first
 * response line under the same preference key and sends message 1, whose handler redraws from the
 * cache on the UI thread. The preferences are the only channel between the thread and the views.
 * The exit button logs out, unregisters push and returns to IndexActivity.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirovik.model.Patient;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.patient.config.Config;
import com.tencent.android.tpush.XGPushManager;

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

/**
 * 个人资料界面
 */
public class AccountActivity extends BaseActivity {

	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;
	@ViewInject(id = R.id.account_tv_account_no)
	private TextView accountNoTV;
	@ViewInject(id = R.id.account_tv_nickname)
	private TextView nickNameTV;
	@ViewInject(id = R.id.account_tv_fullname)
	private TextView fullNameTV;
	@ViewInject(id = R.id.account_tv_sex)
	private TextView sexTV;
	@ViewInject(id = R.id.account_tv_birthday)
	private TextView birthdayTV;
	@ViewInject(id = R.id.account_tv_marriage)
	private TextView marriageTV;
	@ViewInject(id = R.id.account_tv_location)
	private TextView locationTV;
	@ViewInject(id = R.id.account_button_exit, click = "click")
	private Button exitBtn;

	private SharedPreferences sharedata;
	private String accountNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_account);
		// Private preferences file that ChatActivity also reads; it holds the login name and the
		// cached profile JSON.
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		// An empty string when nobody is logged in, in which case the cache key becomes just
		// "profilestring".
		accountNo = sharedata.getString("loginname", "");
		accountNoTV.setText(accountNo);
		// Drawing the cache before the request means the screen shows the last known profile even
		// if the network call fails.
		showProfile();
		new GetAccountThread().start();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.account_button_exit:
			// 退出登录：退出环信和信鸽，回到登录界面
			MyApplication.getInstance().logout(null);
			// Push is unregistered with the application context, which outlives this activity as
			// it finishes.
			XGPushManager.unregisterPush(getApplicationContext());
			Intent intent = new Intent(this, IndexActivity.class);
			intent.putExtra("exit", true);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	private void showProfile() {
		try {
			// The cache key is "profilestring" followed by the account number. A missing entry
			// gives an empty string, which Gson parses to null, so the text views keep their
			// layout text; malformed JSON throws and is only logged below.
			Patient patient = new Gson().fromJson(sharedata.getString("profilestring" + accountNo, ""), Patient.class);
			if (patient != null) {
				nickNameTV.setText(patient.getNickName());
				fullNameTV.setText(patient.getFullName());
				sexTV.setText(patient.getSex());
				birthdayTV.setText(patient.getBirthday());
				marriageTV.setText(patient.getMarriage());
				locationTV.setText(patient.getCityName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the request off the UI thread; it touches no views and reports back only through
	 * handler.
	 */
	private class GetAccountThread extends Thread {
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(Config.GET_ACCOUNT_INFO_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			try {
				// Form-encoded UTF-8 body with the single field fromAccountNo.
				httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// Only the first line of the reply is read. An empty body gives null, which leaves
				// the cache untouched and sends no redraw.
				String line = br.readLine();
				if (line != null) {
					Log.e("获得患者个人信息", line);
					// commit writes synchronously, so the new value is stored before message 1
					// makes showProfile read it.
					sharedata.edit().putString("profilestring" + accountNo, line).commit();
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created during construction on the UI thread, so handleMessage runs there and may set the
	 * text views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showProfile();
				break;
			}
		};
	};
}
