/*
 * Shows the signed-in patient's prescription orders, filtered by a three-way radio choice of order
 * state. Each load runs on a worker thread: it posts the account number to the order endpoint,
 * parses the JSON reply with Gson, keeps only orders matching the current `status`, sorts them
 * newest first and hands the list to `handler`. The handler runs on the UI thread, swaps the list
 * into `showOrders` and refreshes the adapter. Tapping a row opens one of two detail screens,
 * chosen by that order's state.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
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
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.brirovik.model.PrescriptionOrder;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.adapter.PrecriptionOrderAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

public class PrescribeListActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	@ViewInject(id = R.id.rl_loading)
	private RelativeLayout rlLoading;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	/**
	 * The adapter is built on this same list object, so the handler clears and refills it in place
	 * and never reassigns it.
	 */
	private List<PrescriptionOrder> showOrders;
	private PrecriptionOrderAdapter mAdapter;
	private String accountNo;
	/**
	 * Filter selector: 0 keeps "paid"/"consume", 1 keeps "prepay", 2 keeps "unpay". The worker
	 * reads it when it filters, not when it starts, so a later radio change can affect a load
	 * already in flight.
	 */
	private int status;
	private RadioButton radio0, radio1, radio2;
	/**
	 * Radio changes start a new load only while this is false. The worker and the handler both
	 * clear it when a load ends.
	 */
	private boolean isLoading;
	/**
	 * Sorts newest first. The null checks place null orders and orders without a date toward the
	 * end.
	 */
	private Comparator<PrescriptionOrder> mComparator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_list);
		radio0 = (RadioButton) findViewById(R.id.radio0);
		radio1 = (RadioButton) findViewById(R.id.radio1);
		radio2 = (RadioButton) findViewById(R.id.radio2);
		radio0.setOnCheckedChangeListener(this);
		radio1.setOnCheckedChangeListener(this);
		radio2.setOnCheckedChangeListener(this);
		accountNo = getSharedPreferences("data", MODE_PRIVATE).getString(
				"loginname", "");
		status = 0;
		showOrders = new ArrayList<PrescriptionOrder>();
		mAdapter = new PrecriptionOrderAdapter(this, showOrders,handler);
		mComparator  = new Comparator<PrescriptionOrder>() {

			@Override
			public int compare(PrescriptionOrder lhs, PrescriptionOrder rhs) {
				// Starts at 1, so a null `lhs` or a `lhs` with no date sorts after `rhs`. If both
				// dates exist, the operands are swapped (`rhs` against `lhs`): when `lhs` is later
				// the result is negative and `lhs` comes first.
				int result = 1;
						if(lhs != null){
							if(rhs == null){
								result = -1;
							}else {
								if(lhs.getOrderDate() != null){
									result = (rhs.getOrderDate() == null ? -1
											: rhs.getOrderDate().compareTo(lhs.getOrderDate()));
								}								
							}
						}
				return result;
			}
		};
		
		mListView.setAdapter(mAdapter);
		// The first load uses status 0, matching `radio0`.
		if (accountNo != null) {
			rlLoading.setVisibility(View.VISIBLE);
			new GetOrderListThread().start();
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// `position` indexes `showOrders` directly, because the adapter shows that exact
				// list.
				PrescriptionOrder order = showOrders.get(position);
				Intent intent = new Intent();
				intent.putExtra("patientPrescriptionId", order
						.getPrescription().getPrescriptionId());
				intent.putExtra("patientAccountNo", accountNo);
				intent.putExtra("drugType", order.getPrescription().getDrugType());
				String status  = order.getStatus();
				// "prepay"/"unpay" open the payable detail screen and "paid"/"consume" the paid
				// one. Any other state, or null, ignores the tap.
				if(status != null){
					if(status.equals("prepay") || status.equals("unpay")){
						intent.setClass(PrescribeListActivity.this, PrescriptionDetailActivity.class);
						startActivity(intent);
					}else if(status.equals("paid") || status.equals("consume")){
						intent.setClass(PrescribeListActivity.this, PaidPrescriptionDetailActivity.class);
						startActivity(intent);
					}
				}
				
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Checking `radio0` fires `onCheckedChanged`, which resets the filter to 0 and reloads. If
		// it is already checked, the listener is not called and nothing reloads.
		radio0.setChecked(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only for request code 1 with an OK result, using the current filter.
		if(resultCode == RESULT_OK && requestCode == 1 && accountNo != null){
			rlLoading.setVisibility(View.VISIBLE);
			new GetOrderListThread().start();
		}
	}

	/**
	 * Message 1 carries the filtered list and replaces the display. Message 2 only redraws and is
	 * sent by the adapter, which was given this handler. Message 3 hides the spinner and leaves
	 * the old rows in place.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				Log.e("handler", "收到消息");
				showOrders.clear();
				// `msg.obj` is always the `rows` list built by `GetOrderListThread`.
				showOrders.addAll((List<PrescriptionOrder>) msg.obj);
				mAdapter.notifyDataSetChanged();
				isLoading = false;
				rlLoading.setVisibility(View.GONE);
				break;
			case 2:
				mAdapter.notifyDataSetChanged();
				break;
			case 3:
				rlLoading.setVisibility(View.GONE);
				break;
			}
		};
	};

		public void click(View v) {
			switch (v.getId()) {
			case R.id.toback:
				finish();
				break;
			}
		}

		/**
		 * Runs off the UI thread and touches views only by posting to `handler`. Every path ends
		 * in message 1 or 3, so the spinner is always hidden.
		 */
		private class GetOrderListThread extends Thread {
			@Override
			public void run() {
				HttpPost httpPost = new HttpPost("https://im.clinic.example/gateway/getPatientOrders.action");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("fromAccountNo", accountNo));
				params.add(new BasicNameValuePair("orderType", "prescription"));
				// The query asks for all states. Filtering by `status` happens locally after the
				// reply arrives.
				params.add(new BasicNameValuePair("searchStatus", ""));
				try {
					UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
							params, "utf-8");
					httpPost.setEntity(formEntiry);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse response = httpClient.execute(httpPost);
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(is));
					// Only the first line of the body is read, so the whole JSON reply must come
					// back on one line.
					String json = bufferedReader.readLine();
					if (json != null) {
						Log.e("收到全部订单列表", json);
						JSONObject object = new JSONObject(json);
						// Any `errorCode` other than "ACK" sends message 3 and keeps the current
						// list.
						if (object != null
								&& object.getString("errorCode") != null
								&& object.getString("errorCode").equals("ACK")) {
							JSONArray jsonArray = object
									.getJSONArray("orders");
							List<PrescriptionOrder> tempList = null;
							List<PrescriptionOrder> rows = new ArrayList<PrescriptionOrder>();
							// With no orders, `rows` stays empty but is still sent as message 1,
							// which clears the screen.
							if (jsonArray != null && jsonArray.length() > 0) {
								tempList = new ArrayList<PrescriptionOrder>();
								int n = jsonArray.length();
								Gson gson = new Gson();
								for (int i = 0; i < n; i++) {
									String orderJson = jsonArray.getString(i);
									PrescriptionOrder order = gson.fromJson(
											orderJson, PrescriptionOrder.class);

									if (order != null) {
										tempList.add(order);
									}
								}
										for (PrescriptionOrder order : tempList) {
											if(order != null && order.getStatus() != null){
												// Orders with a null state, or a state outside the
												// current filter, are dropped.
												switch (status) {
												case 0:
													if (order.getStatus().equals(
															"paid")
															|| order.getStatus().equals(
																	"consume")) {
														rows.add(order);
													}
													break;
												case 1:
													if (order.getStatus().equals(
															"prepay"))
														rows.add(order);
													break;
												case 2:
													if (order.getStatus().equals(
															"unpay"))
														rows.add(order);
													break;
												}
											}										
										}
										Collections.sort(rows, mComparator);
							}
							// Sent even when `rows` is empty, so a filter with no matches shows an
							// empty list.
							handler.obtainMessage(1, rows).sendToTarget();
						} else {
							handler.sendEmptyMessage(3);
						}
					} else {
						handler.sendEmptyMessage(3);
					}
					isLoading = false;
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
					isLoading = false;
				}
				super.run();
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton v, boolean isChecked) {
			// The listener also fires for the button being unchecked. Acting only on `isChecked`
			// gives one load per switch.
			if(isChecked){
				switch(v.getId()){
				case R.id.radio0:
					Log.e("按键0被按下", "按键0被按下");
					status = 0;	
					if(!isLoading && accountNo != null){
						rlLoading.setVisibility(View.VISIBLE);
		                new GetOrderListThread().start();
					}
					break;
				case R.id.radio1:
					Log.e("按键1被按下", "按键1被按下");
					status = 1;	
					if(!isLoading && accountNo != null){
						rlLoading.setVisibility(View.VISIBLE);
		                new GetOrderListThread().start();
					}
					break;
				case R.id.radio2:
					Log.e("按键2被按下", "按键2被按下");
					status = 2;	
					if(!isLoading && accountNo != null){
						rlLoading.setVisibility(View.VISIBLE);
		                new GetOrderListThread().start();
					}
					break;
				}
			}
			
		}
		
}
