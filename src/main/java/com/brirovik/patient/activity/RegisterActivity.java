/*
 * Collects a new patient's profile after the caller passes the mobile number and password as
 * intent extras, then submits it to the gateway and logs into the chat service. Gender, marriage,
 * birthday and location are chosen in separate activities launched for result, and
 * onActivityResult copies each choice into the fields that createAccount checks. Submission is a
 * chain of Handler messages: an optional invitation-code check posts 8, which uploads a cropped
 * avatar or calls updatePatient directly. A saved profile posts 4, which stores the credentials
 * and calls autoLogin, and a successful login posts 5 to open the index screen. The province and
 * city lists load once in onCreate, and message 3 then enables the location picker.
 */
package com.brirovik.patient.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.google.gson.Gson;
import com.brirovik.model.Result;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.thirdparty.icon.CropImageActivity;
import com.brirovik.thirdparty.icon.ModifyAvatarDialog;
import com.brirovik.util.FileUploadUtil;
import com.brirovik.util.NetworkUtil;
import com.brirovik.view.DialogLoading;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

	/**
	 * Request codes for startActivityForResult, 5 through 11, all distinct so onActivityResult can
	 * tell which launched screen is answering.
	 */
	private static final int FLAG_CHOOSE_IMG = 0x5;
	private static final int FLAG_CHOOSE_PHONE = FLAG_CHOOSE_IMG + 1;
	private static final int FLAG_MODIFY_FINISH = FLAG_CHOOSE_IMG + 2;
	private static final int FLAG_PICK_LOCATION = FLAG_CHOOSE_IMG + 3;
	private static final int FLAG_PICK_MARRIAGE = FLAG_CHOOSE_IMG + 4;
	private static final int FLAG_PICK_GENDER = FLAG_CHOOSE_IMG + 5;
	private static final int FLAG_PICK_DATE = FLAG_CHOOSE_IMG + 6;

	/**
	 * Folder name under the external storage root; FILE_LOCAL and the camera capture folder are
	 * built from it.
	 */
	public static final String IMAGE_PATH = "brirovik";

	@ViewInject(id = R.id.account_iv_pic, click = "")
	private ImageView accountIconIV;

	@ViewInject(id = R.id.register_et_fullname)
	private EditText fullnameET;

	@ViewInject(id = R.id.register_tv_birthday, click = "click")
	private TextView birthdayTV;

	@ViewInject(id = R.id.register_et_invitation)
	private EditText invitationET;

	@ViewInject(id = R.id.toback, click = "click")
	private ImageView tobackIV;
	@ViewInject(id = R.id.register_tv_submit, click = "click")
	private TextView registerTV;
	/**
	 * Shown when message 8 starts submission, and dismissed by most of the handler's end-of-flow
	 * messages.
	 */
	private DialogLoading dialog_load;
	/**
	 * Decoded cropped avatar, kept so message 8 can write it to disk again before uploading it.
	 */
	private Bitmap preUploadBM;

	@ViewInject(id = R.id.login_btn_submit, click = "click")
	private Button submitBtn;

	// 验证错误描述
	@ViewInject(id = R.id.login_tv_tip, click = "")
	private TextView error_des;
	/**
	 * Set only after a crop returns a file that exists; a non-empty value makes message 8 upload
	 * an avatar instead of sending an empty pic.
	 */
	private String accountIconPath;
	/**
	 * Upload name built in message 8 as accountNo plus the crop's extension, e.g. "u1" and ".jpg"
	 * give "u1.jpg".
	 */
	private String accountIconName;

	@ViewInject(id = R.id.register_sp_location)
	private Spinner locationSpinner;

	/**
	 * Province names, and for each province a list of its city names, filled by getCityListThread;
	 * index i of each outer list refers to the same province.
	 */
	public static ArrayList<String> provinceList;
	public static ArrayList<ArrayList<String>> cityLists;
	/**
	 * Id lists parallel to provinceList and cityLists, so cityIdLists.get(p).get(c) is the id of
	 * the city named cityLists.get(p).get(c).
	 */
	private ArrayList<String> provinceIdList;
	private ArrayList<ArrayList<String>> cityIdLists;
	private ArrayAdapter<String> locationAdapter;

	/**
	 * Passed to SinglePickActivity, which returns an index into the same list, so the order of the
	 * entries fixes what each index means.
	 */
	private ArrayList<String> sexList = new ArrayList<String>();
	private ArrayList<String> marriageList = new ArrayList<String>();
	private ArrayAdapter<String> sexAdapter;
	private ArrayAdapter<String> mgeAdapter;
	private ArrayAdapter<String> cityAdapter;

	/**
	 * Filled from picker results; createAccount refuses to submit while any of gender,
	 * marriageStatus, birthday, city or cityId is null or empty.
	 */
	private String cityId;
	private String city;
	private String gender;
	private String marriageStatus;
	private String accountNo;
	private String passwordVal;
	private String province;
	private String mobile;

	/**
	 * Trimmed invitation text, set in createAccount and read by CheckInvitationThread and
	 * updatePatient.
	 */
	private String invitationCode;

	@ViewInject(id = R.id.register_tv_location)
	private TextView locationTV;

	@ViewInject(id = R.id.register_sp_marriage, click = "click")
	private TextView marriageTV;

	@ViewInject(id = R.id.register_sp_sex, click = "click")
	private TextView genderTV;
	private String birthday;

	// 日期格式 yyyy-MM-dd
	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// monthOfYear is zero-based, so it is shifted and zero-padded along with the day;
			// month index 2 and day 7 give "-03-07". Only birthdayTV is updated here; the birthday
			// field that createAccount checks is set only by the FLAG_PICK_DATE result.
			int month = monthOfYear + 1;
			String monthStr = String.valueOf(month);
			if (month < 10) {
				monthStr = "0" + month;
			}
			String dayStr = String.valueOf(dayOfMonth);
			if (dayOfMonth < 10) {
				dayStr = "0" + dayOfMonth;
			}
			String date = year + "-" + monthStr + "-" + dayStr;
			birthdayTV.setText(date);
		}
	};

	/**
	 * Resolved once, when the class loads; FILE_PIC_SCREENSHOT is where camera captures are
	 * written and later read back.
	 */
	@SuppressLint("SdCardPath")
	public static final File FILE_SDCARD = Environment
			.getExternalStorageDirectory();
	public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,
			"images/screenshots");

	/**
	 * Static, so the name chosen before the camera launches is still known when its result
	 * arrives, even if a new instance of this activity is created in the same process.
	 */
	private static String localTempImageFileName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);

		// Starts as an empty string rather than null, so later length checks and request
		// parameters never see null.
		invitationCode = "";
		dialog_load = new DialogLoading(this);
		
		// The "mobile" extra serves both as the mobile value and as the account number, and the
		// password comes from "secretcode"; createAccount stops if either of the last two is
		// missing.
		mobile = this.getIntent().getStringExtra("mobile");

		accountNo = this.getIntent().getStringExtra("mobile");
		if (accountNo != null) {
			Log.e("accountNo", accountNo);			
		}
		passwordVal = this.getIntent().getStringExtra("secretcode");

		// Rebuilt on every onCreate, so static province data left by an earlier instance is
		// dropped before it is loaded again.
		provinceList = new ArrayList<String>();
		cityLists = new ArrayList<ArrayList<String>>();
		provinceIdList = new ArrayList<String>();
		cityIdLists = new ArrayList<ArrayList<String>>();

		sexList.add("男");
		sexList.add("女");

		marriageList.add("未婚");
		marriageList.add("已婚");

		fullnameET.addTextChangedListener(new TextWatcher() {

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
				char[] fullNameChar = s.toString().trim().toCharArray();

				String validName = "";
				boolean isChange = false;
				for (char name : fullNameChar) {
					if (name >= '\u4e00' && name <= '\u9fbb') {
						validName = validName + name;
					} else if (name <= 'Z' && name >= 'A') {
						validName = validName + name;
					} else if (name >= 'a' && name <= 'z') {
						validName = validName + name;
					} else if (name >= '0' && name <= '9') {
						validName = validName + name;
					} else {
						isChange = true;
					}
				}
				// Rewrites only when something was dropped. setText calls afterTextChanged again,
				// but that pass finds nothing to remove, so it stops after one round. The cursor
				// is then moved to the end of the cleaned text.
				if (isChange) {
					fullnameET.setText(validName);
					fullnameET.setSelection(validName.length());
				}
			}
		});

		accountIconIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Two actions: pick from the gallery (FLAG_CHOOSE_IMG) or capture with the camera
				// (FLAG_CHOOSE_PHONE); both results end in CropImageActivity.
				ModifyAvatarDialog modifyAvatarDialog = new ModifyAvatarDialog(
						RegisterActivity.this) {
					@Override
					public void doGoToImg() {
						dismiss();
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent, FLAG_CHOOSE_IMG);
					}

					@Override
					public void doGoToPhone() {
						dismiss();
						// The camera is offered only while external storage is mounted; otherwise
						// dismissing the dialog does nothing further.
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							// ActivityNotFoundException is swallowed, so a device with no camera
							// app simply closes the dialog.
							try {
								localTempImageFileName = "";
								// Named after the current time in milliseconds, e.g. 1000 gives
								// "1000.png". EXTRA_OUTPUT makes the camera write the full image
								// to this file, which onActivityResult finds again by the same
								// name.
								localTempImageFileName = String
										.valueOf((new Date()).getTime())
										+ ".png";
								File filePath = FILE_PIC_SCREENSHOT;
								if (!filePath.exists()) {
									filePath.mkdirs();
								}
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								File f = new File(filePath,
										localTempImageFileName);
								Uri u = Uri.fromFile(f);
								intent.putExtra("orientation", 0);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
								startActivityForResult(intent, FLAG_CHOOSE_PHONE);
							} catch (android.content.ActivityNotFoundException ex) {
							}
						}

					}

				};
				// The title is centred and sized at 25 density-independent pixels (the true flag)
				// before being set on the dialog.
				AlignmentSpan.Standard as = new AlignmentSpan.Standard(
						Layout.Alignment.ALIGN_CENTER);
				AbsoluteSizeSpan ass = new AbsoluteSizeSpan(25, true);
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				String dTitle = getString(R.string.gl_choose_title);
				ssb.append(dTitle);
				ssb.setSpan(as, 0, dTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(ass, 0, dTitle.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				modifyAvatarDialog.setTitle(ssb);
				modifyAvatarDialog.show();
			}
		});

		// The city list loads only if the network is available at creation. Without it, message 3
		// never arrives and the location view never gets its click listener.
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			handler.post(new getCityListThread());
		} else {
			Toast.makeText(RegisterActivity.this, "网络无法连接", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * 判断字符是否为汉字或者中文符号
	 * 
	 * @param c
	 *            字符
	 * @return 返回真为汉字或中文符号
	 */
	private static boolean isChinese(char c) {
		// Returns true when the character's Unicode block is one of the CJK ideograph, CJK symbol,
		// half/full-width or general punctuation blocks listed here; the onCreate name filter uses
		// a fixed code-point range instead.
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
				|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
				|| ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Gallery result: a URI with a non-empty authority is resolved to a file path through the
		// DATA column, and any other URI uses its own path; either path is passed to
		// CropImageActivity.
		if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					// 查询选择图片
					Cursor cursor = getContentResolver()
							.query(uri,
									new String[] { MediaStore.Images.Media.DATA },
									null, null, null);
					// 返回 没找到选择图片
					if (null == cursor) {
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
						return;
					}
					// 光标移动至开头 获取图片路径
					cursor.moveToFirst();
					String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();
					Log.i("iamge path", "path=" + path);

					Intent intent = new Intent(this, CropImageActivity.class);
					intent.putExtra("path", path);
					startActivityForResult(intent, FLAG_MODIFY_FINISH);

				} else {
					Log.i("iamge path", "path=" + uri.getPath());
					Intent intent = new Intent(this, CropImageActivity.class);
					intent.putExtra("path", uri.getPath());
					startActivityForResult(intent, FLAG_MODIFY_FINISH);
				}
			}

		} else if (requestCode == FLAG_CHOOSE_PHONE && resultCode == RESULT_OK) {
			// A camera result carries no data, so the file is found again from the static name
			// saved before the launch.
			File f = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
			Intent intent = new Intent(this, CropImageActivity.class);
			intent.putExtra("path", f.getAbsolutePath());
			startActivityForResult(intent, FLAG_MODIFY_FINISH);
		} else if (requestCode == FLAG_MODIFY_FINISH && resultCode == RESULT_OK) {
			// The crop screen returns its output path in "path". The bitmap and path are kept only
			// if that file exists; otherwise the previous avatar stays.
			if (data != null) {
				String path = data.getStringExtra("path");
				Log.i("image path", "截取到的图片路径是 = " + path);
				File file = new File(path);
				if (file.exists()) {
					preUploadBM = BitmapFactory.decodeFile(path);
					accountIconIV.setImageBitmap(preUploadBM);
					accountIconPath = path;
				}
			}

		} else if (requestCode == FLAG_PICK_LOCATION && resultCode == RESULT_OK) {
			if (data != null) {
				// Missing extras default to index 0. Both indices address the parallel lists, so
				// province p=1 and city c=2 give cityId and city from entry 2 of province 1.
				int provindex = data.getIntExtra("province", 0);
				province = provinceList.get(provindex);
				int cityindex = data.getIntExtra("city", 0);
				cityId = cityIdLists.get(provindex).get(cityindex);
				city = cityLists.get(provindex).get(cityindex);
				locationTV.setText(province + " , " + city);
			}
		} else if (requestCode == FLAG_PICK_MARRIAGE && resultCode == RESULT_OK) {
			if (data != null) {
				// The returned index selects from marriageList, so the stored value is the list
				// entry, not the index.
				int index = data.getIntExtra("choice", 0);
				marriageStatus = marriageList.get(index);
				marriageTV.setText(marriageStatus);
			}
		} else if (requestCode == FLAG_PICK_GENDER && resultCode == RESULT_OK) {
			if (data != null) {
				int index = data.getIntExtra("choice", 0);
				gender = sexList.get(index);
				genderTV.setText(gender);
			}
		} else if (requestCode == FLAG_PICK_DATE && resultCode == RESULT_OK) {
			if (data != null) {
				birthday = data.getStringExtra("birthday");
				birthdayTV.setText(birthday);
			}
		}

	}

	/**
	 * Uploads on a new thread, with accountNo added to the request URL as fromAccountNo. Only an
	 * "ACK" reply leads on to updatePatient; anything else ends the flow with message 2.
	 */
	public void uploadFile(String filePath, final String fileName) {

		final String requestUrl = "https://im.clinic.example/gateway/uploadPic.action"
				+ "?fromAccountNo=" + accountNo;
		final String uploadPath = filePath;
		final String uploadName = fileName;
		new Thread(new Runnable() {

			@Override
			public void run() {
				String resultStr = FileUploadUtil.uploadFile(requestUrl,
						uploadPath, uploadName);
				// A null or empty response, or a parsed Result whose errorCode is not "ACK", posts
				// 2, which dismisses the dialog, re-enables submit and reports the failed upload.
				if (resultStr != null && !resultStr.equals("")) {
					
					Gson gson=new Gson();
					Result result=gson.fromJson(resultStr, Result.class);
					if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
						// The server-relative path sent as pic, e.g. "/media/account/u1.jpg";
						// updatePatient is called from this worker thread.
						String picUrl="/media/account/"+fileName;
						updatePatient(picUrl);
					} else {
						handler.sendEmptyMessage(2);
					}
				} else {
					handler.sendEmptyMessage(2);
				}
			}
		}).start();

	}

	/**
	 * Bound to the views whose ViewInject names "click". Each picker branch clears focus from both
	 * text fields before it launches.
	 */
	public void click(View v) {
		switch (v.getId()) {
		// 设置点击事件
		case R.id.toback:
			finish();
			break;
		// The gender picker receives sexList and a title, and its answer comes back as
		// FLAG_PICK_GENDER.
		case R.id.register_sp_sex:
			fullnameET.clearFocus();
			invitationET.clearFocus();
			Intent sexIntent = new Intent();
			sexIntent.setClass(this, SinglePickActivity.class);
			// 把这个数组传进去
			sexIntent.putStringArrayListExtra("list", sexList);
			sexIntent.putExtra("title", "请选择性别");
			startActivityForResult(sexIntent, FLAG_PICK_GENDER);
			break;
		case R.id.register_tv_birthday:
			fullnameET.clearFocus();
			invitationET.clearFocus();
			Intent dateIntent = new Intent();
			dateIntent.setClass(this, DatePickActivity.class);
			dateIntent.putExtra("title", "请选择出生日期");
			startActivityForResult(dateIntent, FLAG_PICK_DATE);
			break;
		case R.id.register_sp_marriage:
			fullnameET.clearFocus();
			invitationET.clearFocus();
			Intent marriageIntent = new Intent();
			marriageIntent.setClass(this, SinglePickActivity.class);
			// 把这个数组传进去
			marriageIntent.putStringArrayListExtra("list", marriageList);
			marriageIntent.putExtra("title", "请选择婚姻状况");
			startActivityForResult(marriageIntent, FLAG_PICK_MARRIAGE);
			break;
		// Submit goes through register, which only calls createAccount.
		case R.id.register_tv_submit:
			register(this);
			break;
		default:
			break;
		}
	}

	private void register(final Context context) {
		createAccount();
	}

	public void autoLogin() {
		// Logs in with the same accountNo and passwordVal used to register; the chat SDK's
		// callbacks reach the UI through runOnUiThread or the handler.
		EMChatManager.getInstance().login(accountNo, passwordVal, new EMCallBack() {// 回调
			@Override
			public void onSuccess() {
				MyApplication.getInstance().setUserName(accountNo);
				MyApplication.getInstance().setPassword(passwordVal);
				// If loading conversations fails, the app logs out and shows a failure toast;
				// message 5 is not sent, so the user stays on this screen.
				try {
					EMChatManager.getInstance().loadAllConversations();
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							MyApplication.getInstance().logout(null);
							Toast.makeText(getApplicationContext(),
									R.string.login_failure_failed, Toast.LENGTH_LONG).show();
						}
					});
					return;
				}

				handler.sendEmptyMessage(5);
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, final String message) {
				// A login error only shows a toast; the stored credentials from message 4 remain.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.Login_failed)
										+ "用户名或密码不正确", Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		});
	}

	/**
	 * Checks run in a fixed order: account, password, name, gender, birthday, marriage, then
	 * location. The first failure shows its toast and returns, so only one problem is reported per
	 * tap.
	 */
	private void createAccount() {
		if (accountNo == null || accountNo.equals("")) {
			Toast.makeText(RegisterActivity.this, "用户名不能为空,请重新注册",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (passwordVal == null || passwordVal.equals("")) {
			Toast.makeText(RegisterActivity.this, "密码不能为空,请重新注册",
					Toast.LENGTH_SHORT).show();
			return;
		}

		String fullName = fullnameET.getText().toString().trim();
		fullName.replaceAll("\n", "");
		if (fullName == null || fullName.trim().equals("")) {
			Toast.makeText(RegisterActivity.this, "请选输入姓名", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (gender == null || gender.equals("")) {
			Toast.makeText(RegisterActivity.this, "请选择性别", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (birthday == null || birthday.equals("")) {
			Toast.makeText(RegisterActivity.this, "请选择出生年月", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (marriageStatus == null || marriageStatus.equals("")) {
			Toast.makeText(RegisterActivity.this, "请选择婚姻状况", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (city == null || city.equals("") || cityId == null
				|| cityId.equals("")) {
			Toast.makeText(RegisterActivity.this, "请选择居住地", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// The trimmed text is never null; an empty code skips the server check and posts 8
		// directly.
		invitationCode = invitationET.getText().toString().trim();
		if (invitationCode == null) {
			invitationCode = "";
		}
		// With no network nothing is sent, and the button and dialog are left as they were.
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			if (invitationCode.length() > 0) {
				new CheckInvitationThread().start();
			} else {
				handler.sendEmptyMessage(8);
			}
		} else {
			Toast.makeText(RegisterActivity.this, "网络无法连接",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void updatePatient(String picUrl) {
		final String fullName = fullnameET.getText().toString().trim();
		if (fullName == null || fullName.equals("")) {
			Toast.makeText(RegisterActivity.this, "请选输入姓名", Toast.LENGTH_SHORT)
					.show();
			dialog_load.dismiss();
			return;
		}
		// Message 10 disables the submit view so the profile cannot be sent twice while the
		// request is pending.
		handler.sendEmptyMessage(10);
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			try {
				// The profile travels as form fields; pic is the empty string when no avatar was
				// uploaded, and invitationCode may be empty too.
				AjaxParams params = new AjaxParams();
				params.put("fromAccountNo", accountNo);
				params.put("password", passwordVal);
				params.put("fullName", fullName);
				params.put("sex", gender);
				params.put("marriage", marriageStatus);
				params.put("birthday", birthday);
				params.put("mobile", mobile);
				params.put("pic", picUrl);
				params.put("cityId", cityId);
				params.put("cityName", city);
				params.put("invitationCode", invitationCode);
				FinalHttp finalHttp = new FinalHttp();
				finalHttp.post("https://im.clinic.example/gateway/updatePatient.action",
						params, new AjaxCallBack<String>() {
							@Override
							public void onFailure(Throwable t, int errorNo,
									String strMsg) {
								handler.sendEmptyMessage(100);
								super.onFailure(t, errorNo, strMsg);
							}

							@Override
							public void onSuccess(String t) {
								Log.e("提交个人资料返回", t);
								Gson gson = new Gson();
								Result result = gson.fromJson(t, Result.class);
								if (result != null
										&& result.getErrorCode() != null
										&& "ACK".equals(result
												.getErrorCode())) {
									SharedPreferences sharedata = getSharedPreferences(
											"data", MODE_PRIVATE);
									// Saves a short name card under a key that includes accountNo:
									// the first character of the name plus an honorific chosen by
									// gender. For example, "Li" with "女" gives "L女士".
									String call;
									if (gender.equals("女")) {
										call = "女士";
									} else {
										call = "先生";
									}
									sharedata
											.edit()
											.putString(
													"mygroupnamecard"
															+ accountNo,
													fullName.substring(0, 1)
															+ call).commit();
									handler.sendEmptyMessage(4);
								} else {
									// Message 100 falls to the handler's default branch, which
									// dismisses the dialog and re-enables submit; the server's
									// message is also shown if the reply parsed.
									handler.sendEmptyMessage(100);
									if (result != null) {
										Toast.makeText(RegisterActivity.this,
												result.getMessage(),
												Toast.LENGTH_SHORT).show();
									}
								}
								super.onSuccess(t);
							}

							@Override
							public void onLoading(long count, long current) {
								super.onLoading(count, current);
							}
						});

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(100);
			}

		} else {
			dialog_load.dismiss();
			handler.sendEmptyMessage(11);
			Toast.makeText(RegisterActivity.this, "网络无法连接", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * 保存拍摄照片图片到SDCard上
	 * 
	 * @param path
	 * @param photoName
	 * @param photoBitmap
	 * @return 文件路径
	 */
	public String savePhotoToSDCard(String path, String photoName,
			Bitmap photoBitmap) {
		// Returns "" when external storage is not mounted; otherwise it returns the target path,
		// whether or not the write succeeded.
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
				// The bitmap is always written as PNG at quality 100, which PNG ignores, whatever
				// extension photoName carries. A null bitmap leaves an empty file at the returned
				// path.
				fileOutputStream = new FileOutputStream(photoFile);
				if (photoBitmap != null) {
					if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100,
							fileOutputStream)) {
						fileOutputStream.flush();
					}
				}
			} catch (FileNotFoundException e) {
				// On a write failure the partial file is deleted, but its path is still returned
				// to the caller.
				photoFile.delete();
				e.printStackTrace();
			} catch (IOException e) {
				photoFile.delete();
				e.printStackTrace();
			} finally {
				try {
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return filePath;
	}

	/**
	 * Created as a field of the activity, so it is bound to the main thread and every case runs
	 * there. Numbers: 1/11 re-enable, 2 upload failed, 3 lists ready, 4 profile saved, 5 logged
	 * in, 6/7 back to login, 8 submit, 9 bad code, 10 disable, others reset.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (registerTV != null) {
					registerTV.setEnabled(true);
				}
				break;
			case 2:
				dialog_load.dismiss();
				if (registerTV != null) {
					registerTV.setEnabled(true);
				}
				Toast.makeText(RegisterActivity.this, "图片上传失败",
						Toast.LENGTH_SHORT).show();
				break;
			// Takes the extension from the last dot of the crop path, saves preUploadBM under the
			// icon folder as accountNo plus that extension, and uploads the result. With no avatar
			// it submits with an empty pic.
			case 8:
				dialog_load.show();
				if (accountIconPath != null && !accountIconPath.equals("")) {
					String imageType = accountIconPath
							.substring(accountIconPath.lastIndexOf("."));
					String accountIconDir = Environment
							.getExternalStorageDirectory()
							+ "/brirovik/account/icon/";
					accountIconName = accountNo + imageType;
					String filePath = savePhotoToSDCard(accountIconDir,
							accountIconName, preUploadBM);
					uploadFile(filePath, accountIconName);
				} else {
					updatePatient("");
				}
				break;
			case 9:
				Toast.makeText(RegisterActivity.this, "验证码无效,请重新输入",
						Toast.LENGTH_SHORT).show();
				break;
			case 10:
				if (registerTV != null) {
					registerTV.setEnabled(false);
				}
				break;
			case 11:
				if (registerTV != null) {
					registerTV.setEnabled(true);
				}
				dialog_load.dismiss();
				break;
			// Fires only after the whole province list has parsed, so the picker can index the
			// lists safely.
			case 3:
				setLocationAdapter();
				break;
			// Stores the login name, password and the isRegister flag in the "data" preferences,
			// each with its own commit, before the chat login starts.
			case 4:
				dialog_load.dismiss();

				SharedPreferences sharedata = RegisterActivity.this
						.getSharedPreferences("data", MODE_PRIVATE);
				sharedata.edit().putString("loginname", accountNo).commit();
				sharedata.edit().putString("loginpassword", passwordVal)
						.commit();

				sharedata.edit().putBoolean("isRegister", true).commit();

				Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT)
						.show();
				autoLogin();
				break;
			// The index screen is opened by its action name with fromRegister set, and this
			// activity finishes.
			case 5:
				dialog_load.dismiss();
				Intent indexIntent = new Intent();
				indexIntent.setAction("com.brirovik.patient.activity.index");
				indexIntent.putExtra("fromRegister", true);
				startActivity(indexIntent);
				finish();
				break;
			// Opens the login screen by action name, finishes this activity and shows a
			// login-failure toast; case 7 does the same with a network-error toast.
			case 6:
				dialog_load.dismiss();
				Intent intent = new Intent();
				intent.setAction("com.brirovik.patient.activity.login");
				startActivity(intent);
				finish();
				Toast.makeText(RegisterActivity.this, "登录失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 7:
				dialog_load.dismiss();
				Intent loginIntent = new Intent();
				loginIntent.setAction("com.brirovik.patient.activity.login");
				startActivity(loginIntent);
				finish();
				Toast.makeText(RegisterActivity.this, "网络异常",
						Toast.LENGTH_SHORT).show();
				break;
			// Covers 100 and any other unlisted code: dismisses the dialog and re-enables submit.
			default:
				dialog_load.dismiss();
				if (registerTV != null) {
					registerTV.setEnabled(true);
				}
				break;
			}
		}
	};

	/**
	 * Only attaches the location click listener; it is called on message 3, so the picker cannot
	 * open before the lists are filled.
	 */
	private void setLocationAdapter() {
		locationTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fullnameET.clearFocus();
				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this, LocationPickActivity.class);
				startActivityForResult(intent, FLAG_PICK_LOCATION);
			}
		});

	}

	/**
	 * Passed to handler.post, so run executes on the main thread as a plain Runnable and the
	 * thread is never started; the request goes through FinalHttp's callback.
	 */
	private class getCityListThread extends Thread {
		@Override
		public void run() {
			try {
				AjaxParams params = new AjaxParams();
				FinalHttp finalHttp = new FinalHttp();
				finalHttp.post("https://im.clinic.example/gateway/getProvincesWithCities.action", params,
						new AjaxCallBack<String>() {
							@Override
							public void onSuccess(String t) {
								Log.e("省", t);
								try {
									// Expects
									// {"provinces":[{"locId","name","cities":[{"locId","name"}]}]};
									// each province adds one entry to the id and name lists and
									// one inner list of cities to each outer city list, keeping
									// all four lists aligned by index.
									JSONObject jsonObject = new JSONObject(t);
									JSONArray provinces = jsonObject.getJSONArray("provinces");
									for (int i = 0; i < provinces.length(); i++) {
										provinceIdList.add(provinces.getJSONObject(i)
												.getString("locId"));
										provinceList.add(provinces.getJSONObject(i)
												.getString("name"));
										JSONArray cities = provinces.getJSONObject(i)
												.getJSONArray("cities");
										ArrayList<String> cityIdList = new ArrayList<String>();
										ArrayList<String> cityList = new ArrayList<String>();
										for (int k = 0; k < cities.length(); k++) {
											cityIdList.add(provinces
													.getJSONObject(i)
													.getJSONArray("cities")
													.getJSONObject(k)
													.getString("locId"));
											cityList.add(provinces
													.getJSONObject(i)
													.getJSONArray("cities")
													.getJSONObject(k)
													.getString("name"));
										}
										cityIdLists.add(cityIdList);
										cityLists.add(cityList);
									}
									// A JSONException stops the loop, leaving the lists partly
									// filled and never sending message 3.
									handler.sendEmptyMessage(3);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								super.onSuccess(t);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Started as a real background thread by createAccount; it posts the invitation code as a
	 * UTF-8 form field.
	 */
	private class CheckInvitationThread extends Thread {
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost("https://im.clinic.example/gateway/checkInvitationCode.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("invitationCode",
					RegisterActivity.this.invitationCode));
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream in = entity.getContent();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(in));
				String json;
				// Only the first line of the reply is read. A null line, a missing errorCode or
				// any exception sends no message at all.
				json = br.readLine();
				if (json != null) {
					Log.e("收到账号余额", json);
					JSONObject jsonObject = new JSONObject(json);
					// An "ACK" errorCode posts 8 to continue submission; any other value posts 9,
					// which only shows the invalid-code toast.
					if (jsonObject != null
							&& jsonObject.getString("errorCode") != null
							&& jsonObject.getString("errorCode").equals("ACK")) {
						handler.sendEmptyMessage(8);
					} else {
						handler.sendEmptyMessage(9);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
		}

}
