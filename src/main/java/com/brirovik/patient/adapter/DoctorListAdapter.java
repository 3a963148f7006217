/*
 * Binds a list of Doctor entries to a list view with two row kinds: group rows that show only a
 * department name, and doctor rows that show name, title, hospital, specialty, online time, action
 * labels and an avatar. An avatar comes from the shared ImageCache first, then from a file in an
 * external-storage icon folder, and otherwise from a background download. Downloads run on a
 * two-thread pool, store the bitmap in the cache, send message 2 to the supplied Handler so the
 * owner can refresh, and write the file for later binds. The constructor seeds the cache with a
 * default avatar, which rows show while a download is pending.
 */
package com.brirovik.patient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirovik.model.Doctor;
import com.brirovik.patient.activity.R;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.view.MyTextView;
import com.brirovik.view.MyTextViewHeight;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DoctorListAdapter extends BaseAdapter {

	/**
	 * 布局加载器
	 */
	protected LayoutInflater inflater;
	/**
	 * Backing list owned by the caller; removeAll and addItem change it in place, and the view
	 * reflects those changes only after notifyDataSetChanged.
	 */
	protected ArrayList<Doctor> list;
	/** 上下文 **/
	private Context context;
	/**
	 * Holder of the doctor row bound most recently; getView reassigns it for every doctor row, so
	 * it is meaningful only within one getView call.
	 */
	private DoctorListHolder viewHolder;
	
	/**
	 * Receives message 2 each time a downloaded avatar has been put in the cache.
	 */
	private Handler handler;
	
	/**
	 * Numbers download tasks for the log line written after a file save.
	 */
	private int downloadCount = 0;
	
	/** 头像下载线程池 */
	private ExecutorService executorService = Executors.newFixedThreadPool(2);

	public DoctorListAdapter(Context con, ArrayList<Doctor> list, Handler handler) {
		this.context = con;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.handler = handler;
		
		// The default avatar is decoded only when the cache lacks the key, so later adapter
		// instances reuse the same bitmap.
		if(ImageCache.getInstance().getBitmap("defaultDoctorIcon") == null){
			ImageCache.getInstance().save("defaultDoctorIcon", BitmapFactory.decodeResource(context.getResources(), R.drawable.doctor_default_color));
		}
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return list != null ? list.size() : 0;
	}

	public void removeAll() {
		list.clear();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	public void addItem(Doctor doctor) {
		list.add(doctor);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when rows are inserted or removed.
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// A null group flag counts as a doctor row; type 0 is a group header and 1 a doctor row,
		// matching the two layouts used in getView.
		Boolean group = list.get(position).getGroup();
		
		if(group != null && group){
			return 0;
		}
		else{
			return 1;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values from getItemViewType (0 and 1) so the recycler
		// only hands back views of the matching layout.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Doctor d = list.get(position);
		
		Boolean group = d.getGroup();
		if(group != null && group)
		{
			DoctorListGroupHolder groupHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_doctorlist_group, null);
				
				groupHolder = new DoctorListGroupHolder();
				groupHolder.departmentName = (MyTextView)convertView.findViewById(R.id.doctorlist_tv_group_name);
				groupHolder.departmentName.setTextScale(24);
				
				convertView.setTag(groupHolder);
			} 
			else {
				// The tag cast relies on the recycler returning a view of the same type as this
				// row.
				groupHolder = (DoctorListGroupHolder) convertView.getTag();
			}

			groupHolder.departmentName.setText(d.getDepartmentName());
		}
		else
		{
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_doctor_studio, null);
				
				viewHolder = new DoctorListHolder();
				viewHolder.doctorIcon = (ImageView) convertView.findViewById(R.id.chat_list_iv_icon);
				viewHolder.doctorName = (MyTextViewHeight) convertView.findViewById(R.id.opencity_tv_cityname);
				viewHolder.doctorName.setTextScale(24);
				viewHolder.doctorDetail = (MyTextViewHeight)convertView.findViewById(R.id.chat_list_tv_last_message);
				viewHolder.doctorDetail.setTextScale(28);
				viewHolder.departmentName = (MyTextViewHeight)convertView.findViewById(R.id.doctorlist_tv_dep);
				viewHolder.departmentName.setTextScale(28);
				viewHolder.onlineTime = (TextView)convertView.findViewById(R.id.doctorlist_tv_online);
				viewHolder.feature = (MyTextViewHeight)convertView.findViewById(R.id.doctorlist_tv_feature);
				viewHolder.feature.setTextScale(28);
				viewHolder.divider = (ImageView)convertView.findViewById(R.id.divider_iv);
				viewHolder.divider2 = (ImageView)convertView.findViewById(R.id.divider_iv_2);
				
				viewHolder.consult = (MyTextView)convertView.findViewById(R.id.consult_tv);
				viewHolder.consult.setTextScale(28);
				viewHolder.register = (MyTextView)convertView.findViewById(R.id.register_tv);
				viewHolder.register.setTextScale(28);
				
				convertView.setTag(viewHolder);
			} 
			else {
				viewHolder = (DoctorListHolder) convertView.getTag();
			}

			// A row whose doctor has no name keeps whatever the recycled view showed before.
			if(d==null || d.getName()==null){
				//不更新显示
			}else{

				viewHolder.doctorName.setText(d.getName()+" ");
				if(d.getProfessional()!=null && !d.getProfessional().equals(""))
				{
					viewHolder.departmentName.setText(d.getProfessional());
				}
				else
				{
					viewHolder.departmentName.setText("");
				}
				// The detail line is the hospital, followed by "-" and the department when the
				// department is non-empty and is not the one excluded name; for example, hospital
				// "A" with department "B" gives "A-B". With no hospital the line is blank even if
				// a department is set.
				if(d.getHospitalName()!=null && !d.getHospitalName().equals(""))
				{
					String detail = d.getHospitalName();
					if(d.getDepartmentName()!=null && !d.getDepartmentName().equals("") && !d.getDepartmentName().equals("仁心医生"))
					{
						detail = detail + "-" + d.getDepartmentName();
					}
					viewHolder.doctorDetail.setText(detail);
				}
				else
				{
					viewHolder.doctorDetail.setText("");
				}
				viewHolder.feature.setText("擅长:"+d.getFeature());
				
				
				
				// The account number is the cache key; a hit skips all disk and network work.
				if (ImageCache.getInstance().getBitmap(d.getAccountNo()) != null) {
					viewHolder.doctorIcon.setImageBitmap(ImageCache.getInstance().getBitmap(d.getAccountNo()));
				} else {
					if(d.getPic()!=null&&!d.getPic().equals("")){
					
						//local URI
						
						String pic = d.getPic();
						String accountNo = d.getAccountNo();
						// The folder is created on first use; each icon file is named after the
						// account number plus the extension of the pic path.
						String filePath = Environment.getExternalStorageDirectory()+"/brirovik/account/icon/";
						File pathFile = new File(filePath);
						if (!pathFile.exists()) {
							pathFile.mkdirs();
						}
						// The extension is taken from the last "." and includes the dot, so
						// "a/b.png" gives ".png". A name with no dot has no extension.
						String format =  pic.lastIndexOf(".") < 0 ? "" : pic.substring(pic.lastIndexOf("."));	//文件类型
						final String localFileURI = filePath+File.separator+d.getAccountNo()+format;
						
						final String downloadUrl;
						// A pic value with no slash is treated as a bare file name under the
						// account media folder; one with a slash is appended to the image host as
						// a path.
						if(pic.indexOf("/") < 0){
							downloadUrl = "https://image.clinic-media.example/media/account/" + pic;
						}
						else{
							downloadUrl = "https://image.clinic-media.example"+pic;
						}
						
						final File localFile = new File(localFileURI);
						// The canonical-path check keeps an account number containing path
						// segments from reaching files outside the icon folder; such a file is
						// neither read nor written, and only the in-memory cache gets the
						// download.
						final boolean localInFolder = isInsideFolder(pathFile, localFile);
						// One specific account is always downloaded instead of read from disk. A
						// file that exists but cannot be decoded falls back to the bundled default
						// icon, which is cached under the account number, so the row does not try
						// again.
						if(localInFolder && localFile.exists() && d.getAccountNo()!=null && !d.getAccountNo().equals("rx-ydl")){
							Bitmap localPhoto = BitmapUtil.getBitmap(localFileURI);
							if(localPhoto == null){
								localPhoto = BitmapFactory.decodeResource(parent.getContext().getResources(), R.drawable.doctor_default_icon);
							}
							
							ImageCache.getInstance().save(d.getAccountNo(), localPhoto);
							viewHolder.doctorIcon.setImageBitmap(localPhoto);
						}
						else{
							//显示缺省
							viewHolder.doctorIcon.setImageBitmap(ImageCache.getInstance().getBitmap("defaultDoctorIcon"));
							
							//Download & Cache
							if(!ImageCache.getInstance().isDownloading(downloadUrl)){
								// Marking the URL before submitting stops other rows, or later
								// rebinds of this row, from queueing a second download of the same
								// image.
								ImageCache.getInstance().addDownloadingUrl(downloadUrl);
								
								// The pool calls run on one of its worker threads; this Thread
								// object is never started itself.
								executorService.execute(new Thread(){
									public void run() {
										downloadCount++;
										int threadId = downloadCount;
										
										try{
											long now = Debug.threadCpuTimeNanos();
											InputStream is = new URL(downloadUrl).openStream();
											long openTime = Debug.threadCpuTimeNanos();
											long openCostTime = openTime - now;
									
											Bitmap bm = BitmapFactory.decodeStream(is);
											long dcodeCostTime = Debug.threadCpuTimeNanos() - openTime;
											is.close();
											
											//像素压缩
											if(bm.getWidth()>300 || bm.getHeight()>300){
												Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, 144, 144, true);
												bm.recycle();
												bm = scaledBitmap;
											}
											
											// Caching happens before the file write, so the
											// refresh started by message 2 can show the avatar
											// even if saving to disk then fails.
											ImageCache.getInstance().save(accountNo, bm);
											handler.sendEmptyMessage(2);
											
											//设置低优先级
											this.setPriority(Thread.MIN_PRIORITY);  
											this.yield();
											
											try {
												//保存本地文件
												if (localInFolder) {
													localFile.createNewFile();
													FileOutputStream fos = new FileOutputStream(localFile);
													
													if (format.equals(".png")) {
														bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
													}else{ 
														bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
													}
													fos.flush();
													fos.close();
													
													Log.e("DoctorListAdapter下载图片", threadId+"线程保存本地完成");
												}
											} catch (FileNotFoundException e) {
												e.printStackTrace();
											}catch (IOException e) {
												e.printStackTrace();
											}
										}catch (Exception e) {
											// Any failure while opening, decoding or scaling is
											// recorded against the URL in ImageCache.
											ImageCache.getInstance().recordDownloadFailure(downloadUrl);
											e.printStackTrace();
										}
										
										super.run();
									}
								});
							}
						}
					}
					else{
						//显示缺省
						viewHolder.doctorIcon.setImageBitmap(ImageCache.getInstance().getBitmap("defaultDoctorIcon"));
					}
				}
				
				if(d.getOnlineTime()!=null && !d.getOnlineTime().equals(""))
				{
					viewHolder.onlineTime.setText("在线："+d.getOnlineTime());
					viewHolder.onlineTime.setVisibility(View.VISIBLE);
				}
				else
				{
					viewHolder.onlineTime.setVisibility(View.GONE);
				}
				
				// The upper divider shows only when a next row exists and is a doctor row, so none
				// is drawn before a group header or after the last row.
				if(position+1<list.size() && (list.get(position+1).getGroup()==null || list.get(position+1).getGroup()==false))
				{
					viewHolder.divider.setVisibility(View.VISIBLE);
				}
				else
				{
					viewHolder.divider.setVisibility(View.GONE);
				}
				
				// The second divider appears only on the final row of the whole list.
				if(position==list.size()-1)
				{
					viewHolder.divider2.setVisibility(View.VISIBLE);
				}
				else
				{
					viewHolder.divider2.setVisibility(View.GONE);
				}
				
				if(d.isAnswer())
				{
					viewHolder.consult.setVisibility(View.VISIBLE);
				}
				else
				{
					viewHolder.consult.setVisibility(View.GONE);
				}
				
				if(d.isAsdoctor())
				{
					viewHolder.register.setVisibility(View.VISIBLE);
				}
				else
				{
					viewHolder.register.setVisibility(View.GONE);
				}
			}
		}
		return convertView;
	}

	class DoctorListHolder {
		ImageView doctorIcon = null;
		MyTextViewHeight doctorName = null;
		MyTextViewHeight departmentName = null;
		MyTextViewHeight doctorDetail = null;
		/** 加载进度条**/
		ProgressBar progress = null;
		TextView onlineTime = null;
		MyTextViewHeight feature = null;
		ImageView divider = null;
		ImageView divider2 = null;
		
		MyTextView consult = null;
		MyTextView register = null;

		
	}
	
	class DoctorListGroupHolder{
		MyTextView departmentName = null;//科室
	}
	
	/**
	 * 判断文件是否位于指定目录内
	 */
	private boolean isInsideFolder(File folder, File file) {
		try {
			// Canonical paths resolve ".." and links before the prefix test, and the trailing
			// separator keeps a sibling folder with a longer name from matching; any IOException
			// counts as outside.
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * 删除头像
	 */
	private void deleteIcon(String filePath){
		File iconFile = new File(filePath);
		
		// Only an existing regular file is deleted; a directory or a missing path is left alone.
		if(iconFile.isFile() && iconFile.exists()){
			iconFile.delete(); 
			Log.e("删除头像", "删除头像");
		}
		
	}
}
