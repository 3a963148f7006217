/*
 * Shows a list of forum topics. A worker thread posts page 1 with a page size to the topics
 * endpoint and parses the JSON reply with Gson. The thread hands the topics to the handler, which
 * swaps them into the shared list on the UI thread and refreshes the adapter. Scrolling to the end
 * repeats the request with a page size grown by 10, until a reply holds fewer topics than were
 * asked for. Avatars and pictures come from the in-memory ImageCache. On a miss, loadPic reads the
 * disk copy under picDir or downloads it on a pool thread, then sends the same handler message so
 * the rows redraw from the cache.
 */
package com.brirovik.patient.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirovik.model.Doctor;
import com.brirovik.model.Topic;
import com.brirovik.model.TopicList;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.thread.FixedThreadPool;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;
import com.brirovik.view.DialogSelect;
import com.brirovik.view.MyForumImageView;
import com.brirovik.view.MyPaddingTextViewBottom;
import com.brirovik.view.MyPaddingTextViewTop;
import com.brirovik.view.MyRoundImageView2;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The activity is its own click listener for the back and post buttons, and its own scroll
 * listener for loading more topics.
 */
public class ForumListActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {
	private Context context;
	private ListView mListView;
	private TopicAdapter mAdapter;
	private ImageView backIV;
	private List<Topic> noteList;
	/**
	 * Reference time for the "last reply" labels. The handler resets it on every message, so the
	 * labels are recomputed against a fresh now at each redraw.
	 */
	private Date today;
	/**
	 * isLoading lets only one GetTopicsThread run at a time. allLoaded stops scroll-triggered
	 * loads once a reply comes back short.
	 */
	private boolean isLoading, allLoaded;
	private String accountNo, doctorAccountNo;
	private int width;
	private SharedPreferences sharedata;
	/**
	 * Local cache root on external storage. A server picture path is appended to it to form each
	 * file's path, and isInPicDir checks the result.
	 */
	private final String picDir = Environment.getExternalStorageDirectory() + "/brirovik";
	/**
	 * Number of topics the next scroll-triggered request asks for. GetTopicsThread raises it by 10
	 * after each full page.
	 */
	private int pageSize = 10;
	private TextView postTV;// 发帖子按钮
	private DialogSelect dialog;
	private String cityId;
	/**
	 * Runs on the UI thread. It is the only place noteList is changed after onCreate, so the
	 * adapter never sees the list change while it reads it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 has two senders: GetTopicsThread sends it with a new topic list, and
			// loadPic sends it empty after caching a picture.
			case 1:
				today = new Date();
				synchronized (noteList) {
					// With a null obj, which is the picture case, the list is kept and the rows
					// are only redrawn so they pick up newly cached bitmaps.
					if (msg.obj != null) {
						noteList.clear();
						noteList.addAll((List<Topic>) msg.obj);
					}
					mAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forum_list);
		context = this;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		width = dm.widthPixels;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// The login name defaults to the empty string when none has been stored.
		accountNo = sharedata.getString("loginname", "");
		Doctor doctor = (Doctor) getIntent().getSerializableExtra("doctor");
		// With no doctor extra, doctorAccountNo is the empty string rather than null. It is passed
		// as-is to the post screen.
		if (doctor != null)
			doctorAccountNo = doctor.getAccountNo();
		else
			doctorAccountNo = "";
		isLoading = false;
		allLoaded = false;
		// loadPic creates files in these folders without making their parents, so the folders are
		// made here. A failure only prints a stack trace.
		try {
			File picPath = new File(picDir + "/media/topic/");
			if (!picPath.exists()) {
				picPath.mkdirs();
			}
			File picPath2 = new File(picDir + "/media/account/");
			if (!picPath2.exists()) {
				picPath2.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		today = new Date();
		mListView = (ListView) findViewById(R.id.listview);
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		postTV = (TextView) findViewById(R.id.post_tv);
		postTV.setOnClickListener(this);
		cityId = sharedata.getString("cityId", "1673");
		noteList = new ArrayList<Topic>();
		mAdapter = new TopicAdapter(context, noteList);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		// The clicked topic goes to the detail screen under request code 1. An OK result there
		// reloads the list in onActivityResult.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(context, ForumDetailActivity.class);
				intent.putExtra("topic", noteList.get(position));
				startActivityForResult(intent, 1);
			}

		});
		// First load: page 1 with 10 topics. With no network the list stays empty until a later
		// scroll or activity result retries.
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading) {
			isLoading = true;
			new GetTopicsThread(10, 1, doctorAccountNo).start();

		}

	}

	class ViewHolder {
		MyTextView title;
		MyPaddingTextViewTop name;
		MyPaddingTextViewBottom comment;
		MyPaddingTextViewBottom lastMessage;
		MyRoundImageView2 image;
		MyForumImageView pic1;
		MyForumImageView pic2;
	}

	/**
	 * Holds the same list object as the activity, so the handler's clear and addAll show up here
	 * without the list being passed again.
	 */
	private class TopicAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Topic> noteList;

		TopicAdapter(Context context, List<Topic> list) {
			inflater = LayoutInflater.from(context);
			this.noteList = list;
		}

		@Override
		public int getCount() {
			return noteList != null ? noteList.size() : 0;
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
			ViewHolder holder;
			Topic topic = noteList.get(position);
			final String accountType = topic.getAccountType();
			final String nickName = topic.getNickName();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_forum_list, null);
				holder = new ViewHolder();
				holder.title = (MyTextView) convertView.findViewById(R.id.title_tv);
				holder.name = (MyPaddingTextViewTop) convertView.findViewById(R.id.name_tv);
				holder.lastMessage = (MyPaddingTextViewBottom) convertView.findViewById(R.id.last_message_tv);
				holder.comment = (MyPaddingTextViewBottom) convertView.findViewById(R.id.coment_tv);
				holder.image = (MyRoundImageView2) convertView.findViewById(R.id.icon_iv);
				holder.pic1 = (MyForumImageView) convertView.findViewById(R.id.pic_iv_1);
				holder.pic2 = (MyForumImageView) convertView.findViewById(R.id.pic_iv_2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Resets the avatar first, so a recycled row does not keep the previous row's avatar
			// when no branch below sets one, such as a patient with a null nickname.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.doctor_default_color);
			holder.image.setImageBitmap(bitmap);
			// Only a default. The pic1 and pic2 checks below set visibility again for every
			// non-null topic.
			if (position == 1) {
				holder.pic1.setVisibility(View.VISIBLE);
				holder.pic2.setVisibility(View.VISIBLE);
			} else {
				holder.pic1.setVisibility(View.GONE);
				holder.pic2.setVisibility(View.GONE);
			}
			if (topic != null) {
				if (topic.getContent() != null)
					holder.title.setText(topic.getContent());
				if (topic.getNickName() != null)
					holder.name.setText(topic.getNickName());
				if (topic.getReplyNum() != null)
					holder.comment.setText(topic.getReplyNum() + "评论");
				String time = topic.getLastReplyTime();
				if (time != null && !time.equals("")) {
					Date date = UtilDate.stringToDate(time, UtilDate.SOMEDATEANDTIME_EN);
					// Whole minutes since the last reply, cut toward zero. Example: 90 gives "1
					// hour ago" (90 / 60), and 3000 gives "2 days ago" (3000 / 1440).
					long min = (today.getTime() - date.getTime()) / 60000;
					if (min <= 1)
						holder.lastMessage.setText("最后回应: " + "刚刚");
					else if (min < 60)
						holder.lastMessage.setText("最后回应: " + min + "分钟前");
					else if (min >= 60 && min < 24 * 60)
						holder.lastMessage.setText("最后回应: " + min / 60 + "小时前");
					else if (min >= 24 * 60)
						holder.lastMessage.setText("最后回应: " + min / (24 * 60) + "天前");
				} else
					holder.lastMessage.setText("");
				String accountPic = topic.getAccountPic();
				if (accountPic != null && !accountPic.equals("")) {
					// The cache key is the image host plus the server path. loadPic is given the
					// same string as its url, so what it saves becomes a later hit here.
					if (ImageCache.getInstance().getBitmap("https://image.forum-host.example" + accountPic) != null) {
						holder.image.setImageBitmap(ImageCache.getInstance().getBitmap(
								"https://image.forum-host.example" + accountPic));
					} else {
						// While the download runs, a placeholder is chosen by account type. For
						// patients, the nickname is checked for one marker that gives the woman
						// icon; any other nickname gives the man icon.
						loadPic("https://image.forum-host.example" + accountPic, accountPic, true);
						if (TextUtils.equals(accountType, "patient")) {
							if (nickName != null) {
								if (nickName.contains("先生")) {
									holder.image.setImageResource(R.drawable.community_man_icon);
								} else if (nickName.contains("女士")) {
									holder.image.setImageResource(R.drawable.community_woman_icon);
								} else {
									holder.image.setImageResource(R.drawable.community_man_icon);
								}
							}
						} else if (TextUtils.equals(accountType, "doctor")) {
							holder.image.setImageResource(R.drawable.community_doctor_icon);
						} else {
							holder.image.setImageResource(R.drawable.community_man_icon);
						}
					}
				} else {
					if (TextUtils.equals(accountType, "patient")) {
						if (nickName != null) {
							if (nickName.contains("先生")) {
								holder.image.setImageResource(R.drawable.community_man_icon);
							} else if (nickName.contains("女士")) {
								holder.image.setImageResource(R.drawable.community_woman_icon);
							} else {
								holder.image.setImageResource(R.drawable.community_man_icon);
							}
						}
					} else if (TextUtils.equals(accountType, "doctor")) {
						holder.image.setImageResource(R.drawable.community_doctor_icon);
					} else {
						holder.image.setImageResource(R.drawable.community_man_icon);
					}
				}
				String pic1 = topic.getPic1();
				if (pic1 != null && !pic1.equals("")) {
					if (ImageCache.getInstance().getBitmap("https://image.forum-host.example" + pic1) != null) {
						holder.pic1.setVisibility(View.VISIBLE);
						holder.pic1.setImageBitmap(ImageCache.getInstance().getBitmap("https://image.forum-host.example" + pic1));
					} else {
						// The picture stays hidden until a later redraw finds it in the cache.
						holder.pic1.setVisibility(View.GONE);
						loadPic("https://image.forum-host.example" + pic1, pic1, false);
					}
				} else
					holder.pic1.setVisibility(View.GONE);
				String pic2 = topic.getPic2();
				if (pic2 != null && !pic2.equals("")) {
					if (ImageCache.getInstance().getBitmap("https://image.forum-host.example" + pic2) != null) {
						holder.pic2.setVisibility(View.VISIBLE);
						holder.pic2.setImageBitmap(ImageCache.getInstance().getBitmap("https://image.forum-host.example" + pic2));
					} else {
						holder.pic2.setVisibility(View.GONE);
						loadPic("https://image.forum-host.example" + pic2, pic2, false);
					}
				} else
					holder.pic2.setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Puts one picture into ImageCache and then asks the handler to redraw. path is the
	 * server-relative path, so the disk copy mirrors the server layout under picDir. isAccountIcon
	 * selects circular avatar handling over plain thumbnails.
	 */
	void loadPic(final String url, String path, final boolean isAccountIcon) {
		final String filePath = picDir + path;
		final File file = new File(filePath);
		// Any path that resolves outside picDir is skipped without loading, and the row keeps its
		// placeholder.
		if (!isInPicDir(file)) {
			return;
		}
		// A disk copy exists, so it is decoded on the calling thread, which for getView is the UI
		// thread.
		if (file.exists()) {
			Log.e("==getBitmapFromUrl==", "从本地获取图片");
			if (isAccountIcon) {
				Bitmap iconBm = BitmapUtil.getBitmap(filePath);
				if (iconBm != null) {
					ImageCache.getInstance().save(url, iconBm);
					handler.sendEmptyMessage(1);
				}
			} else {
				// Example: with a screen width of 1080, the picture is decoded toward 216×216 and
				// then center-cropped to a square of at most 180 (1080 / 6).
				Bitmap myBitmap = BitmapUtil.decodeWantedBitmap(filePath, width / 5, width / 5);
				if (myBitmap != null) {
					int size = Math.min(myBitmap.getWidth(), myBitmap.getHeight());
					if (size > width / 6)
						size = width / 6;
					Bitmap outBitmap = ThumbnailUtils.extractThumbnail(myBitmap, size, size);
					ImageCache.getInstance().save(url, outBitmap);
					handler.sendEmptyMessage(1);
				}
			}
		} else if (!ImageCache.getInstance().isDownloading(url)) {
			ImageCache.getInstance().addDownloadingUrl(url);
			Log.e("ImageCache.getInstance()添加下载url", url);
			// The Thread is only used as a Runnable here, so run executes on a pool thread.
			FixedThreadPool.getInstance().getFixedThreadPool().execute(new Thread() {
				public void run() {
					try {
						InputStream inputStream = new URL(url).openStream();
						Log.e("执行图片下载", url);
						Bitmap outBitmap = null;
						if (isAccountIcon) {
							Bitmap myBitmap = BitmapFactory.decodeStream(inputStream);
							inputStream.close();
							if (myBitmap == null)
								throw new IOException("undecodable picture " + url);
							// Example: with a screen width of 1080 and a 400×300 source, size is
							// 300 and wantSize is capped at 116 (7560 / 65 = 116.3).
							int size = Math.min(myBitmap.getHeight(), myBitmap.getWidth());
							int wantSize = size;
							if (size > (7 * width) / 65)
								wantSize = (7 * width) / 65;
							// draw the source square into a circle of wantSize
							outBitmap = Bitmap.createBitmap(wantSize, wantSize, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(outBitmap);
							Paint paint = new Paint();
							paint.setAntiAlias(true);
							// The circle is painted first. SRC_IN then keeps the source pixels
							// only where the circle lies, giving a round avatar. The source rect
							// is the top-left size×size square, scaled to wantSize.
							canvas.drawCircle(wantSize / 2, wantSize / 2, wantSize / 2, paint);
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
							Rect wantRect = new Rect(0, 0, wantSize, wantSize);
							Rect rect = new Rect(0, 0, size, size);
							canvas.drawBitmap(myBitmap, rect, wantRect, paint);
							ImageCache.getInstance().save(url, outBitmap);
						}
						// Plain pictures are copied byte for byte from the still-open stream and
						// are not cached yet. The redraw that follows calls loadPic again, which
						// then finds the file and decodes it. Avatars are stored as the circled
						// PNG.
						try {
							file.createNewFile();
							FileOutputStream fos = new FileOutputStream(file);
							if (!isAccountIcon) {
								int i;
								byte[] buffer = new byte[1024];
								while (true) {
									i = inputStream.read(buffer, 0, 1024);
									if (i <= 0)
										break;
									fos.write(buffer, 0, i);
								}
								inputStream.close();
							} else {
								outBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
							}
							fos.flush();
							fos.close();
							Log.e("图片下载线程" + url, "完成");
							// Triggers a redraw so the rows read the cache, or for plain pictures
							// reach the disk branch above.
							handler.sendEmptyMessage(1);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					} catch (IOException e) {
						ImageCache.getInstance().recordDownloadFailure(url);
						file.delete();
						e.printStackTrace();
					}
					super.run();
				}
			});
		}
	}

	private boolean isInPicDir(File file) {
		try {
			String base = new File(picDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			// Appending the separator rejects both picDir itself and sibling folders that share
			// its prefix, such as a "brirovik2" folder. Canonical paths resolve ".." first, so a
			// path that climbs out of picDir fails. Any IOException also counts as outside.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.post_tv:
			Intent intent = new Intent();
			intent.setClass(this, ForumPostActivity.class);
			// Carries the doctor account, or the empty string, to the post screen. Its OK result
			// reloads the list through the shared request code 1.
			intent.putExtra("doctorAccountNo", doctorAccountNo);
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is shared by the detail and post screens. An OK result restarts from a
		// single page of 10, which can grow again.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (isLoading != true) {
				if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
					isLoading = true;
					pageSize = 10;
					allLoaded = false;
					new GetTopicsThread(pageSize, 1, doctorAccountNo).start();
				}
			}

		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// reloads the first page with the grown pageSize
		if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0 && !allLoaded && !isLoading) {
			if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
				isLoading = true;
				new GetTopicsThread(pageSize, 1, doctorAccountNo).start();
			}
		}
	}

	private class GetTopicsThread extends Thread {
		private int pageNumber;
		private int pageSize;
		private String doctorAccountNo;

		GetTopicsThread(int pageSize, int pageNumber, String doctorAccount) {
			this.pageSize = pageSize;
			this.pageNumber = pageNumber;
			this.doctorAccountNo = doctorAccount;
		}

		public void run() {
			// Each instance sends one blocking POST and is used once.
			HttpPost httpPost = new HttpPost("https://im.forum-host.example/gateway/getTopics.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("pageSize", pageSize + ""));
			Log.e("pageSize", pageSize + "");
			params.add(new BasicNameValuePair("pageNumber", pageNumber + ""));
			Log.e("pageNumber", pageNumber + "");
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				// Only the first line of the body is read, so the whole JSON reply must arrive on
				// a single line.
				String str = reader.readLine();
				if (str != null) {
					Log.e("收到全部话题列表", str);
					Gson gson = new Gson();
					TopicList topicList = gson.fromJson(str, TopicList.class);
					// Topics are accepted only when the error code is exactly "ACK". Any other
					// reply leaves the current list unchanged.
					if (topicList != null && topicList.getErrorCode() != null && topicList.getErrorCode().equals("ACK")) {
						List<Topic> tempTopicList = topicList.getTopics();
						if (tempTopicList != null && tempTopicList.size() > 0) {
							// Example: asking for 20 and getting 14 sets allLoaded. Getting 20
							// raises the activity's pageSize to 30 for the next scroll.
							if (tempTopicList.size() < pageSize)
								allLoaded = true;
							else
								ForumListActivity.this.pageSize = pageSize + 10;
							// The first topic's content, with the current time, is kept in the
							// shared preferences under two keys that other screens can read.
							if (tempTopicList.get(0).getContent() != null && !tempTopicList.get(0).getContent().equals("")) {
								String communityContent = tempTopicList.get(0).getContent();

								sharedata
										.edit()
										.putString("communityContent",
												communityContent)
										.putLong("communityContentUpdateDate",
												System.currentTimeMillis()).commit();

							}
							Log.e("topicList", "size>0");
							// The list is replaced whole, not appended, because every request asks
							// for page 1. The handler replaces it on the UI thread, where the
							// adapter reads it, just before it notifies the adapter.
							handler.obtainMessage(1, tempTopicList).sendToTarget();
						}
					}
				}
				// Cleared after any reply, including empty, non-ACK or null-line ones, so a later
				// scroll or result can retry.
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}

}
