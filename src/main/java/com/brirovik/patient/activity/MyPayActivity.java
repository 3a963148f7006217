/*
 * Shows the payment details of one order, picks a coupon and one of three pay channels (WeChat,
 * Alipay, UnionPay card), then submits the payment and sends the user to IndexActivity on success.
 * Network calls run on worker threads (getPaymentThread, PayThread, AliPayThread). These store
 * their results in fields or message objects and post numbered messages to handler, so that
 * parsing, dialogs and SDK launches happen on the handler's thread. decodeJSON fills the views
 * from the detail response and can pick the best coupon and fetch again. Every success route (paid
 * message, Alipay 9000, UnionPay success, WeChat broadcast, onNewIntent) starts IndexActivity with
 * paySuccess=true and the orderType.
 */
package com.brirovik.patient.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.iwgang.countdownview.CountdownView;

import com.alipay.sdk.app.PayTask;
import com.brirovik.model.PayResult;
import com.brirovik.view.DialogSelect_Update;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付界面
 */
public class MyPayActivity extends BaseActivity {

	@ViewInject(id = R.id.price_tv)
	private TextView priceTV;
	@ViewInject(click = "click", id = R.id.coupon_tv)
	private TextView couponTV;
	@ViewInject(id = R.id.account_tv_fullname)
	private TextView balanceTV;
	@ViewInject(id = R.id.pay_amount)
	private TextView payAmountTV;
	@ViewInject(click = "click", id = R.id.zfb_rl)
	private RelativeLayout zfbRl;
	@ViewInject(click = "click", id = R.id.wx_rl)
	private RelativeLayout wxRl;
	@ViewInject(click = "click", id = R.id.card_rl)
	private RelativeLayout cardRl;
	@ViewInject(id = R.id.pay_name)
	private TextView payNameTV;
	@ViewInject(id = R.id.zfb_check_icon)
	private ImageView zfbCheckIV;
	@ViewInject(id = R.id.wx_check_icon)
	private ImageView wxCheckIV;
	@ViewInject(id = R.id.card_check_icon)
	private ImageView cardCheckIV;
	@ViewInject(click = "click", id = R.id.doctor_detail_btn_chat)
	private Button submitBtn;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(id = R.id.timer_tv)
	private TextView timerTV;
	@ViewInject(id = R.id.coupon_rl)
	private RelativeLayout couponRl;
	@ViewInject(id = R.id.balance_pay_rl)
	private RelativeLayout balancePayRl;
	@ViewInject(id = R.id.pay_amout_rl)
	private RelativeLayout payAmountRL;
	@ViewInject(id = R.id.pay_ll)
	private LinearLayout payLL;
	@ViewInject(id = R.id.rl_showtime)
	private RelativeLayout showTimeRL;

	/**
	 * Taken from the launching intent; when null, neither the first detail fetch nor the coupon
	 * re-fetch runs.
	 */
	private String orderNo;
	private String couponNo;// 当前使用优惠券的券号
	private String couponString;// 可选的优惠券列表
	/**
	 * Sent to pay.action as given; replaced only when a detail response carries
	 * usedAccountBalance, otherwise the initial "0" is sent.
	 */
	private String usedAccountBalance = "0";// 当前使用的余额
	/**
	 * Holds one of "weixin", "alipay" or "bank", set by click and sent unchanged as the payWay
	 * parameter.
	 */
	private String payWay = "weixin";// 支付方式,默认微信支付
	/**
	 * Starts as the intent extra, which is only logged; getPaymentThread then overwrites it with
	 * the raw response line that message 1 hands to decodeJSON.
	 */
	private String content;
	private String orderType;
	/**
	 * Defaults to true; false hides the timer, coupon, balance and amount rows.
	 */
	private boolean showTime;
	/**
	 * This and the next five fields are written by PayThread just before message 4 and read by
	 * sendPayReq.
	 */
	private String prepayId = "";
	private String partnerId = "";
	private String nonceStr = "";
	private String timeStamp = "";
	private String sign = "";
	private String packageValue = "";
	private static final String TAG = "Brirovik.PayActivity";
	/**
	 * Set by PayThread for a "bank" response; message 6 launches the UnionPay plugin only when
	 * this is non-empty.
	 */
	private String tn = "";
	// ****************微信支付*************
	private IWXAPI api;
	/**
	 * Registered for "action.wxpay" in onCreate and unregistered in onDestroy.
	 */
	private PayBroadCastReceiver receiver;
	/**
	 * Passed unchanged as the mode argument of UPPayAssistEx.startPayByJAR.
	 */
	private final String mMode = "00";
	private String accountNo;
	/**
	 * The "data" preferences give accountNo from "loginname"; onResume also reads the
	 * "wxPaySuccess" flag from them.
	 */
	private SharedPreferences sp;
	/**
	 * True only while the last needPayPrice was the exact string "0"; in that state click still
	 * changes payWay but leaves every check icon unselected.
	 */
	private boolean enough;

	private CountdownView mCvCountdownViewTest2;
	/**
	 * Absolute deadline, now plus the server's "expired" milliseconds; message 3 turns it back
	 * into a remaining duration, so any delay before the message runs is subtracted.
	 */
	private long overdueTimeMillis;
	private String paymentNo = "";
	/**
	 * Kept as a field so the anonymous click listener can dismiss the same dialog it belongs to.
	 */
	private DialogSelect_Update dialogSelect_Update;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		// The extras decide what is fetched (orderNo), how the response is read (orderType) and
		// which rows stay visible (showTime).
		orderNo = getIntent().getStringExtra("orderNo");
		content = getIntent().getStringExtra("content");
		orderType = getIntent().getStringExtra("orderType");
		showTime = getIntent().getBooleanExtra("showTime", true);
		if (!showTime) {
			showTimeRL.setVisibility(View.GONE);
			couponRl.setVisibility(View.GONE);
			balancePayRl.setVisibility(View.GONE);
			payAmountRL.setVisibility(View.GONE);
		}
		Log.e("orderNo", orderNo + "  ");
		mCvCountdownViewTest2 = (CountdownView) findViewById(R.id.cv_countdownViewTest2);
		Log.e("支付详情", content + "");
		sp = getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sp.getString("loginname", "");
		enough = false;
		// Without an order number there is nothing to ask the server for, so the screen keeps its
		// layout defaults.
		if (orderNo != null) {
			new getPaymentThread().start();
		}
		// ****************微信支付*********************
		receiver = new PayBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.wxpay");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The default true means a missing flag causes no fetch; an explicit false fetches the
		// details again, and on first launch this can add to the fetch started in onCreate.
		boolean wxPaySuccess = sp.getBoolean("wxPaySuccess", true);
		if (!wxPaySuccess) {
			new getPaymentThread().start();
		}
	}

	/**
	 * Handles only responses whose errorCode is "ACK" or "FAI"; anything else, unparsable text or
	 * null input changes nothing. Each field is read in its own try block, so one bad or missing
	 * field does not stop the others from updating.
	 */
	private void decodeJSON(String content) {
		if (content == null) {
			return;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(content);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (jsonObject == null) {
			return;
		}
		String errorCode = "";
		if (jsonObject.has("errorCode")) {
			try {
				errorCode = jsonObject.getString("errorCode");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (errorCode != null && !errorCode.equals("")
					&& errorCode.equals("ACK")) {
				// For "guahao" orders a server errorMsg is shown as an info dialog whose button
				// only closes it; the other fields are still applied below.
				if (orderType != null && orderType.equals("guahao")) {
					try {
						if (jsonObject.has("errorMsg")) {
							String errorMsg = jsonObject.getString("errorMsg");
							if (errorMsg != null && !errorMsg.equals("")) {
								dialogSelect_Update = new DialogSelect_Update(
										this, errorMsg, "支付提醒", "我知道了",
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {

												dialogSelect_Update.dismiss();
											}
										});
								dialogSelect_Update.show();
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}

				try {
					if (jsonObject.has("name")) {
						String payName = jsonObject.getString("name");
						if (payName != null && !payName.equals("")) {
							payNameTV.setText(payName);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try {
					// Recharge orders and a null orderType never get a countdown.
					if (jsonObject.has("expired")
							&& (orderType != null && !orderType
									.equals("recharge"))) {
						long time = jsonObject.getLong("expired");
						Log.e("剩余时间", time + "");
						// Values of 1000 ms or less do not start the countdown, so a nearly
						// expired order shows no timer.
						if (time > 1000) {
							overdueTimeMillis = System.currentTimeMillis()
									+ time;
							handler.sendEmptyMessage(3);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try {
					if (jsonObject.has("price")) {
						String price = jsonObject.getString("price");
						if (price != null) {
							priceTV.setText(price + "元");
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try {
					if (jsonObject.has("usedAccountBalance")) {
						String usedAccountBalance1 = jsonObject
								.getString("usedAccountBalance");
						if (usedAccountBalance1 != null) {
							balanceTV.setText(usedAccountBalance1 + "元");
							usedAccountBalance = usedAccountBalance1;
						} else {
							balanceTV.setText("0元");
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try {
					if (jsonObject.has("couponPrice")) {
						String couponPricce = jsonObject
								.getString("couponPrice");
						// couponPrice "0" together with a coupon list means no coupon is applied
						// yet. The highest-priced coupon is chosen and the details are fetched
						// again with it, and every later response of the same shape repeats this
						// choice and fetch.
						if (couponPricce != null
								&& couponPricce.equals("0")
								&& jsonObject.has("coupons")) {
							// 找到拥有最高价格的优惠券
							int highestPrice = 0;
							int price = 0;
							try {
								JSONArray coupons = jsonObject
										.getJSONArray("coupons");
								if (coupons != null && coupons.length() > 0) {

									// The raw JSON text is kept for CouponPickActivity; it is only
									// set when the list is non-empty, so otherwise tapping the
									// coupon row does nothing.
									couponString = jsonObject
											.getString("coupons");
									for (int i = 0; i < coupons.length(); i++) {
										JSONObject dataJson = coupons
												.getJSONObject(i);
										if (dataJson.has("price")
												&& dataJson.has("couponNo")) {
											price = dataJson.getInt("price");
											String couponNoString = dataJson
													.getString("couponNo");
											if (i == 0) {
												highestPrice = price;
												couponNo = couponNoString;
											} else {
												if (highestPrice < price) {
													highestPrice = price;
													couponNo = couponNoString;
												}
											}
										}
									}
									Log.e("当前最大抵用券", couponNo + "  ");

									if (couponNo != null && orderNo != null) {
										new getPaymentThread().start();
									}
								} else {
									// 没有可用优惠券
									couponTV.setText("无可用抵用券");
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// 已抵扣金额
							if (couponPricce != null) {
								couponTV.setText("优惠券抵扣" + couponPricce + "元");
							}
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try {
					if (jsonObject.has("needPayPrice")) {
						String payAmount = jsonObject
								.getString("needPayPrice");
						if (payAmount != null) {
							payAmountTV.setText(payAmount + "元");
							// Only the exact text "0" counts as fully covered; "0.00" leaves
							// enough false.
							if (payAmount.equals("0")) {
								enough = true;
								wxCheckIV.setImageResource(R.drawable.unselected);
								zfbCheckIV.setImageResource(R.drawable.unselected);
								cardCheckIV.setImageResource(R.drawable.unselected);
							} else {
								enough = false;
							}
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			} else if (errorCode != null && !errorCode.equals("")
					&& errorCode.equals("FAI")) {
				// A "FAI" response shows its errorMsg in a dialog whose button closes this screen.
				try {
					if (jsonObject.has("errorMsg")) {
						String errorMsg = jsonObject.getString("errorMsg");
						if (errorMsg != null && !errorMsg.equals("")) {
							dialogSelect_Update = new DialogSelect_Update(this,
									errorMsg, "提示", "确定", new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											finish();
										}
									});
							dialogSelect_Update.show();
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Bound as the click handler of the views annotated with click = "click".
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.doctor_detail_btn_chat:
			// Every tap starts a new PayThread using the current coupon, balance and pay way.
			new PayThread().start();
			break;
		case R.id.coupon_tv:
			// 跳转选择优惠券界面
			if (couponString != null) {
				Intent intent = new Intent();
				intent.putExtra("coupons", couponString);
				intent.setClass(this, CouponPickActivity.class);
				// Request code 1 is what onActivityResult checks for the coupon picker's answer.
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.wx_rl:
			payWay = "weixin";
			// When nothing is left to pay, the choice is still stored, but the icons stay
			// unselected as decodeJSON left them.
			if (!enough) {
				wxCheckIV.setImageResource(R.drawable.selected_green);
				zfbCheckIV.setImageResource(R.drawable.unselected);
				cardCheckIV.setImageResource(R.drawable.unselected);
			}
			break;
		case R.id.zfb_rl:
			payWay = "alipay";
			if (!enough) {
				wxCheckIV.setImageResource(R.drawable.unselected);
				zfbCheckIV.setImageResource(R.drawable.selected_green);
				cardCheckIV.setImageResource(R.drawable.unselected);
			}
			break;
		case R.id.card_rl:
			payWay = "bank";
			if (!enough) {
				wxCheckIV.setImageResource(R.drawable.unselected);
				zfbCheckIV.setImageResource(R.drawable.unselected);
				cardCheckIV.setImageResource(R.drawable.selected_green);
			}
			break;
		default:
			break;
		}
	}

	// 优惠券选择及银联支付回调
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picked coupon triggers a fresh detail fetch, so the price, balance and amount rows
		// reflect it.
		if (resultCode == RESULT_OK && requestCode == 1) {
			if (data != null) {
				couponNo = data.getStringExtra("couponNo");
				if (couponNo != null && orderNo != null) {
					new getPaymentThread().start();
				}
			}
		} else if (resultCode == RESULT_OK && requestCode == 10) {
			if (data == null) {
				return;
			}

			/*
			 * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
			 */
			String str = data.getExtras().getString("pay_result");
			String msg = "";
			// Any value other than "success" or "cancel" is reported as a failure.
			if (str.equalsIgnoreCase("success")) {
				msg = "支付成功！";
			} else if (str.equalsIgnoreCase("cancel")) {
				msg = "支付取消!";
			} else {
				msg = "支付失败!";
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("支付结果通知");
			builder.setMessage(msg);
			builder.setInverseBackgroundForced(true);
			final String s = msg;
			builder.setNegativeButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Only the success message moves on to IndexActivity; failure and
							// cancel just close the dialog and stay here.
							if (s.equals("支付成功！")) {
								Intent intent = new Intent();
								intent.setClass(MyPayActivity.this,
										IndexActivity.class);
								intent.putExtra("paySuccess", true);
								Log.e("paySuccess", "true");
								intent.putExtra("orderType", orderType);
								Log.e("orderType", "" + orderType);
								// 跳转支付成功界面（跳到后台首页）
								MyPayActivity.this.startActivity(intent);
							}
						}
					});
			builder.create().show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The incoming intent itself is redirected to IndexActivity, with this screen's orderType
		// added, when it carries paySuccess=true.
		boolean success = intent.getBooleanExtra("paySuccess", false);
		if (success) {
			intent.setClass(this, IndexActivity.class);
			intent.putExtra("paySuccess", true);
			intent.putExtra("orderType", orderType);
			startActivity(intent);
		}
		super.onNewIntent(intent);
	}

	private static enum LocalRetCode {
		ERR_OK, ERR_HTTP, ERR_JSON, ERR_OTHER
	}

	/**
	 * 获取订单支付的详细信息
	 */
	private class getPaymentThread extends Thread {
		@Override
		public void run() {
			// Runs off the handler's thread. couponNo may still be null on the first call. Only
			// the first line of the response is read and handed over through content and message
			// 1; on any exception nothing is posted and the screen keeps its old values.
			HttpPost httpPost = new HttpPost(
					"https://api.health-app.example/gateway/getPaymentDetail.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("orderNo", orderNo));
			params.add(new BasicNameValuePair("couponNo", couponNo));

			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String str = br.readLine();
				if (str != null) {
					Log.e("收到使用优惠券订单返回值", str);
					content = str;
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * 支付的时候发送的信息
	 */
	private class PayThread extends Thread {
		@Override
		public void run() {
			// Posts the order, coupon, account, balance and pay way, then turns the first response
			// line into one handler message chosen by payStatus and the server's payWay.
			HttpPost httpPost = new HttpPost(
					"https://api.health-app.example/gateway/pay.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("orderNo", orderNo));
			params.add(new BasicNameValuePair("couponNo", couponNo));
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			params.add(new BasicNameValuePair("usedAccountBalance",
					usedAccountBalance));
			params.add(new BasicNameValuePair("payWay", payWay));
			Log.e("支付方式", payWay + "===");
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String str = br.readLine();
				if (str != null) {
					Log.e("订单支付返回值", str);
					try {
						JSONObject jObject = new JSONObject(str);
						// getString throws when errorCode is missing; the catch below swallows it,
						// so such a response posts nothing.
						if (jObject != null
								&& jObject.getString("errorCode") != null
								&& jObject.getString("errorCode").equals("ACK")) {
							// "payStatus":"paid/prepay", (paid为无需支付，prepay为需要支付)
							if (jObject.has("payStatus")) {
								String payStatus = jObject.getString("payStatus");
								// "paid" needs no external channel and goes straight to the
								// success dialog via message 8.
								if (payStatus != null && payStatus.equals("paid")) {
									handler.sendEmptyMessage(8);
								} else if (payStatus != null
										&& payStatus.equals("prepay")) {
									if (jObject.has("payWay")) {
										String pay = jObject.getString("payWay");
										// The branch follows the payWay the server returns, not
										// the local field; an unknown value posts no message.
										if (pay.equals("weixin")) { // 微信支付需要做的操作
											partnerId = jObject
													.getString("partnerId");
											prepayId = jObject
													.getString("prepayId");
											nonceStr = jObject
													.getString("nonceStr");
											timeStamp = jObject
													.getString("timeStamp");
											packageValue = jObject
													.getString("packageValue");
											sign = jObject.getString("sign");
											// The fields are assigned before the message is sent,
											// so sendPayReq reads the values of this response.
											handler.sendEmptyMessage(4);
										} else if (pay.equals("bank")) {
											// 银联
											tn = jObject.getString("tn");
											handler.sendEmptyMessage(6);
										} else if (pay.equals("alipay")) {
											// 支付宝支付
											Log.d(TAG, "支付宝支付");
											String info = jObject
													.getString("payInfo");
											// The pay info travels in the message object instead
											// of a field.
											handler.obtainMessage(5, info)
													.sendToTarget();
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * 微信支付回调
	 */
	class PayBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Intent intent = new Intent();
			intent.setClass(MyPayActivity.this, IndexActivity.class);
			intent.putExtra("paySuccess", true);
			Log.e("paySuccess", "true");
			intent.putExtra("orderType", orderType);
			Log.e("orderType", "" + orderType);
			MyPayActivity.this.startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver in onCreate.
		unregisterReceiver(receiver);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			long time = 0;
			switch (msg.what) {
			case 1:
				// Parses whatever getPaymentThread stored last.
				decodeJSON(content);
				break;
			case 2:
				Intent intent = new Intent();
				intent.setClass(MyPayActivity.this, AppointListActivity.class);
				startActivity(intent);
				MyPayActivity.this.finish();
				break;
			case 3:
				// The remaining time is computed at handling time; for example a deadline of now +
				// 900000 handled 20 ms later starts the view at 899980.
				time = overdueTimeMillis - System.currentTimeMillis();
				mCvCountdownViewTest2.start(time);
				break;
			case 4:
				sendPayReq();
				break;
			case 5:
				String info = (String) msg.obj;
				new AliPayThread(info).start();
				break;
			case 6:
				// An empty tn means no bank response has arrived, so the plugin is not launched.
				if (!tn.equals("")) {
					UPPayAssistEx.startPayByJAR(MyPayActivity.this,
							PayActivity.class, null, null, tn, mMode);

				}
				break;
			case 7:
				// msg.obj is the raw string AliPayThread got back from PayTask.pay.
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();
				// 支付宝的返回码
				// 9000 订单支付成功
				// 8000 正在处理中
				String resultStatus = payResult.getResultStatus();
				if (TextUtils.equals(resultStatus, "9000")) {
					String msgg = "支付成功！";
					AlertDialog.Builder builder = new AlertDialog.Builder(MyPayActivity.this);
					builder.setTitle("提示");
					builder.setMessage(msgg);
					builder.setInverseBackgroundForced(true);
					builder.setNegativeButton("确定",
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent intent = new Intent();
									intent.setClass(MyPayActivity.this,
											IndexActivity.class);
									intent.putExtra("paySuccess", true);
									Log.e("paySuccess", "true");
									intent.putExtra("orderType", orderType);
									Log.e("orderType", "" + orderType);
									MyPayActivity.this.startActivity(intent);

								}
							});
					builder.create().show();
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(MyPayActivity.this, "支付结果确认中",
							Toast.LENGTH_SHORT).show();
				} else {
					// For any status other than 9000 or 8000 the details are fetched again, so the
					// screen shows the server's current amounts before the user retries.
					new getPaymentThread().start();
					Toast.makeText(MyPayActivity.this, "支付失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 8:
				// 支付成功
				String msgg = "支付成功！";
				AlertDialog.Builder builder = new AlertDialog.Builder(MyPayActivity.this);
				builder.setTitle("提示");
				builder.setMessage(msgg);
				builder.setInverseBackgroundForced(true);
				builder.setNegativeButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.setClass(MyPayActivity.this,
										IndexActivity.class);
								intent.putExtra("paySuccess", true);
								Log.e("paySuccess", "true");
								intent.putExtra("orderType", orderType);
								Log.e("orderType", "" + orderType);
								// 跳转支付成功界面（跳到后台首页）
								MyPayActivity.this.startActivity(intent);

							}
						});
				builder.create().show();
				break;
			}
		};
	};

	// ------------微信支付----------

	private void sendPayReq() {
		// A new IWXAPI is created on each call. The app id is registered before sendReq, and the
		// request is built from the fields PayThread stored for this order.
		api = WXAPIFactory.createWXAPI(this, null);
		PayReq req = new PayReq();
		req.appId = "YOUR_WX_APP_ID";
		req.partnerId = partnerId;
		req.prepayId = prepayId;
		req.nonceStr = nonceStr;
		req.timeStamp = timeStamp;
		req.packageValue = packageValue;
		req.sign = sign;
		api.registerApp("YOUR_WX_APP_ID");// 将该app注册到微信
		api.sendReq(req);
		Log.e("腾讯API发送支付请求", req.toString());
	}

	/**
	 * ------------支付宝支付----------
	 * 拿到后台返回的订单信息后，调用 pay(payInfo) 方法启动支付宝开始支付，
	 * 结果交给 handler 处理。
	 */
	private class AliPayThread extends Thread {

		/**
		 * PayTask.pay blocks until it returns a result string, so it runs on this thread, and the
		 * result goes back to the handler as message 7.
		 */
		private String payInfo = "";

		public AliPayThread(String org) {
			payInfo = org;
		}

		@Override
		public void run() {
			String formInfo = payInfo;
			Log.e(TAG, payInfo);

			PayTask payTask = new PayTask(MyPayActivity.this);
			String result = payTask.pay(formInfo, true);
			Message msg = handler.obtainMessage();
			msg.what = 7;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}
}
