/*
 * Shows a form for a delivery contact name, mobile number, region and street address, either blank
 * or prefilled from an Address passed in the intent, and posts it to a server. onCreate fills the
 * form and starts LoadListThread, which parses a bundled JSON resource into parallel name and id
 * lists for provinces, cities and counties. Regions are chosen in AddressLocationPickActivity, and
 * onActivityResult turns the three returned positions into names and ids through those lists, so
 * the picker only opens once isloaded is set. click validates the form and starts
 * AddAddressThread, which finishes the screen with RESULT_OK when the reply's errorCode is "ACK".
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirovik.model.Address;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class NewAddressActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_address);
		
		// Login name from the private "data" preferences, or an empty string if none is stored; it
		// is sent as patientAccountNo.
		accountNo = getSharedPreferences("data", MODE_PRIVATE).getString("loginname", "");
		
		// 获取修改的Address(如果是添加新收货地址，oldAddress为null)
		oldAddress = (Address)getIntent().getSerializableExtra("address");
		// Becomes true only when a stored contact name was shown; otherwise the name field takes
		// focus.
		boolean focusable = false;
		if (oldAddress != null) {
			titleTV.setText("修改收货地址");
			
			// 收货人姓名
			fullName = oldAddress.getContactName();
			if (fullName != null) {
				nameET.setText(fullName);
				focusable = true;
			}
			
			// 收货人手机号码
			mobile = oldAddress.getContactMobile();
			if (mobile != null) {
				mobileET.setText(mobile);
			}
			
			// 所在地区
			cityTV.setText(oldAddress.getProvince()+"  "+oldAddress.getCity()+"  "+oldAddress.getCounty());
			
			// 详细地址
			addressStr = oldAddress.getAddress();
			if (addressStr != null) {
				addressET.setText(addressStr);
			}
			
			// 是否设为默认
			isDefault = oldAddress.isDefaultAddress();
		}
		
		if (!focusable) {
			nameET.requestFocus();
		}
		
		// For a new address isDefault keeps its field default of false, so the unselected icon is
		// shown.
		if (isDefault) {
			defaultIV.setImageResource(R.drawable.selected_green);
		} else {
			defaultIV.setImageResource(R.drawable.unselected);
		}
		
		// Each onCreate replaces the static lists with fresh empty ones before the loader thread
		// appends to them. Index i means the same province in every list, and index j inside it
		// means the same city.
		provinceList    = new ArrayList<String>(30);
		provinceIdList  = new ArrayList<String>(30);
		cityLists       = new ArrayList<ArrayList<String>>(30);
		cityIdLists     = new ArrayList<ArrayList<String>>(30);
		countyLists     = new ArrayList<ArrayList<ArrayList<String>>>(30);
		countyIdLists   = new ArrayList<ArrayList<ArrayList<String>>>(30);
		new LoadListThread().start();
	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		}
		
	};
	
	/** 收货人姓名 */
	@ViewInject(id = R.id.register_et_fullname)
	private EditText nameET;
	
	/** 收货人手机号码 */
	@ViewInject(id = R.id.mobile_et)
	private EditText mobileET;
	
	/** 省份列表 */
	public static ArrayList<String> provinceList;
	/**
	 * Parallel to provinceList: the locId at index i belongs to the province named at index i.
	 */
	private ArrayList<String> provinceIdList;
	/** 城市列表 */
	public static ArrayList<ArrayList<String>> cityLists;
	private ArrayList<ArrayList<String>> cityIdLists;
	/** 区县列表：第一层“ArrayList”是城市列表，第二层“ArrayList”是区县列表 */
	public static ArrayList<ArrayList<ArrayList<String>>> countyLists;
	/**
	 * Indexed as [province][city][county], with the same shape as countyLists.
	 */
	private ArrayList<ArrayList<ArrayList<String>>> countyIdLists;
	
	/** 省份名称*/
	private String provinceStr;
	/** 城市名称*/
	private String cityStr;
	/** 区县名称*/
	private String countyStr;
	
	/** 所在地区布局，点击事件 */
	@ViewInject(click = "click", id = R.id.location_rl)
	private RelativeLayout locationRL;
	/** 所在地区文字 */
	@ViewInject(id = R.id.city_tv)
	private TextView cityTV;
	/**
	 * Positions returned by the picker, used only to index the name and id lists.
	 */
	private int provincePosition;
	private int cityPosition;
	private int countyPosition;
	/**
	 * Null until a region is picked; save refuses to send while any of them is null.
	 */
	private String provinceId;
	private String cityId;
	private String countyId;
	
	/** 详细地址文字 */
	@ViewInject(id = R.id.register_tv_location)
	private EditText addressET;
	
	/** 是否默认地址图标布局 */
	@ViewInject(click = "click", id = R.id.default_rl)
	private RelativeLayout defaultRL;
	/** 是否默认地址图标 */
	@ViewInject(id = R.id.wx_check_icon)
	private ImageView defaultIV;
	
	
	/** 保存按钮 */
	@ViewInject(id = R.id.save_tv, click = "click")
	private TextView saveTV;
	
	/** 是否保存中 */
	private boolean isSaving = false;
	
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;
	
	@ViewInject(id = R.id.title)
	private TextView titleTV;
	
	/**
	 * Null when adding a new address.
	 */
	private Address oldAddress;
	
	private String fullName;
	private String mobile;
	private String addressStr;
	/**
	 * Toggled by default_rl and sent as the text "true" or "false".
	 */
	private boolean isDefault;
	private String accountNo;
	
	public void click(View view) {
		switch (view.getId()) {
		case R.id.save_tv:
			// 点击保存
			fullName = nameET.getText().toString().trim();
			// trim never returns null here, so the empty-string test is the check that matters.
			if (fullName == null || fullName.equals("")) {
				Toast.makeText(NewAddressActivity.this, "收货人姓名不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			mobile = mobileET.getText().toString().trim();
			if (mobile == null || mobile.equals("")) {
				Toast.makeText(NewAddressActivity.this, "收货人手机号不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			// A 10-digit number stops here, and an 11-digit number not starting with 1 stops at
			// the next check.
			if (mobile.length() != 11) {
				Toast.makeText(NewAddressActivity.this, "请输入11位手机号码", Toast.LENGTH_SHORT).show();
				break;
			}
			if (!mobile.startsWith("1")) {
				Toast.makeText(NewAddressActivity.this, "请输入以“1”开头的11位手机号码", Toast.LENGTH_SHORT).show();
				break;
			}
			// These ids are only set in onActivityResult, so the user must have completed a pick.
			if (provinceId == null || cityId == null || countyId == null) {
				Toast.makeText(NewAddressActivity.this, "请选择所在地区", Toast.LENGTH_SHORT).show();
				break;
			}
			addressStr = addressET.getText().toString().trim();
			if (addressStr == null || addressStr.length() == 0) {
				Toast.makeText(NewAddressActivity.this, "请输入详细收件地址", Toast.LENGTH_SHORT).show();
				break;
			}
			
			// 向服务器请求通信，添加收货地址
			if (accountNo != null && isSaving == false) {
				isSaving = true;
				new AddAddressThread().start();
			}
			
			break;
		case R.id.location_rl:
			// 所在地区布局点击事件
			if (isloaded) {
				Intent intent = new Intent();
				intent.setClass(this, AddressLocationPickActivity.class);
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.toback:
			// 顶部返回按钮点击事件
			finish();
			break;
		case R.id.default_rl:
			// 是否默认地址图标布局点击事件
			
			isDefault = !isDefault;
			if (isDefault) {
				defaultIV.setImageResource(R.drawable.selected_green);
			} else {
				defaultIV.setImageResource(R.drawable.unselected);
			}
			
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or a null intent leaves the previous selection unchanged.
		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
			case 1:
				// 获取选中的省份、城市和地区
				provincePosition = data.getIntExtra("province", 0);
				provinceId  = provinceIdList.get(provincePosition);
				provinceStr = provinceList.get(provincePosition);
				
				cityPosition = data.getIntExtra("city", 0);
				cityId  = cityIdLists.get(provincePosition).get(cityPosition);
				cityStr =    cityLists.get(provincePosition).get(cityPosition);
				
				countyPosition = data.getIntExtra("county", 0);
				countyId  = countyIdLists.get(provincePosition).get(cityPosition).get(countyPosition);
				countyStr =    countyLists.get(provincePosition).get(cityPosition).get(countyPosition);
				
				// 显示所选地区
				cityTV.setText(provinceStr+"  "+cityStr+"  "+countyStr);
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * volatile because the loader thread writes it while the UI thread reads it in click.
	 */
	private volatile boolean isloaded = false;
	
	/** 加载地址列表信息 */
	private class LoadListThread extends Thread {
		@Override
		public void run() {
			try {
				// 获取地址列表字符串
				String resultString = getResources().getString(R.string.address_list);
				JSONObject jsonObject = new JSONObject(resultString);
				JSONArray provincesJA = jsonObject.getJSONArray("provinces");
				JSONObject provinceJO;
				JSONObject cityJO;
				JSONObject countyJO;
				for (int i = 0; i < provincesJA.length(); i++) {
					provinceJO = provincesJA.getJSONObject(i);
					// 将省份名字存入provinceList
					provinceList.add(provinceJO.getString("name"));
					provinceIdList.add(provinceJO.getString("locId"));
					JSONArray citiesJA = provinceJO.getJSONArray("cities");
					// A province's city lists and its per-city county lists are built completely
					// first, then appended together, so the province index stays aligned across
					// all six outer lists.
					ArrayList<String> cityList = new ArrayList<String>(citiesJA.length());
					ArrayList<String> cityIdList = new ArrayList<String>(citiesJA.length());
					ArrayList<ArrayList<String>> countyLists4City = new ArrayList<ArrayList<String>>(citiesJA.length());
					ArrayList<ArrayList<String>> countyIdLists4City = new ArrayList<ArrayList<String>>(citiesJA.length());
					for (int j = 0; j < citiesJA.length(); j++) {
						cityJO = citiesJA.getJSONObject(j);
						// 将城市名字存入cityList
						cityList.add(cityJO.getString("name"));
						cityIdList.add(cityJO.getString("locId"));
						JSONArray countiesJA = cityJO.getJSONArray("counties");
						ArrayList<String> countyList = new ArrayList<String>(countiesJA.length());
						ArrayList<String> countyIdList = new ArrayList<String>(countiesJA.length());
						for (int k = 0; k < countiesJA.length(); k++) {
							countyJO = countiesJA.getJSONObject(k);
							// 将地区名字存入countyList
							countyList.add(countyJO.getString("name"));
							countyIdList.add(countyJO.getString("locId"));
						}
						// 将countyList添加到地区列表中
						countyLists4City.add(countyList);
						countyIdLists4City.add(countyIdList);
					}
					cityLists.add(cityList);
					cityIdLists.add(cityIdList);
					// 将countyLists添加到省份列表中
					countyLists.add(countyLists4City);
					countyIdLists.add(countyIdLists4City);
					
					// Set after the first province's lists are appended, and set again after each
					// later province.
					isloaded = true;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 添加收货地址 */
	private class AddAddressThread extends Thread {
		@Override
		public void run() {
			// The form fields go to the gateway as a URL-encoded POST built from the values that
			// click validated.
			HttpPost post = new HttpPost("https://im.patient-gateway.example/gateway/addPatientAddress.action");
			// 拼装请求字符串
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("patientAccountNo", accountNo));
			params.add(new BasicNameValuePair("provinceId", provinceId));
			params.add(new BasicNameValuePair("cityId", cityId));
			params.add(new BasicNameValuePair("countyId", countyId));
			params.add(new BasicNameValuePair("address", addressStr));
			params.add(new BasicNameValuePair("contactMobile", mobile));
			params.add(new BasicNameValuePair("contactName", fullName));
			// Appending an empty string turns the boolean into "true" or "false".
			params.add(new BasicNameValuePair("defaultAddress", isDefault+""));
			// 设置请求参数
			try {
				// UTF-8 encoding keeps Chinese names and addresses intact in the form body.
				UrlEncodedFormEntity entiry = new UrlEncodedFormEntity(params, "utf-8");
				post.setEntity(entiry);
				// 向服务器发送请求
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				
				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
				String result;
				// Only the first line of the body is read, so the reply is expected to be a single
				// line of JSON.
				if ((result = br.readLine()) != null) {
					Log.e("收到添加地址返回值", result);
					JSONObject jsonObject = new JSONObject(result);
					// Any other errorCode leaves the screen open so the user can retry, and a
					// missing key throws into the catch block below.
					if (jsonObject != null 
							&& jsonObject.getString("errorCode") != null 
							&& jsonObject.getString("errorCode").equals("ACK")) {
						Intent intent = new Intent();
						// 返回值
						NewAddressActivity.this.setResult(RESULT_OK, intent);
						// 销毁Activity
						NewAddressActivity.this.finish();
						
					}
				}
				
				// Cleared on both the success path and the exception path, so the save button
				// works again.
				isSaving = false;
			} catch (Exception e) {
				e.printStackTrace();
				isSaving = false;
			}
			
			super.run();
		}
	}

}
