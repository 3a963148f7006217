/*
 * Shows a list of sales coupons for the user's city. The list comes first from JSON cached in the
 * "data" preferences, then from a background POST whose reply replaces that cache. onCreateView
 * fills the list from the cache and starts GetSalesActivityThread when the network is up, no load
 * is running and the stored update stamp differs from today's. onResume starts the thread again
 * when the refresh flag is set. Fetch and picture threads change nothing directly; they post
 * message 1 to handler, which updates the shared list and notifies the adapter. Pictures come from
 * a memory cache, then from files under picDir, then from a download that is written back there.
 */
package com.brirovik.patient.fragment;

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
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirovik.model.SalesCoupon;
import com.brirovik.model.SalesCouponList;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.activity.SalesCouponDetailActivity;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;
import com.brirovik.view.DialogSelect;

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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DiscoverFragmentXX extends Fragment {
	
	private ListView mListView;
	private Context context;
	private DialogSelect dialog;
	private String accountNo;
	private SharedPreferences sharedata;
	/**
	 * Set before a fetch thread starts and cleared by that thread on every outcome, so
	 * onCreateView and onResume don't start a second fetch while one runs.
	 */
	private boolean isLoading ;
	private String cityId;
	private SalesCouponAdapter mAdapter;
	/**
	 * Shared by the fragment, the adapter and handler; it stays the same object and is refilled in
	 * place, so the adapter's reference stays valid.
	 */
	private List<SalesCoupon> salesCouponList;
	/**
	 * Set in onCreateView and stored by the thread as the update stamp, so onCreateView must run
	 * before any fetch.
	 */
	private String today;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Empty when no login is stored; the value is sent as fromAccountNo as it is.
		accountNo = sharedata.getString("loginname", "");
		isLoading = false ;
		// picDir is a field initializer, so it is already set when onCreate runs; the folder is
		// created up front so downloaded pictures can be written under it.
		File dir = new File(picDir + "/media/activity/");
		if (!dir.exists()) {
			dir.mkdirs();	
		}
		
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discover, container, false);
		mListView = (ListView) view.findViewById(R.id.listview);

		// Falls back to "1673" when no city is stored; the id also suffixes the cache keys, so
		// each city keeps its own list and update stamp.
		cityId = sharedata.getString("cityId", "1673");
		salesCouponList = new ArrayList<SalesCoupon>();
		mAdapter = new SalesCouponAdapter(context,salesCouponList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(context, SalesCouponDetailActivity.class);
				// The position indexes the same list the adapter draws rows from, so the clicked
				// row's coupon is passed on.
				intent.putExtra("salesCoupon", salesCouponList.get(position));
				startActivity(intent);
			}
		});

		//判断本地是否存在全部活动数据保存
		String listString = sharedata.getString("salescouponliststring"+cityId,"");
		// The cached string is the raw reply of an earlier fetch, so it parses with the same
		// SalesCouponList type; for cityId 1673 the key is salescouponliststring1673.
		if (!listString.equals("")) {
			Gson gson = new Gson();
			SalesCouponList couponList = gson.fromJson(listString, SalesCouponList.class);
			ArrayList<SalesCoupon> tempSalesCouponList = couponList.getSaleCoupons();
			if (tempSalesCouponList != null && tempSalesCouponList.size() > 0) {
				Log.e("tempSalesCouponList", "size>0");
				synchronized (salesCouponList) {
					salesCouponList.addAll(tempSalesCouponList);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		
		//获取当前日期
		Date date = new Date();
		today = UtilDate.formateDateToString(date, UtilDate.SOMEDATEANDHOUR_EN);
		Log.e("today", today);
		
		//获取上次更新日期,与当前日期相同则不再更新
		String updatedate = sharedata.getString("salescouponlistupdatedate"+cityId, "");
		// The stamp is written only after a successful non-empty reply, so a failed or empty fetch
		// leaves the old stamp and the next onCreateView tries again.
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading && !today.equals(updatedate)) {
			isLoading = true ;
			new GetSalesActivityThread().start();
		}
		
		return view;
	}

	@Override
	public void onResume() {
		// The refresh flag bypasses the date check; the thread clears it only on a successful
		// non-empty reply, so otherwise every resume retries.
		if (sharedata.getBoolean("salescouponlistrefresh", false) && !isLoading) {
			isLoading = true ;
			new GetSalesActivityThread().start();
		}
		Log.e("discoverFragment", "onResume调用");
		super.onResume();
	}
	
	/**
	 * Posts cityId and the account as UTF-8 form fields and treats only the first line of the
	 * reply as the JSON document.
	 */
	private class GetSalesActivityThread extends Thread{
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost("https://im.clinic-gateway.example/gateway/getSaleCoupons.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("cityId", cityId));
			Log.e("cityId", cityId);
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			Log.e("fromAccountNo", accountNo);
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response;
				response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// readLine gives null for an empty body, in which case nothing changes except that
				// isLoading is cleared.
				String json = br.readLine();
				if (json != null) {
					Log.e("收到全部活动列表",json);
					Gson gson = new Gson();
					SalesCouponList couponList = gson.fromJson(json, SalesCouponList.class);
					
					//判断是否成功返回列表数据
					if (couponList != null && couponList.getErrorCode() != null) {
						// Only the code "ACK" counts as success; any other code, a missing code or
						// an empty coupon list leaves both the cache and the shown list as they
						// are.
						if (couponList.getErrorCode().equals("ACK")) {
							ArrayList<SalesCoupon> tempSalesCouponList = couponList.getSaleCoupons();
							if (tempSalesCouponList != null && tempSalesCouponList.size() > 0) {
								// Stamp, flag and JSON go in one commit, so the cached list and
								// its date stay in step.
								sharedata.edit().putString("salescouponlistupdatedate"+cityId, today).putBoolean(
										"salescouponlistrefresh", false).putString("salescouponliststring"+cityId, json).commit();
								Log.e("tempSalesCouponList", "size>0");
								// The new rows go to the handler, which replaces the shared
								// list and notifies the adapter on the main thread.
								handler.obtainMessage(1, tempSalesCouponList).sendToTarget();
							}
						}
					}
				}
				// Cleared here and in the catch, so a network or parse exception also lets a later
				// call start a new fetch.
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false ;
			}
			super.run();
		}
	}
	
	/**
	 * Reads rows straight from the list it is given, the fragment's salesCouponList, so changes
	 * made in handler show after notifyDataSetChanged.
	 */
	private class SalesCouponAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<SalesCoupon> salesCouponList ;
		SalesCouponAdapter(Context context,List<SalesCoupon> salesCouponList){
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
			ViewHolder viewHolder;
			// A recycled row carries its ViewHolder in the tag, so the findViewById lookups run
			// once per inflated row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_sales_promotion, null);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name_tv);
				viewHolder.time = (TextView) convertView.findViewById(R.id.time_tv);
				viewHolder.address = (TextView) convertView.findViewById(R.id.address_tv);
				viewHolder.oldprice = (TextView) convertView.findViewById(R.id.old_price_tv);
				// Set once per inflated row; recycled rows keep the strike-through because the
				// holder's view is reused.
				viewHolder.oldprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); 
				viewHolder.price = (TextView) convertView.findViewById(R.id.price_tv);
				viewHolder.joined = (TextView) convertView.findViewById(R.id.joined_tv);
				viewHolder.interest = (TextView) convertView.findViewById(R.id.interest_tv);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
				
				
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			if (salesCoupon != null) {
				if (salesCoupon.getName() != null) {
					viewHolder.title.setText(salesCoupon.getName());	
				}
				if (salesCoupon.getTitle() != null) {
					viewHolder.name.setText(salesCoupon.getTitle());
				}
				if (salesCoupon.getAddress() != null) {
					viewHolder.address.setText("地点: "+salesCoupon.getAddress());
				}
				if (salesCoupon.getOriginalPrice() != null) {
					viewHolder.oldprice.setText(" "+salesCoupon.getOriginalPrice()+"元 ");
				}
				if (salesCoupon.getPrice() != null) {
					viewHolder.price.setText(salesCoupon.getPrice() + "元");
				}
				if (salesCoupon.getEndDate() != null) {
					viewHolder.time.setText("时间: 截止至"+salesCoupon.getEndDate());
				}
				if (salesCoupon.getSaleQty() != null) {
					viewHolder.joined.setText(salesCoupon.getSaleQty() + "人参与");
				}
				if (salesCoupon.getFollowQty() != null) {
					viewHolder.interest.setText(salesCoupon.getFollowQty() + "人感兴趣");
				}

				
				//加载数据图片
				String pic = salesCoupon.getPic();
				// The pic path is appended both to the image host, giving the cache key, and to
				// picDir, giving the local file, so one value names both copies.
				if (pic!=null && !pic.equals("")) {
					final String url = "https://image.clinic-gateway.example" + pic;
					if (ImageCache.getInstance().getBitmap(url) != null) {
						viewHolder.image.setImageBitmap(ImageCache.getInstance().getBitmap(url));
					} else {
						String filePath = picDir + pic;
						final File file = new File(filePath);
						// A path that resolves outside picDir is neither read from nor written to
						// disk, but it can still be downloaded and held in memory.
						final boolean storable = isInsidePicDir(file);
						if (storable && file.exists()) {
							Log.e("==getBitmapFromUrl==", "从本地获取图片");
							ImageCache.getInstance().save(url,BitmapUtil.getBitmap(filePath));
							viewHolder.image.setImageBitmap(ImageCache.getInstance().getBitmap(url));
						} else if (!ImageCache.getInstance().isDownloading(url)) {
							ImageCache.getInstance().addDownloadingUrl(url);
							new Thread() {
								public void run() {
									try {
										InputStream is = new URL(url).openStream();
										final Bitmap bm = BitmapFactory.decodeStream(is);
										is.close();
										// decodeStream returns null for data it can't decode;
										// throwing here sends that case to the same failure record
										// as a network error.
										if (bm == null) throw new IOException("not an image: " + url);
										ImageCache.getInstance().save(url, bm);
										// Message 1 with no object makes handler only notify the
										// adapter, so rows are rebound and take the bitmap from
										// the cache.
										handler.sendEmptyMessage(1);
										
										/** 网络获取图片后保存到本地  **/
										setPriority(MIN_PRIORITY);
										Thread.yield();
										if (storable) {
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
			return convertView;
		}
		
	}
	class ViewHolder{
		TextView title;
		TextView name;
		TextView time;
		TextView address;
		TextView price;
		TextView oldprice;
		TextView joined;
		TextView interest;
		ImageView image;
		
	}

    /**
     * Root for local coupon pictures; pic paths are appended to it as they are, so it has no
     * trailing separator.
     */
    private final String picDir = Environment.getExternalStorageDirectory() + "/brirovik";

	/**
	 * Both paths are made canonical before the prefix check, and a failure to resolve either one
	 * counts as outside the folder.
	 */
	private boolean isInsidePicDir(File file) {
		try {
			String base = new File(picDir).getCanonicalPath();
			// Appending the separator rejects siblings sharing the prefix, so with base
			// "/sdcard/brirovik" the path "/sdcard/brirovik2/a.jpg" fails, and a pic path with ".."
			// that resolves outside the folder fails too.
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Bound to the looper of the thread that builds the fragment; list changes and adapter
	 * notifications all happen here, one message at a time.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
				case 1:
					synchronized (salesCouponList) {
						if (msg.obj != null) {
							// clear then addAll keeps the same list object the adapter holds; a
							// download message has a null obj, so the list is left alone and only
							// redrawn.
							salesCouponList.clear();
							salesCouponList.addAll((ArrayList<SalesCoupon>) msg.obj);
						}
                        mAdapter.notifyDataSetChanged();
                    }
					break;
			}
		};
	};
}
