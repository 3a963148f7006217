/*
 * Builds the checkout screen for a prescription order. It reads the order number and the fee
 * strings from the launching Intent, shows each fee, and rebuilds the total with BigDecimal
 * whenever the boiling choice or the address changes. A background thread fetches the patient's
 * addresses and posts the default one to the handler, which stores it in mAddress on the main
 * thread. Address and memo edits come back from AddressActivity and EditActivity through
 * onActivityResult under request codes 1 and 2. Buying is allowed only once mAddress is set; a
 * second thread then posts the choices and, on an ACK reply, opens MyPayActivity.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.brirovik.model.Address;
import com.brirovik.model.AddressList;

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
import org.json.JSONObject;

/**
 * Every total built here is the drug price plus the inquiry fee, plus deliveryFee while isDelivery
 * is true, plus processingCharges while jianyao is "0" and the charge is present. Each handler
 * that changes one of these inputs rebuilds the whole string from the fields rather than adjusting
 * the shown total.
 */
public class DrugOrderActivity extends BaseActivity {
	// 用于显示地址，返回地址或门诊自取。
	@ViewInject(id=R.id.address_rl,click="click")
	private RelativeLayout addressRL;	
	// 返回按钮
	@ViewInject(id=R.id.toback,click="click")
	private ImageView backIV;
	// 门诊自取时显示的地址图标
	@ViewInject(id=R.id.address_iv)
	private ImageView mailAddressIV;
	// 快递时显示的姓名和电话
	@ViewInject(id=R.id.mail_address_tv)
	private TextView addressContactTV;
	// 快递时显示的详细地址信息
	@ViewInject(id=R.id.address_info)
	private TextView addressInfoTV;
	// 中药的加工文字显示，如代加工
	@ViewInject(id=R.id.price_hint)
	private TextView processFeeHintTV;
	/**
	 * Label beside boilFeeTV; initView replaces its text when processingWay is non-zero.
	 */
	@ViewInject(id=R.id.boil_fee_hint_tv)
	private TextView boilFeeHintTV;
	// 代付煎药
	@ViewInject(id=R.id.boil_pay_rl,click="click")
	private RelativeLayout boilPayRL;
	/**
	 * initView and click toggle this mark together with boilNoNeedIV and boilSelfIV to show which
	 * boiling row is chosen.
	 */
	@ViewInject(id=R.id.icon_boil_pay)
	private ImageView boilPayIV;
	// 不需要煎药
	@ViewInject(id=R.id.boil_no_need,click="click")
	private RelativeLayout boilNoNeedRL;
	@ViewInject(id=R.id.icon_no_need)
	private ImageView boilNoNeedIV;
	// 自己煎药
	@ViewInject(id=R.id.boil_self_rl,click="click")
	private RelativeLayout boilSelfRL;
	@ViewInject(id=R.id.icon_boil_self)
	private ImageView boilSelfIV;
	// 需要的中药加工方式
	@ViewInject(id=R.id.need_process_tv)
	private TextView needProcessTV;
	// 备注
	@ViewInject(id=R.id.comment_tv,click="click")
	private TextView commentTV;
	// 加工费显示
	@ViewInject(id=R.id.boil_fee_tv)
	private TextView boilFeeTV;
	// 是否开具发票开关
	@ViewInject(id=R.id.toggle_btn)
	private ToggleButton mToggleBtn;
	// 问诊费
	@ViewInject(id=R.id.inquiry_fee_tv)
	private TextView inquiryFeeTV;
	// 药品费用
	@ViewInject(id=R.id.drug_fee_tv)
	private TextView drugFeeTV;
	// 运费
	@ViewInject(id=R.id.delivery_fee_tv)
	private TextView deliveryFeeTV;
	// 总价
	@ViewInject(id=R.id.total_fee_tv)
	private TextView totalFeeTV;
	// 购买按钮
	@ViewInject(id=R.id.buy_btn,click="click")
	private Button buyBtn;
	
	// 订单号
	private String orderNo;
	// activity跳转的意图
	private Intent intent;
	// 用户选中的地址
	private Address mAddress;
	// 处方的药品总价
	private String totalPrice;
	// 是否自行煎药（"0"代煎，"1"自煎或不需要）
	private String jianyao;
	// 加工费用(中药才有)
	private String processingCharges;
	// 备注信息
	private String orderMemo;
	// 是否需要发票
	private String needInvoice;
	// 配送费用
	private String deliveryFee;
	// 是否选择了快递的方式
	private boolean isDelivery;
	// 用户的账户信息
	private String accountNo;
	// 问诊费用
	private String inquiryFee;
	// 药的类型(西药或者中药)
	private String drugType;
	// 加工方式
	private int processingWay;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_drug_order);
			
        // 获取存储的用户账户信息
    	SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
    	// Falls back to an empty string when no login name is stored; this value is sent as
    	// patientAccountNo by GetAddressThread.
    	accountNo = sp.getString("loginname", ""); 
    	// Starts true so totals include deliveryFee until an address without an id is picked in
    	// onActivityResult.
    	isDelivery = true;
		// 从上个页面获取intent对象
		intent = getIntent();
		// 订单号
		orderNo = intent.getStringExtra("orderNo");
		Log.e("orderNo", orderNo+"  1");
		// 处方的药品总价格
		totalPrice = intent.getStringExtra("totalPrice");
		// 药品类型
		drugType = intent.getStringExtra("drugType");
		// 中药加工方式
		processingWay = intent.getIntExtra("processingWay", 0);
		// 用户的问诊费用
		inquiryFee = intent.getStringExtra("inquiryFee");
		// 快递费用
		deliveryFee = intent.getStringExtra("deliveryFee");
		// 加工费
		processingCharges = intent.getStringExtra("processingCharges");
		// 默认不需要发票，备注为空
		needInvoice = "0";
		// Empty rather than null, so EditActivity opens blank and UpdateOrderThread always has a
		// memo string to send.
		orderMemo = "";
		// 获取地址
		new GetAddressThread().start();
		// 初始化页面数据
		initView();
	}

	/**
	 * 初始化页面数据，包括各种费用的显示
	 */
	private void initView() {
		// 根据不同类型(中药、西药)作出不同的处理
		if(drugType != null && !drugType.equals("ZY")){
			// 西药时只显示不需要煎药的图标
			boilPayIV.setVisibility(View.INVISIBLE);
			boilSelfIV.setVisibility(View.INVISIBLE);
			boilNoNeedIV.setVisibility(View.VISIBLE);
			// Non-herbal orders are sent as "1", so the processing charge is never added to their
			// total.
			jianyao = "1";
			boilFeeTV.setText("0\u5143");
			// BigDecimal keeps decimal strings exact and toPlainString avoids exponent form; for
			// example "12.50" + "20" + "8" gives "40.50".
			totalFeeTV.setText("\u603b\u4ef7:"+(new BigDecimal(totalPrice).add(new BigDecimal(inquiryFee))
						.add(new BigDecimal(deliveryFee)).toPlainString())+"\u5143");
		}else if(drugType != null && drugType.equals("ZY")){
			// 根据不同的加工方式，显示不同的加工文字（丸药、散剂、膏方）
			if(processingWay == 0){
				// 没有加工方式时，默认选中代煎药
				boilPayIV.setVisibility(View.VISIBLE);
				boilNoNeedIV.setVisibility(View.INVISIBLE);
				boilSelfIV.setVisibility(View.INVISIBLE);
				jianyao = "0";
			}else{
				// Processed herbal medicine hides the boil-pay and boil-self rows, yet jianyao
				// stays "0", so the processing charge stays in the total and in the request.
				boilPayRL.setVisibility(View.GONE);
				boilSelfRL.setVisibility(View.GONE);
				jianyao = "0";
				boilFeeHintTV.setText("\u52a0\u5de5\u8d39");
				processFeeHintTV.setText("\u4ee3\u52a0\u5de5");
				// Values 1, 2 and 3 pick a specific label for needProcessTV; any other non-zero
				// value falls to the default label.
				switch (processingWay) {
				case 1:
					needProcessTV.setText("\u4e38\u836f");
					break;
				case 2:
					needProcessTV.setText("\u6563\u5242");
					break;
				case 3:
					needProcessTV.setText("\u818f\u65b9");
					break;
				default:
					needProcessTV.setText("\u4ee3\u52a0\u5de5");
					break;
				}				
			}
			// When no processing charge arrived, the herbal branch leaves totalFeeTV as the layout
			// set it.
			if(processingCharges != null){
				boilFeeTV.setText(processingCharges+"\u5143");
				// Example: "12.50" + "20" + "8" + "15" gives "55.50".
				totalFeeTV.setText("\u603b\u4ef7:"+(new BigDecimal(totalPrice).add(new BigDecimal(inquiryFee))
						.add(new BigDecimal(deliveryFee)).add(new BigDecimal(processingCharges))
						.toPlainString())+"\u5143");
			}
		}		
		// 显示问诊费用
		if(inquiryFee != null && inquiryFee.length() >0){
			// Shown only when the string is non-empty; the other fees below need only be non-null.
			inquiryFeeTV.setText(inquiryFee+"\u5143"); 
		}
		// 显示处方中药品的费用
		if(totalPrice != null){
			drugFeeTV.setText(totalPrice+"\u5143");
		}
		// 显示快递费用
		if(deliveryFee != null){
			deliveryFeeTV.setText(deliveryFee+"\u5143");			
		}
		// toggleButton开关切换时触发，设置是否需要开发票的事件监听器
		mToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			// Only stores "1" or "0"; UpdateOrderThread reads needInvoice when the order is sent.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 开关被点击时发生的事件
				needInvoice = isChecked?"1":"0";
			}
		});
	}
	
	
	/**
	 * 页面按钮控件的监听事件的跳转
	 */
	public void click(View v){
		// Receives the taps for every view whose ViewInject annotation names click="click", so the
		// method name must keep matching that attribute.
		switch(v.getId()){
			case R.id.toback:
				finish();
				break;
			case R.id.buy_btn:
				// 点击购买按钮，在获得用户配送地址情况下，请求更新处方订单接口
				if(mAddress != null){
					// mAddress is set either by handler from the default address or by
					// onActivityResult; without it a short toast is shown and nothing is sent.
					new UpdateOrderThread().start();
				}else{
					Toast.makeText(DrugOrderActivity.this, "\u8bf7\u9009\u62e9\u6536\u8d27\u5730\u5740", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.address_rl:
				// 跳转到地址列表选择页面
				Intent intent = new Intent();
				intent.setClass(this, AddressActivity.class);
				// Request code 1 is what onActivityResult checks to treat the reply as an address.
				startActivityForResult(intent, 1);
				break;
			case R.id.boil_pay_rl:
				// 需要代煎药，更新煎药图标显示，和加工费的显示
				if(drugType != null && drugType.equals("ZY")){
					// Only herbal orders react; taps on this row change nothing for other drug
					// types.
					boilPayIV.setVisibility(View.VISIBLE);
					boilNoNeedIV.setVisibility(View.INVISIBLE);
					boilSelfIV.setVisibility(View.INVISIBLE);
					jianyao = "0";
					if(processingCharges != null){
						boilFeeTV.setText(processingCharges+"\u5143");
						// With delivery, the total is price + inquiry + delivery + processing,
						// e.g. 12.50 + 20 + 8 + 15 = 55.50; for pickup the delivery fee is left
						// out, giving 47.50.
						if(isDelivery){
							totalFeeTV.setText("\u603b\u4ef7:"+(new BigDecimal(totalPrice).add(new BigDecimal(inquiryFee))
									.add(new BigDecimal(deliveryFee)).add(new BigDecimal(processingCharges))
									.toPlainString())+"\u5143");
						}else{
							totalFeeTV.setText("\u603b\u4ef7:"+(new BigDecimal(totalPrice).add(new BigDecimal(inquiryFee))
									.add(new BigDecimal(processingCharges)).toPlainString())+"\u5143");
						}
					}
				}								
				break;
			case R.id.boil_self_rl:
				// 需要自行回家煎药，更新煎药图标显示，和加工费的显示
				if(drugType != null && drugType.equals("ZY")){
					boilPayIV.setVisibility(View.INVISIBLE);
					boilNoNeedIV.setVisibility(View.INVISIBLE);
					boilSelfIV.setVisibility(View.VISIBLE);
					jianyao = "1";
					// Self-boiling shows a zero fee and drops processingCharges from the total,
					// e.g. 12.50 + 20 + 8 = 40.50 with delivery.
					boilFeeTV.setText("0\u5143");
					if(isDelivery){
						totalFeeTV.setText("\u603b\u4ef7:"+(new BigDecimal(totalPrice).add(new BigDecimal(inquiryFee))
								.add(new BigDecimal(deliveryFee)).toPlainString())+"\u5143");
					}else{
						totalFeeTV.setText("\u603b\u4ef7:"+(new BigDecimal(totalPrice).add(new BigDecimal(inquiryFee))
								.toPlainString())+"\u5143");
					}
				}
				
				break;
			case R.id.comment_tv:
				// 用于编辑备注，如果有内容则跳转前将已有的内容显示
				// 跳转到编辑页面
				Intent editIntent = new Intent();
				// 存在number标记，说明编辑为数字
				editIntent.putExtra("number", false);
				// 编辑文本的提示文字
				editIntent.putExtra("title", "\u8bf7\u8f93\u5165\u8ba2\u5355\u5907\u6ce8");
				// 需要填充的内容，如果备注已有内容则显示
				editIntent.putExtra("content", orderMemo);
				editIntent.setClass(this, EditActivity.class);
				// EditActivity answers with result code 1 only when the text changed, which is
				// what onActivityResult checks for request code 2.
				startActivityForResult(editIntent, 2);
				break;
		}		
	}
	
	/**
	 * 通过RequestCode来判断返回的类型
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to request code 1 is treated as an address; a cancelled pick
		// leaves the previous address and totals as they were.
		if (resultCode == RESULT_OK && requestCode == 1 && data != null) {
			// 获取用户设置的信息并显示
			mAddress = (Address) data.getSerializableExtra("address");
			if(mAddress != null){
				Log.e(mAddress.getProvince()+"  "+mAddress.getCity(), 
						mAddress.getCounty()+"  "+mAddress.getAddress());
				// An address with an id is a delivery address; one without an id switches the
				// order to pickup, and UpdateOrderThread then omits addressId.
				if(mAddress.getAddressId() != null){
					isDelivery = true;
					addressContactTV.setText(mAddress.getContactName()+"                "+mAddress.getContactMobile());
					addressInfoTV.setVisibility(View.VISIBLE);
					addressInfoTV.setText("\u6536\u8d27\u5730\u5740:  "+mAddress.getProvince()+mAddress.getCity()
							+mAddress.getCounty()+mAddress.getAddress());
					if(deliveryFee != null){
						deliveryFeeTV.setText(deliveryFee+"\u5143");
						// jianyao decides whether the processing charge is included, e.g. "0" with
						// charge "15" adds it, while "1" leaves price + inquiry + delivery.
						if(jianyao.equals("0") && processingCharges != null){
							totalFeeTV.setText("\u603b\u4ef7:"+(new BigDecimal(totalPrice).add(new BigDecimal(inquiryFee))
									.add(new BigDecimal(deliveryFee)).add(new BigDecimal(processingCharges))
									.toPlainString())+"\u5143");
						}else{
							totalFeeTV.setText("\u603b\u4ef7:"+(new BigDecimal(totalPrice).add(new BigDecimal(inquiryFee))
									.add(new BigDecimal(deliveryFee)).toPlainString()+"\u5143"));							
						}					
					}
				}else{
					// isDelivery false also makes later boil-row clicks leave deliveryFee out of
					// the total, while the delivery fee label shows zero.
					isDelivery = false;
					mailAddressIV.setVisibility(View.VISIBLE);
					addressContactTV.setText("\u95e8\u8bca\u81ea\u53d6");
					addressInfoTV.setVisibility(View.GONE);
					deliveryFeeTV.setText("0\u5143");
					if(jianyao.equals("0") && processingCharges != null){
						totalFeeTV.setText("\u603b\u4ef7:"+(new BigDecimal(totalPrice).add(new BigDecimal(inquiryFee))
								.add(new BigDecimal(processingCharges)).toPlainString()+"\u5143"));							
					}else{
						totalFeeTV.setText("\u603b\u4ef7:"+(new BigDecimal(totalPrice).add(new BigDecimal(inquiryFee))
								.toPlainString()+"\u5143"));
					}
				}
			}
		}else if(resultCode == 1&&requestCode==2&&data != null){
			//收到备注内容
			orderMemo = data.getStringExtra("content");
			// A missing content extra becomes an empty string, so the request always carries a
			// memo string.
			if(orderMemo==null){
				orderMemo = "";
			}
			//显示到页面
			commentTV.setText(orderMemo);					
		}
	}

	/**
	 * 获取地址的线程
	 */
	private class GetAddressThread extends Thread {
		
		@Override
		public void run() {
			// 访问网络信息
			String url = "https://im.pharmacy.example/gateway/getPatientAddresses.action";
			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("patientAccountNo",accountNo));
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params,
						"utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				// 获得服务端返回信息
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// Only the first line of the body is read, so the JSON reply must fit on one line.
				String strInfo = br.readLine();
				if (strInfo != null) {
					Log.e("\u6536\u5230\u5730\u5740\u5217\u8868\u8fd4\u56de\u503c", strInfo);
					// 用Gson解析获得的内容信息
					Gson gson = new Gson();
					AddressList addressList = gson.fromJson(strInfo,
							AddressList.class);
					// Only an "ACK" errorCode is accepted; any other reply leaves mAddress unset.
					if (addressList != null && addressList.getErrorCode()!=null&&addressList.getErrorCode().equals("ACK")) {
						// 选择出其中设置为默认地址的一个，并在页面上显示其信息
						for(Address address:addressList.getAddresses()){
							if(address != null && address.isDefaultAddress()){
								// Message code 1 matches the address case in handleMessage.
								Message msg = handler.obtainMessage(1);
								msg.obj = address;
								handler.sendMessage(msg);
								break;
							}
						}						
					}
				}
			} catch (Exception e) {
				// Network and parse failures are only printed; mAddress stays null, so the buy
				// button keeps showing its toast.
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * 更新处方的网络请求线程
	 */
	private class UpdateOrderThread extends Thread{
		@Override
		public void run() {
			// 请求接口信息
			String url = "https://im.pharmacy.example/gateway/updatePrescriptionOrder.action";
			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("orderNo",orderNo));
			Log.e("orderNo", "\u8ba2\u5355\u53f7\uff1a"+orderNo);
			// mAddress is non-null here because click starts this thread only after checking it;
			// pickup addresses without an id send no addressId.
			if(mAddress.getAddressId() != null){
				params.add(new BasicNameValuePair("addressId",mAddress.getAddressId()));
				
				Log.e("addressId", mAddress.getAddressId());
			}
			params.add(new BasicNameValuePair("jianyao",jianyao+""));
			Log.e("jianyao", jianyao+"");
			params.add(new BasicNameValuePair("orderMemo",orderMemo));
			Log.e("orderMemo", orderMemo);
			params.add(new BasicNameValuePair("needInvoice",needInvoice));
			Log.e("needInvoice",needInvoice);
			params.add(new BasicNameValuePair("version","31"));
			Log.e("version","31");
			try {			
			    UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params,
					"utf-8");
			    httpPost.setEntity(formEntiry);
			    HttpClient httpClient = new DefaultHttpClient();
			    HttpResponse response = httpClient.execute(httpPost);
			    // 获得服务端返回信息
			    HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent(); 
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
			    // As in GetAddressThread, the reply must be a single JSON line.
			    String strInfo = br.readLine();
			    if(strInfo != null){
			    	Log.e("\u66f4\u65b0\u8ba2\u5355\u8fd4\u56de\u503c", strInfo);
			    	// 通过errorCode判断返回的内容
			    	JSONObject jsonObject = new JSONObject(strInfo);
			    	// JSONObject.getString throws when a key is missing, so a reply lacking
			    	// errorCode, orderNo or message ends in the catch block below.
			    	if(jsonObject != null && jsonObject.getString("errorCode")!=null){
			    		if(jsonObject.getString("errorCode").equals("ACK")){
							// This local shadows the field, so MyPayActivity receives the order
							// number from the server reply.
							String orderNo = jsonObject.getString("orderNo");
							if(orderNo != null){
								Intent intent = new Intent();
								intent.setClass(DrugOrderActivity.this,MyPayActivity.class);
								intent.putExtra("orderNo", orderNo);
								// The whole raw reply is handed on for MyPayActivity to read.
								intent.putExtra("content", strInfo);
								intent.putExtra("orderType", "prescription");
								startActivity(intent);
							}			    			
				    	}else if(jsonObject.getString("errorCode").equals("FAI")){
						    // 收到错误信息，则进行Toast操作
				    		String errorMessage = jsonObject.getString("message");
						    // Only a non-empty message is shown; code 2 routes it to the toast
						    // case in handleMessage.
						    if(errorMessage != null && !errorMessage.equals("")){
						    	Message msg = handler.obtainMessage();
						    	msg.obj = errorMessage;
						    	msg.what = 2;
						    	msg.sendToTarget();
						    }
				    	}
			    	}
			    }
			} catch (Exception e) {
			    // Failures are only printed, so the user sees no message for them.
			    e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views posted from both worker threads.
	 */
	private Handler handler = new Handler(){
		// 使用Handler类来绑定UI主线程与上面的两个线程
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 1:
					// 取得地址列表中的地址，显示收货联系人和详细地址信息
					Address address = (Address)	msg.obj;
					if(address != null){
						// Setting mAddress is what enables buying; isDelivery and the totals are
						// left unchanged, so the default address counts as delivery.
						mAddress = address;
						addressContactTV.setText("\u6536\u8d27\u4eba:    "+mAddress.getContactName()+"                "+mAddress.getContactMobile());
						addressInfoTV.setVisibility(View.VISIBLE);
						addressInfoTV.setText("\u6536\u8d27\u5730\u5740:  "+mAddress.getProvince()+mAddress.getCity()
								+mAddress.getCounty()+mAddress.getAddress());
					}
					break;
				case 2:
					// 处理过程中产生了错误信息
					String errorMessage = (String)msg.obj;
					Toast.makeText(DrugOrderActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
					break;
			}
		}		
	};
	
}
