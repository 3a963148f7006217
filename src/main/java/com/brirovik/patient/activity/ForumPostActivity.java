/*
 * Builds the forum posting screen: the user types text, attaches up to two pictures from the
 * gallery or camera, and sends them to the forum gateway. Tapping post checks the text and, when
 * the stored profile has no nickname, first sends a generated one through UpdateNickNameThread.
 * Pictures are uploaded on one thread each, then ForumPostThread submits the text with the
 * returned picture URLs. The worker threads report back through the Handler by message code. That
 * handler is the only place that advances the sequence, shows results or ends the screen, and it
 * shares pathList, urls and the flags with the threads.
 */
package com.brirovik.patient.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.model.Patient;
import com.brirovik.thirdparty.icon.ModifyAvatarDialog;
import com.brirovik.util.FileUploadUtil;
import com.brirovik.view.DialogLoading;
import com.brirovik.view.MyLinearLayout4;
import com.brirovik.view.MyTextView;
import com.brirovik.view.MyXYImageView;
import com.brirovik.view.MyXYImageView16;
import com.brirovik.view.MyXYImageView5;
import com.brirovik.view.TitleImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发帖页
 * 
 */
public class ForumPostActivity extends Activity implements View.OnClickListener {

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * a gallery pick from a camera shot.
	 */
	private static final int FLAG_CHOOSE_IMG = 5; // 本地相册
	public static final String IMAGE_PATH = "brirovik";
	public static final File FILE_SDCARD = Environment
			.getExternalStorageDirectory();
	public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,
			"images/screenshots");
	private static final int FLAG_CHOOSE_PHONE = 6; // 拍照
	/**
	 * Static, so the camera's output name is shared by all instances; onActivityResult rebuilds
	 * the same file from it under FILE_PIC_SCREENSHOT.
	 */
	private static String localTempImageFileName = ""; // 拍摄的照片临时文件名

	private MyXYImageView5 add;
	private MyTextView addPic;
	private TitleImageView back;
	private TextView post;
	private String postUrl;
	private String mAccountNo;
	private EditText contentET;
	private MyLinearLayout4 picLL;
	private SharedPreferences sharedata;
	private LayoutInflater inflater;
	private boolean isLoading = false;
	private String mNickName;
	private boolean isUpdatingNickName;
	private String doctorAccountNo;
	private String content;
	/**
	 * How many uploads were started for this attempt, always min(2, pathList.size()); resultNumber
	 * counts how many have reported back.
	 */
	private int upLoadThreadCount;
	private int resultNumber;
	/**
	 * Uploaded picture URLs indexed by the slot passed to uploadFile, sent as pic1 and pic2; a
	 * slot whose upload failed holds null.
	 */
	private String[] urls;
	private DialogLoading dialog_load;
	private List<String> pathList;
	/**
	 * True from the start of picture uploads until every upload has reported; while set, tapping
	 * post only shows a toast.
	 */
	private boolean isUploading;

	/**
	 * Message codes: 1 post accepted, 2 server refusal with message text, 3 one upload finished
	 * (arg1 slot, obj URL or null), 4 nickname saved so posting can go on, 5 post failed without a
	 * message. Running on the main thread lets it touch views and the counters without locking.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				if (dialog_load.isShowing()) {
					dialog_load.dismiss();
				}
				setResult(RESULT_OK);
				finish();
				break;
			case 2:
				if (dialog_load.isShowing()) {
					dialog_load.dismiss();
				}
				post.setEnabled(true);
				String message = (String) msg.obj;
				Toast.makeText(ForumPostActivity.this, message,
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// Failed uploads are counted too, so once every started upload has answered the
				// post goes out even with null URLs.
				resultNumber++;
				String url = (String) msg.obj;
				urls[msg.arg1] = url;
				if (resultNumber >= upLoadThreadCount) {
					isUploading = false;
					new ForumPostThread().start();
				}
				break;
			// Repeats the post-button sequence after the nickname update, because onClick left the
			// switch before posting.
			case 4:
				if (!isLoading) {
					dialog_load.show();
					if (pathList.size() == 0) {
						isLoading = true;
						new ForumPostThread().start();
					} else {
						isUploading = true;
						upLoadThreadCount = Math.min(2, pathList.size());
						resultNumber = 0;
						for (int j = 0; j < upLoadThreadCount; j++) {
							uploadFile(pathList.get(j), j);
						}
					}
				}
				break;
			case 5:
				if (dialog_load.isShowing()) {
					dialog_load.dismiss();
				}
				post.setEnabled(true);
				break;

			default:
				break;
			}
		}
	};

	private int screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forum_post);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		upLoadThreadCount = 0;
		resultNumber = 0;
		isUpdatingNickName = false;
		urls = new String[2];
		isUploading = false;
		float value = dm.scaledDensity;
		pathList = new ArrayList<String>();

		contentET = (EditText) findViewById(R.id.content_et);
		contentET
				.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						(int) (screenWidth * 0.618)));
		// setTextSize takes sp, so dividing by scaledDensity makes the glyphs about screenWidth /
		// 18 px high. For example, 1080 px at density 3 gives 20 sp, or 60 px.
		contentET.setTextSize(screenWidth / (18 * value));
		contentET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		back = (TitleImageView) findViewById(R.id.toback);
		back.setOnClickListener(this);
		post = (TextView) findViewById(R.id.post_tv);
		post.setOnClickListener(this);
		picLL = (MyLinearLayout4) findViewById(R.id.pic_ll);
		addPic = (MyTextView) findViewById(R.id.add_pic_tv);
		addPic.setTextScale(18);
		inflater = LayoutInflater.from(this);
		add = (MyXYImageView5) findViewById(R.id.add_iv);
		add.setOnClickListener(this);
		// The login name read here keys both the cached profile and the nickname saved after an
		// update.
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");

		mNickName = "";
		dialog_load = new DialogLoading(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.post_tv:
			if (isUploading) {
				Toast.makeText(this, "图片上传中", Toast.LENGTH_SHORT).show();
			} else {
				// Text is trimmed before the checks, so ten spaces count as empty and padding does
				// not count toward the ten-character minimum.
				content = contentET.getText().toString().trim();
				if (content.length() == 0) {
					Toast.makeText(this, "发帖内容不能为空", Toast.LENGTH_LONG).show();
				} else if (content.length() < 10) {
					Toast.makeText(this, "发帖内容不得少于10个字符",
							Toast.LENGTH_LONG).show();
				} else {
					if (mNickName != null || mNickName.equals("")) {
						String profile = sharedata.getString("profilestring"
								+ mAccountNo, "");
						if (!profile.equals("")) {
							Gson gs = new Gson();
							Patient patient = gs
									.fromJson(profile, Patient.class);
							// Nickname from the cached profile JSON; when it is empty one is built
							// from the first character of the full name plus a title chosen by
							// sex.
							mNickName = patient.getNickName();
							if (mNickName == null || mNickName.equals("")) {
								String sex = "先生";

								if (patient != null && patient.getSex() != null
										&& patient.getSex().equals("女")) {
									sex = "女士";
								}
								mNickName = (TextUtils.isEmpty(patient.getFullName()) ? ""
										: patient.getFullName().substring(0, 1)) + sex;
								// Guards against starting a second update if post is tapped again
								// while one is running; the flag is cleared by the thread.
								if (!isUpdatingNickName) {
									isUpdatingNickName = true;
									new UpdateNickNameThread(mNickName).start();
								}
								// Leaves the switch without posting; message 4 from
								// UpdateNickNameThread carries on with the upload and post.
								break;
							}

						}
					}
					// isLoading stays true while ForumPostThread runs, so repeated taps cannot
					// start a second post; the button is also disabled until message 2 or 5.
					if (!isLoading) {
						post.setEnabled(false);
						dialog_load.show();
						if (pathList.size() == 0) {
							isLoading = true;
							new ForumPostThread().start();
						} else {
							isUploading = true;
							// Only the first two paths are uploaded, matching the two-picture
							// limit enforced when adding; each upload gets its slot index j.
							upLoadThreadCount = Math.min(2, pathList.size());
							resultNumber = 0;
							for (int j = 0; j < upLoadThreadCount; j++) {
								uploadFile(pathList.get(j), j);
							}
						}
					}
				}
			}
			break;
		case R.id.add_iv:
			// 添加图片
			if (pathList.size() >= 2) {
				Toast.makeText(this, "最多只能添加两张图片", Toast.LENGTH_SHORT).show();
			} else {
				// Dialog subclass whose two callbacks launch either the gallery picker or the
				// camera, both returning to onActivityResult.
				ModifyAvatarDialog modifyAvatar = new ModifyAvatarDialog(this) {
					@Override
					public void doGoToImg() {
						// 本地相册
						dismiss();
						Intent intent = new Intent();
						/* 开启Pictures画面Type设定为image */
						intent.setAction(Intent.ACTION_PICK);
						// 调用系统相册
						intent.setType("image/*");

						startActivityForResult(intent, FLAG_CHOOSE_IMG);
					}

					@Override
					public void doGoToPhone() {
						// 本地相机
						dismiss();
						// 判断存储卡是否可以用，可用进行存储
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							try {
								localTempImageFileName = "";
								// The millisecond timestamp names the shot, e.g.
								// 1500000000000.png, so each capture gets a new file.
								localTempImageFileName = String
										.valueOf((new Date()).getTime())
										+ ".png";
								File filePath = FILE_PIC_SCREENSHOT;
								if (!filePath.exists()) {
									filePath.mkdirs();
								}

								Intent intent = new Intent(
										android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
								File f = new File(filePath,
										localTempImageFileName);
								Uri u = Uri.fromFile(f);
								intent.putExtra("orientation", 0);
								// EXTRA_OUTPUT makes the camera write the full image to this file;
								// onActivityResult then reads it from the path instead of from the
								// returned intent.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
								startActivityForResult(intent, FLAG_CHOOSE_PHONE);
							} catch (ActivityNotFoundException e) {
							}
						}
					}
				};
				// Centres the dialog title and sets it to 25 dip, the true flag meaning the size
				// is in density-independent pixels.
				AlignmentSpan.Standard gs = new AlignmentSpan.Standard(
						Layout.Alignment.ALIGN_CENTER);
				AbsoluteSizeSpan ass = new AbsoluteSizeSpan(25, true);
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				String dTitle = getString(R.string.gl_choose_title);
				ssb.append(dTitle);
				ssb.setSpan(gs, 0, dTitle.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(ass, 0, dTitle.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				modifyAvatar.setTitle(ssb);
				modifyAvatar.show();
			}
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {// 本地相册
			if (data != null) {
				Uri uri = data.getData();
				// A URI with an authority is a content URI, resolved to a file path via the DATA
				// column; otherwise it is treated as a file URI and its path used directly.
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					// 查询选择图片
					Cursor cursor = getContentResolver()
							.query(uri,
									new String[] { MediaStore.Images.Media.DATA },
									null,
									null, null);
					// 返回 没找到选择图片
					if (null == cursor) {
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
					} else {
						cursor.moveToFirst();
						// 大图路径
						String path = cursor.getString(cursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
						Log.i("iamge path", "path=" + path);
						// The thumbnail is added at index pathList.size() before the path is
						// appended, so views and paths keep the same order.
						addPic(path, pathList.size());
						pathList.add(path);

					}
				} else {
					Log.i("iamge path", "path=" + uri.getPath());
					addPic(uri.getPath(), pathList.size());
					pathList.add(uri.getPath());
				}
			}

		} else if (requestCode == FLAG_CHOOSE_PHONE && resultCode == RESULT_OK) {// 拍照
			// The photo file is rebuilt from the shared temp name, so its path is never empty and
			// this branch always adds it.
			File f = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
			Log.i("iamge path", "path=" + f.getAbsolutePath());

			String path = f.getAbsolutePath();
			if (path != null && !path.equals("")) {
				addPic(path, pathList.size());
				pathList.add(path);
			}
		}

	}

	/**
	 * Inflates one thumbnail row with a delete button that removes both the view and the path.
	 * remove(Object) drops the first equal string, so removing one of two identical picks drops
	 * the earlier entry.
	 */
	private void addPic(final String path, int pos) {
		final View pic = inflater.inflate(R.layout.view_forum_pic, null);
		MyXYImageView iv = (MyXYImageView) pic.findViewById(R.id.image);
		iv.setImageBitmap(createBitmap(path));
		picLL.addView(pic, pos);

		MyXYImageView16 delete = (MyXYImageView16) pic
				.findViewById(R.id.delete_iv);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				picLL.removeView(pic);
				pathList.remove(path);
			}
		});

	}

	/**
	 * Downsamples by doubling inSampleSize while both sides stay above a quarter of the screen
	 * width, then centre-crops to a square. For example, with a 1080 px screen the limit is 270,
	 * and a 4000 x 3000 image stops at e = 16, decoding about 250 x 188 and cropping to 188 x 188.
	 * If decoding gives null, the getHeight call throws, the catch returns null and the view shows
	 * no bitmap.
	 */
	public Bitmap createBitmap(String path) {
		Bitmap bp = null;
		try {
			BitmapFactory.Options ops = new BitmapFactory.Options();
			// The first pass reads only outWidth and outHeight without allocating pixels.
			ops.inJustDecodeBounds = true;// 获取分辨率
			BitmapFactory.decodeFile(path, ops);
			int oWidth = ops.outWidth;// 原图宽
			int oHeight = ops.outHeight;// 原图高
			int thWidth = 0;// 新宽
			int thHeight = 0;// 新高
			// 按比例掉数
			int e = 1;
			while (true) {
				if (oWidth / e > screenWidth / 4
						&& oHeight / e > screenWidth / 4) {
					e = e * 2;
				} else {
					break;
				}
			}
			// 真正解析图片
			ops.inSampleSize = e;
			ops.inJustDecodeBounds = false;
			ops.outHeight = thHeight;
			ops.outWidth = thWidth;
			bp = BitmapFactory.decodeFile(path, ops);

			// 从大图中裁剪尺寸数据
			if (bp.getHeight() != bp.getWidth()) {
				if (bp.getHeight() > bp.getWidth()) {
					bp = ThumbnailUtils.extractThumbnail(bp, bp.getWidth(),
							bp.getWidth());
				} else {
					bp = ThumbnailUtils.extractThumbnail(bp, bp.getHeight(),
							bp.getHeight());
				}
			}
		} catch (Exception e) {
			bp = null;
		}
		return bp;
	}

	/**
	 * 上传图片
	 */
	public void uploadFile(final String path, final int order) {
		final String filePath = path;
		// The upload name is the text after the last slash, e.g. /sdcard/a/b.png gives b.png.
		final String fileName = filePath
				.substring(filePath.lastIndexOf("/") + 1);
		Log.e("上传文件名", fileName);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Each normal return or JSONException sends exactly one message 3, so the
					// handler's count can reach upLoadThreadCount; the URL is attached only when
					// the reply's errorCode is ACK.
					boolean sended = false;
					String response = FileUploadUtil.uploadForumPicFile(
							"https://im.patientforum.example/gateway/uploadPic.action?picType=topic",
							filePath, fileName);
					if (response != null && !response.equals("")) {
						Log.e("上传图片返回值", response);
						JSONObject backObject = new JSONObject(response);
						if (backObject != null
								&& backObject.getString("errorCode") != null
								&& backObject.getString("errorCode").equals(
										"ACK")) {
							String url = backObject.getString("result");
							if (url != null) {
								sended = true;
								Message msg = handler.obtainMessage(3);
								msg.arg1 = order;
								msg.obj = url;
								msg.sendToTarget();
							}
						}
					} else {// 上传失败处理
						Log.e("上传图片返回值", "为空");
					}
					if (!sended) {
						Message msg = handler.obtainMessage(3);
						msg.arg1 = order;
						msg.sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage(3);
					msg.arg1 = order;
					msg.sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Posts the trimmed content, account and both URL slots as a UTF-8 form and reads only the
	 * first line of the reply as JSON.
	 */
	private class ForumPostThread extends Thread {

		@Override
		public void run() {
			HttpPost post = new HttpPost(
					"https://im.patientforum.example/gateway/addTopicV2.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("content", content));
			Log.e("content", content);
			params.add(new BasicNameValuePair("fromAccountNo", mAccountNo));
			Log.e("fromAccountNo", mAccountNo);
			params.add(new BasicNameValuePair("fromAccountType", "patient"));
			Log.e("fromAccountType", "patient");
			params.add(new BasicNameValuePair("pic1", urls[0]));
			Log.e("pic1", urls[0] + "");
			params.add(new BasicNameValuePair("pic2", urls[1]));
			Log.e("pic2", urls[1] + "");

			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						"utf-8");
				post.setEntity(entity);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				HttpEntity httpEntity = response.getEntity();
				InputStream is = httpEntity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String backValue = br.readLine();
				boolean received = false;
				if (backValue != null) {
					Log.e("收到发布主题返回值", backValue);
					JSONObject backObj = new JSONObject(backValue);
					if (backObj != null && backObj.has("errorCode")) {
						String errorCode = backObj.getString("errorCode");
						// ACK finishes the activity with RESULT_OK through message 1. A refusal
						// that has a message is shown as a toast through message 2, and every
						// other outcome sends 5.
						if (errorCode != null && errorCode.equals("ACK")) {
							received = true;
							handler.sendEmptyMessage(1);
						} else if (backObj.has("message")) {
							String message = backObj.getString("message");
							if (message != null) {
								Message msg = handler.obtainMessage(2);
								msg.obj = message;
								msg.sendToTarget();
								received = true;
							}
						}
					}
				}
				if (!received) {
					handler.sendEmptyMessage(5);
				}
				// Cleared on this background thread once the reply is handled, so a later tap can
				// try again after a failure.
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
				handler.sendEmptyMessage(5);
			}
			super.run();
		}
	}

	/**
	 * Sends the generated nickname to the gateway. On ACK it adopts the nickname the server
	 * returns, caches it under mygroupnamecard plus the account number and sends message 4 so the
	 * post continues.
	 */
	private class UpdateNickNameThread extends Thread {
		private String nickName;

		UpdateNickNameThread(String nickName) {
			this.nickName = nickName;
		}

		@Override
		public void run() {
			HttpPost post = new HttpPost(
					"https://im.patientforum.example/gateway/updateNickName.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", mAccountNo));
			Log.e("fromAccountNo", mAccountNo);
			params.add(new BasicNameValuePair("fromAccountType", "patient"));
			Log.e("fromAccountType", "patient");
			params.add(new BasicNameValuePair("nickName", nickName));
			Log.e("nickName", nickName);
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						"utf-8");
				post.setEntity(entity);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				HttpEntity httpEntity = response.getEntity();
				InputStream is = httpEntity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String backValue = br.readLine();
				if (backValue != null) {
					Log.e("收到修改昵称返回值", backValue);
					JSONObject backObj = new JSONObject(backValue);
					if (backObj != null && backObj.has("errorCode")) {
						String errorCode = backObj.getString("errorCode");
						if (errorCode != null && errorCode.equals("ACK")) {
							mNickName = backObj.getString("result");
							if (mNickName!=null&&!mNickName.equals("")) {
								sharedata.edit().putString("mygroupnamecard" + mAccountNo, mNickName).commit();
							}
							// Sent only on ACK; any other reply or an exception sends nothing, so
							// posting does not resume until the user taps post again.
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
}
