/*
 * Shows the logged-in account's outpatients in a list, seeded from the local FinalDb cache and
 * then refreshed from the server on a background thread. GetOutpatientThread downloads and parses
 * the list, then posts it to the handler, which swaps it into outpatientList on the UI thread. The
 * same thread then rewrites the cached rows for the account. A long press confirms and removes an
 * entry locally, then sends the delete request on DeleteOutpatientThread. Adding or editing opens
 * NewOutpatientActivity, and a successful return triggers another download.
 */
package com.brirovik.patient.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirovik.model.Outpatient;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.patient.listener.FinalDbUpdateListener;
import com.brirovik.view.DialogSelect;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class OutpatientListActivity extends BaseActivity {

	/**
	 * The click attribute binds taps on this view to the click(View) method below.
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click = "click", id = R.id.add_tv)
	private TextView addTV;
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	@ViewInject(id = R.id.divider)
	private ImageView dividerIV;

	private LayoutInflater inflater;
	private OutpatientAdapter mAdapter;
	/**
	 * The adapter reads this list directly, so its contents are replaced in place rather than
	 * reassigning the field; it is also the lock used when the list is changed.
	 */
	private List<Outpatient> outpatientList;
	private FinalDb finalDb;
	private String accountNo;
	private DialogSelect deleteDialog;
	/**
	 * Set before a download thread starts and cleared by that thread when it ends, so a second
	 * refresh is not started while one is running.
	 */
	private boolean isDownloading = false;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 carries the non-empty list built by GetOutpatientThread; clearing and
			// refilling keeps the same list instance the adapter reads.
			case 1: {
				Log.e("handler", "收到消息");
				dividerIV.setVisibility(View.VISIBLE);
				synchronized (outpatientList) {
					outpatientList.clear();
					outpatientList.addAll((List<Outpatient>) msg.obj);
					mAdapter.notifyDataSetChanged();
				}
			}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取消标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_outpatient_list);

		inflater = LayoutInflater.from(this);
		// An empty string is returned when no login name has been stored.
		accountNo = getSharedPreferences("data", MODE_PRIVATE).getString(
				"loginname", "");
		// Opens the shared database at schema version 2, with FinalDbUpdateListener handling
		// upgrades.
		finalDb = FinalDb.create(MyApplication.getInstance(), "afinal.db",
				true, 2, new FinalDbUpdateListener());

		try {
			// Doubling single quotes keeps an apostrophe inside the SQL literal, e.g. the account
			// O'x becomes accountNo='O''x'.
			outpatientList = finalDb.findAllByWhere(Outpatient.class,
					"accountNo='" + accountNo.replace("'", "''") + "'");
		} catch (Exception e) {
			e.printStackTrace();
			// Falling back to an empty list keeps the adapter and the handler from ever seeing a
			// null list.
			outpatientList = new ArrayList<Outpatient>();
		}

		// With nothing cached the divider is hidden; the handler shows it again once server data
		// arrives.
		if (outpatientList.size() == 0) {
			dividerIV.setVisibility(View.GONE);
		}

		// Cached rows appear first, and this download replaces them when it completes.
		if (accountNo != null && !isDownloading) {
			isDownloading = true;
			new GetOutpatientThread().start();
		}

		mAdapter = new OutpatientAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes outpatientList directly because the adapter mirrors that
				// list one-to-one.
				final Outpatient outpatient = outpatientList.get(position);
				deleteDialog = new DialogSelect(OutpatientListActivity.this,
						"确定要删除该就诊人吗?", "提示", null, null,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								deleteDialog.dismiss();
								// Only the confirm button deletes. The row disappears at once, and
								// the server request runs afterwards without its reply changing
								// the list.
								if (v.getId() == R.id.btn_true) {
									synchronized (outpatientList) {
										outpatientList.remove(outpatient);
										mAdapter.notifyDataSetChanged();
									}
									new DeleteOutpatientThread(outpatient.getActualPatientId()).start();
								}
							}
						});
				deleteDialog.show();
				return true;
			}
		});
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback: {
			finish();
		}
			break;
		case R.id.add_tv: {
			Intent intent = new Intent();
			intent.setClass(OutpatientListActivity.this,
					NewOutpatientActivity.class);
			// Request code 1 is also used by the edit path; onActivityResult ignores the code and
			// reacts to any RESULT_OK.
			startActivityForResult(intent, 1);
		}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("OutpatientActivity收到intent", "OutpatientActivity收到intent");
		// Any successful return from the add or edit screen reloads the whole list from the
		// server, unless a download is already running.
		if (resultCode == RESULT_OK && accountNo != null && !isDownloading) {
			isDownloading = true;
			new GetOutpatientThread().start();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private class OutpatientAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return outpatientList != null ? outpatientList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return outpatientList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_outpatient,
						null);
			}

			final Outpatient outpatient = outpatientList.get(position);
			if (outpatient != null) {
				if (outpatient.getFullName() != null) {
					TextView nameTV = (TextView) convertView
							.findViewById(R.id.name);
					nameTV.setText(outpatient.getFullName());
				}
				if (outpatient.getSex() != null) {
					TextView genderTV = (TextView) convertView
							.findViewById(R.id.gender);
					genderTV.setText(outpatient.getSex());
				}
				if (outpatient.getMobile() != null) {
					TextView mobileTV = (TextView) convertView
							.findViewById(R.id.phone);
					mobileTV.setText(outpatient.getMobile());
				}
				ImageView defaultIV = (ImageView) convertView
						.findViewById(R.id.iv_default_patient);
				// A defaultPatient value of exactly "Y" marks the default patient with the green
				// icon; null or any other value shows gray.
				if (outpatient.getDefaultPatient() != null
						&& outpatient.getDefaultPatient().equals("Y")) {
					defaultIV.setBackgroundResource(R.drawable.selected_green);
				} else {
					defaultIV.setBackgroundResource(R.drawable.selected_gray);
				}
				if (outpatient.getAge() != null) {
					TextView ageTV = (TextView) convertView
							.findViewById(R.id.age_tv);
					ageTV.setText(outpatient.getAge());
				}

				// The listener is set again on every bind, so a recycled row always edits the
				// outpatient currently shown in it.
				LinearLayout editLL = (LinearLayout) convertView
						.findViewById(R.id.ll_edit_outpatient);
				editLL.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// Passing the object as an extra requires Outpatient to be Serializable or
						// Parcelable; fromList tells the edit screen it was opened for an existing
						// entry.
						intent.putExtra("outpatient", outpatient);
						intent.putExtra("fromList", true);
						intent.setClass(OutpatientListActivity.this,
								NewOutpatientActivity.class);
						startActivityForResult(intent, 1);
					}
				});
			}

			return convertView;
		}
	}

	/**
	 * Runs off the UI thread because it does blocking network and database work; results reach the
	 * UI only through the handler.
	 */
	private class GetOutpatientThread extends Thread {

		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(
					"https://im.clinic-gateway.example/gateway/getActualPatients.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			UrlEncodedFormEntity formEntiry;
			try {
				formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// Only the first line of the body is read, so the response is expected to be a
				// single line of JSON.
				String str = br.readLine();
				if (str != null) {
					Log.e("收到全部就诊人列表", str);
					JSONObject object = new JSONObject(str);
					// An errorCode of "ACK" means success; getString throws if the key is missing,
					// and the catch below then handles it.
					if (object != null && object.getString("errorCode") != null
							&& object.getString("errorCode").equals("ACK")) {
						JSONArray jsonArray = object.getJSONArray("patients");
						if (jsonArray != null && jsonArray.length() > 0) {
							List<Outpatient> tempList = new ArrayList<Outpatient>();
							int n = jsonArray.length();
							Gson gson = new Gson();
							for (int i = 0; i < n; i++) {
								String patientJson = jsonArray.getString(i);
								Outpatient outpatient = gson.fromJson(patientJson,
										Outpatient.class);
								if (outpatient != null) {
									tempList.add(outpatient);
								}
							}
							// An empty or fully unparseable server list changes nothing, so the UI
							// and the cache keep their previous rows.
							if (tempList.size() > 0) {
								// Posting before the database write lets the UI update without
								// waiting for the cache rewrite.
								handler.obtainMessage(1, tempList).sendToTarget();

								try {
									// Old rows for the account are removed before saving, so
									// repeated refreshes do not accumulate duplicates.
									finalDb.deleteByWhere(Outpatient.class,
											"accountNo='" + accountNo.replace("'", "''") + "'");
								} catch (Exception e) {
									e.printStackTrace();
								}

								for (Outpatient outpatient : tempList) {
									if (outpatient != null) {
										// Tagging each row with the account lets the accountNo
										// query in onCreate find it next time.
										outpatient.setAccountNo(accountNo);
										finalDb.save(outpatient);
									}
								}
							}
						}
					}
				}
				// Reset on both the normal and the exception path so that later refreshes can
				// still start.
				isDownloading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isDownloading = false;
			}

			super.run();
		}
	}

	/**
	 * Sends the server delete for one patient; the reply is only logged and never changes the list
	 * or the cache.
	 */
	private class DeleteOutpatientThread extends Thread {
		private String patientId;

		DeleteOutpatientThread(String patientId) {
			this.patientId = patientId;
		}

		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(
					"https://im.clinic-gateway.example/gateway/delActualPatient.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The id comes from getActualPatientId() of the entry removed in the long-press
			// dialog.
			params.add(new BasicNameValuePair("patientId", patientId));
			UrlEncodedFormEntity formEntiry;
			try {
				formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String str = br.readLine();
				if (str != null) {
					Log.e("收到删除就诊人返回值", str);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.run();
		}
	}
}
