/*
 * Lists the logged-in patient's activity orders and opens an order's detail screen on tap. Each
 * onResume, including the first, starts a GetOrdersThread unless one is already running, so order
 * statuses reload when the user returns from the detail screen. The thread posts the account
 * number, parses the orders array with Gson and sends the list to handler, which swaps it into
 * orderList on the main thread and clears isLoading. isLoading is the only guard against
 * overlapping loads, and the thread sends a message on every path, including after an error, so
 * the flag is always reset.
 */
package com.brirovik.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirovik.patient.activity.base.BaseListViewAdapter;
import com.brirovik.patient.activity.base.MyCallBack;
import com.brirovik.patient.activity.base.ViewHolder2;
import com.brirovik.model.SalesCouponOrder;
import com.brirovik.patient.config.Config;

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

/**
 * 我的活动订单列表
 */
public class SalesCouponOrderListActivity extends BaseActivity {

	@ViewInject(id = R.id.listview)
	private ListView mListView;
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;

	/**
	 * Shared with the adapter and the click listener; it is cleared and refilled, never replaced.
	 */
	private List<SalesCouponOrder> orderList;
	private BaseListViewAdapter<SalesCouponOrder> mAdapter;
	private String accountNo;
	/**
	 * True from the start of a GetOrdersThread until handler has applied its result; it is read
	 * and written only on the main thread.
	 */
	private boolean isLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sales_coupon_order_list);
		accountNo = getSharedPreferences("data", Context.MODE_PRIVATE).getString("loginname", "");
		orderList = new ArrayList<SalesCouponOrder>();
		mAdapter = new BaseListViewAdapter<SalesCouponOrder>(orderList, R.layout.adapter_sales_coupon_order,
				new MyCallBack<SalesCouponOrder>() {
					@Override
					public void refresh(ViewHolder2 holder, int position) {
						SalesCouponOrder order = orderList.get(position);
						((TextView) holder.getView(R.id.title)).setText(order.getName());
						((TextView) holder.getView(R.id.time_tv)).setText("下单时间: " + order.getOrderDate());
						((TextView) holder.getView(R.id.status_tv)).setText(order.getStatusName());
						((TextView) holder.getView(R.id.amount_tv)).setText("数量: " + order.getQty());
					}
				});
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SalesCouponOrderListActivity.this, SalesCouponOrderDetailActivity.class);
				// Passes the order object itself, so the detail screen receives a copy of this
				// row's data.
				intent.putExtra("salesCouponOrder", orderList.get(position));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从订单详情返回时订单状态可能已变化，重新加载
		if (!isLoading) {
			isLoading = true;
			new GetOrdersThread().start();
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		}
	}

	private class GetOrdersThread extends Thread {
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(Config.WEB_URL + "/gateway/getActivityOrders.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("patientAccountNo", accountNo));
			List<SalesCouponOrder> tempList = new ArrayList<SalesCouponOrder>();
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream is = httpEntity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// Only the first line is read, so the whole JSON reply is expected on one line.
				String line = br.readLine();
				if (line != null) {
					Log.e("收到活动订单列表", line);
					JSONObject object = new JSONObject(line);
					// Any errorCode other than ACK leaves tempList empty, and the list on screen
					// is then cleared.
					if ("ACK".equals(object.optString("errorCode"))) {
						JSONArray jsonArray = object.getJSONArray("orders");
						Gson gson = new Gson();
						for (int i = 0; i < jsonArray.length(); i++) {
							tempList.add(gson.fromJson(jsonArray.getString(i), SalesCouponOrder.class));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent outside the try block so that isLoading is reset even when the request or the
			// parsing fails.
			Message msg = handler.obtainMessage(1, tempList);
			handler.sendMessage(msg);
		}
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				orderList.clear();
				orderList.addAll((List<SalesCouponOrder>) msg.obj);
				mAdapter.notifyDataSetChanged();
				// Cleared only after the new rows are in place, so a resume during loading cannot
				// start a second load.
				isLoading = false;
				break;
			}
		};
	};
}
