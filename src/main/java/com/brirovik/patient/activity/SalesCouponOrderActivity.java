/*
 * Drives the order form for a group-buy activity coupon. onCreate reads the SalesCoupon extra and
 * the saved login name, then fills in the title, price, time and image; for delivery coupons it
 * also starts GetAddressThread to load the default address. The quantity lives in amount and stays
 * between 1 and 99 through the plus/minus buttons and the text watcher, and the total shown is
 * always amount times price. Tapping buy posts the order on OrderSalesCouponThread: a price of
 * exactly "0" pays at once through PayThread, and any other price opens MyPayActivity. The worker
 * threads report back to the UI thread through handler with codes 1 (image ready), 2 (error
 * toast), 3 (default address) and 8 (paid).
 */
package com.brirovik.patient.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.model.Address;
import com.brirovik.model.AddressList;
import com.brirovik.model.SalesCoupon;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.view.DialogSelect_Update;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动团购订单提交页面
 *
 */
public class SalesCouponOrderActivity extends BaseActivity {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;

	@ViewInject(id = R.id.title)
	private TextView titleTV;

	@ViewInject(id = R.id.time_tv)
	private TextView timeTV;

	@ViewInject(id = R.id.price_tv)
	private TextView priceTV;

	@ViewInject(id = R.id.address_iv)
	private ImageView mailAddressIV;

	@ViewInject(id = R.id.mail_address_tv)
	private TextView addressContactTV;

	@ViewInject(id = R.id.address_info)
	private TextView addressInfoTV;

	@ViewInject(id = R.id.address_tv)
	private TextView addressTV;

	@ViewInject(id = R.id.amount_et)
	private EditText amountET;

	@ViewInject(id = R.id.pay_amount)
	private TextView payAmountTV;

	@ViewInject(id = R.id.image)
	private ImageView imageIV;

	@ViewInject(click = "click", id = R.id.buy_btn)
	private Button buyBtn;

	@ViewInject(click = "click", id = R.id.minus_iv)
	private ImageView minusIV;

	@ViewInject(click = "click", id = R.id.plus_iv)
	private ImageView addIV;

	@ViewInject(id = R.id.price_hint)
	private TextView priceHintTV;

	// 获取到的活动团购详情
	private SalesCoupon salesCoupon;

	/**
	 * Parsed from the coupon's price string, or 0 when that string is missing, and multiplied by
	 * amount for every total shown.
	 */
	private float price;

	/**
	 * Quantity ordered, sent as qty; it starts at 1, and the buttons never move it below 1 or
	 * above 99.
	 */
	private int amount = 1;

	/**
	 * Delivery address, filled either by the default address from handler case 3 or by the
	 * AddressActivity result; for delivery coupons, buy refuses to order while it is null.
	 */
	private Address mAddress;

	/**
	 * Login name saved in the "data" preferences, or empty when none is stored; all three requests
	 * send it as the account number.
	 */
	private String accountNo;

	private DialogSelect_Update dialogSelect_Update;

	@ViewInject(click = "click", id = R.id.address_rl)
	private RelativeLayout addressRL;

	/**
	 * Full image URL, built only when the coupon has a pic; the download thread and handler case 1
	 * both use it as the cache key.
	 */
	private String url;

	/**
	 * Sent as couponNo by PayThread; no code in this class assigns it again.
	 */
	private String couponNo = "";
	private String couponString;
	private String content;
	private String orderNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sales_coupon_order);

		// When the extra is missing, all the setup below is skipped and only the quantity watcher
		// is installed.
		salesCoupon = (SalesCoupon) getIntent().getSerializableExtra(
				"salesCoupon");
		SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
		accountNo = sp.getString("loginname", "");

		if (salesCoupon != null) {
			// 1表示配送
			if (salesCoupon.getDelivery() != null
					&& salesCoupon.getDelivery().equals("1")) {
				addressRL.setVisibility(View.VISIBLE);
				// 获取用户地址列表
				new GetAddressThread().start();
			} else {
				addressRL.setVisibility(View.GONE);
			}

			// 设置标题
			titleTV.setText(salesCoupon.getName());

			// 设置价格
			String priceString = salesCoupon.getPrice();
			if (priceString != null && !priceString.equals("")) {
				priceTV.setText(salesCoupon.getPrice() + "元");
				payAmountTV.setText(salesCoupon.getPrice() + "元");
				// For example, "12.5" gives 12.5f, and both price labels start at that value
				// because the quantity starts at 1.
				price = Float.parseFloat(priceString);
			} else {
				price = 0;
			}

			// 设置地址
			addressTV.setText("地点: " + salesCoupon.getAddress());

			// 设置时间
			if (salesCoupon.getStartDate() != null
					&& salesCoupon.getEndDate() != null) {
				// A one-day event shows the date once, followed by an hour:minute range. One-digit
				// minutes get a leading zero, so startMin "5" with hour 9 prints as "9:05". Events
				// over several days show only the date range.
				if (salesCoupon.getStartDate().equals(salesCoupon.getEndDate())) {
					String startMin = salesCoupon.getStartMin();
					if (salesCoupon.getStartMin().length() == 1) {
						startMin = "0" + salesCoupon.getStartMin();
					}
					String endMin = salesCoupon.getEndMin();
					if (salesCoupon.getEndMin().length() == 1) {
						endMin = "0" + salesCoupon.getEndMin();
					}
					timeTV.setText("时间: " + salesCoupon.getStartDate() + "   "
							+ salesCoupon.getStartHour() + ":" + startMin + "~"
							+ salesCoupon.getEndHour() + ":" + endMin);
				} else {
					timeTV.setText("时间: " + salesCoupon.getStartDate() + "~"
							+ salesCoupon.getEndDate());
				}
			}

			// 设置图片
			String pic = salesCoupon.getPic();
			if (pic != null && !pic.equals("")) {
				// The image is looked up in the memory cache first, then in a file under external
				// storage, and only then over the network.
				url = "https://image.clinic-app.example" + pic;
				if (ImageCache.getInstance().getBitmap(url) != null) {
					imageIV.setImageBitmap(ImageCache.getInstance().getBitmap(
							url));
				} else {
					String picDir = Environment.getExternalStorageDirectory()
							+ "/brirovik";
					// The local path is the pic path added to the app folder, so each pic keeps
					// its own cached file.
					final String filePath = picDir + pic;
					final File file = new File(filePath);
					if (file.exists()) {
						Log.e("==getBitmapFromUrl==", "从本地获取图片");
						// 本地有图片
						ImageCache.getInstance().save(url,
								BitmapUtil.getBitmap(filePath));
						imageIV.setImageBitmap(ImageCache.getInstance()
								.getBitmap(url));
					} else {
						// The URL is marked as downloading before the thread starts, so a second
						// request for the same image does not start another download.
						if (!ImageCache.getInstance().isDownloading(url)) {
							// 本地没有图片 去联网下载图片
							ImageCache.getInstance().addDownloadingUrl(url);
							new Thread() {
								@Override
								public void run() {
									try {
										URL imageURL = new URL(url);
										InputStream is = imageURL
												.openStream();
										Bitmap bm = BitmapFactory
												.decodeStream(is);
										is.close();
										// decodeStream returns null for data it cannot decode;
										// throwing here sends that case to recordDownloadFailure
										// like any network error.
										if (bm == null)
											throw new IOException("undecodable picture " + url);
										ImageCache.getInstance().save(url, bm);
										// The UI is told as soon as the bitmap is in the memory
										// cache. Writing the disk copy afterwards, at low
										// priority, does not hold up the display.
										handler.sendEmptyMessage(1); // 获取成功
										// 设置为低优先级
										this.setPriority(Thread.MIN_PRIORITY);

										Thread.yield();// 合理安排资源
										try {
											// The JPEG written here is what the file.exists()
											// check above finds the next time this screen opens.
											file.createNewFile();
											FileOutputStream fos = new
													FileOutputStream(file);
											bm.compress(Bitmap.CompressFormat.JPEG,
													100, fos);
											// 把数据写入文件
											fos.flush();
											fos.close();
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										}
									} catch (IOException e) {
										ImageCache.getInstance()
												.recordDownloadFailure(url);// 获取失败
										e.printStackTrace();
									}
									super.run();
								}
							}.start();
						}
					}
				}
			}

		}

		// 监听EditText数量选择
		amountET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// 重置EditText的值.
				if (TextUtils.isEmpty(s)) {
					// Putting "1" back into a cleared field means afterTextChanged always parses
					// digits, so amount never comes from empty text.
					amountET.setText("1");
					amountET.setSelection(1);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					// The total is recomputed on every edit; for example, 3 at 12.5 shows "37.5元".
					// The icons grey out minus at 1 and plus at 99, and are both green in between.
					amount = Integer.parseInt(s.toString());
					amountET.setSelection(s.length());
					payAmountTV.setText(amount * price + "元");
					if (amount == 1) {
						minusIV.setBackgroundResource(R.drawable.minus_icon);
					} else if (amount == 99) {
						addIV.setBackgroundResource(R.drawable.add_icon_gray);
					} else {
						minusIV.setBackgroundResource(R.drawable.minus_icon_green);
						addIV.setBackgroundResource(R.drawable.add_icon_green);
					}
				}

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request code 1 comes only from the address row click, which opens AddressActivity.
			case 1:
				if (data != null) {
					mAddress = (Address) data.getSerializableExtra("address");
					if (mAddress != null) {
						Log.e(mAddress.getProvince() + "  "
								+ mAddress.getCity(), mAddress.getCounty()
								+ "  " + mAddress.getAddress());
						// An address without an id is shown as clinic pickup and hides the address
						// text. The order thread then sends no addressId.
						if (mAddress.getAddressId() != null) {
							mailAddressIV.setVisibility(View.GONE);
							addressContactTV.setText(mAddress.getContactName()
									+ "  " + mAddress.getContactMobile());
							addressInfoTV.setVisibility(View.VISIBLE);
							addressInfoTV.setText(mAddress.getAddress());
						} else {
							mailAddressIV.setVisibility(View.VISIBLE);
							addressContactTV.setText("门诊自取");
							addressInfoTV.setVisibility(View.GONE);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 用户点击事件
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		// 提交订单
		case R.id.buy_btn:
			// 如果配送，则必须先选择地址
			if (salesCoupon.getDelivery() != null
					&& salesCoupon.getDelivery().equals("1")
					&& mAddress == null) {
				Toast.makeText(this, "请选择收货地址", Toast.LENGTH_LONG).show();
			} else {
				new OrderSalesCouponThread().start();
			}
			break;
		case R.id.address_rl:
			Intent intent = new Intent();
			intent.setClass(SalesCouponOrderActivity.this,
					AddressActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.plus_iv:
			// Leaving 1 turns minus back to green. The cursor is put after the last digit:
			// position 1 for one digit, 2 for two, so going from 9 to 10 uses 2. setText also
			// fires the watcher, which updates the same total.
			if (amount == 1) {
				minusIV.setBackgroundResource(R.drawable.minus_icon_green);
				amountET.setSelection(1);
			}
			if (amount < 99) {
				amount++;
				amountET.setText(amount + "");
				if (amount < 10) {
					amountET.setSelection(1);
				} else {
					amountET.setSelection(2);
				}
				payAmountTV.setText(amount * price + "元");
				if (amount == 99) {
					addIV.setBackgroundResource(R.drawable.add_icon_gray);
				}
			}
			break;
		case R.id.minus_iv:
			// Mirrors the plus case: leaving 99 turns plus back to green, and amount never drops
			// below 1.
			if (amount == 99) {
				addIV.setBackgroundResource(R.drawable.add_icon_green);
				amountET.setSelection(2);
			}
			if (amount > 1) {
				amount--;
				amountET.setText(amount + "");
				if (amount < 10) {
					amountET.setSelection(1);
				} else {
					amountET.setSelection(2);
				}
				payAmountTV.setText(amount * price + "元");
				if (amount == 1) {
					minusIV.setBackgroundResource(R.drawable.minus_icon);
				}
			}
			break;
		default:
			break;
		}
	}

	// 获取地址列表
	private class GetAddressThread extends Thread {
		@Override
		public void run() {
			// Posts the account number and reads only the first line of the reply as JSON. On
			// "ACK" it sends the first default address to handler as code 3. Any exception is only
			// printed, so the address row stays unset.
			HttpPost httpPost = new HttpPost("https://im.clinic-app.example/gateway/getPatientAddresses.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("patientAccountNo", accountNo));
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();

				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String json = br.readLine();
				if (json != null) {
					Log.e("收到地址列表返回值", json);
					Gson gson = new Gson();
					AddressList addressList = gson.fromJson(json, AddressList.class);
					if (addressList != null && addressList.getErrorCode() != null
							&& addressList.getErrorCode().equals("ACK")) {
						List<Address> addresses = addressList.getAddresses();
						// Only the first address marked as default is used; the loop stops once it
						// is sent.
						for (Address address : addresses) {
							// 默认地址
							if (address != null && address.isDefaultAddress()) {
								Message msg = handler.obtainMessage(3);
								msg.obj = address;
								handler.sendMessage(msg);
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	// 提交活动订单
	private class OrderSalesCouponThread extends Thread {
		@Override
		public void run() {
			// Always sends the account, the coupon id and qty. For delivery coupons it adds
			// addressId when the chosen address has one, and an appVersion field in both cases.
			HttpPost httpPost = new HttpPost(
					"https://im.clinic-app.example/gateway/addActivityOrder.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			params.add(new BasicNameValuePair("saleCouponId", salesCoupon
					.getSaleCouponId() + ""));

			// 1表示配送
			if (salesCoupon.getDelivery() != null
					&& salesCoupon.getDelivery().equals("1")) {
				if (mAddress.getAddressId() != null) {// 加入配送地址Id
					params.add(new BasicNameValuePair("addressId", mAddress
							.getAddressId()));
					params.add(new BasicNameValuePair("appVersion", "2.0"));
				} else {
					params.add(new BasicNameValuePair("appVersion", "2.0"));
				}
			}
			params.add(new BasicNameValuePair("qty", amount + ""));
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();

				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// Only the first line of the response is parsed. org.json getString throws when a
				// key is absent, and the catch below handles that.
				String str = br.readLine();
				if (str != null) {
					Log.e("收到提交活动订单返回值", str);
					JSONObject jsonObject = new JSONObject(str);
					if (jsonObject != null
							&& jsonObject.getString("errorCode") != null) {
						if (jsonObject.getString("errorCode").equals("ACK")) {
							String orderNo = jsonObject.getString("orderNo");
							if (orderNo != null) {
								// 如果价格为0，直接支付
								if (TextUtils.equals("0",
										salesCoupon.getPrice())) {
									new PayThread(orderNo).start();
								} else {
									Intent intent = new Intent();
									intent.setClass(
											SalesCouponOrderActivity.this,
											MyPayActivity.class);
									intent.putExtra("orderNo", orderNo);
									// The raw response line is passed along as content for the
									// payment screen.
									intent.putExtra("content", str);
									intent.putExtra("orderType", "activity");
									startActivity(intent);
									// Finishing here means Back from the payment screen does not
									// return to this form.
									finish();
								}
							}

						} else if (jsonObject.getString("errorCode").equals(
								"FAI")) {
							String message = jsonObject.getString("message");
							if (message != null
									&& !message.equals("")) {
								Message msg = handler.obtainMessage();
								msg.obj = message;
								msg.what = 2;
								msg.sendToTarget();
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	// 直接支付
	private class PayThread extends Thread {
		private String orderNo;

		/**
		 * Holds the order number returned by the order request.
		 */
		public PayThread(String orderNo) {
			this.orderNo = orderNo;
		}

		@Override
		public void run() {
			// Pays with no account balance and an empty payWay. Only an "ACK" reply whose
			// payStatus is "paid" sends code 8; every other outcome is silent.
			HttpPost httpPost = new HttpPost("https://im.clinic-app.example/gateway/pay.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("orderNo", orderNo));
			params.add(new BasicNameValuePair("couponNo", couponNo)); // 红包可现在不用
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			params.add(new BasicNameValuePair("usedAccountBalance", "0"));
			params.add(new BasicNameValuePair("payWay", ""));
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
						JSONObject object = new JSONObject(str);
						if (object != null && object.getString("errorCode") != null) {
							if (object.getString("errorCode").equals("ACK")) {
								if (object.has("payStatus")) {
									final String payStatus = object.getString("payStatus");
									if (payStatus != null && payStatus.equals("paid")) {
										handler.sendEmptyMessage(8);
									} 
								}
							} 
						}
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Created as the activity is built on the main thread, so handleMessage runs on the UI thread
	 * and can touch the views that the worker threads cannot.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Reads the bitmap back from the cache by url, where the download thread stored it
				// before sending code 1.
				imageIV.setImageBitmap(ImageCache.getInstance().getBitmap(url));
				break;
			case 2:
				String message = (String) msg.obj;
				Toast.makeText(SalesCouponOrderActivity.this, message,
						Toast.LENGTH_SHORT).show();
				break;
			// 获取用户默认地址
			case 3:
				// A default address from GetAddressThread replaces mAddress, so it also meets the
				// buy check.
				Address address = (Address) msg.obj;
				if (address != null) {
					mAddress = address;
					mailAddressIV.setVisibility(View.GONE);
					addressContactTV.setText(mAddress.getContactName() + "  "
							+ mAddress.getContactMobile());
					addressInfoTV.setVisibility(View.VISIBLE);
					addressInfoTV.setText(mAddress.getAddress());
				}
				break;
			// 支付成功后的提示
			case 8:
				// Confirming the dialog opens IndexActivity with paySuccess and orderType
				// "activity"; this activity itself is not finished here.
				AlertDialog.Builder builder = new AlertDialog.Builder(SalesCouponOrderActivity.this);
				builder.setTitle("提示");
				builder.setMessage("支付成功！");
				builder.setInverseBackgroundForced(true);
				builder.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.setClass(
										SalesCouponOrderActivity.this,
										IndexActivity.class);
								intent.putExtra("paySuccess", true);
								Log.e("paySuccess", "true");
								intent.putExtra("orderType", "activity");
								startActivity(intent);
							}
						});
				builder.create().show();
				break;
			default:
				break;
			}
		}
	};
}
