/*
 * Feeds a chat list view with message rows, using a left layout for entries whose comFlag is 1 and
 * a right layout otherwise. Entries come in through addItem or addItems, which skip repeats by
 * local record id and mark the first message of each date-plus-hour slot to show a time header.
 * getView then fills a row by message type. Voice rows fetch a missing file from the network.
 * Image rows use a cached or locally stored thumbnail, or download and scale one on a background
 * thread, and other rows show plain text. Taps start SoundService for audio files, or an
 * image-viewing activity for .jpg names already recorded in readyBitmaps.
 */
package com.brirovik.patient.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirovik.model.ChatMsgEntity;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.patient.service.SoundService;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class ChatMsgViewAdapter extends BaseAdapter {
	private static final String TAG = ChatMsgViewAdapter.class.getSimpleName();

	private Context ctx;
	private List<ChatMsgEntity> coll;
	private Handler handler;
	/**
	 * Keys are a date plus the first two characters of a time, one per hour slot; a key present
	 * means that slot already has its header entry. Only emptyMap clears it, so emptyList leaves
	 * it intact.
	 */
	private Map<String, String> sendTimeMap;
	/**
	 * Used as a set of local chat record ids already added, so addItem can skip duplicates.
	 */
	private Map<String, String> recordsMap;
	private LayoutInflater mInflater;
	/**
	 * File names whose full-size image file is known to exist on storage; a tap opens the viewer
	 * only for names in this list.
	 */
	private List<String> readyBitmaps;
	/**
	 * Upper bound in pixels for a downloaded thumbnail's sides, taken from the constructor's size
	 * argument.
	 */
	private int iconSize;
	private FinalHttp finalHttp;

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll,
			Handler handler, int size) {
		super();
		this.ctx = context;
		this.coll = coll;
		this.handler = handler;
		this.sendTimeMap = new HashMap<String, String>();
		this.recordsMap = new HashMap<String, String>();
		this.iconSize = size;
		mInflater = LayoutInflater.from(context);
		readyBitmaps = new ArrayList<String>();
		finalHttp = new FinalHttp();
	}

	/**
	 * 清空adapter里的值
	 */
	public void emptyList() {
		coll.clear();
		recordsMap.clear();
	}

	public void emptyMap() {
		sendTimeMap.clear();
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	/**
	 * Entries are appended in call order and never sorted, so the header goes to whichever entry
	 * of a slot arrives first. The time must be non-null with at least two characters. For
	 * example, date D with time "09:41:00" gives key "D 09"; a later "09:58:00" on D gets no
	 * header, while "10:02:00" does.
	 */
	public void addItem(ChatMsgEntity entity) {
		if (!recordsMap.containsKey(entity.getLocalChatRecordId())) {
			String sendDate = entity.getDate();
			String sendTime = entity.getTime();
			String tmpTime = sendDate + " " + sendTime.substring(0, 2);

			// 如果不包含时间才加入时间
			if (!sendTimeMap.containsKey(tmpTime)) {
				entity.setShowTime("Y");
				sendTimeMap.put(tmpTime, tmpTime);
			}
			recordsMap.put(entity.getLocalChatRecordId(), entity.getLocalChatRecordId());

			coll.add(entity);
		}
	}

	public void addItems(List<ChatMsgEntity> lists) {
		for (ChatMsgEntity entity : lists) {
			addItem(entity);
		}
	}

	/**
	 * Marks a file name as openable in the image viewer; duplicates are not checked.
	 */
	public void addReadyBitmap(String text) {
		readyBitmaps.add(text);
	}

	@Override
	public Object getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns 0 for comFlag 1 and 1 otherwise, matching the two layouts getView inflates, so the
	 * list recycles a row only into one of the same side; getViewTypeCount must stay 2 to cover
	 * both ids.
	 */
	public int getItemViewType(int position) {

		ChatMsgEntity entity = coll.get(position);
		if (entity.getComFlag() == 1) {
			return IMsgViewType.IMVT_COM_MSG;
		} else {
			return IMsgViewType.IMVT_TO_MSG;
		}

	}

	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the holder stored in the row's tag; the view types above guarantee a recycled row
		// was inflated for the same side.
		final ChatMsgEntity entity = coll.get(position);
		int comFlag = entity.getComFlag();
		ViewHolder viewHolder = null;
		if (convertView == null) {
			if (comFlag == 1) {// 左边
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_left, null);
			} else {// 右边
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_right, null);
			}

			viewHolder = new ViewHolder();
			viewHolder.tvSendTime = (TextView) convertView
					.findViewById(R.id.tv_sendtime);
			viewHolder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_chatcontent);
			viewHolder.tvTime = (TextView) convertView
					.findViewById(R.id.tv_time);
			viewHolder.ivPic = (ImageView) convertView
					.findViewById(R.id.tv_chat_img);
			viewHolder.iconPic = (ImageView) convertView
					.findViewById(R.id.iv_userhead);
			viewHolder.timeLL = (LinearLayout) convertView
					.findViewById(R.id.chat_time_ll2);

			viewHolder.comFlag = comFlag;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Avatars are set only when a bitmap is present, so a recycled row without one keeps the
		// avatar of its previous entry.
		int resId = R.drawable.chatto_voice_playing;
		if (comFlag == 1) {
			resId = R.drawable.chatto_voice_playing2;
			// 左边是医生头像
			if (entity.getChatVO() != null
					&& entity.getChatVO().getDoctorIcon() != null) {
				viewHolder.iconPic.setImageBitmap(entity.getChatVO()
						.getDoctorIcon());
			}
		} else {
			// 右边是病人头像
			if (entity.getChatVO() != null
					&& entity.getChatVO().getPatientIcon() != null) {
				viewHolder.iconPic.setImageBitmap(entity.getChatVO()
						.getPatientIcon());
			}
		}

		// 如果显示时间，则处理逻辑
		if (entity.getShowTime() != null && entity.getShowTime().equals("Y")) {
			viewHolder.timeLL.setVisibility(View.VISIBLE);
			String nowDate = UtilDate.formateDateToString(new Date(),
					UtilDate.DATE_EN);
			if (entity.getDate().compareTo(nowDate) >= 0
					&& entity.getTime() != null) {
				viewHolder.tvSendTime.setText(entity.getTime().substring(0, 5));
			} else {
				// 显示日期
				viewHolder.tvSendTime.setText(entity.getDate());
			}

		} else {
			viewHolder.timeLL.setVisibility(View.GONE);
		}

		// 设置聊天内容
		if (entity.getMsgType().equals("vedio")) {
			viewHolder.ivPic.setVisibility(View.GONE);
			viewHolder.tvContent.setVisibility(View.VISIBLE);

			String vedioDir = Environment.getExternalStorageDirectory()
					+ "/brirovik/";
			String pathName = vedioDir + entity.getText();
			File vedioFile = new File(pathName);
			if (vedioFile.exists()) {
				viewHolder.tvContent.setText("");
				viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0,
						0, resId, 0);
			} else {
				viewHolder.tvContent.setText("");
				viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0,
						0, resId, 0);
				// A missing file is downloaded only with network available and only if its path
				// resolves inside the brirovik folder; the callbacks only call their super
				// methods, so nothing in this adapter reacts when the download ends.
				if (!NetworkUtil
						.isNetworkAvail(MyApplication.getInstance())) {
					Toast.makeText(ctx, "请检查网络", Toast.LENGTH_LONG).show();
				} else if (isInsideFolder(vedioDir, pathName)) {
					// 下载
					String downLoadUrl = "https://image.chatmedia.example/media/vedio/"
							+ entity.getFromAccountNo() + "/"
							+ entity.getText();
					finalHttp.download(downLoadUrl, pathName,
							new AjaxCallBack<File>() {

								@Override
								public void onStart() {
									super.onStart();
								}

								@Override
								public void onLoading(long count, long current) {
									super.onLoading(count, current);
								}

								@Override
								public void onSuccess(File t) {
									super.onSuccess(t);
								}

								@Override
								public void onFailure(Throwable t, int errorNo,
										String strMsg) {
									super.onFailure(t, errorNo, strMsg);
								}

							});
				}
			}
			viewHolder.tvTime.setText("");
		} else if (entity.getMsgType().equals("img")) {
			// Image rows hide the text but keep its space, and take the thumbnail from ImageCache
			// keyed by the entity's URL.
			viewHolder.tvContent.setText("");
			viewHolder.tvContent.setVisibility(View.INVISIBLE);
			viewHolder.tvTime.setText("");
			viewHolder.ivPic.setVisibility(View.VISIBLE);

			final String fileName = entity.getText();
			final String sdPath = Environment.getExternalStorageDirectory()
					+ "/brirovik/";

			if (ImageCache.getInstance().getBitmap(entity.getUrl()) != null) {
				viewHolder.ivPic.setImageBitmap(ImageCache.getInstance()
						.getBitmap(entity.getUrl()));
								
				// A cached thumbnail says nothing about the full-size file, so the name joins
				// readyBitmaps only if that file exists.
				if(!readyBitmaps.contains(entity.getText())){
					String originalImagePath = sdPath + fileName;
					File originalImageFile = new File(originalImagePath);
					if(originalImageFile.exists()){
						readyBitmaps.add(entity.getText());
					}
				}

			} else {
				// The loading frame animates until a thumbnail arrives; if the drawable is not an
				// AnimationDrawable the cast fails and is printed.
				viewHolder.ivPic.setImageResource(R.drawable.frame_loading);
				try {
					AnimationDrawable ad = (AnimationDrawable) viewHolder.ivPic
							.getDrawable();
					ad.start();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Thumbnails are stored beside the full image under the name
				// BitmapUtil.getSmallImageName derives from the file name.
				String smallImageName = BitmapUtil.getSmallImageName(fileName);
				String smallImagePath = sdPath + smallImageName;
				final File smallImageFile = new File(smallImagePath);

				final String url = entity.getUrl();

				// 如果本地包含这个图片的小图
				if (smallImageFile.exists()) {
					Log.e("==getBitmapFromUrl==", "从本地获取图片");

					// Loads the stored thumbnail into the cache so later binds of this URL skip
					// the disk read.
					ImageCache.getInstance().save(
							entity.getUrl(),
							BitmapUtil.getBitmap(sdPath + smallImageName));
					viewHolder.ivPic.setImageBitmap(ImageCache.getInstance()
							.getBitmap(entity.getUrl()));
									
					if(!readyBitmaps.contains(entity.getText())){
						String path = sdPath + fileName;
						File file = new File(path);
						if(file.exists()){
							readyBitmaps.add(entity.getText());
						}
					}
					
				} else if (!ImageCache.getInstance().isDownloading(url)) {
					// Registers the URL before starting the thread so further binds for it start
					// no second download while this one runs.
					ImageCache.getInstance().addDownloadingUrl(url);

					new Thread() {
						public void run() {
							try {
								InputStream is = new URL(url)
										.openStream();
								Bitmap bm = BitmapFactory.decodeStream(is);
								is.close();
								// decodeStream returns null for data it cannot decode; throwing
								// sends that case to the failure record below.
								if (bm == null) throw new IOException("not an image: " + url);

								int width = bm.getWidth();
								int height = bm.getHeight();
								Bitmap output;
								// Small images are kept as they are. Images more than twice as
								// wide as tall are cropped to iconSize by iconSize/2, and those
								// more than twice as tall to iconSize/2 by iconSize. Others scale
								// their long side to iconSize keeping the aspect, e.g. iconSize
								// 200 and 800x600 give 200x150 (200*600/800).
								if (width <= iconSize && height <= iconSize) {
									output = bm;
								} else if (width > height * 2) {
									output = ThumbnailUtils.extractThumbnail(
											bm, iconSize, iconSize / 2);
								} else if (width * 2 < height) {
									output = ThumbnailUtils.extractThumbnail(
											bm, iconSize / 2, iconSize);
								} else if (width > height) {
									output = Bitmap.createScaledBitmap(bm,
											iconSize, iconSize * height / width,
											true);
								} else {
									output = Bitmap.createScaledBitmap(bm, iconSize
											* width / height, iconSize, true);
								}
								ImageCache.getInstance().save(url, output);
								// Sends empty message 1 to the constructor's handler once the
								// cache holds the thumbnail, so the owner can refresh the list.
								handler.sendEmptyMessage(1);
								// The disk writes that follow run at minimum priority, after the
								// display work is done.
								setPriority(Thread.MIN_PRIORITY);
								Thread.yield();
								// 保存图片
								try {
									// Both target paths must resolve inside sdPath; if the file
									// name would lead outside it, nothing is written and the name
									// never enters readyBitmaps.
									if (!isInsideFolder(sdPath,
											smallImageFile.getPath())
											|| !isInsideFolder(sdPath, sdPath
													+ fileName)) {
										return;
									}
									// Writes the thumbnail, then the full-size bitmap, both as
									// JPEG at quality 100, and adds the name to readyBitmaps only
									// after both streams are closed.
									smallImageFile.createNewFile();
									FileOutputStream fos = new FileOutputStream(
											smallImageFile);
									output.compress(
											Bitmap.CompressFormat.JPEG, 100,
											fos);

									fos.flush();
									fos.close();

									// 保存正常大小的图片
									String originalImagePath = sdPath
											+ fileName;
									File originalImageFile = new File(
											originalImagePath);
									originalImageFile.createNewFile();
									FileOutputStream fos2 = new FileOutputStream(
											originalImageFile);
									bm.compress(Bitmap.CompressFormat.JPEG,
											100, fos2);
									fos2.flush();
									fos2.close();
									
									readyBitmaps.add(entity.getText());
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							} catch (IOException e) {
								// Any IOException not caught above, from the download, the
								// decoding or the writes, is reported to ImageCache as a failed
								// download for this URL.
								ImageCache.getInstance().recordDownloadFailure(
										url);
								e.printStackTrace();
							}
							super.run();
						};
					}.start();
				}
			}
		} else {
			// Plain rows clear any drawable that a recycled voice row left behind.
			viewHolder.ivPic.setVisibility(View.GONE);
			viewHolder.tvContent.setVisibility(View.VISIBLE);
			viewHolder.tvContent.setText(entity.getText());
			viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					0, 0);
			viewHolder.tvTime.setText("");
		}

		// 文本消息的点击事件
		viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (entity.getText().contains(".amr")
						|| entity.getText().contains(".wav")) {
					playMusic(Environment.getExternalStorageDirectory()
							+ "/brirovik/" + entity.getText());
				}
			}
		});

		// 图片消息的点击事件
		viewHolder.ivPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (entity.getText().contains(".jpg")) {
					if (readyBitmaps.contains(entity.getText())) {
						showPic(Environment.getExternalStorageDirectory()
								+ "/brirovik/" + entity.getText(),
								entity.getText(), entity.getFromAccountNo());
					}
				}
			}
		});

		return convertView;
	}

	/**
	 * Holds the row's child views; comFlag records the side the row was inflated for.
	 */
	static class ViewHolder {
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public TextView tvTime;
		public int comFlag = 0;
		public ImageView ivPic;
		public ImageView iconPic;
		public LinearLayout timeLL;

	}

	/**
	 * View type ids returned by getItemViewType; they must lie between 0 and getViewTypeCount()
	 * minus 1.
	 */
	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	/**
	 * Canonical paths resolve ".." and links before the prefix test. The appended separator keeps
	 * a sibling such as ".../brirovik2/x" from matching ".../brirovik", and the base itself returns
	 * false. Any IOException yields false.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String filePath = new File(path).getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Hands playback to SoundService with the path and playing=true; a path with no file is
	 * ignored, and exceptions are printed.
	 */
	private void playMusic(String filePath) {
		try {
			File vedioFile = new File(filePath);
			if (vedioFile.exists()) {
				// 使用Service播放
				final Intent intent = new Intent(ctx, SoundService.class);
				intent.putExtra("playing", true);
				intent.putExtra("vedioFilePath", filePath);
				ctx.startService(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts whichever activity handles the showimage action, passing path, file name and sender;
	 * if none exists the exception is caught and printed.
	 */
	private void showPic(String imageFilePath, String fileName,
			String fromAccountNo) {
		try {
			Intent intent = new Intent();
			intent.setAction("com.brirovik.patient.activity.showimage");
			intent.putExtra("imageFilePath", imageFilePath);
			intent.putExtra("fileName", fileName);
			intent.putExtra("fromAccountNo", fromAccountNo);
			ctx.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存方法
	 */
	public String savePhotoToSDCard(String path, String photoName,
			Bitmap photoBitmap) {
		// Returns the target path whenever external storage is mounted, even when writing fails
		// and the file is deleted, and an empty string when it is not mounted; a null bitmap
		// leaves an empty file.
		String filePath = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File photoFile = new File(path, photoName);
			filePath = photoFile.getAbsolutePath();
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(photoFile);
				if (photoBitmap != null) {
					if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100,
							fileOutputStream)) {
						fileOutputStream.flush();
					}
				}
			} catch (FileNotFoundException e) {
				photoFile.delete();
				e.printStackTrace();
			} catch (IOException e) {
				photoFile.delete();
				e.printStackTrace();

			} finally {
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return filePath;
	}

	/**
	 * Stops the SoundService that playMusic starts.
	 */
	public void stopMediaPlayer() {
		final Intent intent = new Intent(ctx, SoundService.class);
		ctx.stopService(intent);
	}
}
