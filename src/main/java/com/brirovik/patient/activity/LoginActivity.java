/*
 * Checks the entered phone number and password, signs in through EMChatManager and, on success,
 * stores the credentials and moves on. The SDK callback only records the credentials in
 * MyApplication and posts message 1 or 2 to handler, so all view changes happen on the thread that
 * created handler. After success, the next screen depends on a per-account emchatfirstuse flag in
 * the "data" preferences: LoadingActivity with USERID when the flag is missing or true, and
 * IndexActivity otherwise.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.NetworkUtil;
import com.brirovik.view.DialogLoading;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.LoadingActivity;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {

	@ViewInject(id = R.id.login_accountno)
	private EditText accountET;

	@ViewInject(id = R.id.login_password)
	private EditText passwordET;

	@ViewInject(id = R.id.login_tv_tip)
	private TextView error_des;

	@ViewInject(id = R.id.login_btn_submit, click = "click")
	private Button loginBtn;

	@ViewInject(id = R.id.login_tv_register, click = "click")
	private TextView registerTV;

	@ViewInject(id = R.id.login_tv_forget_password, click = "click")
	private TextView forgetTV;

	private DialogLoading dialog_load;

	/**
	 * Set in login() before the request and read later by the callback and handler, so both always
	 * see the trimmed values of the latest attempt.
	 */
	private String accountNo, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		dialog_load = new DialogLoading(this);
		// Prefills the last account saved by a successful login, or leaves the field empty.
		accountET.setText(getSharedPreferences("data", MODE_PRIVATE).getString("loginname", ""));
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.login_btn_submit:
			login();
			break;
		case R.id.login_tv_register:
			gotoValidateCode("register");
			break;
		case R.id.login_tv_forget_password:
			gotoValidateCode("forgetPassword");
			break;
		default:
			break;
		}
	}

	/**
	 * opt tells ValidateCodeActivity which flow to run; this screen passes only "register" or
	 * "forgetPassword".
	 */
	private void gotoValidateCode(String opt) {
		Intent intent = new Intent(this, ValidateCodeActivity.class);
		intent.putExtra("opt", opt);
		startActivity(intent);
	}

	private void login() {
		accountNo = accountET.getText().toString().trim();
		password = passwordET.getText().toString().trim();
		// Checks run in order (account, then password, then network); the first failure shows its
		// message and returns, so no request is sent.
		if ("".equals(accountNo)) {
			error_des.setVisibility(View.VISIBLE);
			error_des.setText("请输入手机号");
			return;
		}
		if ("".equals(password)) {
			error_des.setVisibility(View.VISIBLE);
			error_des.setText("请输入密码");
			return;
		}
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			Toast.makeText(this, "请检查网络", Toast.LENGTH_LONG).show();
			return;
		}
		// Clears any earlier error text before the new attempt starts.
		error_des.setText("");
		dialog_load.show();
		EMChatManager.getInstance().login(accountNo, password, new EMCallBack() {
			@Override
			public void onSuccess() {
				MyApplication.getInstance().setUserName(accountNo);
				MyApplication.getInstance().setPassword(password);
				handler.sendEmptyMessage(1);
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
				handler.sendEmptyMessage(2);
			}
		});
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 登录成功
				dialog_load.dismiss();
				SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
				// commit writes synchronously, so the stored name and password are in place before
				// the next screen starts.
				sharedata.edit().putString("loginname", accountNo)
						.putString("loginpassword", password).commit();
				Intent intent = new Intent();
				// A default of true means an account with no stored flag is treated as a first
				// use; the key is emchatfirstuse followed by the account number.
				if (sharedata.getBoolean("emchatfirstuse" + accountNo, true)) {
					intent.setClass(LoginActivity.this, LoadingActivity.class);
					intent.putExtra("USERID", accountNo);
				} else {
					intent.setClass(LoginActivity.this, IndexActivity.class);
				}
				startActivity(intent);
				finish();
				break;
			case 2:// 登录失败
				dialog_load.dismiss();
				error_des.setVisibility(View.VISIBLE);
				error_des.setText(getString(R.string.Login_failed) + "用户名或密码不正确");
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Dismissed here as well, so the loading dialog does not outlive the activity window if
		// the activity ends while a login is in progress.
		dialog_load.dismiss();
		super.onDestroy();
	}
}
