/*
 * Shows a form for adding or editing a person to be seen, prefilled from an Outpatient passed in
 * the intent and from the logged-in account in the "data" preferences. Sex and birthday come from
 * picker screens whose answers return through onActivityResult. Save checks the fields in order,
 * then starts a background thread that posts them as a form. On an "ACK" reply the thread returns
 * the name to the caller with RESULT_OK and closes the screen. isSaving stops a second post from
 * starting while one is still pending.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirovik.model.Outpatient;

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

public class NewOutpatientActivity extends BaseActivity {
	
	/**
	 * The sex picker returns an index under "choice", and onActivityResult looks it up here, so
	 * the order of the two entries matters.
	 */
	private ArrayList<String> sexList = new ArrayList<String>();
	private Outpatient oldOutpatient;
	
	private boolean isOutpatientSaved;
	
	@ViewInject(id = R.id.register_et_fullname)
	private EditText nameET;
	@ViewInject(click = "click", id = R.id.register_sp_sex)
	private TextView genderTV;
	@ViewInject(click = "click", id = R.id.register_tv_birthday)
	private TextView birthdayTV;
	@ViewInject(id = R.id.register_tv_location)
	private EditText mobileET;
	@ViewInject(click = "click", id = R.id.save_tv)
	private TextView saveTV;
	@ViewInject(click = "click", id = R.id.default_rl)
	private RelativeLayout defaultRL;
	@ViewInject(id = R.id.wx_check_icon)
	private ImageView defaultIV;
	@ViewInject(id = R.id.title)
	private TextView titleTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	
	private boolean isDefault;
	
	/**
	 * Sent as actualPatientId on save; it stays empty unless an Outpatient arrives in the intent,
	 * which then supplies the value.
	 */
	private String actualPatientId = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_outpatient);
		SharedPreferences sp=getSharedPreferences("data", MODE_PRIVATE);
		accountNo=sp.getString("loginname", "");
		// The key has the account name appended, so each login keeps its own saved flag.
		isOutpatientSaved=sp.getBoolean("outpatientSaved"+accountNo, false);
		oldOutpatient=(Outpatient)getIntent().getSerializableExtra("outpatient");
		isDefault=getIntent().getBooleanExtra("isDefault", false);
		boolean focus=false;
		if(oldOutpatient!=null){
			// With "fromList" set the screen edits an entry and shows its name. Otherwise the name
			// is prefilled only while this account's saved flag is false.
			if(getIntent().getBooleanExtra("fromList", false)){//修改
				titleTV.setText("修改就诊人");
				fullName=oldOutpatient.getFullName();
				if(fullName!=null){
					nameET.setText(fullName);
					focus=true;
				}
			}else{
				if(isOutpatientSaved==false){//新增
					fullName=oldOutpatient.getFullName();
					if(fullName!=null){
						nameET.setText(fullName);
					}
				}
			}
			gender=oldOutpatient.getSex();
			if(gender!=null){
				genderTV.setText(gender);
			}
			mobile=oldOutpatient.getMobile();
			if(mobile!=null){
				mobileET.setText(mobile);
			}
			birthday=oldOutpatient.getBirthday();
			if(birthday!=null){
				birthdayTV.setText(birthday);
			}
			// When an Outpatient is passed, its own flag replaces the "isDefault" extra: only "Y"
			// counts as default, and null or any other value gives false.
			String defaultPatient=oldOutpatient.getDefaultPatient();
			isDefault=defaultPatient!=null&&defaultPatient.equals("Y");
			actualPatientId=oldOutpatient.getActualPatientId();
		}
		// The name field takes focus unless an edit has already filled it.
		if(!focus){
			nameET.requestFocus();
		}
		if(isDefault){
			defaultIV.setImageResource(R.drawable.selected_green);
		}else{
			defaultIV.setImageResource(R.drawable.unselected);
		}
		sexList.add("男");
		sexList.add("女");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Leaving with the back key reports OK without data.
			setResult(RESULT_OK);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void click(View v){
		switch (v.getId()) {
		case R.id.toback:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.save_tv:
			// Checks run as name, sex, birthday, mobile, length, then prefix; the first failure
			// shows a toast and returns, so nothing is sent. Birthday is read from the field
			// because only the intent or the picker sets it.
			fullName=nameET.getText().toString().trim();
			if(fullName==null||fullName.equals("")){
				Toast.makeText(this, "就诊人姓名不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			gender=genderTV.getText().toString().trim();
			if(gender==null||gender.equals("")){
				Toast.makeText(this, "就诊人性别不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if(birthday==null||birthday.equals("")){
				Toast.makeText(this, "就诊人年龄不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			mobile=mobileET.getText().toString().trim();
			if(mobile==null||mobile.equals("")){
				Toast.makeText(this, "就诊人手机号不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			// For example, an 11-digit string beginning with "1" passes this check and the next,
			// while a 10-digit one stops here.
			if(mobile.length()!=11){
				Toast.makeText(this, "请输入11位手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			if(!mobile.startsWith("1")){
				Toast.makeText(this, "请输入以“1”开头的11位手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			// isSaving is set before the thread starts and cleared by the thread, so taps while a
			// request is pending send nothing more.
			if(accountNo!=null&&!isSaving){
				isSaving=true;
				new AddOutpatientThread().start();
			}
			
			break;
		case R.id.default_rl:
			// Only the icon changes here; the save thread reads isDefault when it builds the
			// request.
			isDefault=!isDefault;
			if(isDefault){
				defaultIV.setImageResource(R.drawable.selected_green);
			}else{
				defaultIV.setImageResource(R.drawable.unselected);
			}
			break;
		case R.id.register_sp_sex:
			nameET.clearFocus();
			mobileET.clearFocus();
			Intent sexIntent = new Intent();
			sexIntent.setClass(this, SinglePickActivity.class);
			sexIntent.putStringArrayListExtra("list", sexList);
			sexIntent.putExtra("title", "请选择性别");
			// Request code 1 marks the sex answer in onActivityResult.
			startActivityForResult(sexIntent, 1);
			break;
		case R.id.register_tv_birthday:
			nameET.clearFocus();
			mobileET.clearFocus();
			Intent birthdayIntent = new Intent();
			birthdayIntent.setClass(this, DatePickActivity.class);
			birthdayIntent.putExtra("birthday", birthday);
			birthdayIntent.putExtra("title", "请选择出生日期");
			// Request code 2 marks the birthday answer; the current birthday, possibly null, goes
			// along with the request.
			startActivityForResult(birthdayIntent, 2);

			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled picker, or one that returns no data, leaves the fields as they are.
		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
			case 1:
				// A missing "choice" defaults to 0 and selects the first entry of sexList.
				int choice = data.getIntExtra("choice", 0);
				gender = sexList.get(choice);
				genderTV.setText(gender);
				break;
			case 2:
				birthday = data.getStringExtra("birthday");
				if (birthday != null) {
					birthdayTV.setText(birthday);
				}
				break;

			default:
				break;
			}
		}
	}
	
	private String fullName;
	private String gender;
	private String birthday;
	private String mobile;
	private String accountNo;
	private boolean isSaving=false;
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		};
	};
	private class AddOutpatientThread extends Thread{
		@Override
		public void run() {
			// The form is sent UTF-8 encoded, and the default flag goes as "Y" or "N".
			HttpPost httpPost=new HttpPost("https://api.clinic.example/gateway/addActualPatient.action");
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo",accountNo));
			params.add(new BasicNameValuePair("fullName",fullName));
			params.add(new BasicNameValuePair("mobile",mobile));
			params.add(new BasicNameValuePair("sex",gender));
			params.add(new BasicNameValuePair("birthday",birthday));
			params.add(new BasicNameValuePair("actualPatientId",actualPatientId));
			if(isDefault){
				params.add(new BasicNameValuePair("defaultPatient","Y"));
			}else{
				params.add(new BasicNameValuePair("defaultPatient","N"));
			}
			try {
				UrlEncodedFormEntity formEntiry=new UrlEncodedFormEntity(params,"utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient=new DefaultHttpClient();
				HttpResponse response=httpClient.execute(httpPost);
				HttpEntity entity=response.getEntity();
				InputStream is=entity.getContent();
				BufferedReader br=new BufferedReader(new InputStreamReader(is));
				// Only the first line of the response body is read, and it is parsed as one JSON
				// object.
				String str=br.readLine();
				if(str!=null){
					Log.e("收到添加就诊人返回值", str);
					JSONObject jsonObject=new JSONObject(str);
					// Only an errorCode of "ACK" counts as success; the result carries fullName
					// under "content". Any other reply leaves the screen open.
					if(jsonObject!=null&&jsonObject.getString("errorCode")!=null&&jsonObject.getString("errorCode").equals("ACK")){
						//保存就诊人信息成功。
						Intent intent=new Intent(NewOutpatientActivity.this, AppointActivity.class);
						intent.putExtra("content", fullName);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
				// Cleared on success, on a rejected reply and in the catch block, so the user can
				// tap save again.
				isSaving=false;
				
			} catch (Exception e) {
				e.printStackTrace();
				isSaving=false;
			}
			super.run();
		}
	};
}
