/*
 * Shows one forum topic with its replies in a list and lets the signed-in patient post a reply,
 * optionally mentioning another poster through an "@nickname " prefix kept at the start of the
 * text box. The topic passed in the intent is row 0. GetRepliesThread posts a form request, parses
 * the reply list with Gson and sends message 1 to the handler, which replaces the rows and
 * redraws. Sending runs AddReplyThread, whose acknowledgement (message 2) triggers a reload; when
 * the user has no nickname yet, UpdateNickNameThread saves one first and message 4 then posts.
 * loadPic fills ImageCache from disk or the network and sends message 1 to redraw. Worker threads
 * and the UI thread share the activity's fields and flags.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.model.Patient;
import com.brirovik.model.Topic;
import com.brirovik.model.TopicReplyList;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;
import com.brirovik.view.MyForumImageView;
import com.brirovik.view.MyPaddingTextViewTop;
import com.brirovik.view.MyRoundImageView2;
import com.brirovik.view.MySendButton;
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
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back and send buttons, and as the list's scroll listener
 * that asks for more replies once the last row is visible.
 */
public class ForumDetailActivity extends Activity implements
		View.OnClickListener, AbsListView.OnScrollListener {

	private Context context;

	private ImageView backIV;

	/**
	 * Current mention prefix, "@" plus nickname plus a space, kept in step with importLength;
	 * empty when no one is mentioned.
	 */
	private String head;
	private EditText mEditText;
	/**
	 * Screen width in pixels; every icon and thumbnail size below is derived from it.
	 */
	private int width;
	/**
	 * Logged-in account read from preferences, or an empty string when none is stored.
	 */
	private String accountNo;
	private SharedPreferences sharedata;
	/**
	 * Text of the reply being sent; AddReplyThread reads this field on its own thread, so it must
	 * be set before that thread starts.
	 */
	private String content;

	private ListView mListView;

	/**
	 * Set once a reply is acknowledged; it makes the back button return RESULT_OK and makes a
	 * refresh jump to the last row.
	 */
	private boolean replied;

	private String mNickName;

	private String mTopicId;

	/**
	 * Topic shown as row 0; replaced by the server's copy whenever a reply page carries one.
	 */
	private Topic mTopic;

	private TopicAdapter mAdapter;

	/**
	 * Reference time for the relative time labels; reset on every list refresh.
	 */
	private Date today;

	/**
	 * Keeps a second GetRepliesThread from starting while one runs; the thread clears it when it
	 * ends, on success or failure.
	 */
	private boolean isLoading;

	/**
	 * Same guard for AddReplyThread.
	 */
	private boolean isPosting;

	/**
	 * Every request asks for page 1, so the page grows by 10 after each full page to cover all
	 * replies seen so far, e.g. 10 returns 10, so the next request asks for 20.
	 */
	private int pageSize = 10;

	/**
	 * Never reassigned here, so every request asks for page 1.
	 */
	private int pageNumber = 1;

	/**
	 * True when the topic reports "0" replies or a response held fewer replies than requested;
	 * scroll loading stops then.
	 */
	private boolean allLoaded;

	private boolean isUpdatingNickName = false;

	/**
	 * Rows of TopicAdapter: index 0 is the topic, the rest are replies; guarded by synchronized
	 * blocks where it is rebuilt or scanned.
	 */
	private List<Topic> noteList;

	private MySendButton mSendBtn;

	/**
	 * "accountType,accountNo" of the mentioned user, sent as importantAccountNos; empty when no
	 * one is mentioned.
	 */
	private String importAccountNo = "";

	/**
	 * Length of head as it sits at the start of the text box; 0 means no mention.
	 */
	private int importLength = 0;

	private String contentET = "";

	/**
	 * True while the list shows the nickname picker; loaders then skip refreshing the topic list.
	 */
	private boolean isNickNameShowing = false;

	private List<Topic> nicknameList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forum_detail);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		width = dm.widthPixels;

		context = this;
		today = new Date();
		replied = false;
		allLoaded = false;

		// The "data" preferences hold the login name, the nickname stored under "mygroupnamecard"
		// plus the account, and the cached profile JSON.
		sharedata = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		mNickName = sharedata.getString("mygroupnamecard" + accountNo, "");

		// Without a topic, mTopicId stays null, and the send and reload paths check for that
		// before starting a request.
		mTopic = (Topic) getIntent().getSerializableExtra("topic");
		if (mTopic != null)
			mTopicId = mTopic.getTopicId();

		isLoading = false;
		isPosting = false;
		// Local image cache folders under picDir; a failure here is only logged.
		try {
			File dir = new File(picDir + "/media/activity/");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File icondir = new File(picDir + "/media/account/");
			if (!icondir.exists()) {
				icondir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mListView = (ListView) findViewById(R.id.listview);
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		mSendBtn = (MySendButton) findViewById(R.id.send_btn);
		mSendBtn.setOnClickListener(this);

		// The topic becomes row 0 at once, so the header shows before any reply arrives.
		noteList = new ArrayList<Topic>();

		if (mTopic != null) {
			noteList.add(mTopic);
		}

		mAdapter = new TopicAdapter(context, noteList);

		setTopicAdapter();

		mEditText = (EditText) findViewById(R.id.send_content);
		// Keeps the mention prefix whole: it is either removed entirely or put back.
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Emptying the box drops focus and hides the keyboard.
				if (TextUtils.isEmpty(s)) {
					mEditText.clearFocus();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// the whole "@nickname " prefix is being deleted at once
				if (start == 0 && importLength > 0 && count == importLength
						&& after == 0) {
					importAccountNo = "";
					importLength = 0;
					head = "";
					// If the picker was open, the topic list comes back, since the mention it
					// served is gone.
					if (isNickNameShowing) {
						setTopicAdapter();
					}
				}
			}

			public void afterTextChanged(Editable s) {
				Log.e("afterTextChange", s.toString());
				Log.e("importLength", importLength + "");
				// The picker opens only when the whole text is a single "@", not when "@" is typed
				// after other text.
				if (s.toString() != null && s.toString().equals("@")) {
					setNickNameAdapter();
				} else if (s.toString().length() < importLength) {
					// part of the prefix was removed: restore it and select it
					int n = importLength - s.toString().length();
					// Example: head "@Li " (importLength 4) and the user deletes the trailing
					// space, so the text is "@Li" (length 3); one space is appended, the first 4
					// characters are replaced by head, and the prefix is selected so the next
					// delete removes it whole through beforeTextChanged.
					for (int i = 0; i < n; i++) {
						s.append(" ");
					}
					s.replace(0, importLength, head);
					mEditText.setSelection(0, importLength);
				}
			}
		});

		// A reply count of "0" means there is nothing to fetch; otherwise the first page is
		// requested.
		if (mTopic != null && "0".equals(mTopic.getReplyNum())) {
			allLoaded = true;
		} else {
			if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())
					&& !isLoading) {
				isLoading = true;
				new GetRepliesThread(pageSize, pageNumber).start();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Restores the topic list and its scroll paging; tapping another user's row mentions that
	 * user.
	 */
	private void setTopicAdapter() {
		isNickNameShowing = false;
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// The user's own rows and rows without an account are ignored; importAccountNo is
				// set before the nickname check, so a row with an empty nickname sets the account
				// without adding a prefix.
				String account = noteList.get(index).getAccountNo();
				if (account != null && !account.equals(accountNo)) {
					importAccountNo = noteList.get(index).getAccountType()
							+ "," + account;
					String content = mEditText.getText().toString();
					String nickName = noteList.get(index).getNickName();
					if (nickName != null && !nickName.equals("")) {
						head = "@" + noteList.get(index).getNickName() + " ";
						// An existing prefix is swapped rather than stacked, e.g. "@A hi" with
						// importLength 3, then tapping B gives "@B hi".
						if (importLength > 0 && content.length() >= importLength) {
							String newContent = head
									+ content.substring(importLength);
							importLength = head.length();
							mEditText.setText(newContent);
							mEditText.setSelection(newContent.length());
						} else {
							importLength = head.length();
							mEditText.setText(head + content);
							mEditText.setSelection(head.length()
									+ content.length());
						}
					}
				}

			}

		});
	}

	/**
	 * Builds the picker from the distinct posters in noteList, keeping the first row seen for each
	 * account and leaving out the user's own account, which seeds accountList.
	 */
	private void setNickNameAdapter() {
		isNickNameShowing = true;
		nicknameList = new ArrayList<Topic>();
		List<String> accountList = new ArrayList<String>();
		accountList.add(accountNo);
		synchronized (noteList) {
			for (Topic t : noteList) {
				if (!accountList.contains(t.getAccountNo())) {
					accountList.add(t.getAccountNo());
					nicknameList.add(t);
				}
			}
		}

		NickNameAdapter adapter = new NickNameAdapter(this, nicknameList);
		mListView.setAdapter(adapter);
		// Paging is switched off while the picker is shown.
		mListView.setOnScrollListener(null);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The chosen user's prefix replaces the first "@" in the text, e.g. "@" becomes
				// "@Wang ", and then the topic list returns.
				Topic selectedTopic = nicknameList.get(position);
				head = "@" + selectedTopic.getNickName() + " ";
				importLength = head.length();
				importAccountNo = selectedTopic.getAccountType() + ","
						+ selectedTopic.getAccountNo();
				content = mEditText.getText().toString();
				content = content.replaceFirst("@", head);
				mEditText.setText(content);
				mEditText.setSelection(content.length());
				setTopicAdapter();

			}
		});
	}

	/**
	 * One row per distinct poster; a new row is inflated on every call, with no reuse of
	 * convertView.
	 */
	private class NickNameAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private List<Topic> noteList;

		NickNameAdapter(Context context, List<Topic> list) {
			inflater = LayoutInflater.from(context);
			noteList = list;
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
			Topic topic = noteList.get(position);

			convertView = inflater.inflate(R.layout.adapter_forum_nickname,
					null);
			MyTextView nameTV = (MyTextView) convertView
					.findViewById(R.id.title_tv);
			nameTV.setTextScale(20);
			ImageView iconIV = (ImageView) convertView
					.findViewById(R.id.icon_iv);

			if (topic.getNickName() != null) {
				nameTV.setText(topic.getNickName());
			}

			// Shows an icon only if it is already cached; this adapter never starts a download.
			// With no picture path it shows the default user icon.
			if (topic.getAccountPic() != null) {
				if (ImageCache.getInstance().getBitmap(
						"https://image.forum.example" + topic.getAccountPic()) != null) {
					iconIV.setImageBitmap(ImageCache.getInstance().getBitmap(
							"https://image.forum.example" + topic.getAccountPic()));
				}
			} else {
				iconIV.setImageResource(R.drawable.community_user_icon);
			}
			return convertView;
		}
	}

	/**
	 * Row 0 uses the title layout with the reply count and up to two pictures; the other rows use
	 * the reply layout with a divider.
	 */
	private class TopicAdapter extends BaseAdapter implements View.OnClickListener {

		private LayoutInflater inflater;

		private List<Topic> noteList;

		TopicAdapter(Context context, List<Topic> list) {
			inflater = LayoutInflater.from(context);
			noteList = list;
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
		public int getItemViewType(int position) {
			// The view type follows the layout, so a recycled convertView always carries a
			// ViewHolder with the fields that position needs.
			if (position == 0)
				return 0;
			else
				return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Topic topic = noteList.get(position);
			String accountType = topic.getAccountType();
			String nickName = topic.getNickName();
			ViewHolder holder;
			if (convertView == null) {
				if (position == 0) {
					convertView = inflater.inflate(
							R.layout.adapter_forum_title, null);
					holder = new ViewHolder();
					holder.title = (MyTextView) convertView
							.findViewById(R.id.title_tv);
					holder.name = (MyPaddingTextViewTop) convertView
							.findViewById(R.id.name_tv);
					holder.lastMessage = (MyTextView) convertView
							.findViewById(R.id.last_message_tv);
					holder.comment = (MyTextView) convertView
							.findViewById(R.id.coment_tv);
					holder.image = (MyRoundImageView2) convertView
							.findViewById(R.id.icon_iv);
					holder.pic1 = (MyForumImageView) convertView
							.findViewById(R.id.pic_iv_1);
					holder.pic2 = (MyForumImageView) convertView
							.findViewById(R.id.pic_iv_2);
					convertView.setTag(holder);
				} else {
					convertView = inflater.inflate(
							R.layout.adapter_forum_detail, null);
					holder = new ViewHolder();
					holder.title = (MyTextView) convertView
							.findViewById(R.id.title_tv);
					holder.image = (MyRoundImageView2) convertView
							.findViewById(R.id.icon_iv);
					holder.name = (MyPaddingTextViewTop) convertView
							.findViewById(R.id.name_tv);
					holder.lastMessage = (MyTextView) convertView
							.findViewById(R.id.time_tv);
					holder.divider = (ImageView) convertView
							.findViewById(R.id.divider);
					convertView.setTag(holder);
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String time;
			String start;
			if (topic != null) {
				if (topic.getContent() != null) {
					holder.title.setText(topic.getContent());
				}
				if (topic.getNickName() != null) {
					holder.name.setText(topic.getNickName());
				}
				// The header shows the last-reply time after a fixed prefix; a reply shows its
				// creation time.
				if (position == 0) {
					time = topic.getLastReplyTime();
					start = "最后回应: ";
				} else {
					time = topic.getCreatedOn();
					start = "";
				}
				if (time != null && !time.equals("")) {
					Date date = UtilDate.stringToDate(time,
							UtilDate.SOMEDATEANDTIME_EN);
					// Minutes since today: 1 or less gives the "just now" label, under 60 gives
					// minutes, under 1440 gives hours, otherwise days, e.g. 150 gives 2 hours and
					// 3000 gives 3000/60/24 = 2 days.
					long min = (today.getTime() - date.getTime()) / (60 * 1000);
					if (min <= 1) {
						holder.lastMessage.setText(start + "刚刚");
					} else if (min < 60) {
						holder.lastMessage.setText(start + min + "分钟前");
					} else if (min >= 60 && min < (60 * 24)) {
						holder.lastMessage.setText(start + (min / 60) + "小时前");
					} else if (min >= 60 * 24) {
						holder.lastMessage.setText(start
								+ ((min / 60) / 24 + "天前"));
					}
				} else {
					holder.lastMessage.setText("");
				}

				if (position == 0 && topic.getReplyNum() != null) {
					holder.comment.setText(topic.getReplyNum() + "评论");
				}

				// The icon comes from the cache; otherwise loadPic is asked for it and a
				// placeholder is chosen from the account type and the honorific in the nickname.
				// Once the load finishes, message 1 redraws and this row finds the cached bitmap.
				String accountPic = topic.getAccountPic();
				if (accountPic != null && !accountPic.equals("")) {
					if (ImageCache.getInstance().getBitmap(
							"https://image.forum.example" + accountPic) != null) {
						holder.image.setImageBitmap(ImageCache.getInstance()
								.getBitmap(
										"https://image.forum.example" + accountPic));
					} else {
						loadPic("https://image.forum.example" + accountPic,
								accountPic, true);
						if (TextUtils.equals(accountType, "patient")) {
							if (nickName != null) {
								if (nickName.contains("先生")) {
									holder.image
											.setImageResource(R.drawable.community_man_icon);
								} else if (nickName.contains("女士")) {
									holder.image
											.setImageResource(R.drawable.community_woman_icon);
								}
							} else {
								holder.image
										.setImageResource(R.drawable.community_man_icon);
							}
						} else if (TextUtils.equals(accountType, "doctor")) {
							holder.image
									.setImageResource(R.drawable.community_doctor_icon);
						} else {
							holder.image
									.setImageResource(R.drawable.community_man_icon);
						}
					}
				} else {
					if (TextUtils.equals(accountType, "patient")) {
						if (nickName != null) {
							if (nickName.contains("先生")) {
								holder.image
										.setImageResource(R.drawable.community_man_icon);
							} else if (nickName.contains("女士")) {
								holder.image
										.setImageResource(R.drawable.community_woman_icon);
							} else {
								holder.image
										.setImageResource(R.drawable.community_man_icon);
							}
						}
					} else if (TextUtils.equals(accountType, "doctor")) {
						holder.image
								.setImageResource(R.drawable.community_doctor_icon);
					} else {
						holder.image
								.setImageResource(R.drawable.community_man_icon);
					}
				}

				// Header pictures stay hidden until cached; the tag holds the local file path that
				// onClick hands to the image viewer.
				if (position == 0) {
					String pic1 = topic.getPic1();
					if (pic1 != null && !pic1.equals("")) {
						if (ImageCache.getInstance().getBitmap(
								"https://image.forum.example" + pic1) != null) {
							holder.pic1.setVisibility(View.VISIBLE);
							holder.pic1.setImageBitmap(ImageCache.getInstance()
									.getBitmap(
											"https://image.forum.example" + pic1));
							holder.pic1.setTag(picDir + pic1);
							holder.pic1.setOnClickListener(this);
						} else {
							holder.pic1.setVisibility(View.GONE);
							loadPic("https://image.forum.example" + pic1, pic1,
									false);
						}
					} else {
						holder.pic1.setVisibility(View.GONE);
					}

					String pic2 = topic.getPic2();
					if (pic2 != null && !pic2.equals("")) {
						if (ImageCache.getInstance().getBitmap(
								"https://image.forum.example" + pic2) != null) {
							holder.pic2.setVisibility(View.VISIBLE);
							holder.pic2.setImageBitmap(ImageCache.getInstance()
									.getBitmap(
											"https://image.forum.example" + pic2));
							holder.pic2.setTag(picDir + pic2);
							holder.pic2.setOnClickListener(this);
						} else {
							holder.pic2.setVisibility(View.GONE);
							loadPic("https://image.forum.example" + pic2, pic2,
									false);
						}
					} else {
						holder.pic2.setVisibility(View.GONE);
					}
				}
			}
			// Only the last reply shows its divider; position 0 is skipped because the title
			// layout sets no divider in its holder.
			if (position > 0 && position == getCount() - 1) {
				holder.divider.setVisibility(View.VISIBLE);
			} else if (position > 0) {
				holder.divider.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Only picture views get a tag here, and an empty or null tag opens nothing.
			String path = (String) v.getTag();
			if (path != null && !path.equals("")) {
				Intent intent = new Intent();
				intent.setClass(ForumDetailActivity.this,
						ShowImageActivity.class);
				intent.putExtra("imageFilePath", path);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			// The caller receives RESULT_OK only when a reply was acknowledged during this visit.
			if (replied) {
				setResult(RESULT_OK);
			}
			finish();
			break;
		case R.id.send_btn:
			content = mEditText.getText().toString().trim();
			// Also rejects text that is only the mention prefix: trim drops its trailing space, so
			// "@Li " (importLength 4) becomes "@Li", length 3.
			if (content == null || content.equals("") || content.length() == importLength - 1) {
				Toast.makeText(context, "回复内容不能为空", Toast.LENGTH_SHORT).show();
			} else {
				// A nickname is needed before posting; it comes from the cached profile JSON, and
				// if that has none, one is derived and saved first.
				if (mNickName == null || mNickName.equals("")) {
					String profileString = sharedata.getString("profilestring"
							+ accountNo, "");
					if (!profileString.equals("")) {
						Gson gson = new Gson();
						Patient p = gson.fromJson(profileString, Patient.class);
						mNickName = p.getNickName();
						if (mNickName == null || mNickName.equals("")) {
							// derive a nickname from the surname and sex, then post after it is saved
							String call;
							if (p != null && p.getSex() != null
									&& p.getSex().equals("女")) {
								call = "女士";
							} else {
								call = "先生";
							}
							// The first character of the full name followed by the honorific for
							// the stored sex; with no full name, only the honorific.
							mNickName = (TextUtils.isEmpty(p.getFullName()) ? "" : p.getFullName().substring(0, 1)) + call;
							if (!isUpdatingNickName) {
								isUpdatingNickName = true;
								new UpdateNickNameThread(mNickName).start();
							}
							// Leaves the switch without posting; content still holds the text, and
							// message 4 posts it once the nickname is saved.
							break;
						}
					}
				}
				// With no cached profile the code falls through and posts with the nickname still
				// empty.
				if (!isPosting && mTopicId != null
						&& NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
					isPosting = true;
					// The mention prefix and the box are cleared before the thread starts, but
					// importAccountNo is kept, since the thread sends it and clears it afterwards.
					importLength = 0;
					head = "";
					mEditText.setText("");
					new AddReplyThread().start();
				}
			}

			break;
		default:
			break;
		}
	}

	private class AddReplyThread extends Thread {
		/**
		 * Posts topic, text, sender and mention as a UTF-8 form, reads only the first response
		 * line as JSON and sends message 2 on an "ACK" errorCode. The flags are reset on both
		 * success and failure so the next send can proceed.
		 */
		public void run() {

			HttpPost httpPost = new HttpPost(
					"https://im.forum.example/gateway/addReplyV2.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("topicId", mTopicId));
			Log.e("topicId", mTopicId);

			params.add(new BasicNameValuePair("content", content));
			Log.e("content", content);

			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			Log.e("fromAccountNo", accountNo);

			params.add(new BasicNameValuePair("fromAccountType", "patient"));
			Log.e("fromAccountType", "patient");

			params.add(new BasicNameValuePair("importantAccountNos",
					importAccountNo));
			Log.e("importantAccountNos", importAccountNo);

			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");

				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String str = br.readLine();
				if (str != null) {
					Log.e("收到发表回复返回值", str);
					JSONObject object = new JSONObject(str);
					if (object != null && object.has("errorCode")
							&& object.getString("errorCode").equals("ACK")) {
						handler.sendEmptyMessage(2);
					}
				}
				isPosting = false;
				importAccountNo = "";
			} catch (Exception e) {
				e.printStackTrace();
				isPosting = false;
				importAccountNo = "";
			}
			super.run();
		}
	}

	// 1: refresh the list, 2: reply posted, 4: nickname saved, post the reply
	private Handler handler = new Handler() {

		// The handler was created on the UI thread, so these cases may touch views and the
		// adapter's rows.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// With a list, the rows are replaced; without one (image loads), the rows are only
			// redrawn. Resetting today recomputes every time label.
			case 1:
				today = new Date();
				synchronized (noteList) {
					if (msg.obj != null) {
						noteList.clear();
						noteList.addAll((List<Topic>) msg.obj);
					}
					mAdapter.notifyDataSetChanged();
					// After the user's own reply, with everything loaded, the list jumps to the
					// newest row.
					if (replied && allLoaded) {
						mListView.setSelection(noteList.size() - 1);
					}
				}
				break;
			case 2:
				replied = true;
				Toast.makeText(context, "发表评论成功", Toast.LENGTH_SHORT).show();
				// The reload runs only when all replies were already loaded; otherwise scrolling
				// to the end fetches the new reply.
				if (allLoaded && !isLoading && mTopicId != null
						&& NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
					new GetRepliesThread(pageSize, pageNumber).start();
				}
				break;
			case 4:
				// Nickname saved: performs the post deferred by the send button, with the same
				// guards and resets.
				if (!isPosting && mTopicId != null
						&& NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
					isPosting = true;
					importLength = 0;
					head = "";
					mEditText.setText("");
					new AddReplyThread().start();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Fetches one page of replies plus the topic. On "ACK" with a non-empty list it updates paging
	 * and sends the full rows as message 1; an empty or failed response changes nothing, so
	 * scrolling may try again.
	 */
	private class GetRepliesThread extends Thread {

		private int pageSize;

		private int pageNumber;

		GetRepliesThread(int pageSize, int pageNumber) {
			this.pageSize = pageSize;
			this.pageNumber = pageNumber;
		}

		public void run() {

			HttpPost httpPost = new HttpPost(
					"https://im.forum.example/gateway/getTopicDetail.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("topicId", mTopicId));
			Log.e("topicId", mTopicId);

			params.add(new BasicNameValuePair("pageSize", pageSize + ""));
			Log.e("pageSize", pageSize + "");

			params.add(new BasicNameValuePair("pageNumber", pageNumber + ""));
			Log.e("pageNumber", pageNumber + "");

			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");

				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String str = br.readLine();
				if (str != null) {
					Log.e("收到话题回复列表", str);
					Gson gson = new Gson();
					TopicReplyList topicList = gson.fromJson(str,
							TopicReplyList.class);
					if (topicList != null && topicList.getErrorCode() != null
							&& topicList.getErrorCode().equals("ACK")) {
						List<Topic> tempTopicList = topicList.getReplies();
						if (tempTopicList != null && tempTopicList.size() > 0) {
							// E.g. asking for 10 and receiving 7 marks everything loaded;
							// receiving 10 makes the next request ask for 20.
							if (tempTopicList.size() < pageSize) {
								allLoaded = true;
							} else {
								// the whole list is reloaded each time, so request a bigger page next
								ForumDetailActivity.this.pageSize = pageSize + 10;
							}
							Log.e("replyList", "size>0");
							// While the picker shows, the result is dropped so the displayed
							// picker list is left alone.
							if (!isNickNameShowing) {
								List<Topic> rows = new ArrayList<Topic>();
								if (topicList.getTopic() != null) {
									mTopic = topicList.getTopic();
								}
								// The server's topic copy keeps the header's reply count and
								// last-reply time current.
								rows.add(mTopic);
								rows.addAll(tempTopicList);
								handler.obtainMessage(1, rows).sendToTarget();
							}
						}
					}
				}
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last row is visible, the list isn't empty, more replies may exist and no
		// load is running.
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& totalItemCount > 0 && !allLoaded && !isLoading
				&& NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			isLoading = true;
			new GetRepliesThread(pageSize, pageNumber).start();
		}
	}

	/**
	 * Which fields are set depends on the layout: comment and pictures only for row 0, divider
	 * only for replies.
	 */
	class ViewHolder {
		MyTextView title;
		MyPaddingTextViewTop name;
		MyTextView lastMessage;
		MyTextView comment;
		MyRoundImageView2 image;
		ImageView divider;
		MyForumImageView pic1, pic2;
	}

	/**
	 * Sends the derived nickname; on "ACK" the server's "result" is stored under the key onCreate
	 * reads, and message 4 is sent even when it is empty. On failure no post happens, and the
	 * guard is cleared so the next tap retries.
	 */
	private class UpdateNickNameThread extends Thread {
		private String nickName;

		UpdateNickNameThread(String nickName) {
			this.nickName = nickName;
		}

		public void run() {

			HttpPost httpPost = new HttpPost(
					"https://im.forum.example/gateway/updateNickName.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			Log.e("fromAccountNo", accountNo);

			params.add(new BasicNameValuePair("fromAccountType", "patient"));
			Log.e("fromAccountType", "patient");

			params.add(new BasicNameValuePair("nickName", nickName));
			Log.e("nickName", nickName);

			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");

				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String str = br.readLine();
				if (str != null) {
					Log.e("收到修改昵称返回值", str);
					JSONObject object = new JSONObject(str);
					if (object != null && object.has("errorCode")) {
						if (object.getString("errorCode") != null
								&& object.getString("errorCode").equals("ACK")) {
							mNickName = object.getString("result");
							if (mNickName != null && !mNickName.equals("")) {
								sharedata
										.edit()
										.putString(
												"mygroupnamecard" + accountNo,
												mNickName).commit();
							}
							handler.sendEmptyMessage(4);
						}
					}
				}
				isUpdatingNickName = false;
			} catch (Exception e) {
				e.printStackTrace();
				isUpdatingNickName = false;
			}
			super.run();
		}
	}

	/**
	 * Root of the local image cache on external storage; server-relative picture paths are
	 * appended to it directly.
	 */
	private final String picDir = Environment.getExternalStorageDirectory()
			+ "/brirovik";

	/**
	 * Canonical paths resolve ".." and links, and the required base-plus-separator prefix also
	 * rejects the base itself and sibling folders whose names merely start the same way.
	 */
	private boolean isInsidePicDir(File file) {
		try {
			String base = new File(picDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The server-relative path doubles as the local file name under picDir, and the full URL is
	 * the cache key. A local file is decoded and cached; otherwise a single download per URL runs,
	 * is processed, cached and then written to that file. Both paths send message 1 to redraw.
	 */
	void loadPic(final String url, String path, final boolean isAccountIcon) {
		String filePath = picDir + path;
		final File file = new File(filePath);
		if (!isInsidePicDir(file)) {
			return;
		}
		if (file.exists()) {
			Log.e("==getBitmapFromUrl==", "从本地获取图片");
			// Icons are read from disk as stored, already cut into circles; content pictures are
			// decoded near a fifth of the width and cropped square to at most a sixth, e.g. width
			// 1080 gives 216 and 180.
			if (isAccountIcon && !isNickNameShowing) {
				Bitmap iconBm = BitmapUtil.getBitmap(filePath);
				if (iconBm != null) {
					ImageCache.getInstance().save(url, iconBm);
					handler.sendEmptyMessage(1);
				}
			} else {
				// While the picker shows, nothing is cached, so a later getView asks again.
				if (!isNickNameShowing) {
					Bitmap bm = BitmapUtil.decodeWantedBitmap(filePath,
							width / 5, width / 5);
					int size = Math.min(bm.getWidth(), bm.getHeight());
					int wantSize;
					if (size > width / 6) {
						wantSize = width / 6;
					} else {
						wantSize = size;
					}
					Bitmap outBitmap = ThumbnailUtils.extractThumbnail(bm,
							wantSize, wantSize);
					if (outBitmap != null) {
						ImageCache.getInstance().save(url, outBitmap);
						handler.sendEmptyMessage(1);
					}
				}
			}
		} else {
			// The downloading mark keeps repeated getView calls from starting several downloads of
			// one URL.
			if (!ImageCache.getInstance().isDownloading(url)) {
				ImageCache.getInstance().addDownloadingUrl(url);
				Log.e("ImageCache.getInstance()添加下载url", url);
				new Thread() {
					@Override
					public void run() {
						try {
							InputStream is = new URL(url).openStream();
							Bitmap bm = BitmapFactory.decodeStream(is);
							is.close();
							if (bm == null) {
								throw new IOException("not an image: " + url);
							}
							Bitmap outBitmap = null;
							int size = Math.min(bm.getHeight(), bm.getWidth());
							// The icon side is capped at width*7/65 in integer math, e.g. 7560/65
							// = 116 for width 1080.
							if (isAccountIcon) {
								// crop the icon into a circle
								int wantSize ;
								if(size>width * 7 / 65){
									wantSize = width * 7 / 65;
								}else{
									wantSize = size;
								}
								outBitmap = Bitmap.createBitmap(wantSize, wantSize, Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(outBitmap);
								Paint paint = new Paint();
								paint.setAntiAlias(true);
								// The circle is drawn first; SRC_IN then keeps the picture's
								// pixels only inside it. The source is the top-left size-by-size
								// square of the original, scaled into the icon.
								canvas.drawCircle(wantSize / 2, wantSize / 2,
										wantSize / 2, paint);
								paint.setXfermode(new PorterDuffXfermode(
										PorterDuff.Mode.SRC_IN));
								Rect wantRect = new Rect(0, 0, wantSize, wantSize);
								Rect rect = new Rect(0, 0, size, size);
								canvas.drawBitmap(bm, rect, wantRect, paint);
								ImageCache.getInstance().save(url, outBitmap);
								bm = null;
							} else {
								// Pictures wider than a sixth of the screen on their short side
								// are center-cropped square; smaller ones are cached unchanged,
								// keeping their shape.
								if (size > width / 6) {
									int wantSize = width / 6;
									outBitmap = ThumbnailUtils
											.extractThumbnail(bm, wantSize,
													wantSize);
									ImageCache.getInstance().save(url,
											outBitmap);
									// bm now points to the thumbnail, so the processed picture is
									// what gets written to disk.
									bm = outBitmap;
								} else {
									ImageCache.getInstance().save(url, bm);
								}
							}

							// The list redraws before the disk write, so the picture appears
							// without waiting for the file.
							if (!isNickNameShowing)
								handler.sendEmptyMessage(1);
							this.setPriority(MIN_PRIORITY);
							Thread.yield();
							try {
								file.createNewFile();
								FileOutputStream fos = new FileOutputStream(
										file);
								// Icons are saved as PNG to keep their transparent corners; other
								// pictures follow the path's extension, png or gif as PNG and
								// anything else or no extension as JPEG, at quality 100.
								if (isAccountIcon) {
									outBitmap.compress(
											Bitmap.CompressFormat.PNG, 100, fos);
								} else {
									if (path.contains(".")) {
										String format = path.substring(path
												.lastIndexOf(".") + 1);
										if (format.equals("png")
												|| format.equals("gif")) {
											bm.compress(Bitmap.CompressFormat.PNG,
													100, fos);
										} else {
											bm.compress(
													Bitmap.CompressFormat.JPEG,
													100, fos);
										}
									} else {
										bm.compress(Bitmap.CompressFormat.JPEG,
												100, fos);
									}

								}
								fos.flush();
								fos.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}

						} catch (IOException e) {
							// Any read or decode failure, including a response that isn't an
							// image, is recorded for this URL; a failure to create the file is
							// caught inside, so the cached image is still used.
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
