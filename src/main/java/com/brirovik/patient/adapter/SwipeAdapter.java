/*
 * Binds chat conversations to list rows showing the other party's avatar, name and department,
 * last message time and preview, and unread count, plus a right-hand area whose clicks go to a
 * registered listener with the row position. An avatar is looked up first in the shared ImageCache
 * by account number, then in a file under external storage, and otherwise fetched on a background
 * thread. That thread stores the bitmap in the cache and in that file, and sends message 3 to the
 * given handler so its owner can redraw. Name and picture data come from chatVOMap, keyed by each
 * conversation's user name. The constructor seeds the cache's "defaultIcon" entry, which rows show
 * while a picture is missing or loading.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.brirovik.model.ChatVO;
import com.brirovik.patient.activity.R;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.util.UtilDate;
import com.brirovik.view.MyTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SwipeAdapter extends BaseAdapter{
	private Context context = null;
	private List<EMConversation> conversationList = null;
	/**
	 * Stays null until setOnRightItemClickListener is called; clicks on the right area are ignored
	 * until then.
	 */
	private onRightItemClickListener mListener = null;
	/**
	 * Receives empty message 3 from a download thread once a downloaded avatar is in the cache.
	 */
	private Handler handler;
	/**
	 * Looked up by the conversation's user name; a missing entry leaves the name text unset and
	 * falls back to the default avatar.
	 */
	HashMap<String, ChatVO> chatVOMap;
	
	public SwipeAdapter(Context ctx, Handler handler, List<EMConversation> conversationList, HashMap<String, ChatVO> chatVOMap){
		this.context = ctx;
		this.handler = handler;
		this.conversationList = conversationList;
		this.chatVOMap = chatVOMap;
		
		//设置默认图标
		if(ImageCache.getInstance().getBitmap("defaultIcon") == null) {
			Bitmap defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.doctor_default_color);
			ImageCache.getInstance().save("defaultIcon", defaultBitmap);
		}
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so getView is never asked for a position.
		return conversationList != null? conversationList.size(): 0;
	}

	@Override
	public Object getItem(int position) {
		// No bounds or null guard; callers pass positions below getCount.
		return conversationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final EMConversation c = conversationList.get(position);
		final String accountNo = c.getUserName();
		ViewHolder holder = null;
		// Text scales are applied only when a row is inflated; a recycled row keeps its holder and
		// its scaled views.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.adaptor_chatlist, parent, false);
			holder = new ViewHolder();
			holder.item_left = (RelativeLayout) convertView.findViewById(R.id.item_left);
			holder.item_right = (RelativeLayout) convertView.findViewById(R.id.item_right);
			holder.doctorIcon = (ImageView)convertView.findViewById(R.id.chat_list_iv_icon);			
			holder.doctorNameTV = (MyTextView)convertView.findViewById(R.id.chat_list_tv_fullname);
			holder.doctorNameTV.setTextScale(23);			
			holder.lastTimeTV = (MyTextView)convertView.findViewById(R.id.chat_list_tv_last_time);
			holder.lastTimeTV.setTextScale(24);
			holder.lastMessageTV = (MyTextView)convertView.findViewById(R.id.chat_list_tv_last_message);
			holder.lastMessageTV.setTextScale(24);
			holder.newMessageIcon = (TextView)convertView.findViewById(R.id.chat_list_new_message_iv);
			holder.divider = (ImageView)convertView.findViewById(R.id.divider_iv);
			convertView.setTag(holder);
		}else{ //避免重复创建View，恢复convertView的View状态
			holder = (ViewHolder)convertView.getTag();
		}
		
		//left
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT); 
		holder.item_left.setLayoutParams(lp1);
		//right		
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(135, LinearLayout.LayoutParams.MATCH_PARENT); 
		holder.item_right.setLayoutParams(lp2);
		// A new listener is set on each bind so the captured position matches the row this view
		// now shows.
		holder.item_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null){
					mListener.onRightItemClick(v, position);
				}
			}
		});
		
		//分割线
		if(position == conversationList.size() - 1){
			holder.divider.setVisibility(View.VISIBLE);
		}else{
			holder.divider.setVisibility(View.GONE);
		}
		
		// Rows with no user name get only layout, click and divider setup.
		if(c == null || accountNo == null){
			return convertView;
		}
		
		// 聊天对象VO
		ChatVO chatVO = chatVOMap.get(accountNo);
		
		//已经在ImageCache中，则直接显示
		if(ImageCache.getInstance().getBitmap(accountNo) != null) {
			holder.doctorIcon.setImageBitmap(ImageCache.getInstance().getBitmap(accountNo));
		}
		else if(chatVO != null && chatVO.getDoctorPic() != null && !chatVO.getDoctorPic().equals("")){
			String pic = chatVO.getDoctorPic();
			
			// 是否已经下载头像(有就重新加载，没有就开启进程去下载)
			// 保存文件类路径：File.separator："/"
			String iconFileDir = Environment.getExternalStorageDirectory() + "/brirovik/account/icon/";
			final File iconDir = new File(iconFileDir);
			if (!iconDir.exists()) {
				iconDir.mkdirs();
			}
			// 文件类型
			final String format = pic.lastIndexOf(".") < 0 ? "" : pic.substring(pic.lastIndexOf("."));
			// 文件名：账号+类型=图片名称
			final String iconFilePath = iconFileDir + File.separator + accountNo + format;
			String tempUrl;
			// A bare file name with no slash goes under the image host's account media folder;
			// anything containing a slash is appended to the host as is, so it is expected to
			// start with a slash.
			if(pic != null && pic.indexOf("/") < 0) {
				tempUrl = "https://image.app.example/media/account/" + pic;
			}
			else {
				tempUrl = "https://image.app.example" + pic;
			}
			// 图片下载地址保存共享变量
			final String url = tempUrl;
			
			// 存在且不为系统账号 直接读取
			final File iconFile = new File(iconFilePath);
			// The saved file is read only when the doctor account is non-null and not "rx-ydl";
			// otherwise the row takes the download path even if the file exists.
			if(iconFile.exists() && chatVO.getDoctorAccountNo() != null && !chatVO.getDoctorAccountNo().equals("rx-ydl")){
				Bitmap bm = BitmapUtil.getBitmap(iconFilePath);
				
				// Caching here makes the next bind of this row take the first branch.
				ImageCache.getInstance().save(accountNo, bm);
				holder.doctorIcon.setImageBitmap(bm);
			}
			// 否则去网络下载图片
			else {
				//设置默认头像
				holder.doctorIcon.setImageBitmap(ImageCache.getInstance().getBitmap("defaultIcon"));
				
				//是否已经在下载列表中
				if(!ImageCache.getInstance().isDownloading(url)) {
					//添加到下载Set中
					ImageCache.getInstance().addDownloadingUrl(url);
					
					Thread thread = new Thread() {
						@Override
						public void run() {
							// 下载失败则记录
							try {
								// Runs on the worker thread; decodeStream returns null for data
								// that is not an image, and then nothing is cached or saved.
								InputStream is = new URL(url).openStream();
								Bitmap bm = BitmapFactory.decodeStream(is);
								is.close();
								
								if(bm != null) {
									ImageCache.getInstance().save(accountNo, bm);

									// 下载完成后加载
									handler.sendEmptyMessage(3);
									setPriority(MIN_PRIORITY); // 适当降低线程优先级，不影响其他线程的运行
									this.yield(); // 让出CPU的占用时间，注意不等于sleep。
									try {
										iconFile.createNewFile();
										FileOutputStream fos = new FileOutputStream(iconFile);
										// Saves PNG only for a ".png" extension; every other
										// extension, including none, is written as JPEG at quality
										// 100.
										if (format.equals(".png")) {
											bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
										} else {
											bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
										}
										fos.flush();
										fos.close();
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
				            } catch (IOException e) {
				            	//记录下载失败
								ImageCache.getInstance().recordDownloadFailure(url);
				                e.printStackTrace();
				            }
							super.run();
						}
					};
					thread.start();
				}
			}
		}else{
			// No picture name is known, so the shared default icon is shown.
			holder.doctorIcon.setImageBitmap(ImageCache.getInstance().getBitmap("defaultIcon"));
		}

		//显示医生姓名和科室
		if(chatVO != null){
			StringBuilder buf = new StringBuilder();
			buf.append(chatVO.getDoctorName())
			.append(" ")
			.append(chatVO.getDepartmentName());
			holder.doctorNameTV.setText(buf.toString());
		}
		
		EMMessage message = c.getLastMessage();
		if(message != null){
			String lastTime = "";
			// getMsgTime is taken as epoch milliseconds and shown through UtilDate's display
			// format.
			Date lastTimeDate = new Date(message.getMsgTime());
			if(lastTimeDate != null){
				lastTime = UtilDate.getDateDisplay(lastTimeDate);
			}
			holder.lastTimeTV.setText(lastTime);
			if(message.getType()==EMMessage.Type.TXT){
				// A text message marked with the is_prescription attribute shows a fixed label
				// instead of its body; the attribute defaults to false.
				if(message.getBooleanAttribute("is_prescription", false)){
					holder.lastMessageTV.setText("[处方]");
				}else{
					String body = message.getBody().toString();
					// Drops the first five characters and the last one of the body's string form,
					// so that form must be at least six characters long.
					holder.lastMessageTV.setText(body.substring(5, body.length() - 1));
				}
			}else if(message.getType()==EMMessage.Type.IMAGE){
				holder.lastMessageTV.setText("[图片]");
			}else if(message.getType()==EMMessage.Type.VOICE){
				holder.lastMessageTV.setText("[语音]");
			}
		}

		// INVISIBLE rather than GONE keeps the badge's space, so row layout does not shift with
		// the count.
		int unReadCount = c.getUnreadMsgCount();
		if (unReadCount > 0) {
			holder.newMessageIcon.setVisibility(View.VISIBLE);
			holder.newMessageIcon.setText(""+c.getUnreadMsgCount());
		} else {
			holder.newMessageIcon.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	
	/**
	 * Stored as the row view's tag so a recycled view skips the findViewById lookups.
	 */
	class ViewHolder{
		ImageView doctorIcon = null;
		MyTextView lastTimeTV = null;
		MyTextView lastMessageTV = null;
		MyTextView doctorNameTV = null;
		TextView newMessageIcon = null;
		ImageView divider = null;
		RelativeLayout item_left;
		RelativeLayout item_right;
	}

	/**
	 * Only one listener is kept; a new call replaces the old one, and null turns right-area clicks
	 * off.
	 */
	public void setOnRightItemClickListener(onRightItemClickListener listener){
		mListener = listener;
	}
	
	/**
	 * position is the adapter position captured when the row was last bound.
	 */
	public interface onRightItemClickListener {  
		void onRightItemClick(View v, int position);	
	}
}
