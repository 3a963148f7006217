/*
 * Displays one registration order passed as the "order" extra and offers paying or cancelling it
 * depending on its status. onCreate fills the views from the Order and its first OrderItem and
 * sets button visibility from the status. click either opens MyPayActivity or, after a
 * confirmation dialog, starts CancelOrderThread. That thread posts the cancellation and reports
 * through the handler, which shows a success dialog that sets RESULT_OK and closes the screen, or
 * a toast on failure.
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
import android.widget.TextView;
import android.widget.Toast;

import com.brirovik.model.Order;
import com.brirovik.model.OrderItem;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.NetworkUtil;
import com.brirovik.view.DialogSelect;
import com.brirovik.view.DialogSelect_Update;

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
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class AppointDetailActivity extends BaseActivity {
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;

	@ViewInject(id = R.id.order_status)
	private TextView statusTV;

	@ViewInject(id = R.id.order_no)
	private TextView orderNoTV;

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

	@ViewInject(id = R.id.times)
	private TextView timesTV;

	@ViewInject(id = R.id.status)
	private TextView secretStatusTV;

	@ViewInject(id = R.id.secret)
	private TextView secretTV;

	@ViewInject(id = R.id.order_number)
	private TextView appointmentNoTV;

	@ViewInject(id = R.id.outpatient)
	private TextView outpatientTV;

	@ViewInject(id = R.id.mobile)
	private TextView mobileTV;

	@ViewInject(id = R.id.order_date)
	private TextView orderDateTV;

	@ViewInject(id = R.id.submit_btn, click = "click")
	private Button payBtn;

	@ViewInject(id = R.id.cancel_btn, click = "click")
	private Button cancelBtn;

	private SharedPreferences sp;
	private String accountNo;
	private Order order;
	/**
	 * Copied from order in onCreate; null when no order extra arrived, which makes the cancel
	 * button just close the screen.
	 */
	private String orderNo;
	/**
	 * Drives both button visibility in onCreate and which statuses may be cancelled in click.
	 */
	private String orderStatus;

	/**
	 * Both dialogs are kept in fields so the click listeners built inside them can dismiss them.
	 */
	private DialogSelect selectDialog;
	private DialogSelect_Update dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉窗口标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_appointment_detail);

		order = (Order) getIntent().getSerializableExtra("order");
		if (order != null) {

			orderNo = order.getOrderNo();
			if (order.getDoctorName() != null) {
				doctorNameTV.setText(order.getDoctorName() + "教授");
			}

			if (order.getHospitalName() != null) {
				hospitalTV.setText(order.getHospitalName());
			}

			if (order.getAddress() != null) {
				addressTV.setText(order.getAddress());
			}

			// 时间文字
			String time = order.getWorkTime() + " " + order.getWeekdayName()
					+ " " + order.getAmpmName();
			if (time != null) {
				timeTV.setText(time);
			}

			if (order.getPrice() != null) {
				priceTV.setText("￥" + order.getPrice() + "元");
			}

			if (order.getOrderNo() != null) {
				orderNoTV.setText(order.getOrderNo());
			}

			if (order.getStatusName() != null) {
				statusTV.setText(order.getStatusName());
			}

			if (order.getFullName() != null) {
				outpatientTV.setText(order.getFullName());
			}

			if (order.getMobile() != null) {
				mobileTV.setText(order.getMobile());
			}

			if (order.getOrderDate() != null) {
				orderDateTV.setText(order.getOrderDate());
			}

			// "1" shows first visit and "0" follow-up, matching the firstVisit value
			// AppointActivity submits; any other value leaves the view as laid out.
			if (order.getFirstVisit() != null) {
				if (order.getFirstVisit().equals("1")) {
					timesTV.setText("初诊");
				} else if (order.getFirstVisit().equals("0")) {
					timesTV.setText("复诊");
				}
			}

			// A missing or empty appointment number shows a pending-assignment text; e.g. "12" is
			// shown as "12号".
			if (order.getAppointmentNo() != null
					&& !order.getAppointmentNo().equals("")) {
				appointmentNoTV.setText(order.getAppointmentNo() + "号");
			} else {
				appointmentNoTV.setText("待系统分配");
			}

			// Only the first order item is shown; its number and status fill the secret fields.
			if (order.getOrderItems() != null && order.getOrderItems().size() > 0) {
				OrderItem item = order.getOrderItems().get(0);
				if (item != null) {

					if (item.getItemNo() != null) {
						secretTV.setText(item.getItemNo());
					}
					if (item.getItemStatusName() != null) {
						secretStatusTV.setText(item.getItemStatusName());
					}

				}
			}

			orderStatus = order.getStatus();
			// Statuses other than paid, prepay and consume keep the layout's default button
			// visibility.
			if (orderStatus != null) {
				// 已支付
				if (orderStatus.equals("paid")) {
					payBtn.setVisibility(View.GONE);
					cancelBtn.setVisibility(View.VISIBLE);

				} else if (orderStatus.equals("prepay")) {
					// 未支付
					payBtn.setVisibility(View.VISIBLE);
					cancelBtn.setVisibility(View.VISIBLE);
				} else if(orderStatus.equals("consume")){
					// 已完成，支付和取消按钮均消除
					payBtn.setVisibility(View.GONE);
					cancelBtn.setVisibility(View.GONE);
				}

			}

		}

		// accountNo is only needed by CancelOrderThread, which sends it with the order number.
		sp = this.getSharedPreferences("data", MODE_PRIVATE);
		// 获取登录用户的accountNo
		accountNo = sp.getString("loginname", "");

	}

	// 点击事件
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;

		case R.id.submit_btn:
			// Only the order number and type are passed to MyPayActivity here, with no content
			// extra.
			if (order != null && order.getOrderNo() != null) {
				Intent intent = new Intent();
				intent.setClass(this, MyPayActivity.class);
				intent.putExtra("orderNo", order.getOrderNo());
				intent.putExtra("orderType", "guahao");
				startActivity(intent);
			}
			break;

		case R.id.cancel_btn:
			// Without an order number or status there is nothing to cancel, so the screen closes.
			if (orderNo == null | orderStatus == null) {
				finish();
				return;
			}
			// Network availability is checked before the confirm dialog appears; a status other
			// than paid or prepay does nothing.
			if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
				if (orderStatus.equals("paid") || orderStatus.equals("prepay")) {
					selectDialog = new DialogSelect(
							AppointDetailActivity.this, "确定要取消该订单吗?", "提示",
							null, null, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									switch (v.getId()) {
									case R.id.btn_true:
										// The dialog is dismissed first; the request then runs off
										// the main thread and reports through handler.
										selectDialog.dismiss();
										// 发送取消订单请求
										new CancelOrderThread().start();
										break;

									case R.id.btn_false:
										selectDialog.dismiss();
										break;
									}

								}
							});
					selectDialog.show();
				}
			} else {
				Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();

			}
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Runs on the main thread: 1 shows a success dialog whose button sets RESULT_OK for the
	 * opening screen and finishes, 2 shows a generic failure toast, 3 shows the server's message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			// 取消成功
			case 1:
				dialog = new DialogSelect_Update(AppointDetailActivity.this,
						"订单取消成功！", "提示", "确定", new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								dialog.dismiss();

								setResult(RESULT_OK);

								finish();

							}
						});
				dialog.show();

				break;

			// 取消失败
			case 2:
				Toast.makeText(AppointDetailActivity.this, "订单取消失败",
						Toast.LENGTH_SHORT).show();

				break;

			case 3:
				String message = (String) msg.obj;
				Toast.makeText(AppointDetailActivity.this, message,
						Toast.LENGTH_SHORT).show();

				break;

			}
		}
	};

	// 取消订单
	private class CancelOrderThread extends Thread {

		/**
		 * Posts orderNo and fromAccountNo as UTF-8 form data and parses only the first response
		 * line.
		 */
		public void run() {

			HttpPost httpPost;
			httpPost = new HttpPost(
					"https://im.patient-service.example/gateway/cancelOrder.action");
			List<NameValuePair> paramss = new ArrayList<NameValuePair>();
			paramss.add(new BasicNameValuePair("orderNo", orderNo));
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
					Log.e("收到取消订单返回值", line1);
					JSONObject jsonObject = new JSONObject(line1);
					// ACK posts 1, FAI with a non-empty message posts 3, any other code or a
					// missing line posts 2; FAI with an empty message shows nothing, and
					// exceptions, including a missing errorCode key, are only printed.
					if (jsonObject != null
							&& jsonObject.getString("errorCode") != null
							&& jsonObject.getString("errorCode").equals("ACK")) {

						handler.sendEmptyMessage(1);

					} else if (jsonObject != null
							&& jsonObject.getString("errorCode") != null
							&& jsonObject.getString("errorCode").equals("FAI")) {
						String message = jsonObject.getString("message");
						if (message != null && !message.equals("")) {
							Message msg = handler.obtainMessage(3);
							msg.obj = message;
							msg.sendToTarget();
						}
					} else {
						handler.sendEmptyMessage(2);
					}

				} else {
					handler.sendEmptyMessage(2);
				}

			} catch (Exception e) {
				e.printStackTrace();

			}

			super.run();
		}
	}

}
