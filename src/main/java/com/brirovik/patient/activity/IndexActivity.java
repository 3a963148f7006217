package com.brirovik.patient.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChatManager;
import com.easemob.util.EMLog;
import com.google.gson.Gson;
import com.qq.xgdemo.common.NotificationService;
import com.brirovik.model.Patient;
import com.brirovik.model.UpdateVersionBean;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.application.MyApplication;
import com.brirovik.patient.fragment.AccountFragment;
import com.brirovik.patient.fragment.ChatListFragment;
import com.brirovik.patient.fragment.DiscoverItemsFragment;
import com.brirovik.patient.fragment.DoctorListFragment;
import com.brirovik.patient.service.UpdateVersionService;
import com.brirovik.util.NetworkUtil;
import com.brirovik.view.DummyTabContent;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.update.UmengUpdateAgent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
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
import org.xmlpull.v1.XmlPullParser;

/**
 * 主页面，包含底部四个标签页
 * 
 */
@SuppressWarnings("deprecation")
public class IndexActivity extends FragmentActivity {

	public static final String TAB_PATIENTLIST_NAME = "doctorList";
	public static final String TAB_CHATLIST_NAME = "chatList";
	public static final String TAB_GROUPCHATLIST_NAME = "groupChatList";
	public static final String TAB_DISCOVER_NAME = "discover";
	public static final String TAB_ACCOUNTE_NAME = "account";
	public static final int TAB_CHATLIST_INDEX = 0;
	public static final int TAB_DOCTORLIST_INDEX = 1;
	public static final int TAB_GROUPCHATLIST_INDEX = 2;
	public static final int TAB_DISCOVER_INDEX = 2;
	public static final int TAB_ACCOUNTE_INDEX = 3;

	private TabHost tabHost;
	private RelativeLayout layout;
	private RelativeLayout tabIndicator_DoctorList;
	private RelativeLayout tabIndicator_ChatList;
	private RelativeLayout tabIndicator_GroupChatList;
	private RelativeLayout tabIndicator_Account;
	private RelativeLayout tabIndicator_Discover;

	private TextView tvTab_DoctorList;
	private TextView tvTab_ChatList;
	private TextView tvTab_GroupChatList;
	private TextView tvTab_Account;
	private TextView tvTab_Discover;
	private ImageView ivTab_DoctorList;
	private ImageView ivTab_ChatList;
	private ImageView ivTab_GroupChatList;
	private ImageView ivTab_Account;
	private ImageView ivTab_Discover;
	private TextView tvUnreadNum;
	private DoctorListFragment doctorFragment;
	private ChatListFragment chatListFragment;
	private AccountFragment accountFragment;
	private DiscoverItemsFragment discoverFragment;
	private int initvalue;

	private NotificationManager manager;

	private NewMessageBroadcastReceiver newMessageReceiver;
	NetworkReceiver receiver;

	Intent chatServer;

	boolean isExit;

	public boolean isConflict = false;

	private String accountNo;

	private SharedPreferences sharedata;

	private ImageView newIV;

	private MsgReceiver forumReceiver;
	private int allRecorders; // 信鸽通知记录数
	private NotificationService notificationService;
	private MyConnectionListener connectionListener;

	private PackageManager mPm;// 包管理器

	private PackageInfo mPi;// 包信息

	FinalHttp mFinalHttp;

	private boolean isUpdateShowed;

	private boolean isIgnore = false;

	private String pageUrl = "";
	private String pushType = "";

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				// 取消通知栏提示
				manager.cancel(0);
				break;
			case 4:
				Log.i("启动消息监听", "成功");
				break;
			case 5:
				Log.i("启动消息监听", "失败");
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_index);

			findTabView();

			mFinalHttp = new FinalHttp();

			FragmentManager fragmentManager = getSupportFragmentManager();
			tabHost.setOnTabChangedListener(new MyOnTabChangeListener(
					fragmentManager));
			tabHost.setCurrentTabByTag(TAB_DISCOVER_NAME);
			tabHost.setup();
			initTab();

			if(getIntent().getBooleanExtra("fromLoading", false)){
				EMChatManager.getInstance().resetAllUnreadMsgCount();
			}
			
			int unreadMsgCountTotal = EMChatManager.getInstance()
					.getUnreadMsgsCount();
			if(unreadMsgCountTotal>0){
				tvUnreadNum.setVisibility(View.VISIBLE);
				tvUnreadNum.setText(unreadMsgCountTotal+"");
			}
			if (getIntent().getBooleanExtra("fromRegister", false)) {
				sendNotification();
			} else if (!getIntent().getBooleanExtra("fromSplash", false)&&unreadMsgCountTotal>0)
				sendOfflineNotification(unreadMsgCountTotal);

			newMessageReceiver = new NewMessageBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter(EMChatManager
					.getInstance().getNewMessageBroadcastAction());
			intentFilter.setPriority(3);
			registerReceiver(newMessageReceiver, intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		isConflictDialogShow = false;
		if (getIntent().getBooleanExtra("conflict", false)
				&& !isConflictDialogShow) {
			showConflictDialog();
		}

		notificationService = NotificationService.getInstance(this);

		EMChatManager.getInstance().addConnectionListener(
				connectionListener = new MyConnectionListener());

		sharedata = this
				.getSharedPreferences("data", MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");

		// 信鸽推送调试模式
		XGPushConfig.enableDebug(this, true);

		XGPushManager.registerPush(getApplicationContext(), accountNo);
		forumReceiver = new MsgReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.qq.xgdemo.activity.UPDATE_LISTVIEW");
		registerReceiver(forumReceiver, mFilter, "com.brirovik.patient.activity.permission.PUSH_MESSAGE", null);
		
		String token = XGPushConfig.getToken(getApplicationContext());
		
		String devicetoken = sharedata.getString("devicetoken", "");
		if(!TextUtils.equals(token, devicetoken)){
			new AddDeviceThread().start();
		}
		
		
		sharedata.edit().putBoolean("isAppFirstComming", true).commit();
		
		sharedata.edit().putBoolean("isAppFirst", true).commit();
		
		boolean needShowNewTv = sharedata.getBoolean("needShowNewTv", true);
		if(needShowNewTv){
			showNewTv();
		}
		
		//检查版本
		checkVersion();
		
		boolean needUploadInformation = sharedata.getBoolean("needUploadInformation", true);
		if(needUploadInformation){
			uploadInformation();
		}
		
		String path = Environment.getExternalStorageDirectory()+"/brirovik/account/icon/nj-shm.png";
		deleteIcon(path);
		String path2 = Environment.getExternalStorageDirectory()+"/brirovik/account/icon/renxinteam.png";
		deleteIcon(path2);
	}

	private void deleteIcon(String path) {
		File iconFile = new File(path);
		if(iconFile.isFile()&&iconFile.exists()){
			iconFile.delete();
			Log.e("删除头像", "删除头像");
		}
	}

	private void uploadInformation() {
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			String profileString = sharedata.getString("profilestring"+accountNo, "");

			if (!TextUtils.isEmpty(profileString)) {
				
				Gson g = new Gson();
				
				Patient patient = g.fromJson(profileString, Patient.class);
				
				String iconFilePath;
				if(!TextUtils.isEmpty(patient.getPic())){
					iconFilePath = patient.getPic();
				}else{
					iconFilePath = sharedata.getString("patientIcon", "");
				}
				
				
				try {
					AjaxParams params = new AjaxParams();
					params.put("patientAccountNo", accountNo);
					params.put("fullName",  patient.getFullName());
					params.put("sex", patient.getSex());
					params.put("marriage", patient.getMarriage());
					params.put("birthday", patient.getBirthday());
					params.put("mobile", patient.getMobile());
					params.put("pic", iconFilePath);
					params.put("cityId", "0");
					params.put("cityName", patient.getCityName());
					Log.e("请求", "updatePatientInfo");
					FinalHttp mFinal = new FinalHttp();
					mFinal.post("https://im.patient-app.example/gateway/updatePatientInfo.action", params,
							new AjaxCallBack<String>() {
								@Override
								public void onFailure(Throwable t, int errorNo,
										String strMsg) {
									sharedata.edit().putBoolean("needUploadInformation", true).commit();
									super.onFailure(t, errorNo, strMsg);
								}

								@Override
								public void onSuccess(String t) {
									Log.e("上传返回值", t);
									sharedata.edit().putBoolean("needUploadInformation", false).commit();
								}

								@Override
								public void onLoading(long count, long current) {
									super.onLoading(count, current);
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
					sharedata.edit().putBoolean("needUploadInformation", true).commit();
				}
			}

		}
	}

	private void checkVersion() {
		mPm = this.getPackageManager();
		try {
			mPi = mPm.getPackageInfo(this.getPackageName(), 0);
			int versionCode = mPi.versionCode;
			String installedVersion = mPi.versionName.replace(".", "");
			
			if (installedVersion.length()<3) {
				installedVersion += "0";
			}
			
			final int versionNameCode = Integer.parseInt(installedVersion);

			mFinalHttp.get("https://download.patient-app.example/download/patient/update.xml", new AjaxCallBack<String>() {

				@Override
				public void onSuccess(String s) {
					try {
						Log.d("MainActivity", s);
						UpdateVersionBean bean = null;
						// 解析版本信息
						ByteArrayInputStream bais = new ByteArrayInputStream(
								s.getBytes());
						XmlPullParser parser = Xml.newPullParser();
						parser.setInput(bais, "utf-8");
						int eventType = parser.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) {
							switch (eventType) {
							case XmlPullParser.START_DOCUMENT:
								break;
							case XmlPullParser.START_TAG:
								String name = parser.getName();
								if (name.equals("info")) {
									bean = new UpdateVersionBean();
								} else if (name.equals("version")) {
									parser.next();
									String versionName = parser.getText().replace(".", "");
									if (versionName.length()<3) {
										versionName += "0";
									}
									bean.setVersionStr(parser.getText());
									bean.setVersion(Integer.parseInt(versionName));
								} else if (name.equals("url")) {
									parser.next();
									bean.setUrl(parser.getText());
								} else if (name.equals("description")) {
									parser.next();
									bean.setDescription(parser.getText());
								}
								break;
							case XmlPullParser.END_TAG:

								break;
							}
							eventType = parser.next();
						}

						Log.e("MainActivity", "bean.getVersion():" + bean.getVersion());
						Log.e("MainActivity", "versionNameCode:" + versionNameCode);

						int version = bean.getVersion();
						Log.e("version", version+"");
						Log.e("versionNameCode", versionNameCode+"");
						if (bean != null&&!sharedata.getString("ignoreVersion", "").equals(bean.getVersionStr())) {
							if (bean.getVersion() > versionNameCode) {
								// 提示更新版本
								updateVersion(bean);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					super.onSuccess(s);
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					Toast.makeText(IndexActivity.this, "网络异常",
							Toast.LENGTH_SHORT).show();
					super.onFailure(t, errorNo, strMsg);
				}
			});

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			
		}
	}
	
	private void updateVersion(final UpdateVersionBean bean) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View view = View.inflate(this, R.layout.dialog_update, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.show();

		TextView newVersionCodeTV = (TextView) view.findViewById(R.id.tv_main_newVersionCode);

		newVersionCodeTV.setText("最新版本:"+bean.getVersionStr());
		
		TextView newVersionContentTV = (TextView) view.findViewById(R.id.tv_main_newVersionContent);
		newVersionContentTV.setText(bean.getDescription().replace(" ", "\n"));
		
		view.findViewById(R.id.cb_main_isIgnore).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isIgnore = !isIgnore;
			}
		});
		
		view.findViewById(R.id.btn_main_update).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startService(new Intent(IndexActivity.this,
								UpdateVersionService.class).putExtra(
								"url", bean.getUrl()));
						dialog.dismiss();
					}
				});

		view.findViewById(R.id.btn_main_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(isIgnore){
							sharedata.edit().putString("ignoreVersion", bean.getVersionStr()).commit();
						}
						dialog.dismiss();
					}
				});
	}

	private void initView() {
		try {
			FragmentManager fragmentManager = getSupportFragmentManager();
			ChatListFragment chatListFragment = (ChatListFragment) fragmentManager
					.findFragmentByTag(TAB_CHATLIST_NAME);
			DoctorListFragment doctorFragment = (DoctorListFragment) fragmentManager
					.findFragmentByTag(TAB_PATIENTLIST_NAME);
			AccountFragment accountFragment = (AccountFragment) fragmentManager
					.findFragmentByTag(TAB_ACCOUNTE_NAME);
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();

			DetachesFragment(fragmentTransaction, chatListFragment, null,
					doctorFragment, accountFragment);
			if (initvalue == TAB_CHATLIST_INDEX) {
				setTabChatList(fragmentTransaction, chatListFragment);
			} else if (initvalue == TAB_DOCTORLIST_INDEX) {
				setTabDoctorList(fragmentTransaction, doctorFragment);
			} else if (initvalue == TAB_GROUPCHATLIST_INDEX) {
				// 该位置不切换页面
			} else if (initvalue == TAB_ACCOUNTE_INDEX) {
				setTabAccount(fragmentTransaction, accountFragment);
			}
			fragmentTransaction.commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTabDoctorList(FragmentTransaction fragmentTransaction,
			DoctorListFragment fragment) {
		if (fragment == null) {
			fragmentTransaction.add(R.id.realtabcontent,
					new DoctorListFragment(), TAB_PATIENTLIST_NAME);
		} else {
			fragmentTransaction.attach(fragment);
		}
		changeTextColor(TAB_DOCTORLIST_INDEX);
	}

	public void setTabChatList(FragmentTransaction fragmentTransaction,
			ChatListFragment fragment) {
		if (fragment == null) {
			fragmentTransaction.add(R.id.realtabcontent,
					new ChatListFragment(), TAB_CHATLIST_NAME);
		} else {
			fragmentTransaction.attach(fragment);
		}
		changeTextColor(TAB_CHATLIST_INDEX);
	}

	public void setTabDiscover(FragmentTransaction fragmentTransaction,
			DiscoverItemsFragment fragment) {
		if (fragment == null) {
			fragmentTransaction.add(R.id.realtabcontent,
					new DiscoverItemsFragment(), TAB_DISCOVER_NAME);
		} else {
			fragmentTransaction.attach(fragment);
		}
		changeTextColor(TAB_DISCOVER_INDEX);
	}

	public void setTabAccount(FragmentTransaction fragmentTransaction,
			AccountFragment fragment) {
		if (fragment == null) {
			fragmentTransaction.add(R.id.realtabcontent, new AccountFragment(),
					TAB_ACCOUNTE_NAME);
		} else {
			fragmentTransaction.attach(fragment);
		}
		changeTextColor(TAB_ACCOUNTE_INDEX);
	}

	private void DetachesFragment(FragmentTransaction fragmentTransaction,
			ChatListFragment chatListFragment,
			DiscoverItemsFragment discoverFragment,
			DoctorListFragment doctorFragment, AccountFragment accountFragment) {
		if (chatListFragment != null) {
			fragmentTransaction.detach(chatListFragment);
		}
		if (doctorFragment != null) {
			fragmentTransaction.detach(doctorFragment);
		}
		if (discoverFragment != null) {
			fragmentTransaction.detach(discoverFragment);
		}
		if (accountFragment != null) {
			fragmentTransaction.detach(accountFragment);
		}
	}

	public void changeTextColor(int index) {
		ivTab_ChatList.setBackgroundResource(R.drawable.chat_icon);
		tvTab_ChatList.setTextColor(getResources().getColor(R.color.gray2));

		ivTab_DoctorList.setBackgroundResource(R.drawable.doctor_icon);
		tvTab_DoctorList.setTextColor(getResources().getColor(R.color.gray2));

		ivTab_Discover.setBackgroundResource(R.drawable.discover_icon);
		tvTab_Discover.setTextColor(getResources().getColor(R.color.gray2));

		ivTab_Account.setBackgroundResource(R.drawable.account_icon);
		tvTab_Account.setTextColor(getResources().getColor(R.color.gray2));

		switch (index) {
		case TAB_CHATLIST_INDEX:
			ivTab_ChatList.setBackgroundResource(R.drawable.chat_icon_blue);
			tvTab_ChatList.setTextColor(getResources().getColor(
					R.color.tab_text_green));
			break;
		case TAB_DOCTORLIST_INDEX:
			ivTab_DoctorList.setBackgroundResource(R.drawable.doctor_icon_blue);
			tvTab_DoctorList.setTextColor(getResources().getColor(
					R.color.tab_text_green));
			break;
		case TAB_DISCOVER_INDEX:
			ivTab_Discover.setBackgroundResource(R.drawable.discover_icon_blue);
			tvTab_Discover.setTextColor(getResources().getColor(
					R.color.tab_text_green));
			break;
		case TAB_ACCOUNTE_INDEX:
			ivTab_Account.setBackgroundResource(R.drawable.account_icon_blue);
			tvTab_Account.setTextColor(getResources().getColor(
					R.color.tab_text_green));
			break;
		}
	}

	public void findTabView() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		layout = (RelativeLayout) tabHost.getChildAt(0);
		TabWidget tabWidget = (TabWidget) layout.getChildAt(1);
		tabIndicator_ChatList = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.view_tab_indicator, tabWidget, false);
		tvTab_ChatList = (TextView) tabIndicator_ChatList
				.findViewById(R.id.title);
		ivTab_ChatList = (ImageView) tabIndicator_ChatList
				.findViewById(R.id.icon);
		tvUnreadNum = (TextView) tabIndicator_ChatList
				.findViewById(R.id.unread_msg_number);
		ivTab_ChatList.setBackgroundResource(R.drawable.chat_icon);
		tvTab_ChatList.setText(R.string.menu_ChatList);
		tvTab_ChatList.setTextColor(getResources().getColor(R.color.gray2));

		tabIndicator_DoctorList = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.view_tab_indicator, tabWidget, false);
		tvTab_DoctorList = (TextView) tabIndicator_DoctorList
				.findViewById(R.id.title);
		ivTab_DoctorList = (ImageView) tabIndicator_DoctorList
				.findViewById(R.id.icon);
		ivTab_DoctorList.setBackgroundResource(R.drawable.doctor_icon);
		tvTab_DoctorList.setText(R.string.menu_DoctorList);
		tvTab_DoctorList.setTextColor(getResources().getColor(R.color.gray2));

		tabIndicator_Discover = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.view_tab_indicator_discover, tabWidget, false);
		tvTab_Discover = (TextView) tabIndicator_Discover
				.findViewById(R.id.title);
		ivTab_Discover = (ImageView) tabIndicator_Discover
				.findViewById(R.id.icon);
		newIV = (ImageView) tabIndicator_Discover.findViewById(R.id.unread_iv);
		ivTab_Discover.setBackgroundResource(R.drawable.discover_icon);
		tvTab_Discover.setText(R.string.menu_Discover);
		tvTab_Discover.setTextColor(getResources().getColor(R.color.gray2));

		tabIndicator_Account = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.view_tab_indicator, tabWidget, false);
		tvTab_Account = (TextView) tabIndicator_Account
				.findViewById(R.id.title);
		ivTab_Account = (ImageView) tabIndicator_Account
				.findViewById(R.id.icon);
		ivTab_Account.setBackgroundResource(R.drawable.account_icon);
		tvTab_Account.setText(R.string.menu_Account);
		tvTab_Account.setTextColor(getResources().getColor(R.color.gray2));
	}

	public void initTab() {
		// 添加标签
		TabHost.TabSpec tSpec_ChatList = tabHost.newTabSpec(TAB_CHATLIST_NAME);
		tSpec_ChatList.setIndicator(tabIndicator_ChatList);
		tSpec_ChatList.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpec_ChatList);

		TabHost.TabSpec tSpec_DoctorList = tabHost.newTabSpec(TAB_PATIENTLIST_NAME);
		tSpec_DoctorList.setIndicator(tabIndicator_DoctorList);
		tSpec_DoctorList.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpec_DoctorList);

		TabHost.TabSpec tSpec_Discover = tabHost.newTabSpec(TAB_DISCOVER_NAME);
		tSpec_Discover.setIndicator(tabIndicator_Discover);
		tSpec_Discover.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpec_Discover);

		TabHost.TabSpec tSpec_Account = tabHost.newTabSpec(TAB_ACCOUNTE_NAME);
		tSpec_Account.setIndicator(tabIndicator_Account);
		tSpec_Account.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpec_Account);
	}

	class MyOnTabChangeListener implements TabHost.OnTabChangeListener {

		private FragmentManager fragmentManager;

		public MyOnTabChangeListener(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public MyOnTabChangeListener() {

		}

		@Override
		public void onTabChanged(String tabId) {
			doctorFragment = (DoctorListFragment) fragmentManager
					.findFragmentByTag(TAB_PATIENTLIST_NAME);
			chatListFragment = (ChatListFragment) fragmentManager
					.findFragmentByTag(TAB_CHATLIST_NAME);
			discoverFragment = (DiscoverItemsFragment) fragmentManager
					.findFragmentByTag(TAB_DISCOVER_NAME);
			accountFragment = (AccountFragment) fragmentManager
					.findFragmentByTag(TAB_ACCOUNTE_NAME);
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			DetachesFragment(fragmentTransaction, chatListFragment,
					discoverFragment, doctorFragment, accountFragment);
			if (tabId.equalsIgnoreCase(TAB_CHATLIST_NAME)) {
				setTabChatList(fragmentTransaction, chatListFragment);
				updateUnread();
			} else if (tabId.equalsIgnoreCase(TAB_DISCOVER_NAME)) {
				setTabDiscover(fragmentTransaction, discoverFragment);
			} else if (tabId.equalsIgnoreCase(TAB_PATIENTLIST_NAME)) {
				setTabDoctorList(fragmentTransaction, doctorFragment);
			} else if (tabId.equalsIgnoreCase(TAB_ACCOUNTE_NAME)) {
				setTabAccount(fragmentTransaction, accountFragment);
			}
			fragmentTransaction.commit();
		}
	}

	@Override
	protected void onResume() {

		if (!isConflict) {
			updateUnread();
			EMChatManager.getInstance().activityResumed();
		}

		allRecorders = notificationService.getCount();
		Log.e("IndexActivity", "onResume调用");

		if (!isUpdateShowed) {
			isUpdateShowed = true;
		}

		super.onResume();
	}

	@Override
	protected void onStart() {

		UmengUpdateAgent.update(getApplicationContext());

		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		Log.e("IndexActivity", "onNewIntent调用");

		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(9527);

		if (intent.getBooleanExtra("exit", false)) {
			finish();
			Intent loginIntent = new Intent();
			loginIntent.setClass(this, LoginActivity.class);
			startActivity(loginIntent);
		} else if (intent.getBooleanExtra("conflict", false)
				&& !isConflictDialogShow) {
			showConflictDialog();
		} else if (intent.getBooleanExtra("paySuccess", false)) {
			Log.e("IndexActivity", "paySuccess==true");
			Intent payIntent = new Intent();
			String orderType = intent.getStringExtra("orderType");
			Log.e("IndexActivity", "orderType==" + orderType);
			if (orderType != null) {
				if (orderType.equals("guahao")) {
					payIntent.setClass(this, AppointListActivity.class);
					startActivity(payIntent);
				} else if (orderType.equals("activity")) {
					payIntent.setClass(this,
							SalesCouponOrderListActivity.class);
					startActivity(payIntent);
				}
			}
		} else if (intent.getSerializableExtra("tag.tpush.NOTIFIC") != null) {
			Log.e("IndexActivity", "从信鸽推送进入");
			NotificationService.getInstance(getApplicationContext()).deleteAll();
			Intent pushIntent = new Intent();
			if (!TextUtils.isEmpty(pushType)) {
				Log.e("pageUrl", pageUrl+"");
				Log.e("pushType", pushType+"");
				if(TextUtils.equals(pushType, "activity")){
					pushIntent.setClass(this, SalesCouponListActivity.class);
				}else if(TextUtils.equals(pushType, "product")){
					String mUrl = "https://im.patient-app.example/emall.action?patientAccountNo="+accountNo+"&partner=APP";
					pushIntent.putExtra("pageUrl", mUrl);
					pushIntent.setClass(this, WebViewActivity.class);
				}else if(TextUtils.equals(pushType, "article")){
					pushIntent.putExtra("pageUrl", pageUrl);
					pushIntent.setClass(this, WebViewActivity.class);
				}else if(TextUtils.equals(pushType, "topic")){
					pushIntent.setClass(this, ForumMessageActivity.class);
				}
				pageUrl = "";
				pushType = "";
			}
			if (pushIntent.getComponent() != null) {
				startActivity(pushIntent);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
		} else {
			isExit = false;
			moveTaskToBack(true);
		}
	}

	private void initService() {
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(newMessageReceiver);
		unregisterReceiver(forumReceiver);
		EMChatManager.getInstance().removeConnectionListener(connectionListener);
		if (chatServer != null) {
			stopService(chatServer);
		}

		super.onDestroy();
	}

	/**
	 * 判断某个服务是否正在运行
	 * 
	 * @param mContext
	 * @param className
	 *            某个服务的全路径类名
	 * @return true代表正在运行，false代表服务没有正在运行
	 */
	public static boolean isServiceRunning(Context mContext, String className) {

		boolean isRunning = false;

		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(100);

		if (!(serviceList.size() > 0)) {
			return false;
		}

		for (int i = 0; i < serviceList.size(); i++) {

			String serviceName = serviceList.get(i).service.getClassName();

			if (serviceName.equals(className)) {
				isRunning = true;
				break;
			}
		}

		return isRunning;
	}

	private AlertDialog.Builder conflictBuilder;
	private boolean isConflictDialogShow;

	// 账号在另一个设备上登录，关闭信鸽通道并显示提示dialog
	private void showConflictDialog() {
		isConflictDialogShow = true;
		MyApplication.getInstance().logout(null);
		XGPushManager.unregisterPush(getApplicationContext());
		String title = getResources().getString(R.string.Logoff_notification);
		if (!IndexActivity.this.isFinishing()) {
			try {
				if (conflictBuilder == null)
					conflictBuilder = new AlertDialog.Builder(
							IndexActivity.this);
				conflictBuilder.setTitle(title);
				conflictBuilder.setMessage(R.string.connect_conflict);
				conflictBuilder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								conflictBuilder = null;
								finish();
								startActivity(new Intent(IndexActivity.this,
										LoginActivity.class));
							}
						});
				conflictBuilder.setCancelable(false);
				conflictBuilder.create().show();
				isConflict = true;
			} catch (Exception e) {
				EMLog.e("TAG", "---------color conflictBuilder error"
						+ e.getMessage());
			}
		}
	}

	private class MyConnectionListener implements EMConnectionListener {

		@Override
		public void onConnected() {
			IndexActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (chatListFragment != null) {
						chatListFragment.hideError();
					}
				}
			});

		}

		@Override
		public void onDisconnected(final int error) {
			IndexActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (error == -1023) {
						// 帐号已被移除，不做处理
					} else if (error == -1014) {
						// 显示帐号在其他设备登陆dialog
						showConflictDialog();
					} else {
						if (chatListFragment != null) {
							chatListFragment.showError();
						}
					}

				}
			});
		}
	}

	/**
	 * 注册后发送欢迎通知
	 */
	private void sendNotification() {
		String text = "仁心医生:欢迎您开启仁心医生，期待我们能为您及家人带来专业的医疗服务。有任何健康问题，请随时咨询，仁心医生会即时回复，其它我们邀请的三甲医院知名专家会在看到后回复。所有咨询均免费提供，请放心使用。";
		
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher,
				text, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, ChatActivity.class);
		PendingIntent resultIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(text).setContentText(text).setContentIntent(resultIntent).build();
		notification.defaults = Notification.DEFAULT_ALL;
		manager.notify(0, notification);
		handler.sendEmptyMessageDelayed(3, 1500);
	}

	/**
	 * 发送离线消息条数通知
	 */
	private void sendOfflineNotification(int unreadCount) {
		String text = "收到离线消息"+unreadCount+"条";
		
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher,
				text, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, ChatActivity.class);
		PendingIntent resultIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(text).setContentText(text).setContentIntent(resultIntent).build();
		notification.defaults = Notification.DEFAULT_ALL;
		manager.notify(0, notification);
		handler.sendEmptyMessageDelayed(3, 1500);
	}

	public void cancelNewTv() {
		newIV.setVisibility(View.GONE);
	}

	public void showNewTv() {
		newIV.setVisibility(View.VISIBLE);
	}

	private class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				Log.e("IndexActivity", "检查IMChatService是否正常工作");
				initService();
			}

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				ConnectivityManager connectMgr = (ConnectivityManager) IndexActivity.this
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo mobNetInfo = connectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiNetInfo = connectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (!mobNetInfo.isConnected() && !wifiNetInfo.isConnected()) {
					Log.i("network status", "unconnect");
					if (chatServer != null) {
						stopService(chatServer);
					}
				} else {
					initService();
				}
			}

			if ("xmpp.login.success".equals(action)) {
				// 判断登录成功后重新初始化消息监听
				initService();
				Log.e("xmpp login broadcast===",
						"xmpp重新登陆成功，重新初始化消息监听");
			}
		}
	}

	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUnread();
		}
	}

	public void updateUnread() {
		int unreadMsgCountTotal = EMChatManager.getInstance()
				.getUnreadMsgsCount();
		if (unreadMsgCountTotal > 0) {
			tvUnreadNum.setVisibility(View.VISIBLE);
			tvUnreadNum.setText(unreadMsgCountTotal + "");
		} else {
			tvUnreadNum.setVisibility(View.INVISIBLE);
		}
	}

	public class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.e("IndexActivity", "收到信鸽广播");
			allRecorders = notificationService.getCount();
			pageUrl = intent.getStringExtra("pageUrl");
			pushType = intent.getStringExtra("pushType");
			Intent unreadIntent = new Intent();
			unreadIntent.setAction("action.unRead");
			unreadIntent.putExtra("pushType", pushType);
			sendBroadcast(unreadIntent);
			if (allRecorders > 0) {
				if(TextUtils.equals("topic", pushType)){
					newIV.setVisibility(View.VISIBLE);
					if(discoverFragment!=null){
						discoverFragment.isAdded();
					}
				}
			} 
		}

	}

	private class AddDeviceThread extends Thread{
		@Override
		public void run() {
			
			final String token = XGPushConfig.getToken(getApplicationContext());

			String username = accountNo;
			
			HttpPost httpPost = new HttpPost("https://im.patient-app.example/gateway/addDevice.action");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("roleType", "xingge"));
			params.add(new BasicNameValuePair("fromAccountType", "patient"));
			params.add(new BasicNameValuePair("deviceType", "android"));
			params.add(new BasicNameValuePair("fromAccountNo", username));
			Log.e("fromAccountNo", username);
			params.add(new BasicNameValuePair("deviceToken", token));
			Log.e("deviceToken", "" + token);
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				// 获取输入流
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				String str = br.readLine();
				if (str != null) {
					Log.e("收到添加设备号返回值", str);
					sharedata.edit().putString("devicetoken", token).commit();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
		
	}
	
}
