/*
 * Lets a patient photograph up to three prescription pages, pick a processing way, a quantity and
 * a memo, and then submit them. Photos come from the launching intent's "path" extra or from
 * CameraActivity results; each one gets a square thumbnail tile in picLL and an entry in pathList,
 * kept in the same order. On submit, every picture is uploaded on its own thread, and each upload
 * posts message 3 with its slot index to the main-thread handler. Once every upload has reported,
 * UploadPrescriptionThread posts the form with the returned URLs. The server's answer comes back
 * as message 1, 2 or 5, which closes the loading dialog, re-enables submit and shows a result
 * dialog.
 */
package com.brirovik.patient.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirovik.thirdparty.zoomimage.PicturePreviewActivity;
import com.brirovik.util.FileUploadUtil;
import com.brirovik.view.DialogLoading;
import com.brirovik.view.MyXYImageView;
import com.brirovik.view.MyXYImageView16;
import com.brirovik.view.TitleImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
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

public class PicPrescriptionActivity extends Activity implements OnClickListener {
	protected static final String TAG = "PicPrescriptionActivity";
	private LinearLayout ll;
	private List<String> pathList;
	private RelativeLayout memoLL;
	private TextView memoTV;
	private EditText qtyET;
	private boolean isUploading;
	private int screenWidth;
	/**
	 * Set on each submit to the number of uploads started, at most three; handler case 3 compares
	 * resultNumber against it.
	 */
	private int upLoadThreadCount;// 上传的图片数量（用于判断是否全部上传完毕)
	public static final String IMAGE_PATH = "brirovik";
	public static final File FILE_SDCARD = Environment
			.getExternalStorageDirectory();
	public static final File FILE_LOCAL = new File(FILE_SDCARD, "brirovik");
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,
			"images/screenshots");
	private String memo;
	private int qty;
	private Button submitBtn;
	/**
	 * Slot i holds the URL returned for pathList.get(i); unused slots stay empty strings and a
	 * failed upload leaves null in its slot.
	 */
	private String[] urls;//上传图片返回地址
	/**
	 * Counts upload replies, both successful and failed, so the prescription is sent only after
	 * the last one arrives.
	 */
	private int resultNumber;//记录每张图片上传结果
	private RelativeLayout rlNumber;
	private String mAccountNo;


	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_picture_prescription);
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		ll = (LinearLayout) findViewById(R.id.ll_all);
		// Tapping the background hides the soft keyboard opened by the quantity field.
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
			}
		});
		screenWidth = dm.widthPixels;// 获取分辨率宽度
		upLoadThreadCount = 0;
		resultNumber = 0;
		// Always three slots, so the form sends picPath, picPath2 and picPath3 even when fewer
		// pictures exist.
		urls = new String[]{"","","",};
		isUploading = false;
		// 初识化获取数据
		pathList = new ArrayList<>();
		backIV = (TitleImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		picLL = (LinearLayout) findViewById(R.id.pic_ll);
		inflater = LayoutInflater.from(this);
		addIV = (MyXYImageView) findViewById(R.id.add_iv);
		addIV.setOnClickListener(this);
		processingWayLL = (RelativeLayout) findViewById(R.id.processingway_rl);
		processingWayLL.setOnClickListener(this);
		processingWayTV = (TextView) findViewById(R.id.processingway_tv);
		qtyET = (EditText) findViewById(R.id.amount_et);
		memoLL = (RelativeLayout) findViewById(R.id.memo_rl);
		memoLL.setOnClickListener(this);
		memoTV = (TextView) findViewById(R.id.memo_tv);
		submitBtn = (Button) findViewById(R.id.btn_submit);
		submitBtn.setOnClickListener(this);
		String path = getIntent().getStringExtra("path");
		if (path != null && path.length() > 0) {
			// The tile is inserted at the index the path is about to take in pathList, which keeps
			// tiles and paths in the same order.
			addPic(path, 0);// 将该图片地址添加至集合
			pathList.add(path);
		}
		sharedata = this.getSharedPreferences("data", Context.MODE_PRIVATE);
		// An empty string when no login name is stored; the value is sent as both fromAccountNo
		// and patientAccountNo.
		mAccountNo = sharedata.getString("loginname", "");
		dialog_load = new DialogLoading(this);
		rlNumber = (RelativeLayout) findViewById(R.id.rl_number);
		rlNumber.setOnClickListener(this);
	}
	
	private DialogLoading dialog_load;
	private SharedPreferences sharedata;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 上传处方成功
				if (dialog_load.isShowing()) {
					dialog_load.dismiss();
				}
				String successMessage = (String) msg.obj;
				submitBtn.setEnabled(true);
				showResultDialog(successMessage, true);
				break;
			case 2:// 上传处方失败,返回错误原因
				if (dialog_load.isShowing()) {
					dialog_load.dismiss();
				}
				String failureMessage = (String) msg.obj;
				submitBtn.setEnabled(true);
				showResultDialog(failureMessage, false);
				break;
			case 3://上传图片返回结果
				// Every uploadFile call posts exactly one message 3, whether it succeeds or fails.
				// For example, with three pictures whose replies arrive for slots 2, 0 and 1, the
				// third reply makes resultNumber 3 >= 3 and starts the prescription upload exactly
				// once.
				resultNumber++;
				String url = (String) msg.obj;
				// A failed upload's message carries no obj, so its slot becomes null.
				urls[msg.arg1] = url;
				if(resultNumber >= upLoadThreadCount){//全部上传结束，上传处方
					new UploadPrescriptionThread().start();
				}
				break;
			// Covers replies that could not be parsed, replies without an ACK or a message, and
			// exceptions thrown while posting.
			case 5:// 上传处方失败
				if (dialog_load.isShowing()) {
					dialog_load.dismiss();
				}
				submitBtn.setEnabled(true);
				showResultDialog("上传处方失败", false);
				break;
			}
		}
	};
	private String processWay;
	
	/**
	 * When isFinish is true, confirming the dialog returns RESULT_OK to the caller and closes the
	 * activity; otherwise it only closes the dialog.
	 */
	private void showResultDialog(String message, final boolean isFinish) {
		AlertDialog.Builder alertDialogBuider = new AlertDialog.Builder(this);
		alertDialogBuider.setMessage(message);
		alertDialogBuider.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (isFinish) {
							setResult(RESULT_OK);
							finish();
						} else {
							arg0.dismiss();
						}
					}
				});
		alertDialogBuider.show();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.add_iv:
			// A size above 2 means three pictures are already attached, which is the limit the
			// upload slots allow.
			if (pathList.size() > 2) {
				showResultDialog("最多只能添加三张图片", false);
			} else {
				intent.setClass(this, CameraActivity.class);
				intent.putExtra("isFirst", false);
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.btn_submit:
			qty = 0;
			String qtyText = qtyET.getText().toString().trim();
			// An empty field leaves qty at 0.
			if (qtyText!=null&&qtyText.length()>0) {
				qty = Integer.parseInt(qtyText);
			}
			// A quantity of at least 1 is required unless processWay is "4", the choice that hides
			// the quantity row.
			if (!TextUtils.equals(processWay, "4")&&qty<1) {
				showResultDialog("请输入处方付数", false);
				break;
			}
			if (pathList.size() == 0) {
				showResultDialog("请添加至少一张图片", false);
				break;
			}
			// Submit stays disabled until handler case 1, 2 or 5 re-enables it, so a second tap
			// cannot start a parallel upload round.
			submitBtn.setEnabled(false);
			dialog_load.show();
			isUploading = true;
			upLoadThreadCount = Math.min(3, pathList.size());
			// The counter and the slots are reset before any thread starts, because the threads'
			// replies are counted against them.
			resultNumber = 0;
			urls = new String[]{"","","",};
			for(int i = 0; i < upLoadThreadCount; i++){
				Log.e("上传图片的路径", pathList.get(i));
				uploadFile(pathList.get(i),i);
			}
			break;
		case R.id.processingway_rl:
			intent.setClass(this, ProcessWayActivity.class);
			startActivityForResult(intent, 2);
			break;
		case R.id.memo_rl:
			// The current memo text is passed as "content" so the editor opens prefilled; the
			// result comes back as request 3.
			intent.setClass(this, EditActivity.class);
			intent.putExtra("title", "请输入备注");
			intent.putExtra("content", memoTV.getText().toString());
			startActivityForResult(intent, 3);
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (qtyET!=null) {
			qtyET.clearFocus();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is CameraActivity, which returns the photo's file path.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			String path = data.getStringExtra("path");
			if (path != null && !path.equals("")) {
				addPic(path, pathList.size());// 加入条目
				pathList.add(path);
			}
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			processWay = data.getStringExtra("processWay");
			if (!TextUtils.isEmpty(processWay)) {
				// Choosing a way resets the quantity to "0", so the user must enter it again. A
				// value other than "0", "1", "3" or "4" changes only this field.
				qtyET.setText("0");
				if (processWay.equals("0")) {
					processingWayTV.setText("汤剂");
					rlNumber.setVisibility(View.VISIBLE);
				} else if (processWay.equals("1")) {
					processingWayTV.setText("丸药");
					rlNumber.setVisibility(View.VISIBLE);
				} else if (processWay.equals("3")) {
					processingWayTV.setText("膏方");
					rlNumber.setVisibility(View.VISIBLE);
				} else if (processWay.equals("4")) {
					processingWayTV.setText("中药颗粒剂");
					rlNumber.setVisibility(View.GONE);
				}
			}
		} else if (requestCode == 3 && resultCode == 1) {
			memo = data.getStringExtra("content");
			memoTV.setText(memo);
		}
	}

	private MyXYImageView addIV;
	private LayoutInflater inflater;
	private RelativeLayout processingWayLL;
	private TextView processingWayTV;
	private TitleImageView backIV;
	private LinearLayout picLL;

	/**
	 * position is the index in picLL where the tile is inserted. Tapping the thumbnail opens a
	 * full preview of the local file; tapping the delete icon removes both the tile and the path.
	 */
	private void addPic(final String path, int position) {
		final View view = inflater.inflate(R.layout.view_forum_pic, null);
		MyXYImageView imageView = (MyXYImageView) view.findViewById(R.id.image);
		imageView.setImageBitmap(createBitmap(path));
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(PicPrescriptionActivity.this,
							PicturePreviewActivity.class);
					intent.putExtra("url", path);
					intent.putExtra("isDemo", "N");
					PicPrescriptionActivity.this.startActivity(intent);
			}
		});
		picLL.addView(view, position);
		final MyXYImageView16 deleteIV = (MyXYImageView16) view.findViewById(R.id.delete_iv);
		deleteIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				picLL.removeView(view);
				// remove(Object) drops the first equal string, so if the same path is attached
				// twice, the first entry is removed.
				pathList.remove(path);
			}
		});
	}

	/**
	 * 为图标注册双击事件监听。
	 */
	public static void registerDoubleClickListener(View view,
			final OnDoubleClickListener listener) {
		// The first click clears waitDouble and starts a thread that sleeps 350 ms. A second click
		// inside that window sets waitDouble again and fires OnDoubleClick at once, so the
		// sleeping thread then sends nothing. Without a second click, the thread posts the view to
		// handler, which calls OnSingleClick. For example, clicks at 0 and 200 ms give one double
		// click, while clicks at 0 and 400 ms give a single click at about 350 ms and then open a
		// new window.
		if (listener != null) {
			view.setOnClickListener(new OnClickListener() {
				// 判断是否在等待第二次点击
				boolean waitDouble = true;
				private final static int DOUBLE_CLICK_TIME = 350;

				// Created when the listener is registered, so OnSingleClick runs on that thread's
				// looper rather than on the sleeping thread.
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						listener.OnSingleClick((View) msg.obj);
					}
				};

				@Override
				public void onClick(final View v) {
					if (waitDouble) {
						waitDouble = false;
						new Thread() {
							public void run() {
								try {
									Thread.sleep(DOUBLE_CLICK_TIME);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if (waitDouble == false) {
									waitDouble = true;
									// 单击事件，转到handler中执行
									Message msg = handler.obtainMessage();
									msg.obj = v;
									handler.sendMessage(msg);
								}
							}
						}.start();
					} else {
						// 双击事件
						waitDouble = true;
						listener.OnDoubleClick(v);
					}
				}
			});
		}
	}
	public interface OnDoubleClickListener {
		// 单击
		void OnSingleClick(View view);

		// 双击
		void OnDoubleClick(View view);
	}

	public Bitmap createBitmap(String path) {
		Bitmap bitmap = null;
		// The target is a quarter of the screen width, for example 270 px on a screen 1080 px
		// wide.
		int thumbWidth = this.screenWidth/4;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int srcWidth = options.outWidth;
			int srcHeight = options.outHeight;
			options.outHeight = 0;
			options.outWidth = 0;
			int ratio = 1;
			// The sample size doubles while both scaled sides still exceed the target. For
			// example, a 4000x3000 photo with a 270 target goes through ratios 2, 4, 8 and 16 and
			// stops at 250x187.
			while (srcWidth / ratio > thumbWidth
					&& srcHeight / ratio > thumbWidth) {
				ratio *= 2;
			}
			options.inSampleSize = ratio;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, options);
			// Non-square results are centre-cropped to a square whose side is the shorter edge,
			// for example 187x187.
			if (bitmap.getHeight() != bitmap.getWidth()) {
				if (bitmap.getHeight() > bitmap.getWidth()) {
					bitmap = ThumbnailUtils.extractThumbnail(bitmap,
							bitmap.getWidth(), bitmap.getWidth());
				} else {
					bitmap = ThumbnailUtils.extractThumbnail(bitmap,
							bitmap.getHeight(), bitmap.getHeight());
				}
			}
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}
	public void uploadFile(final String filePath, final int order) {
		// The name is everything after the last '/', or the whole path when the path has no '/'.
		final String fileName = filePath.substring(
				filePath.lastIndexOf("/") + 1);
		Log.e("上传文件名", fileName);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sended = false;
				try {
					Log.e("上传文件地址", filePath);
					String result = FileUploadUtil.uploadForumPicFile(
							"https://im.clinic.example/gateway/uploadPic.action?picType=prescription",
							filePath, fileName);
					Log.e(TAG, "" + result);
					if (result != null && !result.equals("")) {
						Log.e("上传图片返回值", result);
						JSONObject jsonObject = new JSONObject(result);
						// The upload counts as successful only when errorCode equals "ACK" and a
						// "result" field is present; that field's value becomes the slot's URL.
						if (jsonObject != null
								&& jsonObject.getString("errorCode") != null
								&& jsonObject.getString("errorCode").equals(
										"ACK")) {
							String picUrl = jsonObject.getString("result");
							if (picUrl != null) {
								Message msg = handler.obtainMessage(3);
								msg.arg1 = order;// 传递第几张图片
								msg.obj = picUrl;
								msg.sendToTarget();
								sended = true;
							}
						}
					} else {
						Log.e("上传图片返回值", "为空");
					}
					// Any other outcome still posts message 3 without a URL, so the handler's
					// count can reach upLoadThreadCount.
					if (!sended) {
						Message msg = handler.obtainMessage(3);
						msg.arg1 = order;// 传递第几张图片
						msg.sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A JSON parse error also posts message 3, for the same reason.
					Message msg = handler.obtainMessage(3);
					msg.arg1 = order;// 传递第几张图片
					msg.sendToTarget();
				}
			}
		});
		thread.start();
	}
	private boolean isLoading = false;
	private class UploadPrescriptionThread extends Thread {
		@Override
		public void run() {
			// Sends the account, the three picture URLs, the processing way, the memo and the
			// quantity as a UTF-8 form.
			HttpPost httpPost = new HttpPost(
					"https://im.clinic.example/gateway/addPicturePrescription.action");
			List<NameValuePair> data = new ArrayList<>();
			data.add(new BasicNameValuePair("fromAccountNo", mAccountNo));
			Log.e("fromAccountNo", mAccountNo);
			data.add(new BasicNameValuePair("fromAccountType", "patient"));
			Log.e("fromAccountType", "patient");
			data.add(new BasicNameValuePair("patientAccountNo", mAccountNo));
			Log.e("patientAccountNo", mAccountNo);
			data.add(new BasicNameValuePair("picType", "picture"));
			Log.e("picType", "picture");
			data.add(new BasicNameValuePair("picPath", urls[0]));
			Log.e("picPath", "" + urls[0]);
			data.add(new BasicNameValuePair("picPath2", urls[1]));
			Log.e("picPath2", "" + urls[1]);
			data.add(new BasicNameValuePair("picPath3", urls[2]));
			Log.e("picPath3", "" + urls[2]);
			data.add(new BasicNameValuePair("processingWay", processWay));
			data.add(new BasicNameValuePair("memo", memo));
			data.add(new BasicNameValuePair("qty", String.valueOf(qty)));
			Log.e("qty", String.valueOf(qty));
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						data, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity entity = httpResponse.getEntity();
				InputStream inputStream = entity.getContent();
				BufferedReader bf = new BufferedReader(new InputStreamReader(
						inputStream));
				// Only the first line of the response body is parsed as JSON.
				String result = bf.readLine();
				JSONObject jsonObject = null;
				boolean sended = false;
				if (result != null) {
					Log.e("收到上传图片处方返回值", result);
					jsonObject = new JSONObject(result);
					// ACK sends the server's message as a success (case 1). Any other errorCode
					// that comes with a message sends it as a failure (case 2). Every other
					// outcome falls through to case 5.
					if (null != jsonObject && jsonObject.has("errorCode")) {
						if (jsonObject.getString("errorCode") != null
								&& jsonObject.getString("errorCode").equals(
										"ACK")) {
							String successMessage = jsonObject
									.getString("message");
							Message msg = handler.obtainMessage(1);
							msg.obj = successMessage;
							msg.sendToTarget();
							sended = true;
						} else if (jsonObject.has("message")) {
							String failureMessage = jsonObject
									.getString("message");
							if (failureMessage != null) {
								Message msg = handler.obtainMessage(2);
								msg.obj = failureMessage;
								msg.sendToTarget();
								sended = true;
							}
						}
					}
				}
				if (!sended) {
					// 如果未正常执行Json解析，记录为原因未知
					handler.sendEmptyMessage(5);
				}
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
				handler.sendEmptyMessage(5);
			}
			// Thread.run with no Runnable target does nothing, so this call adds no work after the
			// reply has been handled.
			super.run();
		}
	}
}
