/*
 * Shows one paid prescription order: the drug list, diagnosis, fee breakdown, delivery contact and
 * tracking details. The data comes from a JSON string passed in the launching Intent. When that
 * string yields no drugs, it comes instead from a POST made on a LoadDetailThread. Both paths
 * parse the same PrescriptionEntity shape and copy order and prescription values into the
 * activity's string fields. initView then reads only those fields to fill the views, and the
 * background path hands off through handler so initView always runs on the main thread after the
 * fields are written.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.brirovik.patient.adapter.DrugAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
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

/**
 * Acts as its own touch listener, used only for the drug ListView registered in initView.
 */
public class PaidPrescriptionDetailActivity extends BaseActivity implements View.OnTouchListener{

	@ViewInject(id = R.id.diagnosis_tv)
	private TextView mDiagnosisTV;
	@ViewInject(id = R.id.amount_tv)
	private TextView mAmountTV;
	@ViewInject(id = R.id.usage_tv)
	private TextView mUsageTV;
	@ViewInject(id = R.id.dosage_tv)
	private TextView mDosageTV;
	@ViewInject(id = R.id.inquiry_fee_paid_tv)
	private TextView mInquiryFeeTV;
	@ViewInject(id = R.id.remarks_tv)
	private TextView mRemarksTV;
	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;
	@ViewInject(id = R.id.p_total_tv)
	private TextView mPriceTV;
	@ViewInject(id = R.id.p_process_fee_tv)
	private TextView mProcessFeeTV;
	@ViewInject(id = R.id.p_coupon_tv)
	private TextView mCouponTV;
	@ViewInject(id = R.id.p_delivety_fee_tv)
	private TextView mDelivetyTV;	
	@ViewInject(id = R.id.p_real_pay_tv)
	private TextView mRealPayTV;
	@ViewInject(id = R.id.p_total_text_tv)
	private TextView mTotalTextTV;//总计, 优惠
	//拿药地 
	@ViewInject(id = R.id.contact_name_tv)
	private TextView mContactNameTV;
	@ViewInject(id = R.id.mobile_tv)
	private TextView mMobileTV;
	@ViewInject(id = R.id.address_tv)
	private TextView mAddressTV;
	@ViewInject(id = R.id.tracking_number_tv)
	private TextView mTrackNumberTV;
	@ViewInject(id = R.id.post_invoice_tv)
	private TextView mPostInvoiceTV;//是否申请发票
	@ViewInject(id = R.id.c_remarks_tv)
	private TextView mCustomRemarksTV;//订单备注
	@ViewInject(id = R.id.inquiry_fee_rl)
	private RelativeLayout mInquiryRL;
	@ViewInject(id = R.id.usage_rl)
	private RelativeLayout mUsageRL;
	@ViewInject(id = R.id.dosage_rl)
	private RelativeLayout mDosageRL;
	@ViewInject(id = R.id.amount_rl)
	private RelativeLayout mAmountRL;
	
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv; // goBack

	@ViewInject(click = "click", id = R.id.consult_service)
	private Button mConsultBtn;

	@ViewInject(click = "click", id = R.id.submit_btn)
	private Button mPayBtn;
	@ViewInject(id = R.id.buy_btn)
	private ImageView signIV;

	/**
	 * Holds the launching Intent at first; click later overwrites it with the Intent that opens
	 * the chat screen.
	 */
	private Intent intent;

	private DrugAdapter mDrugAdapter;
	private List<Drug> mPrescribeList;
	/**
	 * Money and order values are kept as the raw strings from the server; initView replaces null
	 * or empty money values with "0" in place before using them.
	 */
	private String deliveryFee; //配送费
	private String inquiryFee;//问诊费
	private String processingCharges;//加工费
	private String couponPrice;//优惠费
	private String price;//处方总价
	private String realPay;//实付
	private String contactName;
	private String contactMobile;
	private String orderAddress;
	private String expressNumber;
	private String expressCompany;
	private String needInvoice;
	private String customRemarks;
	private String usage;
	private String dosage;
	private String diagnosis;
	private String remark;
	private String totalText;
	private String drugType;
	/**
	 * Shown with the "付" suffix only when drugType is not "ZCY".
	 */
	private int qty;
	private String accountNo;
	private String patientPrescriptionId;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescription_paid_detail);
		
		intent = getIntent();
		
		mPrescribeList = new ArrayList<Drug>();
		// prescriptionId and content are declared further down, but are set here before any use by
		// initView or LoadDetailThread.
		prescriptionId = intent.getStringExtra("patientPrescriptionId");
		accountNo = intent.getStringExtra("patientAccountNo");
		content = intent.getStringExtra("content");
		boolean hasDrugs = false;
		
		// The passed JSON is used only when it is non-empty, parses, and carries errorCode "ACK"
		// together with an order.
		if(content != null && content.length() > 0) {
			Gson gson = new Gson();
			PrescriptionEntity pEntity = gson.fromJson(content, PrescriptionEntity.class);
			if(pEntity != null && pEntity.getErrorCode() != null && pEntity.getErrorCode().equals("ACK")
					&& pEntity.getPrescriptionOrder() != null) {
				PrescriptionOrder order = pEntity.getPrescriptionOrder();
				deliveryFee = order.getDeliveryFee();
				processingCharges = order.getProcessingCharges();
				contactName = order.getContactName();
				contactMobile = order.getContactMobile();
				orderAddress = order.getOrderAddress();
				processingCharges = order.getProcessingCharges();
				deliveryFee = order.getDeliveryFee();
				inquiryFee = order.getInquiryFee();
				couponPrice = order.getCouponPrice();
				realPay = order.getRealPaidPrice();
				contactName = order.getContactName();
				contactMobile = order.getContactMobile();
				orderAddress = order.getOrderAddress();
				expressNumber = order.getExpressNo();
				expressCompany = order.getExpressCompany();
				needInvoice = order.getNeedInvoice();
				customRemarks = order.getMemo();
				if(order != null) {
					Prescription p = order.getPrescription();
					if(p != null) {
						mPrescribeList = p.getItems();
						price = p.getTotalPrice();
						usage = p.getUsage();
						dosage = p.getDosage();
						diagnosis = p.getDiagnosis();
						remark = p.getMemo();
						drugType = p.getDrugType();
						qty = p.getQty();
						
						// hasDrugs decides the path: an order whose item list is null or empty
						// still triggers a network load.
						if(mPrescribeList != null && mPrescribeList.size() > 0) {
							hasDrugs = true;
						}
					}
				}
			}
		}
		
		
		if(hasDrugs) {
			initView();
		} else {
			// With no drugs and no prescription id, nothing is loaded and the views keep their
			// layout contents.
			if(prescriptionId!= null && prescriptionId.length() > 0) {
				new LoadDetailThread().start();
			}
		}
		
	}
	
	/**
	 * Fills every view from the fields, so it must run on the main thread after the fields are
	 * set. The money fields are normalised to "0" in place, so a later call sees "0" rather than
	 * null.
	 */
	private void initView() {
		mInquiryRL.setVisibility(View.GONE);
		
		if (mPrescribeList != null && drugType != null) {
			// The adapter is built only when both the list and drugType are present; its last
			// argument is true for drugType "ZCY".
			mDrugAdapter = new DrugAdapter(this, mPrescribeList, drugType.equals("ZCY"));
			mListViewPrescribe.setAdapter(mDrugAdapter);
		}
		
		// For "ZCY" the amount and dosage rows are hidden and usage shows fixed text; any other or
		// null type shows qty, usage and dosage.
		if(drugType != null && drugType.equals("ZCY")) {
			mAmountRL.setVisibility(View.GONE); 
			mUsageTV.setText("详见说明书");
			mDosageRL.setVisibility(View.GONE);
		} else {
			mAmountTV.setText(qty + "付");
			mUsageTV.setText(usage);
			mDosageTV.setText(dosage );
		}
		
		mDiagnosisTV.setText(diagnosis);
		mInquiryFeeTV.setText("￥" + inquiryFee);
		mRemarksTV.setText(remark);
		
		mListViewPrescribe.setOnTouchListener(this);
		mListViewPrescribe.setVerticalScrollBarEnabled(false);
		
		// From here on each money value falls back to "0", because the BigDecimal and parseDouble
		// calls below need numeric strings.
		if(price == null || price.length() == 0) {
			price = "0";
		}
		mPriceTV.setText("￥" + price);
		
		if(processingCharges == null || processingCharges.length() == 0) {
			processingCharges = "0";
		}
		mProcessFeeTV.setText("￥" + processingCharges);
		
		if(deliveryFee == null || deliveryFee.length() == 0) {
			deliveryFee = "0";
		}
		mDelivetyTV.setText("￥" + deliveryFee);
		
		if(couponPrice == null || couponPrice.length() == 0) {
			couponPrice = "0";
		}
		mCouponTV.setText("￥" + couponPrice);
		
		if(inquiryFee == null || inquiryFee.length() == 0) {
			inquiryFee = "0";
		}
		if(realPay == null || realPay.length() == 0) {
			realPay = "0";
		}
		
		// The total is price plus inquiry, processing and delivery fees, summed in BigDecimal and
		// printed without exponent notation. For example, "30.5", "10", "5" and "8" give "总计
		// ￥53.5". The coupon is only shown next to it, not subtracted.
		mTotalTextTV.setText("总计 ￥" +new BigDecimal(price)
										.add(new BigDecimal(inquiryFee))
										.add(new BigDecimal(processingCharges))
										.add(new BigDecimal(deliveryFee))
										.toPlainString()
										+ ",优惠 ￥" + couponPrice);
		// The paid amount is the server's value, not derived from the total; for example, "48" is
		// formatted as "实付 ￥48.00".
		mRealPayTV.setText("实付 ￥" + String.format("%.2f", Double.parseDouble(realPay)));
		
		mContactNameTV.setText(contactName);
		mMobileTV.setText(contactMobile);
		mAddressTV.setText(orderAddress);
		
		// The tracking line is set only when an express number exists; a null company prints as
		// "null" before the label.
		if(expressNumber != null && expressNumber.length() > 0) {
			mTrackNumberTV.setText(expressCompany + "单号：" + expressNumber);
		}
		
		// "N" and "Y" map to "否" and "是"; any other value, including null, clears the text.
		if(needInvoice != null && needInvoice.equals("N")) {
			mPostInvoiceTV.setText("否");
		} else if(needInvoice != null && needInvoice.equals("Y")) {
			mPostInvoiceTV.setText("是");
		} else {
			mPostInvoiceTV.setText("");
		}
		
		if(customRemarks != null) {
			mCustomRemarksTV.setText(customRemarks);
		}
	}

	/**
	 * Bound through the click attribute of the ViewInject annotations; ids without a case fall
	 * through doing nothing.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback: // 返回
			finish();
			break;
		case R.id.consult_service:
			intent = new Intent();
			intent.setClass(PaidPrescriptionDetailActivity.this, ChatActivity.class);
			intent.putExtra("userId", "renxinteam");
			startActivity(intent);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK result for request code 27 is passed back to this activity's caller, and the
		// screen closes; every other result is ignored.
		if (requestCode == 27 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	private String content;
	private String prescriptionId;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes only move events, so dragging on the drug list does not scroll it, while taps
		// and other actions still reach the list.
		return (event.getAction() == MotionEvent.ACTION_MOVE);
	}
	
	/**
	 * Runs the network load off the main thread, writes the shared fields directly, then posts to
	 * handler; views must not be touched here.
	 */
	private class LoadDetailThread extends Thread {
		
		@Override
		public void run() {
			
			// Sends the account number, prescription id and a fixed version value as a UTF-8 form
			// body.
			final HttpPost httpPost = new HttpPost("https://im.clinic-gateway.example/gateway/getPatientPrescriptionDetail.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("patientAccountNo", accountNo));
			Log.e("patientAccountNo", accountNo);
			params.add(new BasicNameValuePair("prescriptionId", prescriptionId));
			Log.e("prescriptionId", prescriptionId);
			params.add(new BasicNameValuePair("version", "31"));
			Log.e("version", "31");
			UrlEncodedFormEntity formEntiry;
			try {
				formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				
				// Only the first line of the response is read, so the JSON reply is expected on a
				// single line.
				String json = br.readLine();
				
				if(json != null) {
					Log.e("收到明细列表", json);
					Gson gson = new Gson();
					PrescriptionEntity pEntity = gson.fromJson(json, PrescriptionEntity.class);
					// "ACK" fills the fields, and "FAI" posts the server's error text. Any other
					// code, or a null entity, leaves the screen unchanged.
					if(pEntity != null && pEntity.getErrorCode() != null && pEntity.getErrorCode().equals("ACK")) {
						PrescriptionOrder order = pEntity.getPrescriptionOrder();
						deliveryFee = order.getDeliveryFee();
						inquiryFee = order.getInquiryFee();
						
						processingCharges = order.getProcessingCharges();
						contactName = order.getContactName();
						contactMobile = order.getContactMobile();
						orderAddress = order.getOrderAddress();
						
						processingCharges = order.getProcessingCharges();
						deliveryFee = order.getDeliveryFee();
						couponPrice = order.getCouponPrice();
						realPay = order.getRealPaidPrice();
						contactName = order.getContactName();
						contactMobile = order.getContactMobile();
						orderAddress = order.getOrderAddress();
						expressNumber = order.getExpressNo();
						expressCompany = order.getExpressCompany();
						needInvoice = order.getNeedInvoice();
						customRemarks = order.getMemo();
						if(order != null) {
							Prescription p = order.getPrescription();
							
							if(p != null) {
								mPrescribeList = p.getItems();
								price = p.getTotalPrice();
								usage = p.getUsage();
								dosage = p.getDosage();
								diagnosis = p.getDiagnosis();
								remark = p.getMemo();
								drugType = p.getDrugType();
								qty = p.getQty();
								
								// Message 2 is sent only when the order carries a prescription;
								// otherwise the fields are updated but never displayed.
								handler.sendEmptyMessage(2);
							}
						}
					} else if(pEntity != null && pEntity.getErrorCode() != null && pEntity.getErrorCode().equals("FAI")) {
						Message msg = handler.obtainMessage(3); // Error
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
	
	/**
	 * Created during construction on the main thread, so its messages run on the main looper where
	 * views may be updated; 2 means the data is loaded, 3 means the server reported an error.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				initView();
				break;
			
			case 3:
				// A toast appears only for a non-empty String; a missing error message shows
				// nothing.
				if(msg.obj != null && msg.obj instanceof String) {
					String errorMessage = (String) msg.obj;
					if(errorMessage != null && errorMessage.length() > 0) {
						Toast.makeText(PaidPrescriptionDetailActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		};
	};
}
