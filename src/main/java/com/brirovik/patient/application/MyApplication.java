/*
 * Serves as the process-wide Application: onCreate sets up crash reporting, a shared thread pool,
 * the chat SDK helper and a receiver for the SDK's new-message broadcast, and only the main
 * process installs a push-notification callback. A chat broadcast goes to
 * NewMessageBroadcastReceiver, which skips the peer held in currentChatTo; notifyNewMessage then
 * posts notification 11, and the handler cancels it 1.5 seconds later. Static fields and es are
 * set in onCreate, so getInstance, applicationContext and executorSubmit must not be used before
 * it runs. The account and contact accessors all delegate to the static hxSDKHelper.
 */
package com.brirovik.patient.application;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.chatuidemo.domain.User;
import com.easemob.util.EasyUtils;
import com.brirovik.patient.activity.ChatActivity;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushNotifactionCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApplication extends Application {
	/**
	 * Set to this Application in onCreate and null until then.
	 */
	public static Context applicationContext;
	private static MyApplication instance;
	public static String currentUserNick = "";
	/**
	 * Created when the class loads, before onCreate, so it already exists when onInit is called;
	 * being static, all callers share one helper and therefore one contact list and one stored
	 * login.
	 */
	public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();
	private ExecutorService es;
	/**
	 * Peer whose messages raise no notification; onCreate sets it to an empty string, so until a
	 * chat sets it every non-null sender triggers a notification.
	 */
	private String currentChatTo;
	private String relogin;
	NotificationManager notificationManager;
	private Boolean isNotificationOn = false;

	/**
	 * 显示消息的广播接收器
	 */
	private NewMessageBroadcastReceiver newMessageReceiver;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// Crash handling is set up first, so it is already in place while the rest of onCreate
		// runs.
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());

		// 发送以前未发送的崩溃信息
		crashHandler.sendPreviousReportsToServer();

		// A cached pool creates threads on demand and reuses idle ones; executorSubmit relies on
		// this assignment having run.
		es = Executors.newCachedThreadPool();

		setCurrentChatTo("");

		applicationContext = this;
		instance = this;
		newMessageReceiver = new NewMessageBroadcastReceiver();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 初始化环信SDK
		hxSDKHelper.onInit(applicationContext);
		// The filter uses the action string that the chat manager reports, so it is built only
		// after hxSDKHelper.onInit; priority 5 ranks this receiver for ordered broadcasts, where
		// higher values receive first.
		IntentFilter intentFilter = new IntentFilter(EMChatManager
				.getInstance().getNewMessageBroadcastAction());
		intentFilter.setPriority(5);
		registerReceiver(newMessageReceiver, intentFilter);

		// Application.onCreate runs in every process of the app, so the push callback is limited
		// to the process whose name equals the package name.
		if (isMainProcess()) {
			XGPushManager
					.setNotifactionCallback(new XGPushNotifactionCallback() {

						@Override
						public void handleNotify(XGNotifaction notification) {
							Log.e("test", "处理信鸽通知：" + notification);
							// 获取标签、内容、自定义内容
							notification.getTitle();
							notification.getContent();
							notification
									.getCustomContent();
							// A fixed id makes each push notification replace the previous one
							// instead of stacking.
							notification.setNotifyId(9527);
							notification.doNotify();
						}
					});
		}
	}

	@Override
	public void onTerminate() {
		unregisterReceiver(newMessageReceiver);
		super.onTerminate();
	}

	public String getCurrentChatTo() {
		return currentChatTo;
	}

	public void setCurrentChatTo(String currentChatTo) {
		this.currentChatTo = currentChatTo;
	}

	public void setNotificationOn() {
		isNotificationOn = true;
	}

	public void setNotificationOff() {
		isNotificationOn = false;
	}

	public String getRelogin() {
		return relogin;
	}

	public void setRelogin(String relogin) {
		this.relogin = relogin;
	}

	/**
	 * Throws a NullPointerException if called before onCreate sets es; the returned Future is
	 * discarded, so an exception thrown by the runnable is not reported to the caller.
	 */
	public void executorSubmit(Runnable runnable) {
		es.submit(runnable);
	}

	/*
	 * 获取用户获取联系人
	 */
	public Map<String, User> getContactList() {
		return hxSDKHelper.getContactList();
	}

	/*
	 * 设置用户获取联系人
	 */
	public void setContactList(Map<String, User> contactList) {
		hxSDKHelper.setContactList(contactList);
	}

	public String getUserName() {
		return hxSDKHelper.getHXId();
	}

	public String getPassword() {
		return hxSDKHelper.getPassword();
	}

	public void setUserName(String username) {
		hxSDKHelper.setHXId(username);
	}

	public void setPassword(String pwd) {
		hxSDKHelper.setPassword(pwd);
	}

	public void logout(final EMCallBack emCallBack) {
		hxSDKHelper.logout(emCallBack);
	}

	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Notifies only when a sender is present and differs from currentChatTo; for example,
			// with currentChatTo "alice", a message from "alice" stays silent and one from "bob"
			// is shown.
			String from = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");
			Log.e("Application收到广播", "来自" + from);
			// 根据消息id获取消息
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			// 不是当前聊天对象发来的消息才通知
			if (from != null && !from.equals(currentChatTo)) {
				notifyNewMessage(message);
			}
		}
	}

	public final String PREF_USERNAME = "username";

	protected void notifyNewMessage(EMMessage message) {
		// Nothing is posted unless EasyUtils reports the app as running in the foreground.
		if (EasyUtils.isAppRunningForeground(this)) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(getApplicationInfo().icon)
					.setWhen(System.currentTimeMillis()).setAutoCancel(true);
			// 设置通知栏提示文字
			mBuilder.setTicker(hxSDKHelper.myMessageNotifyListener
					.onNewMessageNotify(message));
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("userId", message.getFrom());

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 11 with FLAG_ONE_SHOT lets the pending intent be sent only once; it
			// carries the sender as the userId extra.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					applicationContext, 11, intent,
					PendingIntent.FLAG_ONE_SHOT);

			mBuilder.setContentIntent(pendingIntent);

			Notification notification = mBuilder.getNotification();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// 设置响铃及震动
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			// Using id 11 replaces any earlier message notification; the delayed message with what
			// 1 then removes it after 1500 ms.
			notificationManager.notify(11, notification);
			handler.sendEmptyMessageDelayed(1, 1500);
		}
	}

	/**
	 * Created during construction of the Application, on the thread that builds it, and bound to
	 * that thread's Looper; only what 1 is handled, and it cancels notification 11.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				notificationManager.cancel(11);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Checks both the pid and the process name, so a secondary process of the app, which has a
	 * different name, returns false; if no entry matches, the result is false.
	 */
	public boolean isMainProcess() {
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

}
