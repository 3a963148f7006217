/*
 * Lets a user set a new password for the account tied to the mobile number passed in the launching
 * intent. A submit tap shows the loading dialog, then resetPassword checks the two fields and
 * either writes a hint into the tip view or calls updatePassword, which posts the mobile number
 * and both passwords with FinalHttp. The callback parses the reply with Gson and, on success,
 * stores the returned account and new password in the "data" preferences and sends message 4 to
 * the handler. That message shows success and runs autoLogin, which reads the stored account back
 * to decide whether to stay or return to the login screen.
 */
package com.brirovik.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.model.Result;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.NetworkUtil;
import com.brirovik.view.DialogLoading;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * 重置密码界面
 */
public class ForgetPasswordActivity extends BaseActivity{

	@ViewInject(id=R.id.login_tv_tip)
	private TextView error_des;

	@ViewInject(id=R.id.login_et_password)
	private EditText password;

	@ViewInject(id=R.id.login_et_confirm_password)
	private EditText confirmPassword;
	
	/**
	 * The click attribute routes taps on this button and on the back image to click(View).
	 */
	@ViewInject(id=R.id.login_btn_submit,click="click")
	private Button login;

	@ViewInject(id=R.id.toback,click="click")
	private ImageView tobackIV;
	
	/**
	 * passwordVal and confirmPasswordVal are refreshed by resetPassword on each submit and read
	 * again by the request and its success callback; mobile is the "mobile" intent extra.
	 */
	private String passwordVal,confirmPasswordVal, mobile;

	private DialogLoading dialog_load;

	/**
	 * Assigned only in autoLogin, from the stored "loginname" value.
	 */
	private String accountNo;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_password);
		// One dialog is reused for every submit, so each path that ends an attempt must dismiss
		// it.
		dialog_load = new DialogLoading(ForgetPasswordActivity.this);
		mobile = getIntent().getStringExtra("mobile");
	}

	/**
	 * 页面事件处理
	 * @param v
	 */
	public void click(View v){
		switch (v.getId()) {
			case R.id.toback:
				finish();
				break;
	
			case R.id.login_btn_submit:
				// The dialog is shown before validation, so every failing branch in resetPassword
				// dismisses it itself.
				dialog_load.show();
				resetPassword(ForgetPasswordActivity.this);
				break;
		}
	}

	/**
	 * 重置密码验证
	 * @param context
	 */
	private void resetPassword(Context context) {

		passwordVal = password.getText().toString();
		confirmPasswordVal = confirmPassword.getText().toString();
		// Checks run in order: empty password, empty confirmation, then equality; for example
		// "abc" and "abd" pass both emptiness checks and reach the mismatch message.
		if(passwordVal!=null && !"".equals(passwordVal)){
			if(confirmPasswordVal!=null && !"".equals(confirmPasswordVal)){
				if(!passwordVal.equals(confirmPasswordVal)){
					dialog_load.dismiss();
					error_des.setVisibility(View.VISIBLE);
					error_des.setText("密码输入不一致，请重新输入");
				}else{
					// On a match the dialog stays open until the server answers and the handler
					// dismisses it.
					updatePassword(context, accountNo, passwordVal);
				}
			}else{
				dialog_load.dismiss();
				error_des.setVisibility(View.VISIBLE);
				error_des.setText("请输入确认密码");
			}
		}else{
			dialog_load.dismiss();
			error_des.setVisibility(View.VISIBLE);
			error_des.setText("请输入密码");
		}
	}
	
	private void updatePassword(final Context context, String accountNo, String password){
		// 检测网络是否正常
		if(!NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
			// With no network no request is made; the dialog is closed here instead of by the
			// handler.
			dialog_load.dismiss();
			Toast.makeText(context, "请检查网络", Toast.LENGTH_LONG).show();
		}else{
			try {
				AjaxParams params = new AjaxParams();
				params.put("mobile", mobile);
				params.put("password", passwordVal);
				params.put("confirmPassword", confirmPasswordVal);
				FinalHttp finalHttp = new FinalHttp();
				finalHttp.post("https://im.patient-service.example/gateway/updatePasswordV2.action",params,new AjaxCallBack<String>(){
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						// Code 100 falls to the handler's default branch, which only dismisses the
						// dialog.
						handler.sendEmptyMessage(100);
						Toast.makeText(context, "密码修改失败", Toast.LENGTH_SHORT).show();
						super.onFailure(t, errorNo, strMsg);
					}
					
					@Override
					public void onSuccess(String t) {
						Gson gson = new Gson();
						Result result = gson.fromJson(t, Result.class);
						super.onSuccess(t);
						// Success requires the error code to be exactly "ACK"; a null result or
						// any other code takes the else branch, which shows the server's message
						// when a result exists.
						if(result!=null && result.getErrorCode()!=null && "ACK".equals(result.getErrorCode())){
							SharedPreferences sharedata = context.getSharedPreferences("data",Context.MODE_PRIVATE);
							SharedPreferences.Editor sharedata_Editor = sharedata.edit();
							sharedata_Editor.putString("loginname", result.getAccountNo());
							sharedata_Editor.putString("loginpassword", passwordVal);
							// commit writes synchronously before message 4 is sent, so autoLogin
							// reads the account stored here.
							sharedata_Editor.commit();
							handler.sendEmptyMessage(4);
						}else{
							handler.sendEmptyMessage(100);
							Toast.makeText(context, result != null ? result.getMessage() : "密码修改失败", Toast.LENGTH_SHORT).show();
						}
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
	}



	/**
	 * 自动登陆验证
	 * 说明：如果存储了登录账号，在网络正常时清空提示，否则返回到登陆界面
	 */
	private void autoLogin() {
		//获取存储的登陆信息
		SharedPreferences data = getSharedPreferences("data",Context.MODE_PRIVATE);
		// The empty-string default makes a missing account take the branch back to LoginActivity.
		accountNo = data.getString("loginname", "");
		
		if(accountNo!=null && !"".equals(accountNo)){
			// 检测网络是否正常
			if(!NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
				Toast.makeText(ForgetPasswordActivity.this, "请检查网络", Toast.LENGTH_LONG).show();
			}else{

				new Thread(new Runnable() {
					public void run() {
						// The thread only posts message 1, so clearing the tip still happens on
						// the main thread.
						handler.sendEmptyMessage(1);
					}
				}).start();

			}
		}else{
			Intent i = new Intent(ForgetPasswordActivity.this,LoginActivity.class);
			startActivity(i);
			finish();
		}

	}
	
	
	@Override
	protected void onDestroy() {
		// The dismiss is guarded so any exception is just printed and super.onDestroy still runs.
		try{
			dialog_load.dismiss();
		}catch(Exception e){
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroy();
	}

	/**
	 * Created on the main thread with the activity, so handleMessage runs on the UI thread and may
	 * touch views; 1 clears the tip, 2 and 3 show errors, 4 reports success and calls autoLogin, 5
	 * and 6 open another screen and finish this one.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				error_des.setText("");
				error_des.setVisibility(View.VISIBLE);
				break;
			case 2:
				dialog_load.dismiss();
				error_des.setVisibility(View.VISIBLE);
				error_des.setText("服务器异常");
				Toast.makeText(ForgetPasswordActivity.this, "重置密码失败", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				dialog_load.dismiss();
				error_des.setVisibility(View.VISIBLE);
				error_des.setText("请检查网络是否正常");
				Toast.makeText(ForgetPasswordActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				dialog_load.dismiss();
				error_des.setVisibility(View.VISIBLE);
				error_des.setText("密码修改成功,系统自动登录");
				autoLogin();
				break;
			case 5:
				Intent intent = new Intent(ForgetPasswordActivity.this,LoginActivity.class);
				startActivity(intent);
				finish();
				break;
			case 6:
				Intent i = new Intent(ForgetPasswordActivity.this,IndexActivity.class);
				startActivity(i);
				finish();
				break;
			default:
				dialog_load.dismiss();
				break;
			}
		}
	};

}
