/*
 * Renders the conversation list, where each row is either a group chat or a one-to-one chat with a
 * doctor. Doctor avatars are found in three steps. First the ImageCache singleton is checked,
 * keyed by doctor account number. Next comes a file under brirovik/account/icon on external
 * storage. Last, a background download fills the memory cache, signals the caller's Handler with
 * what=2 and writes the file. Each row also shows the last message time, a text preview or type
 * label, an unread marker, and a divider except on the last row.
 */
package com.brirovik.patient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirovik.model.ChatVO;
import com.brirovik.patient.activity.R;
import com.brirovik.util.AsyncProgressLoader;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.util.UtilDate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class ChatListAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private ChatListHolder viewHolder;
	private List<ChatVO> list;
    private Handler handler;  //用于接收异步传来的数据时，通知主线程更新UI
    /**
     * Only download threads use the Handler, to report that an avatar has been cached; its owner
     * decides how to refresh.
     */
    public ChatListAdapter(Context context, List<ChatVO> list,Handler handler){
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.handler = handler;
		// Puts the shared default avatar into the cache once; later adapters find it already there
		// and skip decoding.
		if( ImageCache.getInstance().getBitmap("defaultIcon")==null){
			ImageCache.getInstance().save("defaultIcon", BitmapFactory.decodeResource(context.getResources(), R.drawable.patient_default_icon));
		}
	}
	
	@Override
	public int getCount() {
		return (list != null) ? list.size() : 0;
	}
	
	public void removeAll() {
		list.clear();
	}	
	
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	
	public void addItem(ChatVO chat) {
		list.add(chat);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, final ViewGroup parent) {
		final ChatVO d = list.get(position);
		if (view == null) {
			viewHolder = new ChatListHolder();
			view = inflater.inflate(R.layout.adaptor_chatlist, null);
			viewHolder.doctorIcon = (ImageView) view.findViewById(R.id.chat_list_iv_icon);
			viewHolder.doctorNameTV = (TextView) view.findViewById(R.id.opencity_tv_cityname);
			viewHolder.lastTimeTV = (TextView) view.findViewById(R.id.chat_list_tv_last_time);
			viewHolder.lastMessageTV = (TextView) view.findViewById(R.id.chat_list_tv_last_message);
			viewHolder.newMessageIcon = (ImageView) view.findViewById(R.id.chat_list_new_message_iv);
			viewHolder.divider = (ImageView)view.findViewById(R.id.divider_iv);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ChatListHolder)view.getTag();
		}
		// 设置列表中的内容
		
		if(d.getToAccountType().equals("group")){
			String group ="";
			group = d.getToAccountNo();
			if (group.indexOf("nanxing") >= 0) {//男性
				viewHolder.doctorIcon.setImageResource(R.drawable.group_icon_man);
			} else if (group.indexOf("yuer") >= 0) {//育儿
				viewHolder.doctorIcon.setImageResource(R.drawable.group_icon_baby);
			} else if (group.indexOf("beiyun") >= 0) {//备孕
				viewHolder.doctorIcon.setImageResource(R.drawable.group_icon_pregnant);
			} else if (group.indexOf("fuke") >= 0) {//妇科
				viewHolder.doctorIcon.setImageResource(R.drawable.group_icon_girl);
			}
			
		}else{
		 
			if(d.getDoctorPic()!=null && !d.getDoctorPic().equals("")){  //如果存在医生头像
				  
				//先判断下载的图片是否存在 
				String iconFileDir =Environment.getExternalStorageDirectory()+"/brirovik/account/icon/";
				File iconDir=new File(iconFileDir);
				if(!iconDir.exists()){
					iconDir.mkdirs();//创建文件夹
				}
			   //图片后缀名  .png .jpeg .jpg
			   final String format=d.getDoctorPic().lastIndexOf(".") < 0 ? "" : d.getDoctorPic().substring(d.getDoctorPic().lastIndexOf("."));
			   // The local file is named after the doctor account number, so a new picture path
			   // with the same extension reuses the old file.
			   final String iconFilePath=iconFileDir+File.separator+d.getDoctorAccountNo()+format;
			   final String doctorPic=d.getDoctorPic();
			   final String url="https://image.host.example"+doctorPic;//原图地址
			   final File iconFile=new File(iconFilePath);//本地要保存的文件
			   if(ImageCache.getInstance().getBitmap(d.getDoctorAccountNo())!=null){//如果是内存缓存则直接读取
				  viewHolder.doctorIcon.setImageBitmap(ImageCache.getInstance().getBitmap(d.getDoctorAccountNo()));
			   }else{//本地文件存在则直接读取
				   if(iconFile.exists()){
					  Bitmap bm=BitmapUtil.getBitmap(iconFilePath);
					  ImageCache.getInstance().save(d.getDoctorAccountNo(),bm);
					  viewHolder.doctorIcon.setImageBitmap(bm);
				   }else{//直接使用默认的icon
					   viewHolder.doctorIcon.setImageBitmap(ImageCache.getInstance().getBitmap("defaultIcon"));//设置默认头像
					   //如果正在下载则不重复下载
					   if(!ImageCache.getInstance().isDownloading(url)){
						   ImageCache.getInstance().addDownloadingUrl(url);
						   new Thread(){
							   public void run() {
								   URL picurl;
								try {
									picurl = new URL(url);
									InputStream is=picurl.openStream();
									Bitmap bm= BitmapFactory.decodeStream(is);
									is.close();
									// A stream that does not decode to a bitmap becomes an
									// IOException, so it goes through the same failure recording
									// as network errors.
									if(bm == null) throw new IOException("not an image: "+url);
									// Images over 300 pixels on either side are shrunk to a fixed
									// 144x144; a 640x480 picture becomes 144x144 and loses its
									// aspect ratio.
									if(bm.getWidth() > 300 || bm.getHeight() > 300) {
										Bitmap tempBitmap = Bitmap.createScaledBitmap(bm, 144, 144, true);
										bm.recycle();
										bm = tempBitmap;
									}
									// The bitmap is cached and the handler notified before the
									// slower disk write, so the row can show it without waiting
									// for the file.
									ImageCache.getInstance().save(d.getDoctorAccountNo(),bm);//保存在内存缓存
									handler.sendEmptyMessage(2);//通知图片下载完成
									
									setPriority(Thread.MIN_PRIORITY);
									yield();
									
									//将bitmap保存于sd卡中
									try {
										iconFile.createNewFile(); 
										FileOutputStream fos=new FileOutputStream(iconFile);
									    // Only a .png extension keeps PNG; anything else,
									    // including .jpeg or no extension, is written as JPEG at
									    // quality 100.
									    if(format.equals(".png")){
									    	bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
									    }else{
									        bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
									     }
									     fos.flush();
									     fos.close();
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}
									
								} catch (IOException e) {
									ImageCache.getInstance().recordDownloadFailure(url);//记录下载失败的url
									e.printStackTrace();
								}
								super.run();
							};
						   }.start(); 
					   }
				  }
			   }
			}else{
			  viewHolder.doctorIcon.setImageBitmap(ImageCache.getInstance().getBitmap("defaultIcon"));//设置默认头像
			}
		}  
		  
		if(d.getToAccountType().equals("group")){
			viewHolder.doctorNameTV.setText(d.getToUserName()); //群组名称
		}else{
			String doctorName = d.getDoctorName()+" "+d.getDepartmentName();   //医生姓名
			viewHolder.doctorNameTV.setText(doctorName);
		}
		String lastTime = "";
		Date lastTimeDate = null;
		try {
				// A missing or unparseable time leaves the time label empty; parse failures are
				// printed rather than thrown.
				if(d.getLastTime() != null && !"".equals(d.getLastTime())){
					 lastTimeDate = UtilDate.stringToDate(d.getLastTime(),UtilDate.SOMEDATEANDTIME_EN);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(lastTimeDate != null){
			lastTime = UtilDate.getDateDisplay(lastTimeDate);
		}
		viewHolder.lastTimeTV.setText(lastTime);
		
		// A null content type falls back to text. The img and vedio types get fixed labels, and
		// every other type shows the last message or an empty string.
		String contentType = d.getContentType();
		if(contentType == null){
			contentType = "text";
		}
		if(contentType.equals("img")){
			viewHolder.lastMessageTV.setText("[图片]");
		}else if(contentType.equals("vedio")){
			viewHolder.lastMessageTV.setText("[语音]");
		}else{
			viewHolder.lastMessageTV.setText((d.getLastMessage()!=null)?d.getLastMessage():"");
		}
		
		// INVISIBLE rather than GONE keeps the marker's space, so the row layout does not shift
		// between read and unread.
		if(d.getUnReadNum() != null && d.getUnReadNum() > 0){
			viewHolder.newMessageIcon.setVisibility(View.VISIBLE);
		}else{
			viewHolder.newMessageIcon.setVisibility(View.INVISIBLE);
		}
		
		if(position == list.size()-1){
			viewHolder.divider.setVisibility(View.GONE);
		}else{
			viewHolder.divider.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
	
	/**
	 * 单条会话的控件占位
	 */
	class ChatListHolder{
		ImageView doctorIcon = null;
		TextView lastTimeTV = null;
		TextView lastMessageTV = null;
		TextView doctorNameTV = null;
		ImageView newMessageIcon = null;
		ImageView divider = null;
	}
	
	/**
	 * 进度条回调函数
	 */
	class MyCallBack implements AsyncProgressLoader.Callback {
		@Override
		public void loaded(Integer postion, Integer shedule, ProgressBar progress, TextView loadingprogress) {
			if (progress != null && loadingprogress != null) {
				progress.setProgress(shedule);
				loadingprogress.setText(shedule * 100 / 150 + "%");
			}
		}
	}
}
