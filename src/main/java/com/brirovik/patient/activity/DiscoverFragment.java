/*
 * Lists sales coupons for the stored city, first from JSON cached in the "data" preferences and
 * then from a background POST whose reply replaces both the list and the cache. The fetch thread
 * hands its result to the handler, which changes the shared coupon list and notifies the adapter
 * on the handler's thread. isLoading keeps a second fetch from starting while one runs. The
 * adapter fills each row and loads its picture from the memory ImageCache, then from a file under
 * picDir, then from the network, saving downloads to both. onResume starts a new fetch when the
 * stored refresh flag is true, and tapping a row opens that coupon's detail screen.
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

/**
 * 发现模块的Fragment
 */
public class DiscoverFragment extends Fragment {
	/**
	 * Root folder on external storage for pictures; a coupon's pic path is appended to it to give
	 * the local file, and isInPicDir checks that the result stays below it.
	 */
	private final String picDir = Environment.getExternalStorageDirectory()+"/patientapp";
	
	private Context context;
	private DialogSelect dialog;
	/**
	 * Holds the login name, the city, the cached list JSON, its update time and the refresh flag;
	 * the list and time keys end in cityId, so each city has its own cache.
	 */
	private SharedPreferences sharedata;
	private ListView mListView;
	private String accountNo;
	private String cityId;
	/**
	 * The one list the adapter reads; created in onCreateView and afterwards refilled only from
	 * the cache there or by the handler.
	 */
	private List<SalesCoupon> salesCouponList;
	private SalesCouponAdapter mAdapter;
	/**
	 * Time this view was created, saved as the list's update time when a fetch succeeds.
	 */
	private String today;
	/**
	 * True from starting a fetch until its thread ends, so onCreateView and onResume start no
	 * second fetch meanwhile.
	 */
	private boolean isLoading;
	/**
	 * The handler is created with the fragment, so it is bound to that thread's looper. Worker
	 * threads send what == 1 to repaint the list after an image changes, or with the new coupon
	 * list in obj to replace the list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 更新Adapter
			switch (msg.what) {
			case 1:
				// The fetch thread hands the new list in obj, so the list only changes on the
				// thread that draws it.
				synchronized (salesCouponList) {
					// Image threads send what 1 with no obj, so only the redraw below runs; a list
					// in obj replaces the contents in place, which keeps the adapter's reference
					// to the same object valid.
					if (msg.obj != null) {
						salesCouponList.clear();
						salesCouponList.addAll((List<SalesCoupon>) msg.obj);
					}
					mAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}

		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		isLoading = false;

		// 若图片文件夹不存在，创建
		File dir = new File(picDir+"/media/activity/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discover, container, false);
		mListView = (ListView) view.findViewById(R.id.listview);

		// 获取全部活动列表
		cityId = sharedata.getString("cityId", "1673");
		// The adapter keeps this same list object, so later clear and addAll calls on it show
		// after notifyDataSetChanged.
		salesCouponList = new ArrayList<SalesCoupon>(); // 活动列表
		mAdapter = new SalesCouponAdapter(context, salesCouponList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(context, SalesCouponDetailActivity.class);
				// The position indexes salesCouponList directly, which matches the rows because
				// the adapter reads the same list.
				intent.putExtra("salesCoupon", salesCouponList.get(position));	// 传递salesCoupon
				startActivity(intent);
			}
		});

		// 获取sharedata里存储的活动列表
		String listString = sharedata.getString("salescouponliststring" + cityId, "");

		// 若存储的活动列表不为空
		if (!listString.equals("")) {
			// The cache holds the raw first line of the last accepted reply, so it parses with the
			// same SalesCouponList shape as the network response.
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

		// 获取当前时间
		Date date = new Date();
		// Computed now but stored only after a successful fetch, as this city's update time.
		today = UtilDate.formateDateToString(date, UtilDate.SOMEDATEANDHOUR_EN);
		Log.e("today", today);

		// 获取存储的更新时间
		sharedata.getString("salescouponlistupdatedate" + cityId, "");

		// 有网络且未在加载时，联网获取活动列表
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading) {	// 有网络
			// Set before the thread starts so an onResume right after sees the fetch as running.
			isLoading = true;

			GetSalesActivityThread activityThread = new GetSalesActivityThread();
			activityThread.start();
		}

		return view;
	}

	// 启动一个线程，查询全部活动列表
	private class GetSalesActivityThread extends Thread {

		@Override
		public void run() {
			// Sends cityId and the login name as a UTF-8 form body, then treats only the first
			// line of the reply as the JSON document.
			HttpPost httpPost = new HttpPost("https://im.patientapp.example/gateway/getSaleCoupons.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("cityId", cityId));
			Log.e("cityId", "1673");
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			Log.e("fromAccountNo", accountNo);

			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = br.readLine();
				if (line != null) {
					Log.e("收到全部活动列表", line);
					
					// 解析json
					Gson gson = new Gson();
					SalesCouponList couponList = gson.fromJson(line, SalesCouponList.class);
					// A reply is taken only when errorCode is "ACK" and it carries at least one
					// coupon; otherwise the shown list and the cache stay as they were.
					if (couponList != null && couponList.getErrorCode() != null && couponList.getErrorCode().equals("ACK")) {
						ArrayList<SalesCoupon> tempSalesCouponList = couponList.getSaleCoupons();
						// 若新的list不为空，存到sharedata里
						if (tempSalesCouponList != null && tempSalesCouponList.size() > 0) {
							// The raw line is cached per city and the refresh flag cleared before
							// the handler gets the list, so the next onCreateView starts from this
							// reply.
							sharedata.edit().putString("salescouponlistupdatedate" + cityId, today)
								.putBoolean("salescouponlistrefresh", false).
								putString("salescouponliststring" + cityId, line).commit();
							
							Log.e("tempSalesCouponList", "size>0");
							handler.obtainMessage(1, tempSalesCouponList).sendToTarget(); // 发送消息更新salesCouponList
						}
					}
				}
				// isLoading is cleared on each normal end, including an empty or rejected reply,
				// and in the catch below, so a later onResume can fetch again.
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}

	// salesCouponAdapter
	private class SalesCouponAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<SalesCoupon> salesCouponList;

		SalesCouponAdapter(Context context, List<SalesCoupon> salesCouponList) {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The position indexes the list shared with the fragment, which is only changed on
			// this thread.
			final SalesCoupon salesCoupon = salesCouponList.get(position);
			ViewHolder holder;
			// Rows are recycled: a new row is inflated and its views stored in a ViewHolder tag
			// once, and a reused row takes its holder back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_sales_promotion, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.name = (TextView) convertView.findViewById(R.id.name_tv);
				holder.time = (TextView) convertView.findViewById(R.id.time_tv);
				holder.address = (TextView) convertView.findViewById(R.id.address_tv);
				holder.oldprice = (TextView) convertView.findViewById(R.id.old_price_tv);
				// Set only when the row is inflated; a recycled row keeps the flag.
				holder.oldprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 画横线
				holder.price = (TextView) convertView.findViewById(R.id.price_tv);
				holder.joined = (TextView) convertView.findViewById(R.id.joined_tv);
				holder.interest = (TextView) convertView.findViewById(R.id.interest_tv);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (salesCoupon != null) {
				if (salesCoupon.getName() != null) {
					holder.title.setText(salesCoupon.getName());
				}
				if (salesCoupon.getTitle() != null) {
					holder.name.setText(salesCoupon.getTitle());
				}
				if (salesCoupon.getAddress() != null) {
					holder.address.setText("地点: " + salesCoupon.getAddress());
				}
				if (salesCoupon.getOriginalPrice() != null) {
					holder.oldprice.setText(" " + salesCoupon.getOriginalPrice() + "元 ");
				}
				if (salesCoupon.getPrice() != null) {
					holder.price.setText(salesCoupon.getPrice() + "元");
				}
				if (salesCoupon.getEndDate() != null) {
					holder.time.setText("时间: 截止至" + salesCoupon.getEndDate());
				}
				if (salesCoupon.getSaleQty() != null) {
					holder.joined.setText(salesCoupon.getSaleQty() + "人参与");
				}
				if (salesCoupon.getFollowQty() != null) {
					holder.interest.setText(salesCoupon.getFollowQty() + "人感兴趣");
				}
				String pic = salesCoupon.getPic();
				if (pic != null && !pic.equals("")) {
					// The server's pic value is a path, joined to the image host for the cache key
					// and to picDir for the local file.
					final String url = "https://image.patientapp.example" + pic;
					if (ImageCache.getInstance().getBitmap(url) != null) {	// 图片已存在内存
						holder.image.setImageBitmap(ImageCache.getInstance().getBitmap(url));
					} else {	// 图片不存在内存，查找本地或网络
						// The same path is resolved under picDir; when isInPicDir rejects it, the
						// file is neither read nor written, and only the network is tried.
						final String filePath = picDir + pic;
						final File file = new File(filePath);
						final boolean inPicDir = isInPicDir(file);
						// 若图片已存在本地，从本地拿
						if (inPicDir && file.exists()) {
							Log.e("==getBitmapFromUrl==", "从本地获取图片");
							// Reading the file puts the bitmap in the memory cache, so later rows
							// with this url skip the disk.
							ImageCache.getInstance().save(url, BitmapUtil.getBitmap(filePath));
							holder.image.setImageBitmap(ImageCache.getInstance().getBitmap(url));
						} else if (!ImageCache.getInstance().isDownloading(url)) {	// 若网络list中无此url，启动下载
							// The url is marked as downloading before the thread starts, so rows
							// drawn meanwhile for the same picture start no second download.
							ImageCache.getInstance().addDownloadingUrl(url);
							new Thread() {
								@Override
								public void run() {
									try {
										InputStream is = new URL(url).openStream();
										Bitmap bm = BitmapFactory.decodeStream(is);
										is.close();
										// decodeStream returns null for data that is not an image;
										// throwing sends that case to the failure record in the
										// catch.
										if (bm == null) throw new IOException("not an image: " + url);
										ImageCache.getInstance().save(url, bm);
										// what 1 with no obj only repaints, and the redrawn rows
										// then find the bitmap in the memory cache.
										handler.sendEmptyMessage(1); // 发送消息更新图片
										// The disk write that follows runs at the lowest priority,
										// after the picture is already handed to the list.
										this.setPriority(Thread.MIN_PRIORITY);
										Thread.yield();
										// 存入sd卡
										if (inPicDir) {
											// Saved as JPEG at quality 100 under picDir, so a
											// later run finds the picture on disk instead of
											// downloading it.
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
									} catch (IOException e) {
										// 记录下载失败的url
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

	// 判断文件是否位于图片文件夹内
	private boolean isInPicDir(File file) {
		try {
			String base = new File(picDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			// The separator is appended so a sibling folder such as patientapp2 does not pass as
			// inside patientapp; canonical paths resolve ".." first, so a pic of "/../x" lands
			// outside and fails.
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			// A path that cannot be resolved counts as outside the folder.
			return false;
		}
	}

	class ViewHolder {
		TextView title;
		TextView name;
		TextView time;
		TextView address;
		TextView oldprice;
		TextView price;
		TextView joined;
		TextView interest;
		ImageView image;
	}

	@Override
	public void onResume() {
		// 若存储的需要刷新的标记为true
		if (sharedata.getBoolean("salescouponlistrefresh", false) && !isLoading) {
			// A successful fetch clears the flag; while it stays true, each resume retries, but
			// never while a fetch is running.
			isLoading = true;
			GetSalesActivityThread activityThread = new GetSalesActivityThread();
			activityThread.start();
		}

		super.onResume();
	}
}
