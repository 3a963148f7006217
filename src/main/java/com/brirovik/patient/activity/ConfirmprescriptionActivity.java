/*
 * Shows a prescription that arrives as JSON in the Intent, lets the patient confirm it, then
 * fetches the order details and opens the payment screen. onCreate builds the Volley queue, then
 * init looks up the views, fills them from the parsed Confirm and wires the click listeners. The
 * confirm button posts the prescription id through Volley. Any response to that post starts
 * LoadPrescriptionDetailThread, which queries the order off the main thread and hands the raw JSON
 * line to handler. The handler either calls gotoPay, which copies order fields into this activity
 * and starts DrugOrderActivity, or shows the server's error text.
 */
package com.brirovik.patient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.brirovik.model.Confirm;
import com.brirovik.model.Drug;
import com.brirovik.model.Prescription;
import com.brirovik.model.PrescriptionEntity;
import com.brirovik.model.PrescriptionOrder;
import com.brirovik.patient.adapter.DrugAdapter;
import com.brirovik.view.TitleImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 处方确认界面
 */
public class ConfirmprescriptionActivity extends Activity implements View.OnClickListener {

	private TitleImageView titleImageView;
	/**
	 * Raw JSON taken from the "content" extra; it is parsed into confirm, and gotoPay also
	 * requires it to be non-empty.
	 */
	private String content;
	private Confirm confirm;
	/**
	 * Filled once in initData from the parsed prescription items and shown by the list's
	 * DrugAdapter.
	 */
	private List<Drug> drugList = new ArrayList<Drug>();
	private String picturePrescriptionId;// （拍照医嘱单ID）点击跳转到这个页面的时候过来的
	private ListView listview;// 上端listview展示
	private TextView tvAmount_tv;// 数量
	private TextView tvUsage_tv;// 用法
	private TextView tvDosage_tv;// 剂量
	private TextView tvDiagnosis_tv;// 诊断
	/**
	 * Comes from the "fromAccountNo" extra and is sent as patientAccountNo by the detail thread.
	 */
	private String fromAccountNo;// 当前登录用户的账户
	/**
	 * Comes from the "id" extra and is sent as prescriptionId when fetching order details, while
	 * the confirm post uses the prescription id inside confirm instead.
	 */
	private String id;// 处方id

	private List<Drug> mPrescribeList;// 明细列表

	private String totalPrice;// 处方表总金额
	private String deliveryFee;// 订单表的配送费用
	private String status;// 订单表的订单状态
	private String processingCharges;// 订单表的加工费

	private String usage;// 处方表的使用方法
	private String dosage;// 处方表的使用剂量
	private int qty;// 处方表的药品数量
	private String orderNo;// 订单表的订单号
	private String diagnosis;// 处方表的诊断
	private String remark;// 处方表的备注
	private String drugType;// 处方表的药品配送方式
	private int processingWay;// 处方表的加工方式
	private String url;// 处方表的医生签名，目前未用
	/**
	 * Set to true only in gotoPay, when the fetched prescription has at least one item; it decides
	 * whether the payment screen opens.
	 */
	private boolean success;// 网络请求数据成功标识系统 判断
	private String inquiryFee;// 订单表的诊查费
	private Button submit_btn;// 确认处方按钮
	/**
	 * Created in onCreate before init, so onClick can always add requests to it.
	 */
	private RequestQueue requestQueue;// 对应的队列

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		setContentView(R.layout.activity_prescribe_detail);
		requestQueue = Volley.newRequestQueue(this);
		init();
	}

	/*
	 * 初始化
	 */
	private void init() {

		// Views are looked up first because initData writes into the list view and text views;
		// with the order reversed those fields would still be null.
		initView();// 初始化view
		initData();// 初始化数据
		initEvent();
	}

	private void initEvent() {
		submit_btn.setOnClickListener(this);
		titleImageView.setOnClickListener(this);
	}

	/*
	 * 初始化数据
	 */
	private void initData() {
		// 获取保存的json数据
		content = getIntent().getStringExtra("content");
		picturePrescriptionId = getIntent().getStringExtra(
				"picturePrescriptionId");
		Log.e("picturePrescriptionId", picturePrescriptionId + "===");
		Log.e("接受到的确认订单的信息", content);
		fromAccountNo = getIntent().getStringExtra("fromAccountNo");
		id = getIntent().getStringExtra("id");
		Gson gson = new Gson();
		// If Gson returns null here, the else branch shows a busy toast and the list stays empty.
		confirm = gson.fromJson(content, Confirm.class);
		if (confirm != null) {
			// 处方明细
			List<Confirm.PrescriptionBean.ItemsBean> list = confirm.getPrescription().getItems();// 请求下来的集合
			// 下面开始展示listview

			for (int i = 0; i < list.size(); i++) {
				// Each server item is copied field by field into a Drug, the type DrugAdapter
				// displays.
				Confirm.PrescriptionBean.ItemsBean itemsBean = list.get(i);
				Drug drug = new Drug();
				drug.setDosage(itemsBean.getDosage());
				drug.setDrugId(itemsBean.getDrugId());
				drug.setDrugName(itemsBean.getDrugName());
				drug.setItemId(itemsBean.getItemId());
				drug.setOpt(itemsBean.getOpt());
				drug.setQty(itemsBean.getQty());
				drug.setUnit(itemsBean.getUnit());// 药品的单位
				drug.setUsage(itemsBean.getUsage());
				drugList.add(drug);
			}

			listview.setAdapter(new DrugAdapter(this, drugList, false));
			// 赋值

			tvAmount_tv.setText("× " + confirm.getPrescription().getQty() + "剂");
			tvUsage_tv.setText(confirm.getPrescription().getUsage());
			tvDosage_tv.setText(confirm.getPrescription().getDosage());
			tvDiagnosis_tv.setText(confirm.getPrescription().getDiagnosis());
		} else {
			Toast.makeText(this, "系统繁忙", Toast.LENGTH_SHORT).show();
		}
	}

	private void initView() {
		findViewById(R.id.middle_tv).setVisibility(View.GONE);// 隐藏处方
		listview = (ListView) this.findViewById(R.id.listview);
		// 设置数量
		tvAmount_tv = (TextView) this.findViewById(R.id.amount_tv);// 展示X数量

		// 设置用法
		tvUsage_tv = (TextView) this.findViewById(R.id.usage_tv);

		// 设置剂量
		tvDosage_tv = (TextView) this.findViewById(R.id.dosage_tv);

		// 设置诊断
		tvDiagnosis_tv = (TextView) this.findViewById(R.id.diagnosis_tv);

		submit_btn = (Button) this.findViewById(R.id.submit_btn);

		titleImageView = (TitleImageView) this.findViewById(R.id.toback);
		// 下面开始隐藏
		findViewById(R.id.rl_diagnosis).setVisibility(View.GONE);// 诊断陪诊
		// This screen hides the diagnosis and inquiry-fee rows of the shared layout.
		findViewById(R.id.inquiry_fee_rl).setVisibility(View.GONE);// 诊查费
		submit_btn.setText("确认处方");
	}

	/*
	 * 实现按钮的点击事件
	 */
	@Override
	public void onClick(View v) {
		// One listener serves both the confirm button and the back image, told apart by view id.
		if (v.getId() == R.id.submit_btn) {
			// 确认该处方单，进入支付界面
			Log.e("确认处方", "确认处方");
			// The response body is ignored. Any successful reply starts the detail fetch, while a
			// Volley error is only logged and the user sees nothing.
			StringRequest stringRequest = new StringRequest(Request.Method.POST,
					"https://im.clinic.example/gateway/confirmPrescription.action",
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							// 进入支付页面
							Log.e("跳转到支付界面", "跳转到支付界面");
							// The Intent argument is null; the thread only uses the id and the
							// URL.
							new LoadPrescriptionDetailThread(id, null,
									"https://im.clinic.example/gateway/getPatientPrescriptionDetail.action")
									.start();
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e("处方确认错误", error.toString());
						}
					}) {

				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					// The form parameters are built when Volley sends the request, and they read
					// confirm, so confirm must have parsed for this click to work.
					Map<String, String> map = new HashMap<String, String>();
					map.put("patientPrescriptionId", "" + confirm.getPrescription().getPrescriptionId());
					return map;
				}

			};

			requestQueue.add(stringRequest);
		} else if (v.getId()==R.id.toback) {
			finish();
		}
	}

	/*
	 * 访问网络得到明细数据
	 */
	private class LoadPrescriptionDetailThread extends Thread {

		private String url;
		private String prescriptionId;
		private Intent intent;

		public LoadPrescriptionDetailThread(String id, Intent intent, String url) {
			this.prescriptionId = id;
			this.intent = intent;
			this.url = url;
		}

		@Override
		public void run() {
			// This runs on a background thread because HttpClient.execute blocks until the server
			// replies.
			HttpPost httpPost = new HttpPost(url);// 设置url
			// 为请求服务设置需要发送到服务器的数据
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			NameValuePair param1 = new BasicNameValuePair("patientAccountNo",
					fromAccountNo);
			Log.e("patientAccountNo", fromAccountNo);
			NameValuePair param2 = new BasicNameValuePair("prescriptionId",
					prescriptionId);
			Log.e("prescriptionId", prescriptionId);
			// The version value is a fixed string sent with every detail request.
			NameValuePair param3 = new BasicNameValuePair("version", "31");
			Log.e("version", "31");
			params.add(param1);
			params.add(param2);
			params.add(param3);
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);

				HttpClient httpClient = new DefaultHttpClient();

				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				// 获取整个流进行分析，
				InputStream is = httpEntity.getContent();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				// Only the first line of the body is read, so the reply is expected to be
				// single-line JSON.
				String line = br.readLine();
				if (line != null) {

					Log.e("收到明细列表", line);
					JSONObject object = new JSONObject(line);
					// An "ACK" reply that carries a prescriptionOrder with a status sends message
					// 1 with the whole line. An "FAI" reply with errorMsg sends message 2. Any
					// other reply sends nothing.
					if (object != null && object.has("errorCode")
							&& object.getString("errorCode").equals("ACK")
							&& object.has("prescriptionOrder")) {

						object = object.getJSONObject("prescriptionOrder");
						if (object.has("status")) {
							// The value is discarded; only the presence of status decides whether
							// a message is sent.
							object.getString("status");
							Message message = handler.obtainMessage(1);
							message.obj = line;
							message.sendToTarget();
						}
					} else if (object != null && object.has("errorCode")
							&& object.getString("errorCode").equals("FAI")
							&& object.has("errorMsg")) {
						Message message = handler.obtainMessage(2);
						String errorMsg = object.getString("errorMsg");
						message.obj = errorMsg;
						message.sendToTarget();
					}
				}
			} catch (Exception e) {
				// Network and JSON failures are only printed, and no message reaches the handler.
				e.printStackTrace();
			}

			super.run();
		}

	}

	/**
	 * 收到明细数据后跳转到支付界面，或提示错误信息
	 */
	private Handler handler = new Handler() {
		// The handler is built during activity construction on the main thread, so this code runs
		// on the UI thread, where toasts and startActivity are allowed.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				String json = (String) msg.obj;
				gotoPay(json);
				break;
			case 2:
				if (msg.obj != null && msg.obj instanceof String) {
					String errorMsg = (String) msg.obj;
					if (errorMsg != null && errorMsg.length() > 0) {
						Toast.makeText(ConfirmprescriptionActivity.this, errorMsg, Toast.LENGTH_SHORT)
								.show();
					}
				}
				break;
			}
		};
	};

	/**
	 * 进入支付界面
	 */
	protected void gotoPay(String json) {
		Log.e("跳转到支付界面", "跳转到支付界面");
		if (content != null && content.length() > 0) {
			Gson gson = new Gson();
			// The full detail JSON is parsed again, this time into the typed PrescriptionEntity
			// rather than read through JSONObject.
			final PrescriptionEntity pEntity = gson.fromJson(json,
					PrescriptionEntity.class);
			if (pEntity != null && pEntity.getErrorCode() != null
					&& pEntity.getErrorCode().equals("ACK")) {

				PrescriptionOrder order = pEntity.getPrescriptionOrder();
				if (order != null) {
					// The fetched order values are stored in activity fields, which the Intent
					// below reads.
					status = order.getStatus();
					deliveryFee = order.getDeliveryFee();
					inquiryFee = order.getInquiryFee();
					processingCharges = order.getProcessingCharges();
					Prescription p = order.getPrescription();
					orderNo = order.getOrderNo();
					if (p != null) {
						mPrescribeList = p.getItems();
						usage = p.getUsage();
						dosage = p.getDosage();
						processingWay = p.getProcessingWay();
						diagnosis = p.getDiagnosis();
						remark = p.getMemo();
						drugType = p.getDrugType();
						qty = p.getQty();
						totalPrice = p.getTotalPrice();
						url = p.getDoctorSignPic();

						// An order whose prescription has no items leaves success false and leads
						// to the network toast.
						if (mPrescribeList.size() > 0) {
							success = true;
						}
					}
				}
			}
		}
		if (success) {
			// 跳转到支付界面
			Intent intent = new Intent();
			// These extras are the ones the payment screen receives: fees, processing way, order
			// number and delivery type.
			intent.putExtra("totalPrice", totalPrice);
			intent.putExtra("deliveryFee", deliveryFee);
			intent.putExtra("inquiryFee", inquiryFee);
			intent.putExtra("processingWay", processingWay);
			intent.putExtra("processingCharges", processingCharges);
			intent.putExtra("orderNo", orderNo);
			intent.putExtra("drugType", drugType);
			intent.setClass(ConfirmprescriptionActivity.this,
					DrugOrderActivity.class);
			startActivity(intent);
		} else {
			// Shown whenever the parse, the ACK check or the item check did not set success.
			Toast.makeText(ConfirmprescriptionActivity.this, "网络异常",
					Toast.LENGTH_SHORT).show();
		}
	}

}
