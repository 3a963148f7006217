/*
 * Shows one coupon order passed in the intent under "salesCouponOrder": it fills the views from
 * the order, loads the coupon picture from the memory cache, a local file or the network, and
 * lists each order item's code and status. Taps arrive in click(): back finishes, pay opens
 * MyPayActivity, the coupon row starts getSalesCouponThread, and cancel asks for confirmation
 * before starting CancelOrderThread. The worker threads and the picture download never touch
 * views; they report to handler with message codes 1 to 5, and handler updates the screen, opens
 * the coupon detail or closes the activity. The fields order, url, accountNo and salesCoupon are
 * shared between onCreate, the threads and handler, so onCreate sets them before any thread can
 * start.
 */
package com.brirovik.patient.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.model.OrderItem;
import com.brirovik.model.SalesCoupon;
import com.brirovik.model.SalesCouponOrder;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.util.NetworkUtil;
import com.brirovik.view.DialogSelect;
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
import org.json.JSONObject;

/**
 * 点券订单详情界面
 *
 */
public class SalesCouponOrderDetailActivity extends BaseActivity {

	/**
	 * click = "click" sends taps on this view to click(View) below, where they are told apart by
	 * view id; the same holds for cancelTV, payBtn and salesCouponRL.
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV; // 返回按钮
	@ViewInject(id = R.id.title)
	private TextView titleTV; // 名称
	@ViewInject(id = R.id.time_tv)
	private TextView timeTV; // 时间
	@ViewInject(id = R.id.address_tv)
	private TextView addressTV; // 地址
	@ViewInject(click = "click", id = R.id.cancel_tv)
	private TextView cancelTV; // 取消订单
	@ViewInject(click = "click", id = R.id.submit_btn)
	private Button payBtn; // 去支付
	@ViewInject(id = R.id.order_no)
	private TextView orderNoTV; // 订单编号
	@ViewInject(id = R.id.order_date)
	private TextView orderDateTV; // 订单日期
	@ViewInject(id = R.id.order_amount)
	private TextView orderAmountTV; // 预约份数
	@ViewInject(id = R.id.order_status)
	private TextView orderStatusTV; // 订单状态
	@ViewInject(id = R.id.order_name)
	private TextView orderNameTV; // 预约人
	@ViewInject(id = R.id.order_mobile)
	private TextView mobileTV; // 联系电话
	@ViewInject(id = R.id.order_secret_ll)
	private LinearLayout secretLL; // 观看密码
	@ViewInject(id = R.id.recipients_ll)
	private LinearLayout mailAddressLL; // 收件人信息
	@ViewInject(id = R.id.contact_name)
	private TextView contactNameTV; // 收件人姓名
	@ViewInject(id = R.id.contact_mobile)
	private TextView contactMobileTV; // 收件人电话
	@ViewInject(id = R.id.order_address)
	private TextView mailAddressTV; // 邮寄地址
	@ViewInject(id = R.id.tracking_number)
	private TextView expressNoTV; // 快递编号
	@ViewInject(click = "click", id = R.id.sales_coupon_rl)
	private RelativeLayout salesCouponRL; // 特惠
	@ViewInject(id = R.id.image)
	private ImageView imageIV; // 特惠图片
	
	/**
	 * Null when the intent carries no "salesCouponOrder" extra; onCreate then skips all order
	 * display, and click() ignores pay, coupon and cancel taps.
	 */
	private SalesCouponOrder order; // 从上一页面带过来的订单对象
	/**
	 * Written by getSalesCouponThread on its worker thread and read by handler case 2 only after
	 * that thread has sent message 2.
	 */
	private SalesCoupon salesCoupon; // 点券对象
	
	private DialogSelect selectDialog; // 是否取消订单的对话框
	private DialogSelect_Update dialog; // 告诉用户成功取消
	/**
	 * Read in onCreate from the "data" preferences under "loginname", or "" when absent, and sent
	 * by CancelOrderThread as fromAccountNo.
	 */
	private String accountNo; // 登陆用户手机号
	
	private LayoutInflater inflater;
	
	/**
	 * The order's pic path is appended directly, so a pic of "/a/b.jpg" is stored at picDir +
	 * "/a/b.jpg".
	 */
	private final String picDir = Environment
			.getExternalStorageDirectory() + "/brirovik"; //本地图片存放路径
	/**
	 * Set only when the order has a pic; handler case 1 uses it as the cache key for the
	 * downloaded bitmap.
	 */
	private String url; // 图片网络路径
	private boolean isLoading = false;
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Codes: 1 picture downloaded, 2 coupon loaded, 3 cancel accepted, 4 cancel refused
			// with a server message, 5 unexpected or empty cancel reply.
			switch(msg.what){
			case 1 :
				// The download thread saves the bitmap to the cache before sending 1, so this
				// lookup by url finds it.
				imageIV.setImageBitmap(ImageCache.getInstance().getBitmap(url));
				break;
			case 2 : 
				Intent intent = new Intent();
				intent.putExtra("salesCoupon", salesCoupon);
				intent.setClass(SalesCouponOrderDetailActivity.this, SalesCouponDetailActivity.class);
				startActivity(intent);
				break;
			case 3 :
				dialog = new DialogSelect_Update(SalesCouponOrderDetailActivity.this, 
						"订单取消成功！", "提示", 
						"确定", new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								// Reports RESULT_OK to an activity that started this one for a
								// result, then closes this screen.
								setResult(RESULT_OK);
								SalesCouponOrderDetailActivity.this.finish();
							}			
				});
				dialog.show();
				break;
			case 4 :
				// msg.obj holds the non-empty "message" text from a FAI reply.
				String message = (String) msg.obj;
				Toast.makeText(SalesCouponOrderDetailActivity.this, message, Toast.LENGTH_SHORT).show();
				break;
			case 5 :
				SalesCouponOrderDetailActivity.this.finish();
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws when the window feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sales_coupon_order_detail);
		
		//获取页面传过来的订单对象
		order = (SalesCouponOrder) getIntent().getSerializableExtra("salesCouponOrder");	
		if(order != null){
			if(order.getName() != null){
				titleTV.setText(order.getName());
			}
			// A start time containing "00:00:00" counts as date-only and shows the first nine
			// characters of start and end; otherwise a start longer than 15 characters is cut to
			// 15.
			String time = order.getStartTime();
			if(time != null && !time.equals("")){
				if(time.contains("00:00:00")){
					String endTime = order.getEndTime();
					if(endTime != null && endTime.length() > 10){
						timeTV.setText("时间: " + time.substring(0, 9) + "~" + endTime.substring(0, 9));
					}
				}else if(time.length() > 15){
					timeTV.setText("时间: " + time.substring(0, 15));
				}
			}
			// Runs after the block above and replaces its text whenever both times are present, so
			// that text only stays when the end time is null.
			if(order.getStartTime() != null && order.getEndTime() != null){
				if(order.getStartTime().equals(order.getEndTime())){
					//判断分钟，如果是一位数的话，就在前面补0
					String startMin;
					// Pads single-digit minutes, so hours 9 and 10 with minutes "5" and "30" show
					// as "9:05~10:30".
					if(order.getStartMin().length() == 1){
						startMin = "0" + order.getStartMin();
					}else{
						startMin = order.getStartMin();
					}
					String endMin;
					if(order.getEndMin().length() == 1){
						endMin = "0" + order.getEndMin();
					}else{
						endMin = order.getEndMin();
					}
					timeTV.setText("时间: " + order.getStartTime() + "   " + order.getStartHour()
							+ ":" + startMin + "~" + order.getEndHour() + ":" + endMin);
				}else{
					timeTV.setText("时间: " + order.getStartTime() + "~"+ order.getEndTime());
				}
			}
			// prepay shows pay and cancel, paid shows only cancel, any other status hides both.
			if(order.getStatus() != null){
				if(order.getStatus().equals("prepay")){
					//待支付状态
					payBtn.setVisibility(View.VISIBLE); // 显示去支付按钮
					cancelTV.setVisibility(View.VISIBLE); // 显示取消订单按钮	
				}else if(order.getStatus().equals("paid")){
					//支付后
					payBtn.setVisibility(View.GONE); // 不显示去支付按钮
					cancelTV.setVisibility(View.VISIBLE); // 显示取消订单按钮
				}else{
					payBtn.setVisibility(View.GONE); // 不显示去支付按钮
					cancelTV.setVisibility(View.GONE); // 不显示取消订单按钮			
				}
			}else{
				// A null status hides pay but leaves cancelTV as the layout sets it.
				payBtn.setVisibility(View.GONE); // 不显示去支付按钮
			}
			addressTV.setText("地点: " + order.getAddress());
			orderNoTV.setText(order.getOrderNo());
			// Expects at least 16 characters, e.g. "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd
			// HH:mm"; a shorter date throws.
			orderDateTV.setText(order.getOrderDate().substring(0, 16));
			orderAmountTV.setText(order.getQty() + "份");
			orderStatusTV.setText(order.getStatusName());
			orderNameTV.setText(order.getFullName());
			mobileTV.setText(order.getMobile());
			
			// A non-empty order address marks a mailed order, which shows recipient and tracking
			// rows.
			if(order.getOrderAddress() != null && order.getOrderAddress().length() > 0){
				//网单显示收件人信息
				mailAddressLL.setVisibility(View.VISIBLE); // 网单显示收件人信息
				contactNameTV.setText(order.getContactName());
				contactMobileTV.setText(order.getContactMobile());
				mailAddressTV.setText(order.getOrderAddress());
				// With a tracking number the row shows "company number"; without one it shows the
				// not-yet-sent text.
				if(order.getExpressNo() != null && !order.getExpressNo().equals("")){
					expressNoTV.setText(order.getExpressCompany() + " " + order.getExpressNo());
				}else{
					expressNoTV.setText("待寄出");
				}			
			}else{
				//门票不显示收件人信息
				mailAddressLL.setVisibility(View.GONE); // 门票不显示收件人信息
			}
			
			String pic = order.getPic();
			if(pic != null && !pic.equals("")){
				url = "https://image.clinic.example" + pic;
				// The picture is looked up in order: memory cache, file under picDir, then network
				// download.
				if(ImageCache.getInstance().getBitmap(url) != null){
					imageIV.setImageBitmap(ImageCache.getInstance().getBitmap(url));
				}else{
					final String filePath = picDir + pic;
					final File file = new File(filePath);
					// Computed once and captured by the thread, so the same check guards both
					// reading the local file and writing it later.
					final boolean inPicDir = isInPicDir(file);
					if(inPicDir && file.exists()){
						Log.e("==getBitmapFromUrl==", "从本地获取图片");
						// Loading the local file into the cache makes the next visit a memory hit.
						ImageCache.getInstance().save(url, BitmapUtil.getBitmap(filePath));
						imageIV.setImageBitmap(ImageCache.getInstance().getBitmap(url));	
					}else{
						// Checking and marking the url before the thread starts lets a repeated
						// visit skip starting a second download of the same url.
						if(!ImageCache.getInstance().isDownloading(url)){
							ImageCache.getInstance().addDownloadingUrl(url);
							new Thread(){
								@Override
								public void run() {
									try{
										//从网络获取图片
										InputStream is = new URL(url).openStream();
										Bitmap bm = BitmapFactory.decodeStream(is);
										is.close();
										// decodeStream returns null for undecodable data; turning
										// that into an IOException sends it to the catch that
										// records the failure.
										if(bm == null) throw new IOException("cannot decode " + url);
										//保存在缓存
										ImageCache.getInstance().save(url, bm);
										// Sent after the cache save so handler case 1 can find the
										// bitmap.
										handler.sendEmptyMessage(1);
										
										// The picture is already on screen, so the disk write that
										// follows runs at lowest priority.
										this.setPriority(Thread.MIN_PRIORITY);
										Thread.yield();
										//保存在本地
										if(inPicDir){
										try {
											file.createNewFile();
											FileOutputStream fos = new FileOutputStream(file);
											bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
											fos.flush();
											fos.close();
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										}
										}
									}catch(IOException e){
										// The url is recorded as failed in the cache; the view
										// keeps its layout image.
										ImageCache.getInstance().recordDownloadFailure(url);
										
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
		SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
		accountNo = sp.getString("loginname", ""); // 获取当前登录用户的手机号
		
		//添加观看密码
		List<OrderItem> itemList = order != null ? order.getOrderItems() : null;
		if(itemList != null && itemList.size() > 0){
			int n = itemList.size();
			inflater = LayoutInflater.from(this); // 生成解析器对象
			for(int i=0; i<n;i++){
				//循环遍历，添加密码到LinearLayout中
				OrderItem item = itemList.get(i);
				View view = inflater.inflate(R.layout.add_item_sales_coupon_detail, null);
				TextView secretHint = (TextView) view.findViewById(R.id.secret_hint); 
				secretHint.setText("密码" + (i+1) + ":");
				TextView secret = (TextView) view.findViewById(R.id.secret);
				secret.setText(item.getItemNo());
				TextView status = (TextView) view.findViewById(R.id.status); // 密码对应的状态
				
				status.setText(item.getItemStatusName());
				secretLL.addView(view);
				// Dividers go only between rows: three items give row, divider, row, divider, row.
				if(i < n-1){
					//添加横线
					View divider = inflater.inflate(R.layout.divider, null);
					secretLL.addView(divider);
				}
			}
		}	
	}

	/**
	 * Resolves both paths canonically, so a pic like "/../x" that leaves picDir returns false; any
	 * resolution error also returns false.
	 */
	private boolean isInPicDir(File file){
		try {
			// The trailing separator keeps a sibling folder whose name merely starts with picDir's
			// name from matching.
			String base = new File(picDir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void click(View v){
		switch(v.getId()){
		case R.id.toback :
			finish();
			break;
		case R.id.submit_btn :
			// Passes the order number with orderType "activity" to the payment screen.
			if(order != null && order.getOrderNo() != null){
				Intent intent = new Intent();
				intent.setClass(this, MyPayActivity.class);
				intent.putExtra("orderNo", order.getOrderNo());
				intent.putExtra("orderType", "activity");
				startActivity(intent);
			}
			break;
		case R.id.sales_coupon_rl :
			// The coupon is fetched only when the order names a coupon id; the result opens
			// through handler case 2.
			if(order != null && order.getSaleCouponId() != null){
				if(!isLoading){
					new getSalesCouponThread(order.getSaleCouponId()).start();
				}
			}
			break;
		case R.id.cancel_tv :
			if(order != null && order.getOrderNo() != null){
				Log.e("saleCouponOrder", "1");
				// Network availability is checked before any dialog, so offline taps only show a
				// toast.
				if(NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
					Log.e("saleCouponOrder", "2");
					// Only paid and prepay orders get the confirmation dialog; other statuses
					// ignore the tap.
					if(order.getStatus().equals("paid")|order.getStatus().equals("prepay")){
						Log.e("saleCouponOrder", "3");
						//显示对话框是否要取消
						selectDialog = new DialogSelect(this, "确定要取消该订单吗?", "提示", 
								null, null, 
								new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										switch(v.getId()){
										case R.id.btn_true :
											selectDialog.dismiss();
											// The request starts only after the user confirms and
											// the dialog is dismissed.
											new CancelOrderThread().start();
											break;
										case R.id.btn_false : 
											selectDialog.dismiss();
											break;
										}	
									}
							
						});
						selectDialog.show();	
					}				
				}else{
					Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}
	
	/**
	 * 取消订单
	 *
	 */
	private class CancelOrderThread extends Thread{

		/**
		 * Posts orderNo and fromAccountNo and reads a one-line JSON reply: ACK sends 3, FAI with a
		 * non-empty message sends 4, FAI with an empty message does nothing, any other code or no
		 * body sends 5; exceptions are only printed and the screen stays as it is.
		 */
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost("https://im.clinic.example/gateway/cancelOrder.action");	
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair( // 要取消的订单编号
					"orderNo", order.getOrderNo()));
			params.add(new BasicNameValuePair( // 主账号
					"fromAccountNo", accountNo));
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// Only the first line of the body is read and parsed.
				String json = br.readLine();
				if(json != null){
					Log.e("收到取消订单返回值", json);
					JSONObject jsonObject = new JSONObject(json);
					// getString throws JSONException when "errorCode" is missing, which the catch
					// below swallows.
					if(jsonObject != null && jsonObject.getString("errorCode")!= null 
							&& jsonObject.getString("errorCode").equals("ACK")){
						handler.sendEmptyMessage(3);
					}else if(jsonObject != null && jsonObject.getString("errorCode")!= null 
							&& jsonObject.getString("errorCode").equals("FAI")){
						String message = jsonObject.getString("message");
						if(message != null && !message.equals("")){
							Message msg = handler.obtainMessage(4);
							msg.obj = message;
							msg.sendToTarget();					
						}
					}else{
						handler.sendEmptyMessage(5);
					}	
				}else{
					handler.sendEmptyMessage(5);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Thread.run with no Runnable target does nothing, so this call has no effect.
			super.run();
		}
		
	}
	
	/**
	 * 根据点券id获取点券信息
	 *
	 */
	private class getSalesCouponThread extends Thread{
		
		/**
		 * Set once in the constructor and sent as the saleCouponId form field.
		 */
		private String salesCouponId;  // 点券主键ID		
		
		getSalesCouponThread(String salesCouponId){
			this.salesCouponId = salesCouponId;
		}
		
		@Override
		public void run() {
			HttpPost httpPost = new  HttpPost("https://im.clinic.example/gateway/getSaleCoupon.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(
					"saleCouponId", salesCouponId));			
			try{
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent(); 
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String json = br.readLine();
				Log.e("收到活动", json);
				JSONObject jsonObject = new JSONObject(json);
				String errCode = jsonObject.getString("errorCode");
				if(jsonObject != null && errCode != null 
						&& errCode.equals("ACK")){
					Gson gson = new Gson();
					// The field is written on this worker thread; handler reads it only after
					// message 2 is queued.
					salesCoupon = gson.fromJson(json, SalesCoupon.class);	
					if(salesCoupon != null){
						handler.sendEmptyMessage(2);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			super.run();
		}
		
	}

	
}
