/*
 * Shows one sales coupon passed in the launching intent and offers follow, share, buy, phone and
 * chat actions. Its cover picture is looked up first in a memory cache, then in a file under
 * external storage, and finally downloaded. Background threads (the image download and
 * AddInterestThread) never touch views; they post to the handler, which on message 1 marks the
 * coupon followed and on message 2 shows the cached cover. The cover URL is kept in the url field
 * so the handler can look the bitmap up again after the download stores it.
 */
package com.brirovik.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirovik.model.SalesCoupon;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.view.CustomShareBoard;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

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

public class SalesCouponDetailActivity extends BaseActivity{
	@ViewInject(id=R.id.image)private ImageView coverIV;
	@ViewInject(click="click",id=R.id.toback)private ImageView backIV;
	@ViewInject(click="click",id=R.id.collect_iv)private ImageView collectIV;
	@ViewInject(click="click",id=R.id.share_iv)private ImageView shareIV;
	@ViewInject(id=R.id.title_tv)private TextView titleTV;
	@ViewInject(id=R.id.name_tv)private TextView nameTV;
	@ViewInject(id=R.id.joined_tv)private TextView joinedTV;
	@ViewInject(id=R.id.oldprice_tv)private TextView oldpriceTV;
	@ViewInject(id=R.id.price_tv)private TextView priceTV;
	@ViewInject(id=R.id.hospital_tv)private TextView hospitalTV;
	@ViewInject(id=R.id.address_tv)private TextView addressTV;
	@ViewInject(id=R.id.time_tv)private TextView timeTV;
	@ViewInject(id=R.id.content_tv)private TextView contentTV;
	@ViewInject(click="click",id=R.id.buy_btn)private Button joinBtn;
	@ViewInject(click="click",id=R.id.phone_iv)private ImageView phoneIV;
	@ViewInject(click="click",id=R.id.consult_tv)private TextView consultTV;
	
	
	private Context context;
	private SharedPreferences sharedata;
	private UMSocialService mController;
	private String accountNo;
	private boolean isFollowed;
	private SalesCoupon salesCoupon;
	private String url;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sales_coupon_details);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		int screenWidth = dm.widthPixels;
		// Fixes the cover to a 16:9 box across the full screen width; on a 1080-pixel-wide screen,
		// 1080*9/16 with integer division gives 607 pixels of height.
		coverIV.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth*9/16));
		
		Log.e("height", coverIV.getHeight()+"");
		Log.e("width", coverIV.getWidth()+"");
		context = this;
		isFollowed = false;
		sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		// When no coupon was passed, every text keeps its layout value and no cover is loaded.
		salesCoupon = (SalesCoupon) getIntent().getSerializableExtra("salesCoupon");
		if(salesCoupon != null){
			titleTV.setText(salesCoupon.getName());
			nameTV.setText(salesCoupon.getTitle());
			joinedTV.setText("已参加"+salesCoupon.getSaleQty()+"人");
			oldpriceTV.setText(" "+salesCoupon.getOriginalPrice()+"元 ");
			oldpriceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			priceTV.setText(salesCoupon.getPrice()+"元");
			hospitalTV.setText(salesCoupon.getHospitalName());
			addressTV.setText(salesCoupon.getAddress());
			// A one-day event shows its date plus a start and end time; a multi-day event shows
			// only the date range.
			if(salesCoupon.getStartDate() != null && salesCoupon.getEndDate() != null ){
				if(salesCoupon.getStartDate().equals(salesCoupon.getEndDate())){
					String startMin;
					String endMin;
					// Pads single-digit minutes so "5" prints as "05", giving for example
					// 9:05~17:30; hours are not padded.
					if(salesCoupon.getStartMin().length() == 1){
						startMin = "0"+salesCoupon.getStartMin();
					}else{
						startMin = salesCoupon.getStartMin();
					}
					
					if(salesCoupon.getEndMin().length() == 1){
						endMin = "0"+salesCoupon.getEndMin();
					}else{
						endMin = salesCoupon.getEndMin();
					}
					timeTV.setText("时间: "+salesCoupon.getStartDate()+"   "+salesCoupon.getStartHour()+":"+startMin+"~"+salesCoupon.getEndHour()+":"+endMin);
				}else{
					timeTV.setText("时间: "+salesCoupon.getStartDate()+"~"+salesCoupon.getEndDate());
				}
			}
			contentTV.setText(salesCoupon.getContent());
			String  followed = salesCoupon.getFollowed();
			// Only "Y" counts as followed; any other value or null keeps the layout's default icon
			// and lets a follow tap send a request.
			if(followed != null ){
				if(followed.equals("Y")){
					isFollowed = true;
					collectIV.setImageResource(R.drawable.heart_solid);
				}
			}
			String imagePath = salesCoupon.getBigPic();
			if(imagePath != null && !imagePath.equals("")){
				url = "https://image.health-app.example"+imagePath;
				// The memory cache is keyed by the full URL, so a cover already loaded once is
				// shown with no disk or network work.
				if(ImageCache.getInstance().getBitmap(url) != null){
					coverIV.setImageBitmap(ImageCache.getInstance().getBitmap(url));
				}else{
					String dir = Environment.getExternalStorageDirectory() + "/brirovik";  
					String imageUrl = dir+imagePath;
					final File file = new File(imageUrl);  
					// The file is read or written only when its canonical path stays under the
					// brirovik folder; an image path whose ".." segments lead outside it is
					// neither read nor written.
					final boolean inDir = isInsideDir(dir, file);
					if(inDir && file.exists()){
						Log.e("==getBitmapFromUrl==","从本地获取图片");
						ImageCache.getInstance().save(url, BitmapUtil.getBitmap(imageUrl));
						coverIV.setImageBitmap(ImageCache.getInstance().getBitmap(url));
					}else{
						// The downloading mark keeps a second thread from fetching the same URL
						// while one is already running.
						if(!ImageCache.getInstance().isDownloading(url)){
							ImageCache.getInstance().addDownloadingUrl(url);
							new Thread(){
								@Override
								public void run() {
									try {
										 InputStream is = new URL(url).openStream();  
						                 Bitmap bm = BitmapFactory.decodeStream(is); 
						                 is.close();  
						                 // decodeStream returns null for data it cannot decode;
						                 // turning that into an IOException routes it to the same
						                 // failure record as a network error.
						                 if (bm == null) throw new IOException("cannot decode " + url);
						                 ImageCache.getInstance().save(url,bm);
						                 // The bitmap is cached and the handler told to show it
						                 // before the disk write, so the picture appears without
						                 // waiting for the JPEG to be saved.
						                 handler.sendEmptyMessage(2);
										setPriority(Thread.MIN_PRIORITY);  
										Thread.yield();
										try {
											// Writes a quality-100 JPEG only for a path inside the
											// folder; a path outside it is shown from the cache
											// but never saved.
											if(inDir){
												file.createNewFile();  
												FileOutputStream fos = new FileOutputStream(file);  
												bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);  
												fos.flush();  
												fos.close();
											}
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										}  
									} catch (IOException e) {
										ImageCache.getInstance().recordDownloadFailure(url);
										e.printStackTrace();
									}
									super.run();
								};
							}.start();
						}
					}
				}
			}
		}
		mController = UMServiceFactory.getUMSocialService("com.brirovik.patient.activity");
	}

	/**
	 * Compares canonical paths, which resolve "." and ".." segments, and requires the file path to
	 * begin with the folder plus a separator. This rejects the folder itself and a sibling such as
	 * ".../brirovik2/x". Example: the folder ".../brirovik" with image path "/../a.jpg" resolves
	 * to ".../a.jpg", which lacks the prefix, so the result is false. Any IOException returns
	 * false, so the caller skips both the local read and the disk write.
	 */
	private static boolean isInsideDir(String dir, File file) {
		try {
			String base = new File(dir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.collect_iv://收藏活动
			// A follow request is sent only while the coupon is not yet followed; no path here
			// unfollows.
			if(!isFollowed){
				new AddInterestThread().start();
			}
			
			break;
		case R.id.share_iv://分享活动
			CustomShareBoard customShareBoard =new CustomShareBoard(SalesCouponDetailActivity.this,salesCoupon);
			customShareBoard.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.buy_btn:
			if(salesCoupon != null){
				Intent intent = new Intent();
				intent.setClass(context, SalesCouponOrderActivity.class);
				intent.putExtra("salesCoupon", salesCoupon);
				startActivity(intent);
			}
			break;
		case R.id.phone_iv:
			if(salesCoupon != null){
				if(salesCoupon.getTel() != null && !salesCoupon.getTel().equals("")){
					// ACTION_CALL dials at once instead of opening the dialer, which on Android
					// needs the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+salesCoupon.getTel()));  
					startActivity(intent);
				}
			}
			break;
		case R.id.consult_tv:
			Intent intent = new Intent();
			intent.setClass(context, ChatActivity.class);
			// Chat always opens with the fixed user id "serviceteam", whichever coupon is shown.
			intent.putExtra("userId", "serviceteam");
			startActivity(intent);
			break;
		}
		
	}
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				//收藏成功//
				isFollowed = true;
				// Sets the boolean "salescouponlistrefresh" in the shared "data" preferences;
				// commit writes it synchronously, so it is stored before this handler returns.
				sharedata.edit().putBoolean("salescouponlistrefresh", true).commit();
				collectIV.setImageResource(R.drawable.heart_solid);
				break;
			// Reads the bitmap back from the cache by url, which the download thread filled before
			// it sent this message.
			case 2:
				//显示图片//
				coverIV.setImageBitmap(ImageCache.getInstance().getBitmap(url));
				break;
			default:
				break;
			}
			
		}
	};
	
	private class AddInterestThread extends Thread{
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost("https://im.health-app.example/gateway/followSaleCoupon.action");
			// The request carries the stored login name and the coupon id as UTF-8 form fields;
			// only the first line of the reply is parsed as JSON.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			Log.e("fromAccountNo", accountNo);
			params.add(new BasicNameValuePair("saleCouponId", ""+salesCoupon.getSaleCouponId()));
			Log.e("saleCouponId", ""+salesCoupon.getSaleCouponId());
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params, "utf-8");  
		        httpPost.setEntity(formEntiry);
		        HttpClient httpClient = new DefaultHttpClient();
		        HttpResponse response = httpClient.execute(httpPost);
		        HttpEntity entity = response.getEntity();  
	            InputStream is = entity.getContent();  
	            BufferedReader br = new BufferedReader(new InputStreamReader(is)); 
	            String json;
	            if((json = br.readLine()) != null){
	            	Log.e("收到关注活动返回值", json);
	            	JSONObject jsonObject = new JSONObject(json);
					if(jsonObject != null){
						// Only an "ACK" errorCode sends message 1. Any other code, a missing code
						// (getString throws JSONException), an empty reply or a network error is
						// printed and leaves the icon unchanged.
						if(jsonObject.getString("errorCode") != null 
								&& jsonObject.getString("errorCode").equals("ACK")){
							handler.sendEmptyMessage(1);
						}
					}
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

}
