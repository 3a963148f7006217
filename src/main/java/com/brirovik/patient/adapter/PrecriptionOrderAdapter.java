/*
 * Fills list rows from a list of PrescriptionOrder objects: doctor name (only when a prescription
 * is attached), order date, price in the hospital view, doctor icon and a status-dependent pay
 * button. Rows are reused through a ViewHolder kept as the tag. Icons are resolved by doctor
 * account number through the shared ImageCache, a file under external storage, or a background
 * download that caches the bitmap, sends message 2 to the supplied handler and writes the file. A
 * prepay order's button opens DrugOrderActivity with its prescription and fee details; any other
 * status shows the status name as inert text.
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

import com.brirovik.model.PrescriptionOrder;
import com.brirovik.patient.activity.DrugOrderActivity;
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

public class PrecriptionOrderAdapter extends BaseAdapter{

	private Context context;
	private List<PrescriptionOrder> orderList;
	private LayoutInflater inflater;
	private Handler handler;
	
	public PrecriptionOrderAdapter(Context context,List<PrescriptionOrder> orderList,Handler handler){
		this.context=context;
		this.orderList=orderList;
		inflater=LayoutInflater.from(context);
		this.handler = handler;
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
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder=null;
		
		if(convertView==null){
			// Only a fresh row is inflated; its child views are found once and kept in a
			// ViewHolder set as the tag.
			convertView=inflater.inflate(R.layout.adapter_priscriptionlist, null);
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
		final PrescriptionOrder order=orderList.get(position);//获得当前位置的订单
		
		if(order!=null){
			// The doctor name is skipped when the order has no prescription, even if a name
			// exists.
			if(order.getPrescription() != null && order.getDoctorName()!=null){
				viewHolder.doctor.setText(order.getDoctorName());
			}
			
			if(order.getOrderDate() != null){
				viewHolder.time.setText(order.getOrderDate());
			}
			if(order.getPrice()!=null){
				// The hospital view is reused to show the price.
				viewHolder.hospital.setText(order.getPrice());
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
						// ".jpg" give ".../icon//123.jpg", which is normalised when the path is
						// made canonical.
						final String path = dir + File.separator + account + format;
						final String url = "https://image.clinic-portal.example"+pic;
						// pic "/p/a.jpg" yields format ".jpg"; a pic without a dot yields an empty
						// suffix, and the file is then saved as JPEG.
						final File iconFile = new File(path);
						//文件不在头像目录内，使用默认头像图片
						if (!isInsideDir(fileDir, iconFile)){
							// An account that resolves outside fileDir, such as "../x", keeps the
							// default icon and starts no download.
							viewHolder.icon.setImageBitmap(ImageCache.getInstance().getBitmap("defaultDoctorIcon"));
						//文件存在 ，直接显示
						}else if (iconFile.exists()){
							// The disk copy is decoded once and cached, so later rows for this
							// account can skip the file read.
							Bitmap bm = BitmapUtil.getBitmap(path);
							ImageCache.getInstance().save(key, bm);
							viewHolder.icon.setImageBitmap(bm);
						}else{//文件不存在，先用默认图片显示，然后下载
							viewHolder.icon.setImageBitmap(ImageCache.getInstance().getBitmap("defaultIcon"));
							//如果图片不正在下载
							if(!ImageCache.getInstance().isDownloading(url)){	
								//标记保存图片正在下载
								ImageCache.getInstance().addDownloadingUrl(url);
								// The download runs on its own thread and reaches the UI only
								// through the cache and handler message 2.
								new Thread(){
									
									@Override
									public void run() {
										//下载
										try {
											InputStream is = new URL(url).openStream();
											Bitmap bm = BitmapFactory.decodeStream(is);
											is.close();
											// An undecodable response becomes an IOException so
											// that it is recorded as a failure.
											if (bm == null) throw new IOException("not an image: " + url);
											//如果下载下来的图片大于300像素,则缩小为144像素
											if (bm.getWidth() > 300 || bm.getHeight() > 300){
												// A 500x200 image exceeds 300 in width and becomes
												// 144x144; a 250x250 image is saved at its own size.
												Bitmap bmp = Bitmap.createScaledBitmap(bm, 144, 144, true);
												bm.recycle();
												bm = bmp;
											}
											//缓存供使用
											ImageCache.getInstance().save(key, bm);
											//向handler发送更新UI消息，使更新UI在主线程中进行
											handler.sendEmptyMessage(2);
											
											this.setPriority(Thread.MIN_PRIORITY);
											Thread.yield();
											
											//保存到本地
											try {
												iconFile.createNewFile();
												FileOutputStream fos = new FileOutputStream(iconFile);
												
												// The save format follows the suffix: ".png" writes
												// PNG, everything else JPEG at quality 100.
												if (format.equals(".png")){
													bm.compress(Bitmap.CompressFormat.PNG , 100, fos);
												}else { //jpg或者jpge
													bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
												}
												fos.flush();
												fos.close();
											} catch (FileNotFoundException e) {
												// Failing to open the file only loses the disk copy;
												// the cached icon stays usable.
												e.printStackTrace();
											}
										} catch (IOException e) {
											//从正在下载的Set中移除
											ImageCache.getInstance().recordDownloadFailure(url);
											// The outer catch covers network, decode and other
											// write errors, and recordDownloadFailure is called
											// for each.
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
			//判定显示状态
			if(order.getStatus()!=null){
				// Only "prepay" gets the clickable green button; every other status turns the
				// button into plain status text.
				if (order.getStatus().equals("prepay")){//未支付
					viewHolder.pay.setVisibility(View.VISIBLE);
					viewHolder.pay.setTextColor(context.getResources().getColor(R.color.green_button));
					viewHolder.pay.setText("立即支付");
					
					// Restores the button shape, which the other branch replaces with a
					// transparent colour on a recycled row.
					viewHolder.pay.setBackgroundResource(R.drawable.btn_shape_consult);
					//点击事件，转到处方单支付页
					viewHolder.pay.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							Intent intent=new Intent();
							intent.setClass(context, DrugOrderActivity.class);
							//传递字段
							intent.putExtra("totalPrice", order.getPrescription().getTotalPrice());
							intent.putExtra("orderNo", order.getOrderNo());
							intent.putExtra("orderType", "prescription");
							intent.putExtra("processingWay", order.getPrescription().getProcessingWay());
							intent.putExtra("inquiryFee", order.getInquiryFee());
							intent.putExtra("deliveryFee", order.getDeliveryFee());
							intent.putExtra("drugType", order.getPrescription().getDrugType());
							intent.putExtra("processingCharges", order.getProcessingCharges());
							context.startActivity(intent);
						}
					});
				}else {//其他状态，根据具体状态显示
					viewHolder.pay.setVisibility(View.VISIBLE);
					viewHolder.pay.setBackgroundColor(context.getResources().getColor(R.color.transparent));
					// Clearing the listener and clickability stops a recycled prepay row from
					// opening the payment page for this order.
					viewHolder.pay.setOnClickListener(null);
					viewHolder.pay.setClickable(false);
					viewHolder.pay.setText(order.getStatusName());
					// "unpay" is shown gray and every other non-prepay status red.
					if(order.getStatus().equals("unpay")){
						viewHolder.pay.setTextColor(context.getResources().getColor(R.color.gray2));
					}else {
						viewHolder.pay.setTextColor(context.getResources().getColor(R.color.red));
					}
				}
			}
		}
		return convertView;
	}
	
	/**
	 * The base is the canonical directory plus a separator, so "/x/icon" gives "/x/icon/";
	 * "/x/icon/55.jpg" passes, "/x/iconA/55.jpg" fails, and an IOException counts as outside.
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
