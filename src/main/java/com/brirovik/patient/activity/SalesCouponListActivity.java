/*
 * Shows the sale coupons for the chosen city, first from a JSON copy saved per city in
 * SharedPreferences and then from a form POST run on a background thread. The thread hands parsed
 * rows to a main-thread handler, which refills the single list shared with the adapter and
 * redraws. A finished picture download sends the same message with no rows, so only the redraw
 * runs. Choosing a city in the picker, or a refresh flag seen on resume, starts another fetch;
 * isLoading is checked and set before each start and cleared when the thread ends. Pictures come
 * from memory, then a file under picDir, then a download saved back to that file.
 */
package com.brirovik.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirovik.model.SalesCoupon;
import com.brirovik.model.SalesCouponList;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;
import com.brirovik.view.DialogSelect;
import com.brirovik.view.MyTextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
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

public class SalesCouponListActivity extends BaseActivity implements OnClickListener{

	@ViewInject(id=R.id.empty_tv)
	private MyTextView emptyTV;
	/**
	 * Panel made visible when the list has no rows and hidden otherwise, both after the cached
	 * load and after each handler update.
	 */
	@ViewInject(id=R.id.empty_rl)
	private RelativeLayout emptyRL;
	@ViewInject(id = R.id.doctorlist_iv_select_city)
	private ImageView selectCityIV;
	@ViewInject(id = R.id.doctorlist_tv_city)
	private TextView cityTV;
	
	private Context context;
	private ImageView backIV;
	private DialogSelect dialog;
	private SharedPreferences sharedata;
	private ListView mListView;
	/**
	 * Never reassigned after onCreate; the adapter keeps this same reference, and its contents
	 * change only inside synchronized blocks on it.
	 */
	private List<SalesCoupon> salesCouponList;
	private SalesCouponAdapter mAdapter;
	/**
	 * Root for stored pictures; a coupon's picture path is appended to it, so a path of
	 * "/media/activity/a.jpg" becomes picDir + "/media/activity/a.jpg".
	 */
	private final String picDir = Environment.getExternalStorageDirectory() + "/brirovik";
	private String cityId;
	private String cityName;
	private String accountNo;
	/**
	 * Set once in onCreate, so every fetch made by this activity instance records that same value
	 * as the city's update date.
	 */
	private String today;
	private String getCity = "";
	private boolean isLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sales_coupon_list);
		
		context = this;
		// Holds the login name, the chosen city and the per-city coupon cache; onActivityResult
		// rereads the city from here rather than from the result intent.
		sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		cityId = sharedata.getString("cityId", "1673");
		cityName = sharedata.getString("cityName", "武汉");
		cityTV.setText(cityName);
		isLoading = false;
		
		// Creates the folder that downloaded pictures are written into before any row can try to
		// save one.
		File dir = new File(picDir+"/media/activity/");
		if(!dir.exists()){
			dir.mkdirs();
		}
		
		mListView = (ListView) findViewById(R.id.listview);
		
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		
		selectCityIV.setOnClickListener(this);
		cityTV.setOnClickListener(this);
		
		cityId = sharedata.getString("cityId","1673");
		
		
		salesCouponList = new ArrayList<SalesCoupon>();
		mAdapter = new SalesCouponAdapter(context,salesCouponList);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The row position indexes salesCouponList directly because the adapter's getItem
				// returns null; putting the coupon itself in the intent needs SalesCoupon to be
				// Parcelable or Serializable.
				String url = "https://im.clinic.example/activityIndex.action?activityId="+salesCouponList.get(position).getSaleCouponId()+"&partner=APP";
				Intent intent = new Intent();
				intent.putExtra("pageUrl", url);
				intent.putExtra("salesCoupon", salesCouponList.get(position));
				intent.setClass(context, WebViewActivity2.class);
				startActivity(intent);

			}
		});
		
		// Show the cached list for this city before the network request returns
		String listString = sharedata.getString("salescouponliststring"+cityId, "");
		if(!listString.equals("")){
			 
			Gson gson = new Gson();
			// Gson maps the stored text onto SalesCouponList; a cached reply that holds an empty
			// row list shows the empty panel.
			SalesCouponList couponList = gson.fromJson(listString, SalesCouponList.class);
			ArrayList<SalesCoupon> tempSalesCouponList = couponList.getSaleCoupons();
			if(tempSalesCouponList!=null){
				synchronized (salesCouponList) {
					salesCouponList.addAll(tempSalesCouponList);
					if(salesCouponList.size() > 0){
						emptyRL.setVisibility(View.GONE);
					}else{
						emptyRL.setVisibility(View.VISIBLE);
						emptyTV.setTextScale(20);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		
		Date date = new Date();  
		today = UtilDate.formateDateToString(date, UtilDate.SOMEDATEANDHOUR_EN);
		Log.e("today",today);
		sharedata.getString("salescouponlistupdatedate"+cityId, "");
		
		// Without a network only the cached rows show; onResume can still start a fetch if the
		// refresh flag is set, because it does not check the network.
		if(NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
			if(!isLoading){
				isLoading = true;
				new GetSalesActivityThread().start();
			}
		}
		
	}
	
	
	@Override
	public void onResume(){
		// onResume also runs right after onCreate; if onCreate's fetch is still running, isLoading
		// stops a second one from starting.
		boolean isRefresh = sharedata.getBoolean("salescouponlistrefresh", false);
		if(isRefresh){
			if(!isLoading){
				isLoading = true;
				new GetSalesActivityThread().start();
			}
		}
		
		super.onResume();
		
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
			// data is null when the picker closes without a result intent; only a "getCity" extra
			// equal to "success" triggers a reload, and requestCode and resultCode play no part.
			getCity = data == null ? null : data.getStringExtra("getCity");
			if(getCity!= null && getCity.equals("success")){
				cityId = sharedata.getString("cityId", "1673");
				cityName = sharedata.getString("cityName", "武汉");
				cityTV.setText(cityName);
				if(NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
					if(!isLoading){
						isLoading = true;
						new GetSalesActivityThread().start();
					}
				}
			}
		
		
	}
	@Override
	public void onClick(View v) {
		// The city icon and the city label both open the picker with request code 1.
		switch(v.getId()){
		case R.id.toback:
			this.finish();
			break;
		case  R.id.doctorlist_iv_select_city:
			startActivityForResult(new Intent(context, OpenCityActivity.class), 1);
			break;
		case  R.id.doctorlist_tv_city:
			startActivityForResult(new Intent(context, OpenCityActivity.class), 1);
			break;
		default :
			break;
		}
	}

	/**
	 * Sends cityId and fromAccountNo as a UTF-8 form and applies the reply only when errorCode is
	 * "ACK" and the row list is present.
	 */
	private class GetSalesActivityThread extends Thread {
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(
					"https://im.example/gateway/getSaleCoupons.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("cityId",
					cityId));
			Log.e("cityId",cityId);
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			Log.e("fromAccountNo", accountNo);
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// Only the first line is read, so the whole JSON reply must arrive on one line.
				String json = br.readLine();
				if (json != null) {
					Log.e("收到全部活动列表",json);
					Gson gson = new Gson();
					SalesCouponList couponList = gson.fromJson(json, SalesCouponList.class);
					// A null parse or any other errorCode leaves both the shown list and the cache
					// as they were.
					if(couponList!=null&&couponList.getErrorCode()!=null&&couponList.getErrorCode().equals("ACK")){
						
						ArrayList<SalesCoupon> tempSalesCouponList = couponList.getSaleCoupons();
						if(tempSalesCouponList!=null){
							// The raw response is cached per city under the same key read in onCreate.
							// The update date and the cleared refresh flag are written in the same
							// commit, before the list is replaced.
							sharedata.edit().putString("salescouponlistupdatedate"+cityId, today).putBoolean("salescouponlistrefresh",false).putString("salescouponliststring"+cityId, json).commit();
								// The handler clears and refills the list object the adapter holds
								// with these rows, on the main thread, and then redraws.
								handler.obtainMessage(UPDATE_LATEST_SALES_COUPONS, tempSalesCouponList).sendToTarget();
						}
					}
				}
				// Cleared on the normal path and in the catch, so later triggers can fetch again
				// after either outcome.
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}
	
	/**
	 * Created during activity construction with the no-argument constructor, so it binds to the
	 * main looper and every list change here runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
	 	 	case UPDATE_LATEST_SALES_COUPONS:
	 	 		synchronized (salesCouponList) {
					// A null obj comes from a finished picture download: the rows stay as they are
					// and only the redraw runs, which lets the row find its bitmap in ImageCache.
					if (msg.obj != null) {
						salesCouponList.clear();
						salesCouponList.addAll((List<SalesCoupon>) msg.obj);
					}
	 	 			if(salesCouponList.size() == 0){
	 	 				emptyRL.setVisibility(View.VISIBLE);
						emptyTV.setTextScale(20);
	 	 			}else{
	 	 				emptyRL.setVisibility(View.GONE);
	 	 			}
	 	 			mAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	
	/**
	 * The only message code; the fetch thread sends it with rows and the picture downloads send it
	 * empty.
	 */
	private static final int UPDATE_LATEST_SALES_COUPONS = 1;
	/**
	 * Reads the list it was given in onCreate, so refilling that list and calling
	 * notifyDataSetChanged is all a refresh needs.
	 */
	private class SalesCouponAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<SalesCoupon> salesCouponList;

		SalesCouponAdapter(Context context,List<SalesCoupon> salesCouponList) {
			inflater = LayoutInflater.from(context);
			this.salesCouponList = salesCouponList;
		}

		@Override
		public int getCount() {
			return salesCouponList != null ? salesCouponList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SalesCoupon salesCoupon = salesCouponList.get(position);
			ViewHolder holder;
			// Rows are inflated once and then reused through the ViewHolder tag; the
			// strike-through flag is set only at inflation and stays on the reused paint.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_sales_promotion_new, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.name = (TextView) convertView.findViewById(R.id.name_tv);
				holder.oldprice = (TextView) convertView.findViewById(R.id.old_price_tv);
				holder.oldprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				holder.price = (TextView) convertView.findViewById(R.id.price_tv);
				holder.joined = (TextView) convertView.findViewById(R.id.joined_tv);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if(salesCoupon!=null){
				if(salesCoupon.getName()!=null){
					holder.title.setText(salesCoupon.getName());
				}
				if(salesCoupon.getTitle()!=null){
					holder.name.setText(salesCoupon.getTitle());
				}
				if(salesCoupon.getOriginalPrice()!=null){
					holder.oldprice.setText(" "+salesCoupon.getOriginalPrice()+"元 ");
				}
				if(salesCoupon.getPrice()!=null){
					holder.price.setText(salesCoupon.getPrice()+"元");
				}
				if(salesCoupon.getSaleQty()!=null){
					holder.joined.setText(salesCoupon.getSaleQty()+"人参与");
				}
				
				// Image lookup order: memory cache, then local file, then download
				final String pic =  salesCoupon.getBigPic();
				if(pic!=null&&!pic.equals("")){
					final String url = "https://image.example"+pic;
					if(ImageCache.getInstance().getBitmap(url)!=null){
						holder.image.setImageBitmap(ImageCache.getInstance().getBitmap(url));
					}else{
						final String filePath = picDir+pic;
						final File file = new File(filePath);
						// Computed once and used both to gate reading the local file and to gate
						// writing the downloaded picture.
						final boolean inPicDir = isInPicDir(file);
						if(inPicDir && file.exists()){
							Log.e("==getBitmapFromUrl==","从本地获取图片");
							// On this path the file is decoded on the UI thread inside getView and
							// then kept in memory for later rows.
							ImageCache.getInstance().save(url,  BitmapUtil.getBitmap(filePath));
							holder.image.setImageBitmap(ImageCache.getInstance().getBitmap(url));
						}else{			
							// The downloading mark keeps repeated getView calls for the same URL
							// from each starting a thread.
							if(!ImageCache.getInstance().isDownloading(url)){
								ImageCache.getInstance().addDownloadingUrl(url);
								new Thread(){
									public void run() {
										try {
											InputStream is = new URL(url).openStream();
											Bitmap bm = BitmapFactory.decodeStream(is);
											is.close();
											// decodeStream returns null for data it cannot decode;
											// throwing sends that case to the same catch as a
											// network error.
											if(bm == null) throw new IOException("cannot decode " + url);
											
											ImageCache.getInstance().save(url, bm);
											// An empty message carries a null obj, so the handler
											// only redraws and the row picks the bitmap up from
											// ImageCache.
											handler.sendEmptyMessage(UPDATE_LATEST_SALES_COUPONS);

											// The bitmap is already cached and a redraw requested,
											// so the remaining file write runs at low priority.
											this.setPriority(Thread.MIN_PRIORITY);
											Thread.yield();
											// Written as JPEG at quality 100 only for paths inside
											// picDir; the inner catch handles only
											// FileNotFoundException, and other IOExceptions reach
											// the outer catch.
											if(inPicDir){
												try {
													file.createNewFile();
													FileOutputStream fos = new FileOutputStream(file);
													bm.compress(Bitmap.CompressFormat.JPEG, 100,fos);
													fos.flush();
													fos.close();
												} catch (FileNotFoundException e) {
													e.printStackTrace();
												}
											}
										} catch (IOException e) {
											// Recording the failure lets ImageCache know about
											// this URL. The downloading mark set in getView is not
											// cleared here.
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
			
			return convertView;
		}
	}
	
	
	/**
	 * Canonical paths resolve ".." and symlinks, so a picture path that climbs out of picDir is
	 * rejected. The trailing separator stops a sibling such as "/brirovik2" from matching. If the
	 * path cannot be resolved, the method returns false, and the file is then neither read nor
	 * written.
	 */
	private boolean isInPicDir(File file) {
		try {
			String base = new File(picDir).getCanonicalPath() + File.separator;
			// For example, with picDir at "/sdcard/brirovik" and a picture path "/../x.jpg", the
			// canonical path "/sdcard/x.jpg" does not start with "/sdcard/brirovik/", so the
			// result is false.
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Stored on each row view's tag, so a recycled row reuses its looked-up views instead of
	 * calling findViewById again.
	 */
	class ViewHolder {
		TextView title;
		TextView name;
		TextView address;
		TextView joined;
		TextView oldprice;
		TextView price;
		TextView interest;
		TextView time;
		ImageView image;
	}
	



}
