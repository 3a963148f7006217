/*
 * Shows one doctor's profile and work schedule, and lets the patient open a chat with that doctor.
 * The doctor comes from the "doctor" extra. If that is missing, it comes from a JSON copy saved in
 * the "data" preferences under "doctordetail" plus the account number, and if that is missing too,
 * from a network request whose reply is saved the same way. Background work never touches views
 * directly: the work-time thread and the HTTP callbacks post messages to the handler. There, 1
 * opens the chat screen, 2 fills the profile and 3 replaces the schedule list.
 */
package com.brirovik.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.model.Doctor;
import com.brirovik.model.Result;
import com.brirovik.model.WorkTimes;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.adapter.WorkTimeAdapter;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.ImageCache;
import com.brirovik.util.NetworkUtil;
import com.brirovik.view.DialogLoading;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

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

public class StudioAppointActivity extends BaseActivity {

	@ViewInject(id = R.id.doctor_detail_tv_fullname)
	private TextView doctorFullNameTV;

	@ViewInject(id = R.id.listview)
	private ListView mListView;

	@ViewInject(id = R.id.doctor_detail_tv_professional)
	private TextView doctorProTV;

	@ViewInject(id = R.id.doctor_detail_tv_dep)
	private TextView doctorDepTV;

	@ViewInject(id = R.id.doctor_detail_tv_summary)
	private TextView doctorSummaryTV;

	@ViewInject(id = R.id.doctor_detail_iv_pic)
	private ImageView doctorIconIV;

	@ViewInject(id = R.id.divider3)
	private ImageView dividerIV;

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;

	@ViewInject(click = "click", id = R.id.consult)
	private Button consultBtn;

	@ViewInject(click = "click", id = R.id.info_rl)
	private RelativeLayout infoRL;

	private WorkTimeAdapter mAdapter;

	/**
	 * Backing list for mAdapter; the adapter holds this same instance, so message 3 clears and
	 * refills it in place instead of replacing the reference.
	 */
	private List<WorkTimes> workTimeList;

	private Context context;

	/**
	 * Profile shown on screen; the work-time thread also reads it to stamp each schedule entry
	 * with the doctor's name.
	 */
	private Doctor doctor;
	/**
	 * Set from the addChat reply just before message 1 is posted, which puts chatId into the chat
	 * intent.
	 */
	private String chatId;
	private String newFriend;

	private SharedPreferences sharedata;

	private DialogLoading dialog_load;

	private String fromAccountNo;

	/**
	 * Created as a field on the main thread, so handleMessage runs on the UI thread; every view
	 * update from the work-time thread and the HTTP callbacks goes through here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (newFriend != null && newFriend.equals("Y")) {

				}
				// Message 1 opens the chat screen by implicit action, passing the doctor, the chat
				// id and the doctor's account number (as both doctorAccountNo and userId), then
				// finishes so Back does not return here.
				Intent intent = new Intent();
				intent.setAction("com.brirovik.patient.activity.chat");
				Bundle bundle = new Bundle();
				bundle.putSerializable("doctor", doctor);
				intent.putExtras(bundle);
				intent.putExtra("chatId", chatId);
				intent.putExtra("doctorAccountNo", doctor.getAccountNo());
				intent.putExtra("userId", doctor.getAccountNo());
				startActivity(intent);
				finish();
				break;
			case 2:
				showDoctor();
				break;
			case 3:
				// Message 3 carries the parsed schedule in msg.obj; clearing then adding keeps the
				// adapter's list instance, and the divider hidden in onCreate appears only once a
				// non-empty schedule arrives.
				workTimeList.clear();
				workTimeList.addAll((List<WorkTimes>) msg.obj);
				dividerIV.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_studio_worktime);
		context = this;
		dialog_load = new DialogLoading(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		dividerIV.setVisibility(View.GONE);
		workTimeList = new ArrayList<WorkTimes>();
		mAdapter = new WorkTimeAdapter(StudioAppointActivity.this, workTimeList);
		mListView.setAdapter(mAdapter);
		// Runs after the adapter is attached, because the thread it may start ends in message 3,
		// which uses workTimeList and mAdapter.
		initView();
	}

	/**
	 * If a Doctor object is available, fills the views inline and starts the schedule fetch;
	 * otherwise the profile is filled later through message 2, whose showDoctor also starts the
	 * fetch. Any exception is printed and swallowed, which can leave the screen partly filled.
	 */
	private void initView() {
		try {
			if (doctor == null)
				doctor = (Doctor) getIntent().getSerializableExtra("doctor");
			if (doctor != null) {
				new getWorkTimeThread(doctor.getAccountNo()).start();
				doctorFullNameTV.setText(doctor.getName());
				doctorProTV.setText(doctor.getProfessional());
				doctorDepTV.setText(doctor.getHospitalName() + " "
						+ doctor.getDepartmentName());
				doctorSummaryTV.setText(doctor.getSummary());
				if (!doctor.isAnswer())
					consultBtn.setVisibility(View.GONE);
				if (ImageCache.getInstance()
						.getBitmap(doctor.getAccountNo()) != null)
					doctorIconIV.setImageBitmap(ImageCache.getInstance()
							.getBitmap(doctor.getAccountNo()));
				else
				{
					// Icon path is the external storage root, "/brirovik/account/icon/", a
					// separator, the account number and the extension of pic; e.g. account "A1"
					// with pic "p/x.jpg" gives ".../icon//A1.jpg". A found file is decoded into
					// ImageCache so later lookups hit memory.
					String iconFileDir = Environment
							.getExternalStorageDirectory()
							+ "/brirovik/account/icon/";
					String fileSuf = doctor.getPic().substring(
							doctor.getPic().lastIndexOf("."));
					String iconFileName = iconFileDir + File.separator
							+ doctor.getAccountNo() + fileSuf;
					File iconFile = new File(iconFileName);
					if (iconFile.exists()) {

						ImageCache.getInstance().save(doctor.getAccountNo(),
								BitmapFactory.decodeFile(iconFileName));
						doctorIconIV.setImageBitmap(ImageCache.getInstance()
								.getBitmap(doctor.getAccountNo()));
					}
				}
			} else {
				// No Doctor extra: the "doctorAccountNo" extra keys both the preference cache and
				// the network request.
				String doctorAccountNo = getIntent().getStringExtra(
						"doctorAccountNo");

				Log.e("从Intent获得doctorAccountNo", doctorAccountNo);

				String doctorJson = sharedata.getString("doctordetail"
						+ doctorAccountNo, "");

				// getString returns its "" default when the key is absent, meaning no saved copy
				// exists.
				if (!doctorJson.equals("")) {
					Gson gson = new Gson();
					doctor = gson.fromJson(doctorJson, Doctor.class);
					handler.sendEmptyMessage(2);
				} else
					loadDoctor(doctorAccountNo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing without network. The reply is parsed twice, first as Result to check for
	 * errorCode "ACK", then as Doctor from the same JSON. The raw reply is saved under the key
	 * initView reads, so the next visit skips the request.
	 */
	private void loadDoctor(final String doctorAccountNo) {
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			try {
				AjaxParams params = new AjaxParams();
				params.put("doctorAccountNo", doctorAccountNo);
				FinalHttp finalHttp = new FinalHttp();
				finalHttp.post("https://im.medgateway.example/gateway/getDoctorInfo.action", params,
						new AjaxCallBack<String>() {
							@Override
							public void onSuccess(String t) {
								Log.e("获得Doctor对象", t);

								Gson gson = new Gson();
								Result result = gson.fromJson(t, Result.class);
								if (result != null
										&& result.getErrorCode() != null
										&& "ACK".equals(result
												.getErrorCode()))
								{
									doctor = gson.fromJson(t, Doctor.class);
									sharedata
											.edit()
											.putString(
													"doctordetail"
															+ doctorAccountNo,
													t).commit();
									handler.sendEmptyMessage(2);
								}
								super.onSuccess(t);
							}

						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.consult:
			if (doctor != null && doctor.isAnswer())
				GoToChat(this);
			break;
		case R.id.info_rl:
			Intent intent = new Intent();
			intent.setClass(context, DoctorDetailActivity.class);
			intent.putExtra("doctor", doctor);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Asks the server to create a chat between the logged-in patient ("loginname" preference, ""
	 * if absent) and this doctor. On "ACK" it stores the chat id and newFriend flag and posts
	 * message 1. Otherwise it toasts the server's message, or a network error text if the reply
	 * did not parse. Without network it only shows the toast.
	 */
	private void GoToChat(final Context context) {
		fromAccountNo = sharedata.getString("loginname", "");

		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			try {
				AjaxParams params = new AjaxParams();
				params.put("fromAccountNo", fromAccountNo);
				params.put("toAccountNo", doctor.getAccountNo());
				params.put("fromAccountType", "patient");
				params.put("toAccountType", "doctor");
				params.put("fromUserName", "");
				params.put("toUserName", doctor.getName());
				// A null doctorId is sent as an empty string.
				params.put("doctorId", doctor.getDoctorId() != null ? doctor
						.getDoctorId().toString() : "");
				params.put("departmentName", doctor.getDepartmentName());// 对方科室

				FinalHttp finalHttp = new FinalHttp();
				finalHttp.post("https://im.medgateway.example/gateway/addChat.action", params,
						new AjaxCallBack<String>() {
							@Override
							public void onFailure(Throwable t, int errorNo,
									String strMsg) {
								Toast.makeText(context, "网络无法连接",
										Toast.LENGTH_SHORT).show();
								super.onFailure(t, errorNo, strMsg);
							}

							@Override
							public void onSuccess(String t) {
								Gson gson = new Gson();
								Result result = gson.fromJson(t, Result.class);
								if (result != null
										&& result.getErrorCode() != null
										&& "ACK".equals(result
												.getErrorCode())) {
									chatId = result.getChatId();
									newFriend = result.getNewFriend();
									handler.sendEmptyMessage(1);
								} else {
									Toast.makeText(context,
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
		} else {
			Toast.makeText(context, "网络无法连接", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Any exception from dismissing is caught and logged, so super.onDestroy still runs.
		try {
			dialog_load.dismiss();
		} catch (Exception e) {
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 returning RESULT_OK is handled: it opens AppointListActivity and
		// finishes this screen; other results are ignored.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Intent intent = new Intent();
			intent.setClass(StudioAppointActivity.this,
					AppointListActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Target of message 2, used when the doctor came from preferences or the network. Fills the
	 * same views as initView, but builds the icon path only when pic contains a ".". The icon
	 * comes from ImageCache first, then from the external-storage file, which is decoded into the
	 * cache; if neither exists the view keeps its layout image.
	 */
	private void showDoctor() {
		if (doctor != null) {
			new getWorkTimeThread(doctor.getAccountNo()).start();
			doctorFullNameTV.setText(doctor.getName());
			doctorProTV.setText(doctor.getProfessional());
			doctorDepTV.setText(doctor.getHospitalName() + " "
					+ doctor.getDepartmentName());
			doctorSummaryTV.setText(doctor.getSummary());
			if (!doctor.isAnswer())
				consultBtn.setVisibility(View.GONE);
			if (ImageCache.getInstance().getBitmap(doctor.getAccountNo()) != null)
				doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(
						doctor.getAccountNo()));
			else if (doctor.getPic() != null && doctor.getPic().contains("."))
			{
				String iconFileDir = Environment.getExternalStorageDirectory()
						+ "/brirovik/account/icon/";
				String fileSuf = doctor.getPic().substring(
						doctor.getPic().lastIndexOf("."));
				String iconFileName = iconFileDir + File.separator
						+ doctor.getAccountNo() + fileSuf;
				File iconFile = new File(iconFileName);
				if (iconFile.exists()) {

					ImageCache.getInstance().save(doctor.getAccountNo(),
							BitmapFactory.decodeFile(iconFileName));
					doctorIconIV.setImageBitmap(ImageCache.getInstance()
							.getBitmap(doctor.getAccountNo()));
				}
			}
		}
	}

	/**
	 * Fetches the schedule with a blocking HttpClient POST off the main thread and hands the
	 * result to the handler as message 3. Any failure is printed and swallowed, leaving the
	 * current list unchanged.
	 */
	private class getWorkTimeThread extends Thread {
		private String accountNo;

		getWorkTimeThread(String accountNo) {
			this.accountNo = accountNo;
		}

		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(
					"https://im.medgateway.example/gateway/getDoctorWorkTime.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo", accountNo));

			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);

				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);

				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				// Only the first line of the response is read, so the whole JSON must arrive on
				// one line.
				String json = reader.readLine();
				Log.e("收到医生排班表", json);
				JSONObject jsonObject = new JSONObject(json);
				// getString throws JSONException when errorCode is absent, which ends the run
				// through the catch.
				String errCode = jsonObject.getString("errorCode");
				if (jsonObject != null && errCode != null
						&& errCode.equals("ACK")) {
					List<WorkTimes> tempTimeList = new ArrayList<WorkTimes>();
					JSONArray jsonArray = jsonObject.getJSONArray("hospitals");
					if (jsonArray != null && jsonArray.length() > 0) {

						int n = jsonArray.length();
						for (int i = 0; i < n; i++) {
							JSONObject sub = jsonArray
									.getJSONObject(i);
							String hospitalName = sub.getString("hospitalName");
							WorkTimes workTimes = new WorkTimes();
							workTimes.setGroup(true);
							workTimes.setHospitalName(hospitalName);
							JSONArray subArray = sub.getJSONArray("worktimes");
							// Each hospital with work times becomes a header entry (group true,
							// hospital name) followed by its entries; e.g. [{H1,[t1,t2]},{H2,[]}]
							// yields [H1 header, t1, t2], and H2 is dropped.
							if (subArray != null && subArray.length() > 0) {
								tempTimeList.add(workTimes);
								int m = subArray.length();
								for (int j = 0; j < m; j++) {
									String workTimeJson = subArray.getString(j);
									Gson gson = new Gson();
									WorkTimes workTime = gson.fromJson(workTimeJson,
											WorkTimes.class);
									workTime.setDoctorName(doctor.getName());
									tempTimeList.add(workTime);
								}
							}
						}

						// Nothing is posted for an empty result, so the previous list and the
						// divider's visibility stay as they were.
						if (tempTimeList.size() > 0) {
							handler.obtainMessage(3, tempTimeList).sendToTarget();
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
