/*
 * Collects the details of a new bank card and submits them to a server. On creation it reads the
 * login name from the "data" preferences and, if the network is available, starts two worker
 * threads: one loads the banks and one loads the provinces with their cities. Each thread fills
 * its lists and then posts a message to the handler, which makes the matching picker row
 * clickable. The pickers return positions that are looked up in those lists. Submit checks the
 * fields in order, then starts a thread that posts the card and, through the handler, either
 * returns a Bankcard to the caller or shows a failure toast.
 */
package com.brirovik.patient.activity;

import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirovik.model.Bankcard;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.NetworkUtil;
import com.brirovik.view.DialogLoading;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加银行卡页
 */
public class NewBankActivity extends BaseActivity {

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread and worker threads reach
	 * the views only through it. Codes: 1 means banks loaded, 3 means locations loaded, 6 means
	 * the card was added, 7 means adding failed.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The bank row gets its click listener only here, so the picker cannot open before
				// bankList has been filled.
				setBankAdapter();
				break;
				
			case 3:
				setLocationAdapter();
				break;
				
			case 6:
				// 添加银行卡成功
				Intent intent = new Intent();
				// Builds the result from the fields read at submit time and the id parsed from the
				// server reply; latest and status are always set to 1.
				Bankcard bankcard = new Bankcard();
				bankcard.setBankAccountId(bankAccountId);
				bankcard.setBankName(bank);
				bankcard.setBankNo(bankAccount);
				bankcard.setBranchName(branchName);
				bankcard.setCityName(city);
				bankcard.setFullName(fullName);
				bankcard.setLatest(1);
				bankcard.setProvinceName(province);
				bankcard.setStatus(1);
				intent.putExtra("bankcard", bankcard);
				// The caller gets RESULT_OK with the card under the "bankcard" extra.
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 7:
				// 添加银行卡失败
				Toast.makeText(NewBankActivity.this, "添加银行卡失败", Toast.LENGTH_SHORT).show();
				break;	
				
			default:
				dialog_load.dismiss();
			break;
			}
		}
	};

	/**
	 * Only the back and submit views route clicks to click(View); the two picker rows get their
	 * listeners later, from the handler.
	 */
	@ViewInject(click="click", id=R.id.toback)
	private ImageView backIV;
	@ViewInject(click="click", id=R.id.btn_submit)
	private Button submitBtn;
	@ViewInject(id=R.id.bank_city_rl)
	private RelativeLayout bankCityRL;
	@ViewInject(id=R.id.bank_name_rl)
	private RelativeLayout bankNameRL;
	@ViewInject(id=R.id.bank_city_tv)
	private TextView bankCityTV;
	@ViewInject(id=R.id.bank_name_tv)
	private TextView bankNameTV;
	@ViewInject(id=R.id.name_et)
	private EditText nameET;
	@ViewInject(id=R.id.account_et)
	private EditText accountET;
	@ViewInject(id=R.id.subbranch)
	private EditText subbranchET;	
	/**
	 * Filled by getBankThread on a worker thread. The "choice" index returned by
	 * SinglePickActivity refers to this list's order.
	 */
	private ArrayList<String> bankList = new ArrayList<String>();
	/**
	 * Request codes that onActivityResult uses to tell the two picker results apart.
	 */
	private static final int FLAG_PICK_LOCATION = 8;
	private static final int FLAG_PICK_BANK = 9;
	/**
	 * An empty string means nothing has been chosen yet; click() checks length() for this.
	 */
	private String province;
	private String city;
	private String bank;

	/**
	 * Trimmed input read in click(); AddBankCardThread sends it and handler case 6 copies it into
	 * the Bankcard.
	 */
	private String fullName;
	private String bankAccount;
	private String branchName;
	/**
	 * Sent as fromAccountNo; it is an empty string when no "loginname" is stored.
	 */
	private String accountNo;
	/**
	 * Filled from cityIdLists at the same indexes as the city name.
	 */
	private String cityId;
	
	private DialogLoading dialog_load;
	
	/**
	 * Stays 1 unless the server's "result" parses as an integer.
	 */
	private int bankAccountId;
	/**
	 * Public static and replaced in each onCreate, so they hold the lists of the most recently
	 * created instance. Entry i of provinceList matches entry i of cityLists, provinceIdList and
	 * cityIdLists.
	 */
	public static ArrayList<String> provinceList;
	public static ArrayList<ArrayList<String>> cityLists ;
	private ArrayList<String> provinceIdList;
	private ArrayList<ArrayList<String>> cityIdLists;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_bank_card);
		
		dialog_load = new DialogLoading(this);

		// Empty strings rather than null, so the length() checks in click() work before anything
		// is picked.
		bank = "";
		province = "";
		city = "";
		bankAccountId = 1;
		SharedPreferences sharedPreferences = getSharedPreferences("data",
				Context.MODE_PRIVATE);
		accountNo = sharedPreferences.getString("loginname", "");
		provinceList = new ArrayList<String>();
		cityLists = new ArrayList<ArrayList<String>>();
		provinceIdList = new ArrayList<String>();
		cityIdLists = new ArrayList<ArrayList<String>>();
		
		// With no network neither thread starts, the picker rows never become clickable, and
		// submit stops at the province check.
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			
			new getCityListThread().start();
			new getBankThread().start();
		}
		
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FLAG_PICK_LOCATION && resultCode == RESULT_OK) {
			if (data != null) {
				// Both indexes default to 0. For example, province 2 and city 0 give
				// provinceList.get(2) and cityLists.get(2).get(0); the id comes from cityIdLists
				// at the same pair.
				int provinceIndex = data.getIntExtra("province", 0);
				province = provinceList.get(provinceIndex);
				int cityIndex = data.getIntExtra("city", 0);
				cityId = cityIdLists.get(provinceIndex).get(cityIndex);
				city= cityLists.get(provinceIndex).get(cityIndex);
				
				bankCityTV.setText(province + " , " + city );
			}
		}else if (requestCode == FLAG_PICK_BANK && resultCode == RESULT_OK) {
			if ( data != null ) {
				// Index into bankList, which is the same list that was passed to
				// SinglePickActivity.
				int index = data.getIntExtra("choice", 0);
				bank = bankList.get(index);
				bankNameTV.setText(bank);
			}
		}
	}

	public void click(View v) {
		switch (v.getId()) {
			case R.id.toback:
				finish();
				break;
			case R.id.btn_submit:
				// Checks run in a fixed order: location, bank, branch, account, name. The first
				// empty one shows a toast and stops. Each field is stored before it is checked, so
				// a failed attempt still overwrites the earlier values.
				if (province.length() == 0 || city.length() == 0) {
					Toast.makeText(this, "请选择开户行所在省市", Toast.LENGTH_SHORT).show();
				} else if (bank.length() == 0) {
					Toast.makeText(this, "请选择开户行", Toast.LENGTH_SHORT).show();
				} else {
					// 获取支行名称
					branchName = subbranchET.getText().toString().trim();
					if (branchName == null || branchName.length() == 0) {
						Toast.makeText(this, "请输入开户支行名称", Toast.LENGTH_SHORT).show();
					} else {
						// 获取银行账号
						bankAccount = accountET.getText().toString().trim();
						if ( bankAccount == null || bankAccount.length() == 0 ) {
							Toast.makeText(this, "请输入银行卡号", Toast.LENGTH_SHORT).show();
						} else {
							// 开户名字
							fullName = nameET.getText().toString().trim();
							
							if (fullName == null || fullName.length() == 0) {
								Toast.makeText(this, "请输入开户人姓名", Toast.LENGTH_SHORT).show();
							} else {
								// 所有信息输入完毕 http请求提交银行卡信息
								new AddBankCardThread().start();
							}
						}
					}
				}
				break;

			default:
				break;
		}
	}
	
	private void setLocationAdapter() {
		// Attached only once the province and city lists have been parsed (message 3).
		bankCityRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Focus is cleared from the text fields before the picker opens.
				subbranchET.clearFocus();
				accountET.clearFocus();
				nameET.clearFocus();
				Intent intent = new Intent();
				intent.setClass(NewBankActivity.this,
						BankLocationPickActivity.class);
				startActivityForResult(intent, FLAG_PICK_LOCATION);
			}
		});
	}
	
	private void setBankAdapter() {
		bankNameRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				subbranchET.clearFocus();
				accountET.clearFocus();
				nameET.clearFocus();
				Intent intent = new Intent();
				// With an empty bank list the click does nothing.
				if (bankList.size() > 0) {
					intent.setClass(NewBankActivity.this, SinglePickActivity.class);
					intent.putStringArrayListExtra("list", bankList);
					intent.putExtra("title", "请选择开户行");
					startActivityForResult(intent, FLAG_PICK_BANK);
				}
			}
		});
	}

	/**
	 * Posts the card, reads the first line of the reply as JSON, and reports through the handler.
	 * An "errorCode" of "ACK" sends 6; any other code or a parse error sends 7. A network
	 * exception or an empty reply sends nothing, so the screen does not change.
	 */
	private class AddBankCardThread extends Thread{

		@Override
		public void run() {
			// http请求参数
			HttpPost httpPost = new HttpPost("https://api.example/gateway/addBankAccount.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// 加入参数
			params.add(new BasicNameValuePair("fromAccountType", "patient"));  //账户类型 固定值
			Log.e("fromAccountType", "patient");
			params.add(new BasicNameValuePair("fromAccountNo", accountNo)); // 账户
			params.add(new BasicNameValuePair("provinceName", province)); // 省
			Log.e("provinceName", province);
			params.add(new BasicNameValuePair("cityName", city)); // 市
			Log.e("cityName", city);
			params.add(new BasicNameValuePair("branchName", branchName)); // 支行
			Log.e("branchName", branchName);
			params.add(new BasicNameValuePair("bankName", bank)); // 银行
			Log.e("bankName", bank);
			params.add(new BasicNameValuePair("bankNo", bankAccount)); // 银行卡号
			params.add(new BasicNameValuePair("fullName", fullName)); // 开户名字
			
			try {
				// UTF-8 form encoding keeps the Chinese province, bank and name values intact.
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String str = br.readLine();
				if (str != null) {
					Log.e("添加提现银行卡返回值", str);
					try {
						JSONObject jsonObject = new JSONObject(str);
						if (jsonObject != null) {
							if ( jsonObject.has("errorCode")  
									&& jsonObject.getString("errorCode").equals("ACK")) {
								
								if (jsonObject.has("result")) {
									try {
										// A missing or non-numeric result leaves bankAccountId as
										// it was (1 at first), and success is still reported.
										bankAccountId  = Integer.parseInt(jsonObject.getString("result"));
									} catch (Exception e) {
										e.printStackTrace();
									}
								
								}
								handler.sendEmptyMessage(6);										// 更新ui
								
							}else {
								handler.sendEmptyMessage(7);
							}
						}else {
							handler.sendEmptyMessage(7);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						
						handler.sendEmptyMessage(7);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			super.run();
		}	
	}

	/**
	 * 
	 *获取可用银行列表
	 *
	 */
	private class getBankThread extends Thread {
		@Override
		public void run() {
			// Posts an empty form and expects {"banks":[{"bankName":...}]}. Entries with no name
			// or an empty name are skipped. Any exception, such as a missing "banks" key, skips
			// message 1, and the bank row stays inert.
			HttpPost httpPost = new HttpPost("https://api.example/gateway/getAvailBanks.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				String str = br.readLine();
				if (str != null) {
					Log.e("可用银行", str);
					// 解析json字符串
					JSONObject jsonObject = new JSONObject(str);
			
						JSONArray jsonArray = jsonObject.getJSONArray("banks");
					
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject object = jsonArray.getJSONObject(i);
							if (object != null) {
								if (object.has("bankName")) {
									String bankName = object.getString("bankName");
									if (bankName != null && bankName.length() > 0) {
										// Written on the worker thread; the UI reads the list only
										// after message 1 arrives.
										bankList.add(bankName);
									}
								}
							}
							
						}
						
						handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 获取省市列表
	 *
	 */
	private class getCityListThread extends Thread {
		@Override
		public void run() {
			// Expects "provinces", each with "locId", "name" and a "cities" array of
			// {"locId","name"}. For example, a first province with two cities gives
			// provinceList[0] and a cityLists[0] of size 2.
			HttpPost httpPost = new HttpPost("https://api.example/gateway/getProvincesWithCities.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				String str = br.readLine();
				if (str != null) {
					Log.e("省",str);
					
								JSONObject jsonObject = new JSONObject(str);
								// 省份
								JSONArray array = jsonObject.getJSONArray("provinces");
								
								for (int i = 0; i < array.length(); i++) {
									// Province id and name are added before the cities are parsed.
									// A missing key throws, leaving the lists partly filled, and
									// message 3 is never sent.
									provinceIdList.add(array.getJSONObject(i).getString("locId"));
									provinceList.add(array.getJSONObject(i).getString("name"));
									
									// 城市数组
									JSONArray cityArray = array.getJSONObject(i).getJSONArray("cities");
									ArrayList<String> tempIdList = new ArrayList<String>();
									ArrayList<String> tempCityList = new ArrayList<String>();
									
									// 按list加入
									for (int j = 0; j < cityArray.length(); j++) {
										// Ids and names are appended in the same order, so a
										// city's position is the same in both inner lists.
										tempIdList.add(array.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getString("locId"));
										tempCityList.add(array.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getString("name"));
									}
									cityIdLists.add(tempIdList);
									cityLists.add(tempCityList);
								}
								// ui
								handler.sendEmptyMessage(3);										
		
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


}
