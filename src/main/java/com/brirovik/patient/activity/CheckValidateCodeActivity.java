/*
 * Checks a verification code for the phone number passed in the mobile extra. Submit posts the
 * code, the number and the opt extra to the server. An ACK reply sends message 1 to handler, which
 * opens the register or forget-password screen by intent action and passes the number on. Other
 * replies show the server's message, and a connection failure shows a network error toast.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.model.Result;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * 验证手机验证码
 */
public class CheckValidateCodeActivity extends BaseActivity {
	
	private String mobile;
	private String code;
	/**
	 * Operation type from the caller: "register" selects the register screen, and any other value
	 * selects the forget-password screen.
	 */
	private String opt;
	
	@ViewInject(id=R.id.register_tv_mobile) private TextView mobileTV;
	@ViewInject(id=R.id.register_et_validate_code) private EditText codeET;
	@ViewInject(click="click", id=R.id.register_tv_not_receive) private TextView notReceiveTV;
	@ViewInject(click="click", id=R.id.register_btn_code_submit) private Button registerBtn;
	@ViewInject(click="click", id=R.id.toback) private ImageView tobackIV;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_check_validate_code);
		
		mobile = getIntent().getStringExtra("mobile");
		// The number is displayed with a +86 prefix; the bare number is what is sent to the
		// server.
		mobileTV.setText("+86 " + mobile);
		codeET.setOnFocusChangeListener(focusListener);
		
		opt = getIntent().getStringExtra("opt");
		
	}
	
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.register_tv_not_receive:
			// The not-received link only closes this screen and returns to the previous one.
			finish();
			break;
		case R.id.register_btn_code_submit:
			checkValidateCode();
			break;
		}
	}
	
	OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				switch (v.getId()) {
				case R.id.register_et_validate_code:
					// Clears the field on focus only if it still holds the placeholder text, so
					// anything the user typed is kept.
					if (codeET.getText().toString().equals("请输入验证码")) {
						codeET.setText("");
					}
					break;
				default:
					break;
				}
			}
		}
	};
	
	public void checkValidateCode() {
		code = codeET.getText().toString();
		
		// Empty or whitespace-only input is rejected here, before any request is sent.
		if(code == null || "".equals(code.trim())){
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		
		try {
			AjaxParams params = new AjaxParams();
			params.put("validateCode", code);
			params.put("mobile", mobile);
			params.put("opt",opt);
			
			FinalHttp finalHttp = new FinalHttp();
			finalHttp.post("https://gateway.example/gateway/checkValiateCode.action", params, new AjaxCallBack<String>() {
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					Toast.makeText(CheckValidateCodeActivity.this, "网络无法连接", Toast.LENGTH_SHORT).show();
					super.onFailure(t, errorNo, strMsg);
				}
				
				@Override
				public void onSuccess(String t) {
				
					Gson gson = new Gson();
					Result result = gson.fromJson(t, Result.class);
					// Success requires errorCode to be exactly "ACK"; a reply that parses to null
					// shows nothing at all.
					if(result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())){
						handler.sendEmptyMessage(1);
					}else if(result != null){
						Toast.makeText(CheckValidateCodeActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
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
		
	}
	
	/**
	 * The handler is created on the main thread, so the screen switch runs there. The intent is
	 * resolved by action name, and this screen stays open underneath because finish is not called.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1 : 
				Intent intent = new Intent();
				if(opt.equals("register")) intent.setAction("com.brirovik.patient.activity.register");
				else intent.setAction("com.brirovik.patient.activity.forgetPassword");
				intent.putExtra("mobile", mobile);
				startActivity(intent);
				break;
				
			}
		}
	};
	
}
