/*
 * Shows the doctors of one city, filtered by the mode in the "status" extra (appointment,
 * consultation, or all experts) and then by department. Doctors are first read from a per-city
 * JSON cache in the "data" preferences. A background thread refreshes that cache when its date
 * stamp differs from today; another thread fetches the open cities at startup. Both header
 * spinners share one popup list whose content is swapped between cities and departments: a city
 * choice reruns getData, while a department choice only refilters the in-memory list. Every change
 * reaches the ListView through message 2 of the handler.
 */
package com.brirovik.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.model.City;
import com.brirovik.model.Doctor;
import com.brirovik.model.DoctorList;
import com.brirovik.model.LocationList;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.adapter.DoctorListAdapter;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;
import com.brirovik.view.DialogLoading;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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

/**
 * 显示医生列表的界面 包括三种情况：1.预约挂号 2.咨询 3.专家
 */
public class DoctorListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Its adapter is bound to showDoctorList, so rows change only when that list is edited and
	 * message 2 is sent.
	 */
	@ViewInject(id = R.id.doctor_list)
	private ListView recordslist;

	@ViewInject(id = R.id.toback)
	private ImageView backIV; // 返回键
	@ViewInject(id = R.id.text1)
	private TextView leftTV;
	@ViewInject(id = R.id.text2)
	private TextView rightTV;
	@ViewInject(id = R.id.spinner1_ll)
	private LinearLayout spinner1;
	@ViewInject(id = R.id.spinner2_ll)
	private LinearLayout spinner2;
	@ViewInject(id = R.id.icon_left)
	private ImageView leftIcon;
	@ViewInject(id = R.id.icon_right)
	private ImageView rightIcon;
	@ViewInject(id = R.id.title_tv)
	private TextView titleTV;

	private Context context;
	private LayoutInflater inflater;
	private SharedPreferences sharedata;

	/**
	 * Doctors of the current city that pass the status filter; showDoctorList is the
	 * department-filtered subset of it. Both getData and the update thread rebuild them.
	 */
	private ArrayList<Doctor> list;
	private DoctorListAdapter doctorListAdapter;

	/**
	 * Holds only the saved city name until getCityThread replaces it with the server's list.
	 */
	private ArrayList<String> cityList; // 可用城市列表
	/**
	 * Only names that came with a non-empty id are put here, so choosing a city missing from this
	 * map changes the header text but not cityId.
	 */
	private HashMap<String, String> cityIdMap; // 可用城市列表对应的Id
	private ArrayList<String> departmentList; // 科室列表
	/**
	 * One list object owned by mAdapter; onClick clears and refills it rather than replacing it,
	 * so the adapter always sees the same instance.
	 */
	private ArrayList<String> popList; // 弹出窗口的列表(根据当前用户点击的是第几个spinner确定)
	private MyArrayAdapter mAdapter;
	private ArrayList<Doctor> showDoctorList; // 需要在listview中显示的医生列表

	/**
	 * Used both as the request parameter and as the suffix of every cache key for the city's
	 * doctors.
	 */
	private String cityId; // 当前城市id
	private String cityName; // 当前城市名称
	private PopupWindow popWindow;
	/**
	 * Tells the shared popup's item listener whether popList currently holds cities (true) or
	 * departments (false).
	 */
	private boolean isLeftListView = false;
	public Boolean isUpdated; // 医生列表是否更新

	/**
	 * Defaults to 3 when the starting intent carries no "status" extra.
	 */
	private int status;// 1预约挂号 2咨询 3专家

	private DialogLoading dialog_load;

	/**
	 * Created while the activity is constructed on the main thread, so messages are handled there.
	 * The handler is also passed to DoctorListAdapter, and only what == 2 is acted on.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				doctorListAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_doctorlist);

		// 初始化变量
		// status=1为预约挂号，status=2为人工咨询（在线医生），status=3为查询专家（所有医生）
		status = getIntent().getIntExtra("status", 3);
		// Stores the current city and, per city, the keys "doctorlist"+id,
		// "doctorlistupdatedate"+id and "doctordetail"+accountNo.
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		cityId = sharedata.getString("cityId", "1673"); // 默认城市是武汉
		cityName = sharedata.getString("cityName", "武汉");
		context = this;
		inflater = LayoutInflater.from(context);
		list = new ArrayList<Doctor>();
		showDoctorList = new ArrayList<Doctor>();
		cityIdMap = new HashMap<String, String>();
		cityList = new ArrayList<String>();
		// Seeded so the city popup can show at least the current city before the server reply
		// arrives.
		cityList.add(cityName);

		// Runs concurrently with initView and getData; cityList and cityIdMap are filled only if
		// its request succeeds.
		new getCityThread().start(); // 向服务器请求可以使用本软件的城市列表
		departmentList = new ArrayList<String>();
		departmentList.add("全部科室");
		popList = new ArrayList<String>();

		// initView must come first because getData reads rightTV and sends message 2, which uses
		// doctorListAdapter.
		initView();
		getData();
	}

	@Override
	public void onResume() {
		Log.e("doctorListFragment", "onResume调用");
		// A fresh dialog is made on every resume; onDestroy dismisses only the latest one.
		dialog_load = new DialogLoading(context);
		super.onResume();
	}

	/**
	 * 组件初始化
	 */
	@SuppressWarnings({ "deprecation", "static-access" })
	private void initView() {
		// 根据status的值决定初始的标题
		if (status == 1) {
			titleTV.setText("预约挂号");
		} else if (status == 2) {
			titleTV.setText("咨询");
		} else {
			titleTV.setText("专家");
		}
		leftTV.setText(cityName);
		// 主界面:医生列表
		doctorListAdapter = new DoctorListAdapter(
				getApplicationContext(), showDoctorList,handler);
		recordslist.setAdapter(doctorListAdapter);
		recordslist
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Rows whose getGroup() is true do nothing; a null group counts as a
						// normal doctor row.
						Doctor doctor = (Doctor) parent
								.getItemAtPosition(position);
						if (doctor.getGroup() == null
								|| doctor.getGroup() == false) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putSerializable("doctor", doctor);
							intent.putExtras(bundle);
							// Doctors with isAsdoctor open the appointment screen, except in
							// consultation mode (status 2), where the detail screen opens. For
							// example, status 1 with isAsdoctor true goes to
							// DoctorAppointActivity, and isAsdoctor false always goes to
							// DoctorDetailActivity.
							if(doctor.isAsdoctor()){
								if(status==2){
									intent.setClass(context, DoctorDetailActivity.class);
								}else{
									intent.setClass(context, DoctorAppointActivity.class);
								}
							}else {
								intent.setClass(context, DoctorDetailActivity.class);
							}
							startActivity(intent);
						}
					}
				});

		// The popup content is inflated once and reused for both spinners; only popList and the
		// checked row change between openings.
		View view = inflater.inflate(R.layout.popup_window_listview, null);
		view.setBackgroundColor(getResources().getColor(
				R.color.transparent_black_2));
		mListView = (ListView) view.findViewById(R.id.listview);
		mAdapter = new MyArrayAdapter(context, popList);
		mListView.setAdapter(mAdapter);
		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String selectedStr = popList.get(position);
						mAdapter.setChecked(position);
						mAdapter.notifyDataSetChanged();
						if (isLeftListView) {
							// The header text changes even when the name has no id, in which case
							// cityId, the cache and the list stay those of the previous city.
							leftTV.setText(selectedStr);
							// Picking the city already shown only closes the popup and triggers no
							// reload.
							if (selectedStr != null
									&& !selectedStr.equals(cityName)) {
								cityName = selectedStr;
								String cityid = cityIdMap.get(selectedStr);
								if (cityid != null) {
									cityId = cityid;
									// Saving the choice lets the next onCreate restore this city
									// and its cache key.
									sharedata.edit().putString("cityId", cityId)
											.putString("cityName", cityName)
											.commit(); // 城市id和城市名称存入sharedpreferences
									getData(); // 显示和下载对应城市的医生列表
								}
							}
						} else {
							rightTV.setText(selectedStr);
							// A department choice only refilters list in memory, with no network
							// request. "全部科室" copies every doctor; any other name needs an exact
							// match, so a department with no doctors gives an empty list.
							showDoctorList.clear();
							if (selectedStr != null
									&& selectedStr.equals("全部科室")) {
								showDoctorList.addAll(list);
							} else if(selectedStr != null) {
								for (Doctor d : list) {
									if (d != null && d.getDepartmentName()!=null&&
											d.getDepartmentName().equals(selectedStr)) {
										showDoctorList.add(d);
									}
								}
							}
							handler.sendEmptyMessage(2);
						}
						popWindow.dismiss();
					}
				});
		// The popup covers the whole width and height below the anchor. A background drawable is
		// set together with outside touch so that a tap outside can dismiss it.
		popWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(true);
		popWindow.setTouchable(true);
		popWindow.setBackgroundDrawable(new ColorDrawable(0));

		backIV.setOnClickListener(this);
		spinner1.setOnClickListener(this);
		spinner2.setOnClickListener(this);

		// Both arrows are reset on every dismissal, whichever spinner opened the popup.
		popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				leftIcon.setImageResource(R.drawable.down_black);
				rightIcon.setImageResource(R.drawable.down_black);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.spinner1_ll:
			isLeftListView = true;
			leftIcon.setImageResource(R.drawable.up_black);
			popList.clear();
			popList.addAll(cityList);
			// The check mark is restored from the header text. It is -1 when that text is not in
			// the list, for example a department kept from a city whose new list lacks it.
			String selectedCity = leftTV.getText().toString();
			if(popList.contains(selectedCity)){
				mAdapter.setChecked(popList.indexOf(selectedCity));
			}else{
				mAdapter.setChecked(-1);
			}
			popWindow.showAsDropDown(spinner1);
			break;

		case R.id.spinner2_ll:
			isLeftListView = false;
			rightIcon.setImageResource(R.drawable.up_black);
			popList.clear();
			popList.addAll(departmentList);
			String selectedDepartment = rightTV.getText().toString();
			if(popList.contains(selectedDepartment)){
				mAdapter.setChecked(popList.indexOf(selectedDepartment));
			}else{
				mAdapter.setChecked(-1);
			}
			popWindow.showAsDropDown(spinner2);
			break;
		}
	}

	private ListView mListView;
	private String today;

	/**
	 * 读取缓存的医生列表，当日未更新时从服务器更新
	 */
	private void getData() {
		// Shows cached doctors at once, then starts a refresh only when the network is up and the
		// cache is not stamped with today's string.
		Long start=new Date().getTime();
		String doctorList = sharedata.getString("doctorlist" + cityId, "");
		String updateDate = sharedata.getString("doctorlistupdatedate"
				+ cityId, "");
		// 获取当日日期
		Date currentDate = new Date();
		// Kept in a field because UpdateDoctorListThread writes this same string as the update
		// date. The cache counts as fresh only on an exact string match.
		today = UtilDate.formateDateToString(currentDate,
				UtilDate.SOMEDATEANDHOUR_EN);
		Log.e("today", today);
		Log.e("当前time", "" + start);
		Log.e("updateDate", updateDate);
		// 先清空上一个城市的医生，新城市没有缓存或没有要显示的医生时不再显示它们
		list.clear();
		showDoctorList.clear();
		// Notified right away so the old city's rows disappear even when the new city has no
		// cache.
		handler.sendEmptyMessage(2);
		if (!doctorList.equals("")) {
			Gson gson = new Gson();
			// The cache holds the raw server reply, so it parses with the same class the update
			// thread uses.
			DoctorList dl = gson.fromJson(doctorList, DoctorList.class);
			list.clear();
			List<Doctor> tempList = dl.getDoctors();
			if (tempList != null) {
				for (Doctor d : tempList) { // 筛选出应该显示的医生
					// Mode 3 keeps every doctor, 2 keeps those with isAnswer, and 1 keeps those
					// with isAsdoctor. For example, a doctor with isAnswer true and isAsdoctor
					// false appears in modes 2 and 3 only.
					if (status == 3
							|| (status == 2 && d.isAnswer())
							|| (status == 1 && d.isAsdoctor())) {
						list.add(d);
					}
				}
			}
			// When the filter leaves nobody, departmentList keeps its previous entries and
			// showDoctorList stays empty from the clear above.
			if (list.size() > 0) {
				// 获取可用科室列表
				departmentList.clear();
				departmentList.add("全部科室");
				String department;
				for (Doctor d : list) {
					if (d != null) {
						department = d.getDepartmentName();
						// Departments are de-duplicated in order of first appearance after "全部科室",
						// and null or empty names are skipped.
						if(department!=null&&!department.equals("")&&!departmentList.contains(department)){
							departmentList.add(d.getDepartmentName());
						}
					}
				}

				// 获取当前科室下的所有医生
				synchronized (showDoctorList) {
					showDoctorList.clear();
					// The department shown in the header is carried over to the new data. An empty
					// header or "全部科室" means all doctors are shown.
					department = rightTV.getText().toString();
					if (department != null && !department.equals("")&&!department.equals("全部科室")) { //筛选出该科室的所有医生
						for (Doctor d : list) {
							if (d != null && d.getDepartmentName()!=null&&
									d.getDepartmentName().equals(department)) {
								showDoctorList.add(d);
							}
						}
					}else{	//显示全部科室医生
						showDoctorList.addAll(list);
					}
				}
				handler.sendEmptyMessage(2);
			}
		}
		// Without a network only cached data is shown. Otherwise a refresh starts when the stored
		// date differs from today; a failed refresh leaves the date unchanged, so the next getData
		// tries again.
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			Toast.makeText(context, "请检查网络",
					Toast.LENGTH_LONG).show();
		} else if (!today.equals(updateDate)) {
			new UpdateDoctorListThread().start();
		}
		Long end=new Date().getTime();
		Log.e("==医生列表数据好事==", (end-start)+"");
	}

	/**
	 * Activity销毁时，dismiss正在显示的dialog
	 */
	@Override
	protected void onDestroy() {
		// An exception while dismissing is caught and printed, so super.onDestroy still runs.
		try {
			dialog_load.dismiss();
		} catch (Exception e) {
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroy();
	}

	/**
	 * Draws popList strings with one optional checked row. getItem returns null, so the popup's
	 * click listener reads popList directly by position.
	 */
	private class MyArrayAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<String> list;
		/**
		 * -1 means no row is checked.
		 */
		private int checkedItemPosition = -1;

		MyArrayAdapter(Context context, ArrayList<String> list) {
			inflater = LayoutInflater.from(context);
			this.list = list;
		}

		public void setChecked(int position) {
			checkedItemPosition = position;
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the text colour and icon visibility are set on every call;
			// otherwise a reused row could keep an old check mark.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_check, null);
			}
			TextView text = (TextView) convertView.findViewById(R.id.text);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			String item = list.get(position);
			if (item != null) {
				text.setText(item);
			}
			if (checkedItemPosition >= 0 && checkedItemPosition == position) {
				text.setTextColor(getResources().getColor(R.color.green_button)); // 设置选中时文字颜色
				icon.setVisibility(View.VISIBLE);
			} else {
				text.setTextColor(getResources().getColor(R.color.gray));
				icon.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * 更新医生列表的线程
	 */
	private class UpdateDoctorListThread extends Thread {

		@Override
		public void run() {
			// Posts cityId, read when the thread runs, as a UTF-8 form field. Only the first line
			// of the reply is read, and it is treated as the whole JSON body.
			String path = "https://api.patient-service.example/gateway/getCityDoctors2.action";
			HttpPost httpPost = new HttpPost(path);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("cityId", cityId));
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
				String line = br.readLine();
				Log.e("获得医生列表", line);
				Gson gson = new Gson();
				DoctorList result = gson.fromJson(line, DoctorList.class);
				// Only an "ACK" reply is cached. Any other code or a parse failure leaves both the
				// cache and its date untouched.
				if (result != null
						&& result.getErrorCode() != null
						&& ("ACK".equals(result
								.getErrorCode()))) {
					// The raw line is stored so getData can parse it later. The date is the today
					// value set by the getData call that started this thread.
					sharedata
							.edit()
							.putString("doctorlist" + cityId, line)
							.putString("doctorlistupdatedate" + cityId,
									today).commit();
					
					// 列表和界面在主线程中修改
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							list.clear();
							List<Doctor> tempList = result.getDoctors();
							if (tempList != null) {
								for (Doctor d : tempList) { // 筛选出应该显示的医生
									if (status == 3
											|| (status == 2 && d.isAnswer())
											|| (status == 1 && d.isAsdoctor())) {
										list.add(d);
									}
								}
							}
							if (list.size() > 0) {
								// 获取可用科室列表
								departmentList.clear();
								departmentList.add("全部科室");
								String department;
								for (Doctor d : list) {
									if (d != null) {
										department = d.getDepartmentName();
										if(department!=null&&!department.equals("")&&!departmentList.contains(department)){
											departmentList.add(d.getDepartmentName());
										}
									}
								}

								// 获取当前科室下的所有医生
								synchronized (showDoctorList) {
									showDoctorList.clear();
									department = rightTV.getText().toString();
									if (department != null && !department.equals("")&&!department.equals("全部科室")) { //筛选出该科室的所有医生
										for (Doctor d : list) {
											if (d != null && d.getDepartmentName()!=null&&
													d.getDepartmentName().equals(department)) {
												showDoctorList.add(d);
											}
										}
									}else{	//显示全部科室医生
										showDoctorList.addAll(list);
									}
								}
								handler.sendEmptyMessage(2);
							}
						}
					});
					// Each doctor's own JSON object is also saved under "doctordetail" plus its
					// accountNo, with one commit for all. A missing "doctors" array or accountNo
					// throws into the catch below after the list cache was already saved.
					JSONObject jsonObject = new JSONObject(line);
					JSONArray jsonArray = jsonObject.getJSONArray("doctors");
					SharedPreferences.Editor editor = sharedata.edit();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject doctorJsonObject = jsonArray
								.getJSONObject(i);
						editor.putString(
								"doctordetail"
										+ doctorJsonObject
												.getString("accountNo"),
								jsonArray.getString(i));
					}

					editor.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The thread was built without a Runnable, so Thread.run here does nothing further.
			super.run();
		}

	}

	/**
	 * Posts an empty form. On an "ACK" reply with at least one city, it replaces cityList with the
	 * server's names and adds each non-empty id to cityIdMap; existing map entries are never
	 * removed.
	 */
	private class getCityThread extends Thread {

		@Override
		public void run() {
			String path = "https://api.patient-service.example/gateway/getOpenCities.action";
			HttpPost httpPost = new HttpPost(path);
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
				String line = br.readLine();
				Log.e("获得城市列表", line);
				Gson gson = new Gson();
				LocationList result = gson.fromJson(line, LocationList.class);
				if (result != null
						&& result.getErrorCode() != null
						&& result.getErrorCode().equals(
								"ACK")) {
					ArrayList<City> cityList = result.getCities();
					if (cityList != null && cityList.size() > 0) {
						// Cleared only after a non-empty reply, so an empty or failed reply keeps
						// the seeded current city in the popup.
						DoctorListActivity.this.cityList.clear();
						for (City c : cityList) {
							if (c.getCityName() != null) {
								DoctorListActivity.this.cityList.add(c.getCityName());
								if (c.getCityId() != null
										&& !c.getCityId().equals("")) {
									cityIdMap.put(c.getCityName(),
											c.getCityId());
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
}
