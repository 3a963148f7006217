/*
 * Shows the logged-in patient's appointment orders in a list, split across three radio-button tabs
 * for "paid", "prepay" and "expired". A tab change, or an OK result from the detail screen, starts
 * a GetOrderListThread. That thread copies the current tab and status, posts the search, filters
 * the parsed orders for its tab, and sends the rows to the main-thread handler as message 2. The
 * handler replaces showOrders, which the adapter renders, and clears isLoading. While isLoading is
 * set, a tab switch starts no second fetch; the switch is caught when the stale result arrives.
 */
package com.brirovik.patient.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.brirovik.model.Order;
import com.brirovik.patient.adapter.OrderAdapter;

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

@SuppressLint("HandlerLeak")
public class AppointListActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Login name read from the "data" preferences and sent as fromAccountNo in every request.
	 */
	private String accountNo;
	private OrderAdapter mAdapter;
	private List<Order> allOrders;
	/**
	 * Backing list handed to OrderAdapter; only the handler changes it, on the main thread, so the
	 * adapter never sees a half-filled list.
	 */
	private List<Order> showOrders;
	
	/**
	 * Set before a fetch and cleared when a result for the current tab is applied or the request
	 * throws; while set, tab changes only update currentTab and status.
	 */
	private boolean isLoading;
	/**
	 * 0, 1 or 2 for radio0..radio2; compared with a result message's arg1 to detect a tab change
	 * during a fetch.
	 */
	private int currentTab = 0;
	/**
	 * Search status for the current tab; each new thread copies it when constructed, so it must be
	 * set before the thread is created.
	 */
	private String status;
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	
	@ViewInject(click="click",id = R.id.toback)
	private ImageView backIV;
	private RadioButton radio0;
	private RadioButton radio1;
	private RadioButton radio2;
	/**
	 * Message 1 comes from OrderAdapter, which receives this handler in onCreate, and only
	 * redraws; message 2 carries a fetch result, with arg1 as its tab and obj as its rows.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				Log.e("handler", "收到消息");
				mAdapter.notifyDataSetChanged();
				break;
			case 2:
				// 订单列表加载完成；加载中切换了选项卡时，重新加载当前选项卡
				if (msg.arg1 != currentTab) {
					// isLoading stays true so the reload continues the same loading period; e.g. a
					// tab-0 result arriving after the user picked tab 1 has arg1 0 != 1, so its
					// rows are dropped and "prepay" is fetched.
					new GetOrderListThread().start();
					break;
				}
				// Clear and refill in place, because the adapter holds this same list object.
				showOrders.clear();
				showOrders.addAll((List<Order>) msg.obj);
				mAdapter.notifyDataSetChanged();
				isLoading = false;
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_appointment_list);
		
		radio0 = (RadioButton) findViewById(R.id.radio0);
		radio1 = (RadioButton) findViewById(R.id.radio1);
		radio2 = (RadioButton) findViewById(R.id.radio2);
		//设置选项卡的监听器
		radio0.setOnCheckedChangeListener(this);
		radio1.setOnCheckedChangeListener(this);
		radio2.setOnCheckedChangeListener(this);
		
		SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
		accountNo = sp.getString("loginname", "");
		
		status = "paid";
		
		// The fetch starts before showOrders and mAdapter exist; this works because results reach
		// them only through the handler, which runs after onCreate returns on the main thread.
		if (accountNo != null) {
			isLoading = true;
			new GetOrderListThread().start();
		}
		allOrders = new ArrayList<Order>();
		showOrders = new ArrayList<Order>();
		//设置适配器
		mAdapter = new OrderAdapter(this, showOrders,handler);
		//给listview添加适配器
		mListView.setAdapter(mAdapter);
		//给listview设置监听
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// position indexes showOrders, the same list the adapter displays.
				intent.putExtra("order", showOrders.get(position));
				intent.setClass(AppointListActivity.this,
						AppointDetailActivity.class);
				// Request code 1; a RESULT_OK reply to it triggers a reload in onActivityResult.
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Resets to the first tab; if radio0 was not already checked, this fires onCheckedChanged
		// and reloads paid orders.
		radio0.setChecked(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads after the detail screen reports RESULT_OK, without checking isLoading.
		if (resultCode == RESULT_OK && requestCode == 1) {
			if (accountNo != null) {
				isLoading = true;
				new GetOrderListThread().start();
			}
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// The listener also fires for the button being unchecked; only the newly checked one acts.
		if (isChecked) {
			switch (v.getId()) {
			case R.id.radio0:
				Log.e("按键0被按下", "按键0被按下");
				currentTab = 0;
				status = "paid";
				// If a fetch is running, only currentTab and status change; the handler sees the
				// mismatch when that result lands and fetches again.
				if (!isLoading && accountNo != null) {
					isLoading = true;
					new GetOrderListThread().start();
				}
				break;
			case R.id.radio1:
				Log.e("按键1被按下", "按键1被按下");
				currentTab = 1;
				status = "prepay";
				if (!isLoading && accountNo != null) {
					isLoading = true;
					new GetOrderListThread().start();
				}
				break;
			case R.id.radio2:
				Log.e("按键2被按下", "按键2被按下");
				currentTab = 2;
				status = "expired";
				if (!isLoading && accountNo != null) {
					isLoading = true;
					new GetOrderListThread().start();
				}
				break;
			}
		}
	}

	private class GetOrderListThread extends Thread {
		// 本次加载的选项卡和状态，加载中用户可能切换选项卡
		private final int tab = currentTab;
		private final String status = AppointListActivity.this.status;

		public void run() {
			HttpPost httpPost = new HttpPost("https://im.clinic.example/gateway/getPatientOrders.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			params.add(new BasicNameValuePair("orderType", "guahao"));
			params.add(new BasicNameValuePair("searchStatus", status));
			try {
				UrlEncodedFormEntity formEntiry = null;
				formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				// Only the first line of the body is parsed, so the reply must be one line of
				// JSON.
				String line = br.readLine();
				boolean hasNew = false;
				if (line != null) {
					Log.e("收到全部" + status + "订单列表", line);
					JSONObject object = new JSONObject(line);
					// A missing errorCode makes getString throw, which lands in the catch below.
					if (object != null
							&& object.getString("errorCode") != null
							&& object.getString("errorCode").equals("ACK")) {
						JSONArray jsonArray = object.getJSONArray("orders");
						// An empty orders array leaves hasNew false, so an empty list is posted
						// below.
						if (jsonArray != null && jsonArray.length() > 0) {
							List<Order> tempList = new ArrayList<Order>();
							int n = jsonArray.length();
							Gson gson = new Gson();
							for (int i = 0; i < n; i++) {
								String json = jsonArray.getString(i);
								// Each element is read back as a string and parsed by Gson into an
								// Order; null results are skipped.
								Order order = gson.fromJson(json, Order.class);
								if (order!=null) {
									tempList.add(order);
								}
							}
							if (tempList.size() > 0) {
								List<Order> rows = new ArrayList<Order>();
								// Filters by the copied tab: 0 keeps "paid", 1 keeps "prepay", 2
								// keeps "consume" or "cancel"; e.g. tab 2 with statuses paid,
								// cancel, consume yields two rows.
								switch (tab) {
								case 0:
									for (Order o : tempList) {
										if (o!=null&&o.getStatus()!=null&&o.getStatus().equals(
												"paid")) {
											rows.add(o);
										}
									}
									break;
								case 1:
									for (Order o : tempList) {
										if (o!=null&&o.getStatus()!=null&& o.getStatus().equals(
												"prepay")) {
											rows.add(o);
										}
									}
									break;
								case 2:
									for (Order o : tempList) {
										if (o!=null&&o.getStatus()!=null&& (o.getStatus().equals(
												"consume") || o.getStatus().equals("cancel"))) {
											rows.add(o);
										}
									}
									break;
								}
								// Set even when filtering leaves no rows, so that empty list is
								// the one posted.
								hasNew = true;
								handler.obtainMessage(2, tab, 0, rows).sendToTarget();
							}
						}
					}
				}
				// A non-ACK reply, empty body or empty array still posts an empty list, so the
				// handler clears the old tab's orders and resets isLoading.
				if (!hasNew) {
					handler.obtainMessage(2, tab, 0, new ArrayList<Order>()).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Cleared from the worker thread with no message, so the list keeps what it showed
				// before.
				isLoading = false;
			}
			super.run();
		}
	}

}
