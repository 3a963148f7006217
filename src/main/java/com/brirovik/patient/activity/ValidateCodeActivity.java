/*
 * Collects a phone number, an SMS verification code and a password, then either registers or
 * resets the password, depending on the "opt" intent extra. The get-code button posts the number
 * to the gateway, and an "ACK" reply starts a 60-second countdown, driven by handler message 2,
 * that blocks resending. On submit, the register path checks the code on the server and then,
 * through message 3, launches the register action with the number and password. The forgetPassword
 * path calls the password-update endpoint and then, through message 4, logs into the EMChatManager
 * chat service before gotoIndex. The fields mobile, code and mSecretCode carry values between
 * these asynchronous steps.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.LoadingActivity;
import com.google.gson.Gson;
import com.brirovik.model.Result;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.SIMCardInfo;
import com.brirovik.view.DialogLoading;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class ValidateCodeActivity extends BaseActivity {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;
	@ViewInject(id = R.id.title_tv)
	private TextView mTitleTV;
	@ViewInject(click = "click", id = R.id.get_validate_btn)
	private Button registerBtn;
	@ViewInject(click = "click", id = R.id.register_btn_code_submit)
	private Button mBtnSubmit;
	@ViewInject(click = "click", id = R.id.login_tv_agreement)
	private TextView mAgreementTV;
	@ViewInject(click = "click", id = R.id.login_tv_policy)
	private TextView mPolicyTV;
	@ViewInject(id = R.id.login_secret_code)
	private EditText mSecretCodeET;
	@ViewInject(id = R.id.login_validate_code)
	private EditText mValidateCodeET;
	@ViewInject(id = R.id.login_phone_no)
	private EditText mobileET;
	/**
	 * Seconds left before another code may be requested; set to 60 on an ACK and decremented once
	 * per handler tick until it reaches 0.
	 */
	private int mCountdown;
	/**
	 * Holds "Y" from the moment a send request starts until the countdown ends; "" or "N" lets the
	 * get-code button send again.
	 */
	private String sended;
	/**
	 * True only from an ACK until the countdown ends; it decides whether a tap during a pending
	 * send shows the "already sent" toast or does nothing.
	 */
	private boolean isSendSuccess;
	private String mobile;
	private String code;
	private DialogLoading dialog_load;
	@ViewInject(id = R.id.ll_xieyi)
	private LinearLayout llXieYi;
	private String opt; // operation 操作
	private String mSecretCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_validate_code);
		SIMCardInfo siminfo = new SIMCardInfo(this);
		isSendSuccess = false;
		// Prefills the number from the SIM; dropping a "+86" prefix leaves the 11 digits the
		// length checks expect, so "+86" plus 11 digits becomes 11 characters.
		mobile = siminfo.getNativePhoneNumber();
		if (mobile == null) {
			mobile = "";
		} else if (mobile.startsWith("+86")) {
			mobile = mobile.substring(3);
		}
		mobileET.setText(mobile);
		dialog_load = new DialogLoading(this);
		opt = getIntent().getStringExtra("opt");
		// In reset mode the title and hint change and the agreement row is hidden; any other opt
		// keeps the registration layout.
		if (opt != null && opt.equals("forgetPassword")) {
			mTitleTV.setText("重置密码");
			mSecretCodeET.setHint("请设置不少于六位新密码");
			llXieYi.setVisibility(View.GONE);
		}

	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.register_btn_code_submit:
			// The checks run in order: password length, code present, code length; the first
			// failure toasts and breaks out before any request, so a 5-character code passes the
			// empty check and stops at the length check.
			mSecretCode = mSecretCodeET.getText().toString().trim();
			code = mValidateCodeET.getText().toString().trim();
			if (mSecretCode == null || mSecretCode.length() < 6) {
				Toast.makeText(this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
				break;
			}
			if (code == null || code.equals("")) {
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
				break;
			}
			if (code.length() < 6) {
				Toast.makeText(this, "请输入6位验证码", Toast.LENGTH_SHORT).show();
				break;
			}
			// The loading dialog shown here is dismissed by checkValidateCode or updatePassword,
			// either on their early returns or in their request callbacks.
			if (opt.equals("register")) {
				dialog_load.show();
				checkValidateCode();// 验证验证码，并注册
				Log.e("opt", opt);
			} else if (opt.equals("forgetPassword")) {// 忘记密码操作，重置密码
				dialog_load.show();
				updatePassword();
				Log.e("opt", opt);
			}
			break;
		case R.id.get_validate_btn:
			// 获取验证码，60秒不能再次获取
			if (sended.equals("Y")) {
				if (isSendSuccess) {
					Toast.makeText(this, "验证码已发送，请耐心等待",
							Toast.LENGTH_LONG).show();
				}
			} else {
				// Reached only when no send is pending or counting down; the number is re-read
				// from the field and must be exactly 11 characters before getValidateCode runs.
				mobile = mobileET.getText().toString();
				if (mobile == null || "".equals(mobile.trim())) {
					Toast.makeText(this, "请输入手机号", Toast.LENGTH_LONG).show();
				} else if (mobile.length() != 11) {
					Toast.makeText(this, "手机号输入不正确", Toast.LENGTH_LONG).show();
				} else {
					getValidateCode();
				}
			}
			break;

		case R.id.login_tv_agreement:
			Intent intent = new Intent(this, AgreementActivity.class);
			intent.putExtra("isRegister", true);
			this.startActivity(intent);
			break;
		}

	}

	@Override
	protected void onResume() {
		// Resets to "" on every resume, so the field is never null when click calls equals on it
		// and counts as not sent.
		sended = "";
		super.onResume();
	}

	public void getValidateCode() {
		mobile = mobileET.getText().toString();
		if (mobile == null || "".equals(mobile.trim())) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_LONG).show();
			return;
		}
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			// Set before the asynchronous post, so taps while the request is in flight start no
			// second request.
			sended = "Y";
			try {
				AjaxParams params = new AjaxParams();
				params.put("mobile", mobile);
				params.put("opt", opt);
				FinalHttp fh = new FinalHttp();
				Log.d("url", "https://chat-server.example/gateway/sendMobileValidateCode.action");
				fh.post("https://chat-server.example/gateway/sendMobileValidateCode.action",
						params, new AjaxCallBack<String>() {
							@Override
							public void onFailure(Throwable t, int errorNo,
									String strMsg) {
								// A transport failure clears the flag so the button can send
								// again.
								sended = "";
								Toast.makeText(ValidateCodeActivity.this,
										"验证码发送失败", Toast.LENGTH_SHORT).show();
								super.onFailure(t, errorNo, strMsg);
							}

							@Override
							public void onSuccess(String t) {
								Log.e("获取验证码返回值", t);
								Gson gson = new Gson();
								Result result = gson.fromJson(t, Result.class);
								// The server reports success with errorCode "ACK", which starts
								// the countdown at 60; any other reply sets sended to "N" and
								// shows the server's message, or a generic one if the body did not
								// parse.
								if (result != null
										&& result.getErrorCode() != null
										&& "ACK".equals(result.getErrorCode())) {
									isSendSuccess = true;
									mCountdown = 60;
									handler.sendEmptyMessage(2);
								} else {
									sended = "N";
									Toast.makeText(ValidateCodeActivity.this,
											result != null ? result.getMessage() : "验证码发送失败",
											Toast.LENGTH_SHORT).show();
								}
								super.onSuccess(t);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
				// An exception while building or posting the request also re-enables sending.
				sended = "N";
			}
		} else {
			Toast.makeText(this, "请检查网络连接", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Created during construction with no looper argument, so its messages run on the activity's
	 * main thread. Message 2 is a countdown tick, 3 means the code was verified, and 4 means the
	 * password was reset.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Message m;
			switch (msg.what) {
			case 2:
				// 处理60秒内不能再次获取验证码
				if (mCountdown > 0) {
					registerBtn.setText(getString(R.string.sendCodeAgainAfter,
							mCountdown));
					if (mCountdown == 60) {
						registerBtn
								.setBackgroundResource(R.drawable.btn_shape_gray);
					}
					mCountdown--;
					m = handler.obtainMessage(2);
					handler.sendMessageDelayed(m, 1000);
				} else {
					sended = "N";
					isSendSuccess = false;
					registerBtn.setText("获取验证码");
					registerBtn.setBackgroundResource(R.drawable.btn_shape_green);
				}
				break;
			case 3:// 校验通过，验证码正确
				// Password and number are re-read from the fields at this point, so values edited
				// while the check was running are the ones passed on to the register action.
				mSecretCode = mSecretCodeET.getText().toString().trim();
				if (mSecretCode == null || mSecretCode.length() < 6) {
					Toast.makeText(ValidateCodeActivity.this, "请设置不少于6位登录密码",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					mobile = mobileET.getText().toString();
					if (mobile == null || "".equals(mobile.trim())) {
						Toast.makeText(ValidateCodeActivity.this, "请输入手机号",
								Toast.LENGTH_LONG).show();
					} else {
						intent.putExtra("mobile", mobile);
						intent.putExtra("secretcode", mSecretCode);
						intent.setAction("com.brirovik.patient.activity.register");
						ValidateCodeActivity.this.startActivity(intent);
					}
				}
				break;
			case 4:// 修改密码成功，直接登录聊天系统
				// mobile here holds the account number returned by the reset endpoint, and
				// mSecretCode holds the new password.
				EMChatManager.getInstance().login(mobile, mSecretCode,
						new EMCallBack() {
							@Override
							public void onSuccess() {
								MyApplication.getInstance().setUserName(mobile);
								MyApplication.getInstance()
										.setPassword(mSecretCode);
								try {
									// If conversations fail to load, the application session is
									// logged out and a failure toast is shown, and the return
									// skips gotoIndex so the main page is not entered.
									EMChatManager.getInstance()
											.loadAllConversations();
								} catch (Exception e) {
									e.printStackTrace();
									// 加载会话失败，不让进入主页面
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dialog_load.dismiss();
											MyApplication.getInstance().logout(
													null);
											Toast.makeText(
													getApplicationContext(),
													R.string.login_failure_failed,
													Toast.LENGTH_LONG).show();
										}
									});
									return;
								}
								dialog_load.dismiss();
								gotoIndex();
							}

							@Override
							public void onProgress(int progress, String status) {

							}

							@Override
							public void onError(int code, String message) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialog_load.dismiss();
										Toast.makeText(
												getApplicationContext(),
												ValidateCodeActivity.this
														.getString(R.string.Login_failed)
														+ "用户名或密码不正确",
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						});
				break;
			}
		};

	};

	/**
	 * Saves the login name and password to the "data" preferences with a synchronous commit. A
	 * number whose "emchatfirstuse" key was never stored defaults to true and goes to
	 * LoadingActivity; otherwise IndexActivity opens. Both receive USERID and initChatListnerer
	 * "Y", and this activity finishes.
	 */
	private void gotoIndex() {
		SharedPreferences sharedata = this.getSharedPreferences("data",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit();
		editor.putString("loginname", mobile);
		editor.putString("loginpassword", mSecretCode);
		editor.commit();
		Boolean isFirstLogin = sharedata.getBoolean("emchatfirstuse" + mobile,
				true);
		if (isFirstLogin) {
			Intent firstLoginIntent = new Intent(this, LoadingActivity.class);
			firstLoginIntent.putExtra("USERID", mobile);
			firstLoginIntent.putExtra("initChatListnerer", "Y");
			this.startActivity(firstLoginIntent);
			finish();
		} else {
			Intent intent = new Intent(this, IndexActivity.class);
			intent.putExtra("USERID", mobile);
			intent.putExtra("initChatListnerer", "Y");
			this.startActivity(intent);
			finish();
		}
	}

	/**
	 * Sends the code with the mobile field as last stored (from the SIM in onCreate or from the
	 * get-code click), not re-read from the input. The dialog is dismissed on an empty code, no
	 * network, failure and success, and an ACK posts message 3.
	 */
	public void checkValidateCode() {
		code = mValidateCodeET.getText().toString();
		if (code == null || "".equals(code.trim())) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			dialog_load.dismiss();
			return;
		}
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance()))
			try {
				AjaxParams params = new AjaxParams();
				params.put("validateCode", code);
				params.put("mobile", mobile);
				params.put("opt", opt);
				FinalHttp fh = new FinalHttp();
				fh.post("https://chat-server.example/gateway/checkValiateCode.action", params,
						new AjaxCallBack<String>() {
							@Override
							public void onFailure(Throwable t, int errorNo,
									String strMsg) {
								dialog_load.dismiss();
								Toast.makeText(ValidateCodeActivity.this,
										"网络无法连接", Toast.LENGTH_SHORT).show();
								super.onFailure(t, errorNo, strMsg);
							}

							@Override
							public void onSuccess(String t) {
								dialog_load.dismiss();
								Gson gson = new Gson();
								Result result = gson.fromJson(t, Result.class);
								if (result != null
										&& result.getErrorCode() != null
										&& "ACK".equals(result.getErrorCode())) {
									handler.sendEmptyMessage(3);
								} else {
									Toast.makeText(ValidateCodeActivity.this,
											result != null ? result.getMessage() : "网络无法连接",
											Toast.LENGTH_SHORT).show();
								}
								super.onSuccess(t);
							}

							@Override
							public void onLoading(long count, long current) {
								super.onLoading(count, current);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		else {
			Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			dialog_load.dismiss();
		}
	}

	/**
	 * Re-validates number, code and password from the fields and posts them with opt fixed to
	 * "patient". On early returns and failures the dialog is dismissed; on ACK it stays open until
	 * the chat login callback closes it.
	 */
	private void updatePassword() {
		mobile = mobileET.getText().toString().trim();
		if (mobile == null || "".equals(mobile.trim())) {
			dialog_load.dismiss();
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_LONG).show();
			return;
		}
		if (mobile.length() != 11) {
			dialog_load.dismiss();
			Toast.makeText(this, "手机号输入不正确", Toast.LENGTH_LONG).show();
			return;
		}
		code = mValidateCodeET.getText().toString();
		if (code == null || "".equals(code.trim())) {
			dialog_load.dismiss();
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		mSecretCode = mSecretCodeET.getText().toString().trim();
		if (mSecretCode == null || mSecretCode.length() < 6) {
			dialog_load.dismiss();
			Toast.makeText(this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
		}
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			dialog_load.dismiss();
			Toast.makeText(this, "请检查网络", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			AjaxParams params = new AjaxParams();
			params.put("opt", "patient");
			params.put("mobile", mobile);
			params.put("password", mSecretCode);
			params.put("validateCode", code);
			FinalHttp fh = new FinalHttp();
			fh.post("https://chat-server.example/gateway/updatePasswordV2.action",
					params, new AjaxCallBack<String>() {
						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							dialog_load.dismiss();
							Toast.makeText(ValidateCodeActivity.this,
									"密码修改失败", Toast.LENGTH_SHORT).show();
							super.onFailure(t, errorNo, strMsg);
						}

						@Override
						public void onSuccess(String t) {
							Log.e("重置密码返回值", t);
							Gson gson = new Gson();
							Result result = gson.fromJson(t, Result.class);
							super.onSuccess(t);
							if (result != null && result.getErrorCode() != null
									&& "ACK".equals(result.getErrorCode())) {
								// The server's account number replaces the typed number, so the
								// chat login and the saved preferences use the server's value.
								mobile = result.getAccountNo();
								handler.sendEmptyMessage(4);
							} else {
								dialog_load.dismiss();
								Log.e("验证失败", "" + (result != null ? result.getMessage() : t));
								Toast.makeText(ValidateCodeActivity.this,
										result != null ? result.getMessage() : "密码修改失败", Toast.LENGTH_SHORT)
										.show();
							}
						}

						@Override
						public void onLoading(long count, long current) {
							super.onLoading(count, current);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			dialog_load.dismiss();
			Toast.makeText(this, "密码修改失败", Toast.LENGTH_SHORT).show();
		}
	}

}
