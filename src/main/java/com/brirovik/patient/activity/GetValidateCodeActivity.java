package com.brirovik.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.model.Result;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.SIMCardInfo;
import com.brirovik.view.DialogSelect_2;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class GetValidateCodeActivity extends BaseActivity {

	@ViewInject(id = R.id.register_et_mobile)
	private EditText mobileET;
	@ViewInject(id = R.id.register_btn_get_code, click = "click")
	private Button registerBtn;
	
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView tobackIV;

	private String opt;
	private String mobile;
	private String accountNo;
	private String sended;
	DialogSelect_2 dialogSelect2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_get_validate_code);
		SIMCardInfo siminfo = new SIMCardInfo(GetValidateCodeActivity.this);
		mobile = siminfo.getNativePhoneNumber();
		if (mobile == null) {
			mobile = "";
		}else {
			if (mobile.startsWith("+86")) {
				mobile = mobile.substring(3);
			}
		}
		mobileET.setText(mobile);
		opt = getIntent().getStringExtra("opt");
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.register_btn_get_code:
			showConfirmDialog();
			break;
		}
	}

	@Override
	protected void onResume() {
		sended = "";
		super.onResume();
	}

	private void showConfirmDialog() {
		if (!sended.equals("")) {
			Toast.makeText(GetValidateCodeActivity.this, "验证码已发送，请耐心等待", Toast.LENGTH_LONG).show();
			return;
		}
		mobile = mobileET.getText().toString();
		if (mobile == null || "".equals(mobile.trim())) {
			Toast.makeText(GetValidateCodeActivity.this, "请输入手机号", Toast.LENGTH_LONG).show();
			return;
		}
		if (mobile.length() != 11) {
			Toast.makeText(GetValidateCodeActivity.this, "手机号输入不正确", Toast.LENGTH_LONG).show();
			return;
		}
		String msg = "我们将发验证码到以下号码： \n +86 " + mobile;
		dialogSelect2 = new DialogSelect_2(
				GetValidateCodeActivity.this, 
				msg, 
				"电话号码确认", 
				"确定", "取消", 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.btn_true:
							getValidateCode();
							break;
						case R.id.btn_cancel:
							break;
						}
						dialogSelect2.dismiss();
					}
				});
		dialogSelect2.show();
	}

	public void getValidateCode() {
		mobile = mobileET.getText().toString();
		if (mobile == null || "".equals(mobile.trim())) {
			Toast.makeText(GetValidateCodeActivity.this, "请输入手机号", Toast.LENGTH_LONG).show();
			return;
		}
		sended = "Y";
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			Toast.makeText(GetValidateCodeActivity.this, "请检查网络", Toast.LENGTH_LONG).show();
		} else {
			try {
				AjaxParams params = new AjaxParams();
				params.put("mobile", mobile);
				params.put("opt", opt);

				FinalHttp finalHttp = new FinalHttp();
				finalHttp.post("https://im.app.example/gateway/sendMobileValidateCode.action", params,
						new AjaxCallBack<String>() {

							@Override
							public void onFailure(Throwable t, int errorNo,
									String strMsg) {
								sended = "";
								Toast.makeText(
										GetValidateCodeActivity.this,
										"验证码发送失败",
										Toast.LENGTH_SHORT).show();
								super.onFailure(t, errorNo, strMsg);
							}

							@Override
							public void onSuccess(String t) {
								Gson gson = new Gson();
								Result result = gson.fromJson(t, Result.class);
								if (result != null
										&& result.getErrorCode() != null
										&& "ACK".equals(result.getErrorCode())) {
									accountNo = result.getAccountNo();
									handler.sendEmptyMessage(1);
								} else {
									sended = "";
									Toast.makeText(GetValidateCodeActivity.this, result != null ? result.getMessage() : "验证码发送失败",
											Toast.LENGTH_SHORT).show();
								}
								super.onSuccess(t);
							}
						});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Intent intent = new Intent();
				intent.setAction("com.brirovik.patient.activity.checkValidateCode");
				intent.putExtra("mobile", mobileET.getText().toString());
				intent.putExtra("opt", opt);
				intent.putExtra("accountNo", accountNo);
				startActivity(intent);
				GetValidateCodeActivity.this.finish();
				break;
			}
		}
	};
}
