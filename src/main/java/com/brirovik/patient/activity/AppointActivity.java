/*
 * Builds the appointment-booking screen from the WorkTimes schedule slot passed in the launching
 * intent. It lets the user pick a patient and choose a first or follow-up visit, then posts the
 * order to the gateway. Patient names come from the local FinalDb Outpatient table when a
 * per-account SharedPreferences flag is set and a default patient exists; otherwise
 * GetOutpatientThread fetches them, replaces the account's rows and refills nameList. Results from
 * BottomDialogActivity and NewOutpatientActivity arrive in onActivityResult and update
 * outpatientName, timesString and the shown price. GetAppointThread sends these fields and opens
 * MyPayActivity on success, and the handler carries UI updates back from both worker threads to
 * the main thread.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.model.Outpatient;
import com.brirovik.model.WorkTimes;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.patient.listener.FinalDbUpdateListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppointActivity extends BaseActivity {
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;

	@ViewInject(id = R.id.account_tv_fullname)
	private TextView fullNameTV;

	@ViewInject(id = R.id.doctor)
	private TextView doctorNameTV;

	@ViewInject(id = R.id.hospital)
	private TextView hospitalTV;

	@ViewInject(id = R.id.address)
	private TextView addressTV;

	@ViewInject(id = R.id.time)
	private TextView timeTV;

	@ViewInject(id = R.id.price)
	private TextView priceTV;

	@ViewInject(id = R.id.times_tv)
	private TextView timesTV;

	@ViewInject(id = R.id.notice_rl, click = "click")
	private RelativeLayout noticeRL;

	@ViewInject(id = R.id.times_rl, click = "click")
	private RelativeLayout timesRL;

	@ViewInject(id = R.id.outpatient_rl, click = "click")
	private RelativeLayout outpaitentRL;

	@ViewInject(id = R.id.submit_btn, click = "click")
	private Button submitBtn;

	private SharedPreferences sp;
	private String accountNo;
	/**
	 * Names offered in the patient picker; filled in onCreate from the database and rebuilt by
	 * GetOutpatientThread, which locks on this list while clearing and refilling it.
	 */
	private ArrayList<String> nameList;
	/**
	 * Patient the order is placed for; null until a default is found or a picker result returns,
	 * and submit refuses a null or empty value.
	 */
	private String outpatientName = null;
	/**
	 * Sent as firstVisit: "1" for a first visit, matching the first-visit price shown initially,
	 * "0" for a follow-up; changed only by request code 2 results.
	 */
	private String timesString = "1";
	private WorkTimes workTimes;
	/**
	 * Primary key of the schedule slot taken from WorkTimes; stays null when no WorkTimes extra
	 * was passed.
	 */
	private String detailId;
	/**
	 * Set by GetOutpatientThread to the fetched patient marked "Y"; handed to
	 * NewOutpatientActivity when the account has no saved-patient flag.
	 */
	private Outpatient defaultOutpatient = null;
	private FinalDb finalDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉窗口标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_appointment);
		// Every WorkTimes-derived view and detailId depend on this extra; when it is missing the
		// screen keeps its layout defaults.
		workTimes = (WorkTimes) getIntent().getSerializableExtra("WorkTimes");
		if (workTimes != null) {
			if (workTimes.getDoctorName() != null) {
				doctorNameTV.setText(workTimes.getDoctorName() + "教授");
			}

			if (workTimes.getHospitalName() != null) {
				hospitalTV.setText(workTimes.getHospitalName());
			}

			if (workTimes.getAddress() != null) {
				addressTV.setText(workTimes.getAddress());
			}

			// 时间文字
			String time = workTimes.getWorkTime() + " " + workTimes.getWeekdayName() + " "
					+ workTimes.getAmpmName();
			if (time != null) {
				timeTV.setText(time);
			}

			if (workTimes.getFirstVisitPrice() != null) {
				// The first-visit price is shown at start because timesString starts as "1".
				priceTV.setText("￥" + workTimes.getFirstVisitPrice() + "元");
			}

			// 班次信息主键
			detailId = workTimes.getDetailId();

		}

		sp = this.getSharedPreferences("data", MODE_PRIVATE);
		// 获取登录用户的accountNo
		accountNo = sp.getString("loginname", "");

		// 就诊人列表
		nameList = new ArrayList<String>();
		if (accountNo != null) {
			// Opens afinal.db at version 2 with FinalDbUpdateListener passed as the update
			// listener; the same instance is later used by GetOutpatientThread.
			finalDb = FinalDb.create(MyApplication.getInstance(), "afinal.db",
					true, 2, new FinalDbUpdateListener());
			// 从数据库中查询accountNo对应的entity
			List<Outpatient> list = null;
			try {
				// 转义单引号，避免拼接的查询条件被篡改
				list = finalDb.findAllByWhere(Outpatient.class, "accountNo='"
						+ accountNo.replace("'", "''") + "'");
			} catch (Exception e) {
				// A failed query leaves list null, which falls through to a network fetch.
				e.printStackTrace();
			}
			if (list != null && list.size() > 0) {
				// 如果本地数据库中存在Outpatient表格中有对应此用户数据且标记为true，则直接读本地数据库。否则，每次都读网络数据
				if (sp.getBoolean("outpatientSaved" + accountNo, false)) {
					// 默认就诊人判断标记
					boolean defaultFlag = false;
					// Rows with a null fullName are skipped; if several rows are marked "Y", the
					// last one becomes outpatientName.
					for (Outpatient o : list) {
						if(o !=null){
							String name = o.getFullName();
							if(name != null){ 
								// 就诊人集合
								nameList.add(name); 
								// 默认就诊人
		
								String defaultPatient = o.getDefaultPatient();
								if (defaultPatient != null && defaultPatient.equals("Y")) {
									defaultFlag = true;
									// 默认就诊人：按照约定，取默认就诊人作为本次付款就诊人，但可修改
									outpatientName = name;
									fullNameTV.setText(outpatientName);
								}
							}
						}

					}
					// Example: local rows exist but none is marked "Y", so defaultFlag stays false
					// and the network fetch runs even though nameList already holds the local
					// names.
					if (!defaultFlag) {
						// 当就诊人标记设置完毕后，才去初始化线程。确保初始化工作在最后完成。
						new GetOutpatientThread().start();
					}
				} else {
					new GetOutpatientThread().start();
				}
			} else {
				new GetOutpatientThread().start();
			}
		}
	}

	// 点击事件
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;

		// 选择就诊人
		case R.id.outpatient_rl:
			Intent intent = new Intent();

			// The same per-account flag picks the path: with saved patients the names go to a
			// bottom picker, otherwise the user creates one, prefilled with defaultOutpatient
			// (null until a fetch has found a default). Both use request code 1, so either result
			// lands in the same branch of onActivityResult.
			if (sp.getBoolean("outpatientSaved" + accountNo, false)) {
				// 数据库已存有就诊人信息
				intent.putStringArrayListExtra("list", nameList);
				intent.setClass(this, BottomDialogActivity.class);
				startActivityForResult(intent, 1);
			} else {
				// 数据库未存有就诊人信息,请求创建
				intent.setClass(this, NewOutpatientActivity.class);
				intent.putExtra("isDefault", true);
				intent.putExtra("outpatient", defaultOutpatient);
				startActivityForResult(intent, 1);
			}
			break;

		// 选择是否复诊
		case R.id.times_rl:
			Intent intent2 = new Intent();
			// The picker receives "复诊" as its bottom entry and "初诊" in the list; onActivityResult
			// matches these exact strings to switch visit type and price.
			intent2.putExtra("bottom", "复诊");
			ArrayList<String> options = new ArrayList<String>();
			options.add("初诊");
			intent2.putStringArrayListExtra("list", options);
			intent2.setClass(this, BottomDialogActivity.class);
			startActivityForResult(intent2, 2);
			break;

		case R.id.notice_rl:
			Intent intent3 = new Intent();
			intent3.setClass(this, AppointNoticeActivity.class);
			startActivity(intent3);

			break;

		case R.id.submit_btn:
			// 判断就诊人
			if (outpatientName != null && !outpatientName.equals("")) {
				// 提交挂号订单
				new GetAppointThread().start();
			} else {
				Toast.makeText(this, "就诊人不能为空", Toast.LENGTH_SHORT).show();
			}

			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, leaving the previous selection in place.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				if (data != null) {
					String name = data.getStringExtra("content");
					if (name != null && !name.equals("")) {

						// 默认就诊人：按照约定，取最后选择就诊人，作为付款就诊人
						outpatientName = name;

						// 标记设置：已存在就诊人
						sp.edit()
								.putBoolean("outpatientSaved" + accountNo, true)
								.commit();
						// 设置界面就诊人
						fullNameTV.setText(outpatientName);

						// 被点击就诊人不存在于集合时，则重新获取就诊人
						if (!nameList.contains(name)) {
							nameList.add(name);
							new GetOutpatientThread().start();
						}
					}
				}
				break;

			case 2:
				// Only exact matches change state; any other content leaves timesString and the
				// price as they were.
				String times = data.getStringExtra("content");
				if (times != null && times.equals("复诊")) {
					// 复诊：金额为复诊金额
					timesString = "0";
					timesTV.setText(times);
					if (workTimes != null && workTimes.getPrice() != null) {
						priceTV.setText("￥" + workTimes.getPrice() + "元");
					}
				} else if (times != null && times.equals("初诊")) {
					// 初诊：金额为初诊金额
					timesString = "1";
					timesTV.setText(times);
					if (workTimes != null && workTimes.getFirstVisitPrice() != null) {
						priceTV.setText("￥" + workTimes.getFirstVisitPrice() + "元");
					}
				}
				break;

			// Passes RESULT_OK back to the caller and closes this screen.
			case 3:
				// 结束此界面
				setResult(RESULT_OK);
				finish();
				break;
			}

		}
	}

	/**
	 * Created on the main thread, so its messages run there: what 1 redraws the patient name set
	 * by GetOutpatientThread, what 2 shows a server message from GetAppointThread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				fullNameTV.setText(outpatientName);
				break;
			case 2:
				String message = (String) msg.obj;
				Toast.makeText(AppointActivity.this, message,
						Toast.LENGTH_SHORT).show();
				break;

			}
		}
	};

	// 获取患者列表
	private class GetOutpatientThread extends Thread {

		/**
		 * Posts fromAccountNo as UTF-8 form data and parses only the first line of the response as
		 * JSON.
		 */
		public void run() {

			HttpPost httpPost;
			httpPost = new HttpPost(
					"https://im.patient-service.example/gateway/getActualPatients.action");
			List<NameValuePair> paramss = new ArrayList<NameValuePair>();
			paramss.add(new BasicNameValuePair("fromAccountNo", accountNo));
			try {
				final HttpEntity entity = new UrlEncodedFormEntity(paramss,
						HTTP.UTF_8);
				httpPost.setEntity(entity);

				final HttpClient httpClient = new DefaultHttpClient();

				final HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entityResponse = response.getEntity();
				InputStream inputStream = entityResponse.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				String line1 = reader.readLine();
				if (line1 != null) {
					Log.e("收到全部就诊人列表", line1);
					JSONObject jsonObject = new JSONObject(line1);
					// getString throws when errorCode is absent; that, like any network or parse
					// error at this point, ends in the catch below with nameList and the database
					// unchanged.
					if (jsonObject != null
							&& jsonObject.getString("errorCode") != null
							&& jsonObject.getString("errorCode").equals("ACK")) {
						JSONArray array = jsonObject.getJSONArray("patients");
						if (array != null && array.length() > 0) {
							// 临时的成员集合，由网络获得，将写入本地数据库
							List<Outpatient> tempList = new ArrayList<Outpatient>();
							int n = array.length();
							Gson gson = new Gson();
							for (int i = 0; i < n; i++) {
								String json = array.getString(i);
								Outpatient o = gson.fromJson(json,
										Outpatient.class);
								if (o != null) {
									tempList.add(o);
								}
							}

							// Nothing is cleared unless at least one patient parsed, so an empty
							// server array keeps the local data.
							if (tempList.size() > 0) {
								/**
								 * 保存至本地数据库&列表绑定
								 * */
								// 负责清除旧数据，存入新数据
								synchronized (nameList) {
									nameList.clear();
									try {
										// 转义单引号，避免拼接的删除条件被篡改
										finalDb.deleteByWhere(Outpatient.class,
												"accountNo='" + accountNo.replace("'", "''") + "'");
									} catch (Exception e) {
										e.printStackTrace();
									}
									for (Outpatient o : tempList) {
										if (o != null) {
											// 就诊人姓名
											String name = o.getFullName();
											if (name != null) {

												// 就诊人集合中加入就诊人姓名
												nameList.add(name);
												// 默认就诊人
												String defaultPatient = o
														.getDefaultPatient();
												if (defaultPatient != null
														&& defaultPatient.equals("Y")) {
													defaultOutpatient = o;
													// A default fills outpatientName only when nothing
													// has been chosen and the saved flag is set; e.g.
													// after the user picked "B", a server default "A" is
													// stored as defaultOutpatient but not shown.
													if (outpatientName == null && sp.getBoolean(
															"outpatientSaved"
																	+ accountNo,
															false)) {
														// 默认就诊人：按照约定，取默认就诊人作为本次付款就诊人，但可修改（已选的就诊人不被替换）
														outpatientName = name;
														// 发送消息
														handler.sendEmptyMessage(1);
													}
												}

												// Tagging rows with the account lets the next
												// onCreate query and the delete above find them by
												// accountNo.
												o.setAccountNo(accountNo);
												// 存入数据库
												finalDb.save(o);
											}
										}
									}
								}
							}
						}

					}

				}

			} catch (Exception e) {
				e.printStackTrace();

			}

			super.run();
		}
	}

	// 提交挂号订单
	private class GetAppointThread extends Thread {

		/**
		 * Posts account, schedule slot, patient name and visit type, then reads the first response
		 * line as JSON.
		 */
		public void run() {

			HttpPost httpPost;
			httpPost = new HttpPost(
					"https://im.patient-service.example/gateway/addOrder.action");
			List<NameValuePair> paramss = new ArrayList<NameValuePair>();
			paramss.add(new BasicNameValuePair("fromAccountNo", accountNo));
			Log.e("fromAccountNo", accountNo);
			paramss.add(new BasicNameValuePair("detailId", detailId));
			Log.e("detailId", detailId);
			paramss.add(new BasicNameValuePair("fullName", outpatientName));
			Log.e("fullName", outpatientName);
			paramss.add(new BasicNameValuePair("firstVisit", timesString));
			Log.e("firstVisit", timesString);
			try {
				final HttpEntity entity = new UrlEncodedFormEntity(paramss,
						HTTP.UTF_8);
				httpPost.setEntity(entity);

				final HttpClient httpClient = new DefaultHttpClient();

				final HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entityResponse = response.getEntity();
				InputStream inputStream = entityResponse.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				String line1 = reader.readLine();

				if (line1 != null) {
					Log.e("收到提交订单返回值", line1);
					JSONObject jsonObject = new JSONObject(line1);
					if (jsonObject != null
							&& jsonObject.getString("errorCode") != null) {
						// On ACK the whole response line is forwarded as content with orderType
						// "guahao", and this screen finishes so going back from payment skips it.
						if (jsonObject.getString("errorCode").equals("ACK")) {
							String orderNo = jsonObject.getString("orderNo");
							if (orderNo != null) {

								Intent intent = new Intent();
								intent.setClass(AppointActivity.this,
										MyPayActivity.class);
								intent.putExtra("orderNo", orderNo);
								intent.putExtra("content", line1);
								intent.putExtra("orderType", "guahao");

								AppointActivity.this.startActivity(intent);

								finish();

							}

						} else if (jsonObject.getString("errorCode").equals(
								"FAI")) {
							String message = jsonObject.getString("message");
							if (message != null && !message.equals("")) {
								Message msg = handler.obtainMessage();
								msg.obj = message;
								msg.what = 2;
								msg.sendToTarget();
							}
						}
					}

				}

			} catch (Exception e) {
				e.printStackTrace();

			}

			super.run();
		}
	}

}
