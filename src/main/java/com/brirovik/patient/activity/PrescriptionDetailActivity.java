/*
 * Shows one prescription order's drugs, fees, diagnosis and doctor's signature, and lets the
 * patient go on to pay. Data comes either from a JSON `content` extra, which renders at once, or
 * from a server request on `LoadDetailThread` when that extra is missing or has no drugs. Worker
 * threads fill the shared fields first and then post to `handler`, which calls `initView` or sets
 * the signature bitmap on the UI thread. `initView` in turn starts `LoadPicThread` for the
 * signature image.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.model.Drug;
import com.brirovik.model.Prescription;
import com.brirovik.model.PrescriptionEntity;
import com.brirovik.model.PrescriptionOrder;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.adapter.DrugAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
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

public class PrescriptionDetailActivity extends BaseActivity implements
		View.OnTouchListener {

	@ViewInject(id = R.id.submit_btn, click = "click")
	private Button mPayBtn;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;
	@ViewInject(id = R.id.amount_tv)
	private TextView mAmountTV;
	@ViewInject(id = R.id.amount_rl)
	private RelativeLayout mAmountRL;
	@ViewInject(id = R.id.usage_rl)
	private RelativeLayout mUsageRL;
	@ViewInject(id = R.id.usage_tv)
	private TextView mUsageTV;
	@ViewInject(id = R.id.dosage_tv)
	private TextView mDosageTV;
	@ViewInject(id = R.id.dosage_rl)
	private RelativeLayout mDosageRL;
	@ViewInject(id = R.id.diagnosis_tv)
	private TextView mDiagnosisTV;
	@ViewInject(id = R.id.inquiry_fee_tv)
	private TextView mInquiryFeeTV;
	@ViewInject(id = R.id.remarks_tv)
	private TextView mRemarksTV;
	@ViewInject(id = R.id.buy_btn)
	private ImageView signIV;
	@ViewInject(id = R.id.middle_tv)
	private TextView middleTv;
	private List<Drug> mPrescribeList;
	private DrugAdapter mDrugAdapter;
	/**
	 * Filled from the order and its prescription by `onCreate` or `LoadDetailThread`, then read by
	 * `initView` and by `click` when it passes values on to the payment screen.
	 */
	private String prescriptionId,picturePrescriptionId, accountNo, usage, dosage,diagnosis, deliveryFee, inquiryFee, totalPrice, remark, drugType, status, url, processingCharges, content;
	private Boolean allShow = false;
	private String orderNo = null;
	private int qty;
	private int processingWay;
	private Bitmap bitmap;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_detail);
		intent = getIntent();
		mPrescribeList = new ArrayList<Drug>();
		prescriptionId = intent.getStringExtra("patientPrescriptionId");
		accountNo = intent.getStringExtra("patientAccountNo");
		drugType = intent.getStringExtra("drugType");
		// Chooses whether `middleTv` is hidden in `initView`.
		allShow = intent.getBooleanExtra("allShow", false);
		picturePrescriptionId = getIntent().getStringExtra("picturePrescriptionId");
		content = intent.getStringExtra("content");
		boolean success = false;
		// Data passed in is used only if `errorCode` is "ACK", the order and prescription exist,
		// and at least one drug was copied. Otherwise the activity falls back to the network load.
		if(content != null && content.length() > 0){
			Gson gson = new Gson();
			PrescriptionEntity pEntity = gson.fromJson(content, PrescriptionEntity.class);
			if(pEntity != null && pEntity.getErrorCode() != null && pEntity.getErrorCode().equals("ACK")){
				PrescriptionOrder order = pEntity.getPrescriptionOrder();
				if(order != null){					
					this.status = order.getStatus();
					deliveryFee = order.getDeliveryFee();
					inquiryFee = order.getInquiryFee();
					orderNo = order.getOrderNo();
					processingCharges = order.getProcessingCharges();
					Prescription p = order.getPrescription();
					if (p != null) {
						// With no `picturePrescriptionId`, only the first three items are copied:
						// the `i <= 2` check allows indexes 0, 1 and 2. A list of 5 shows 3, and a
						// list of 2 shows 2. With an id, the whole item list is shown.
						if(TextUtils.isEmpty(picturePrescriptionId)){
							Log.e("显示3个","显示3个");
							for (int i = 0; i < p.getItems().size() && i <= 2; i++) {
								mPrescribeList
										.add(p.getItems().get(i));
							}
						}else{
							mPrescribeList = p.getItems();
						}						
						usage = p.getUsage();
						dosage = p.getDosage();
						processingWay = p.getProcessingWay();
						diagnosis = p.getDiagnosis();
						remark = p.getMemo();
						// Replaces the `drugType` extra read above with the prescription's own
						// value.
						drugType = p.getDrugType();
						qty = p.getQty();
						totalPrice = p.getTotalPrice();
						url = p.getDoctorSignPic();
						if(mPrescribeList.size() > 0){
							success = true;
						}
					}
				}
			}
		}
		if(success){
			initView();
		}else{
			// If there is no usable content and no `prescriptionId`, nothing loads and the screen
			// stays unpopulated.
			if(prescriptionId != null && prescriptionId.length() > 0){
				new LoadDetailThread().start();
			}
		}
		}
	/**
	 * Must run on the UI thread after the data fields are filled. Both callers ensure this:
	 * `onCreate` directly, or message 2 from `LoadDetailThread`.
	 */
	private void initView() {
		// `url` is a path appended to the image host in `LoadPicThread`. An empty path skips the
		// fetch.
		if(url != null && url.length() > 0){
			new LoadPicThread().start();
		}
		if (mPrescribeList != null && drugType != null) {
			mDrugAdapter = new DrugAdapter(this, mPrescribeList, drugType.equals("ZCY"));
			mListViewPrescribe.setAdapter(mDrugAdapter);
		}
		// For "ZCY" the amount and dosage rows are hidden and usage gets fixed text. Otherwise the
		// amount shows `qty` followed by a unit suffix.
		if(drugType != null && drugType.equals("ZCY")){
			mAmountRL.setVisibility(View.GONE);
			mUsageTV.setText("详见说明书");			
			mDosageRL.setVisibility(View.GONE);
		}else{
			mAmountTV.setText(qty + "付");
			mUsageTV.setText(usage);
			mDosageTV.setText(dosage);
		}
		mDiagnosisTV.setText(diagnosis);
		mInquiryFeeTV.setText(inquiryFee + "元");
		mRemarksTV.setText(remark);
		mListViewPrescribe.setOnTouchListener(this);
		mListViewPrescribe.setVerticalScrollBarEnabled(false);
		// A null or "unpay" state relabels and restyles the pay button. `click` checks the same
		// condition, so the button also does nothing.
		if (status == null || status.equals("unpay")) {
			mPayBtn.setText("订单已过期");
			mPayBtn.setBackgroundResource(R.drawable.umeng_update_button_cancel_bg_normal);
		}
		if (allShow) {
			middleTv.setVisibility(View.GONE);
		} else {
			middleTv.setVisibility(View.VISIBLE);
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.submit_btn:
			if (status == null || status.equals("unpay")) {
				return;
			}
			// Adds the fees to the intent that started this screen, so its prescription id,
			// account and other extras also reach `DrugOrderActivity`.
			intent.putExtra("totalPrice", totalPrice);
			intent.putExtra("deliveryFee", deliveryFee);
			intent.putExtra("inquiryFee", inquiryFee);
			intent.putExtra("processingWay", processingWay);
			intent.putExtra("processingCharges", processingCharges);
			intent.putExtra("orderNo", orderNo);
			intent.putExtra("drugType", drugType);
			intent.setClass(this, DrugOrderActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Fills the shared fields on a worker thread and sends message 2 only after every field is
	 * set, so `initView` never sees a partial order.
	 */
	private class LoadDetailThread extends Thread {
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost("https://im.clinic.example/gateway/getPatientPrescriptionDetail.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("patientAccountNo", accountNo));
			Log.e("patientAccountNo", accountNo);
			params.add(new BasicNameValuePair("prescriptionId", prescriptionId));
			Log.e("prescriptionId", prescriptionId);
			// Fixed parameter sent with every detail request.
			params.add(new BasicNameValuePair("version", "31"));
			Log.e("version", "31");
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
				// Reads only the first line of the reply, so the server's JSON must arrive on one
				// line.
				String json = bufferedReader.readLine();
				if (json != null) {
					Log.e("收到明细列表", json);
					Gson gson = new Gson();
					PrescriptionEntity pEntity = gson.fromJson(json, PrescriptionEntity.class);
					if(pEntity != null && pEntity.getErrorCode() != null && pEntity.getErrorCode().equals("ACK")){
						PrescriptionOrder order = pEntity.getPrescriptionOrder();
						if(order != null){							
							status = order.getStatus();
							deliveryFee = order.getDeliveryFee();
							inquiryFee = order.getInquiryFee();
							orderNo = order.getOrderNo();
							processingCharges = order.getProcessingCharges();
							Prescription p = order.getPrescription();
							if (p != null) {
								mPrescribeList = p.getItems();
								usage = p.getUsage();
								dosage = p.getDosage();
								diagnosis = p.getDiagnosis();
								processingWay = p.getProcessingWay();
								remark = p.getMemo();
								drugType = p.getDrugType();
								qty = p.getQty();
								totalPrice = p.getTotalPrice();
								url = p.getDoctorSignPic();
								handler.sendEmptyMessage(2);
							}
						}
						
					}else if(pEntity != null && pEntity.getErrorCode() != null && pEntity.getErrorCode().equals("FAI")){
						Message msg = handler.obtainMessage(3);
						msg.obj = pEntity.getErrorMsg();
						msg.sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with request code 27 and OK is forwarded unchanged to this activity's caller,
		// and this screen closes.
		if(requestCode == 27 && resultCode == RESULT_OK){
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				signIV.setImageBitmap(bitmap);
				break;
			case 2:
				initView();
				break;
			case 3:
				// A toast appears only for a non-empty string. A missing message shows nothing.
				if(msg.obj != null && msg.obj instanceof String){
					String errorMessage = (String) msg.obj;
					if(errorMessage != null && errorMessage.length() > 0){
						Toast.makeText(PrescriptionDetailActivity.this, errorMessage, Toast.LENGTH_SHORT).show();						
					}
				}				
				break;
			}
		};
	};

	private class LoadPicThread extends Thread {
		@Override
		public void run() {
			try {
				// `bitmap` is written here and read by message 1. The message is sent only after a
				// successful decode, so the view never gets a null image.
				InputStream is = new URL("https://image.clinic.example" + url).openStream();
				bitmap = BitmapFactory.decodeStream(is);
				if (bitmap != null) {
					handler.sendEmptyMessage(1);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consuming move events stops the list from scrolling. Together with the hidden scrollbar,
		// this keeps the list fixed while taps still reach it.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {

			return true;
		}
		return false;
	}

}
