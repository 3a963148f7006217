/*
 * Fills list rows from a list of Order objects, showing doctor name, a time line joined from work
 * time, weekday and am/pm names, hospital name, a doctor icon and a pay button styled by status.
 * getView reuses inflated rows through a ViewHolder kept as the row's tag. Icons are looked up by
 * doctor account number in the shared ImageCache, then in a file under external storage. Failing
 * both, they are fetched on a background thread that caches the bitmap, sends message 1 to the
 * supplied handler and writes the file. A prepay order's button opens MyPayActivity.
 */
package com.brirovik.patient.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirovik.model.Order;
import com.brirovik.patient.activity.MyPayActivity;
import com.brirovik.patient.activity.R;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class OrderAdapter extends BaseAdapter{

	private Context context;
	private List<Order> orderList;
	private LayoutInflater inflater;
	/**
	 * Gets message 1 from download threads once a new icon is cached; a Handler runs its messages
	 * on its own Looper's thread, so it can touch views when created on the UI thread.
	 */
	private Handler handler;
	
	public OrderAdapter(Context context,List<Order> orderList,Handler handler){
		this.context=context;
		this.orderList=orderList;
		inflater=LayoutInflater.from(context);
		this.handler = handler;
		// The fallback icon is decoded only when no adapter has cached it yet under this key, so
		// later adapters reuse that bitmap.
		if (ImageCache.getInstance().getBitmap("defaultDoctorIcon") == null){
			ImageCache.getInstance().save("defaultDoctorIcon", BitmapFactory.decodeResource(context.getResources(), R.drawable.doctor_default_color));
		}
		
	}
	
	@Override
	public int getCount() {
		return orderList!=null?orderList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return orderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder=null;
		
		// New rows are inflated and their child views looked up once; recycled rows take the
		// ViewHolder back from their tag.
		if(convertView==null){
			convertView=inflater.inflate(R.layout.adapter_orderlist, null);
			viewHolder=new ViewHolder();
			viewHolder.icon=(ImageView)convertView.findViewById(R.id.icon_iv);
			viewHolder.doctor=(TextView)convertView.findViewById(R.id.doctor);
			viewHolder.time=(TextView)convertView.findViewById(R.id.time);
			viewHolder.pay=(TextView)convertView.findViewById(R.id.pay_btn);
			viewHolder.hospital=(TextView)convertView.findViewById(R.id.hospital);
			viewHolder.number=(TextView)convertView.findViewById(R.id.number);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder)convertView.getTag();
		}
		//获得当前位置的订单
		final Order order=orderList.get(position);
		
		if(order!=null){
			if(order.getDoctorName()!=null){
				viewHolder.doctor.setText(order.getDoctorName());
			}
			
			String time = order.getWorkTime() + " " + order.getWeekdayName() + " " + order.getAmpmName();
			if (time != null){
				viewHolder.time.setText(time);
			}
			if(order.getHospitalName()!=null){
				viewHolder.hospital.setText(order.getHospitalName());
			}
			final String account=order.getDoctorAccountNo();
			if(account!=null){
				final String key = account;
				//如果图片存在，显示图片
				if(ImageCache.getInstance().getBitmap(key) != null){
					viewHolder.icon.setImageBitmap(ImageCache.getInstance().getBitmap(key));
				}else{
					String pic = order.getDoctorPic();
					if(pic != null && !pic.equals("")){
						String dir = Environment.getExternalStorageDirectory()+"/brirovik/account/icon/";
						File fileDir = new File(dir);
						if (!fileDir.exists()){
							fileDir.mkdirs();
						}
						//后缀名
						final String format =  pic.lastIndexOf(".") < 0 ? "" : pic.substring(pic.lastIndexOf("."));
						// For example, dir ".../brirovik/account/icon/", account "123" and format
						// ".png" give ".../icon//123.png". The doubled separator disappears once
						// the path is made canonical.
						final String path = dir + File.separator + account + format;
						final String url = "https://image.clinic-portal.example"+pic;
						
						// The suffix comes from the last dot in pic: "/img/7.png" gives ".png",
						// and a pic with no dot gives an empty suffix.
						final File iconFile = new File(path);
						//文件不在头像目录内，使用默认头像图片
						if (!isInsideDir(fileDir, iconFile)){
							// Reached when the canonical path leaves fileDir, for example for an
							// account of "../x"; the default icon is shown and nothing is fetched
							// or written.
							viewHolder.icon.setImageBitmap(ImageCache.getInstance().getBitmap("defaultDoctorIcon"));
						//文件存在 ，直接显示
						}else if (iconFile.exists()){
							// The disk copy is decoded and saved under the account key, so later
							// calls for this account can be served from the cache.
							Bitmap bm = BitmapUtil.getBitmap(path);
							ImageCache.getInstance().save(key, bm);
							viewHolder.icon.setImageBitmap(bm);
						}else{//文件不存在，先用默认图片显示，然后下载
							viewHolder.icon.setImageBitmap(ImageCache.getInstance().getBitmap("defaultIcon"));
							//如果图片不正在下载
							if(!ImageCache.getInstance().isDownloading(url)){	
								//标记图片正在下载
								ImageCache.getInstance().addDownloadingUrl(url);
								
								// The fetch runs off the UI thread; it captures only final locals
								// (key, url, iconFile, format) and never touches viewHolder.
								new Thread(){
									
									@Override
									public void run() {
										//下载
										try {
											InputStream is = new URL(url).openStream();
											Bitmap bm = BitmapFactory.decodeStream(is);
											is.close();
											// decodeStream returns null for data it cannot decode;
											// throwing here sends that case to the failure path
											// below.
											if (bm == null) throw new IOException("not an image: " + url);
											//如果下载下来的图片大于300像素,则缩小为144像素
											if (bm.getWidth() > 300 || bm.getHeight() > 300){
												// Either side above 300 triggers the resize, and
												// both sides become 144 whatever the ratio: 640x480
												// becomes 144x144, while 300x300 is kept.
												Bitmap bmp = Bitmap.createScaledBitmap(bm, 144, 144, true);
												// The scaled copy is a new bitmap because 144
												// differs from the old size, so the original can be
												// recycled.
												bm.recycle();
												bm = bmp;
											}
											//缓存供使用
											ImageCache.getInstance().save(key, bm);
											//向handler发送更新UI消息，使更新UI在主线程中进行
											handler.sendEmptyMessage(1);
											
											this.setPriority(Thread.MIN_PRIORITY);
											Thread.yield();
											
											//保存到本地
											try {
												iconFile.createNewFile();
												FileOutputStream fos = new FileOutputStream(iconFile);
												
												// Only a ".png" suffix keeps PNG; any other suffix,
												// including none, is written as JPEG at quality 100.
												if (format.equals(".png")){
													bm.compress(Bitmap.CompressFormat.PNG , 100, fos);
												}else { //jpg或者jpge
													bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
												}
												fos.flush();
												fos.close();
											} catch (FileNotFoundException e) {
												// A file that cannot be opened is only logged; the
												// icon is already cached, so this is not counted as
												// a download failure.
												e.printStackTrace();
											}
										} catch (IOException e) {
											//从正在下载的Set中移除
											ImageCache.getInstance().recordDownloadFailure(url);
											// Network, decode and other I/O errors land here,
											// including write errors raised after the bitmap was
											// already cached.
											e.printStackTrace();
										}
										super.run();
									}
									
								}.start();
							}
				 	     }
					}else{//如果图片地址为空 ，则使用默认头像图片
						// An account with a null or empty pic gets the default icon without any
						// download.
						viewHolder.icon.setImageBitmap(ImageCache.getInstance().getBitmap("defaultDoctorIcon"));
					}
		 	    } 
			}
			
			//判定显示状态
			if(order.getStatus()!=null){
				// Each status branch sets text colours and pay visibility, so a recycled row does
				// not keep the look of its previous order.
				if(order.getStatus().equals("cancel")){// 已取消
					viewHolder.time.setTextColor(context.getResources().getColor(R.color.gray2));
					viewHolder.doctor.setTextColor(context.getResources().getColor(R.color.gray2));
					viewHolder.pay.setVisibility(View.INVISIBLE);
				}else if (order.getStatus().equals("prepay")){//未支付
					viewHolder.time.setTextColor(context.getResources().getColor(R.color.green_button));
					viewHolder.doctor.setTextColor(context.getResources().getColor(R.color.black));
					viewHolder.pay.setVisibility(View.VISIBLE);
					viewHolder.pay.setTextColor(context.getResources().getColor(R.color.green_button));
					viewHolder.pay.setText("立即支付");
					viewHolder.pay.setBackgroundResource(R.drawable.btn_shape_consult);
					viewHolder.pay.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							//挂号单支付
							Intent intent=new Intent();
							intent.setClass(context, MyPayActivity.class);
							//传入字段 order订单号，orderType订单类型
							intent.putExtra("orderNo", order.getOrderNo());
							intent.putExtra("orderType", "guahao");
							context.startActivity(intent);
						}
					});
				}else if(order.getStatus().equals("paid")){//已支付
					viewHolder.time.setTextColor(context.getResources().getColor(R.color.green_button));
					viewHolder.doctor.setTextColor(context.getResources().getColor(R.color.black));
					viewHolder.pay.setVisibility(View.INVISIBLE);
				}else {//其他状态
					viewHolder.time.setTextColor(context.getResources().getColor(R.color.gray2));
					viewHolder.doctor.setTextColor(context.getResources().getColor(R.color.gray2));
					viewHolder.pay.setVisibility(View.INVISIBLE);
				}
			}
		}
		return convertView;
	}
	
	/**
	 * Compares canonical paths with a trailing separator: dir "/sdcard/brirovik/account/icon"
	 * gives base "/sdcard/brirovik/account/icon/", so ".../icon/123.png" passes while
	 * ".../icon2/x.png" and ".../account/x.png" fail; any IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	class ViewHolder{
		ImageView icon=null;
		TextView doctor=null;
		TextView time=null;
		TextView pay=null;
		TextView hospital=null;
		TextView number=null;
	}

}
