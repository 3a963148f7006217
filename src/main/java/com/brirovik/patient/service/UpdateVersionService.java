/*
 * Unbound service that downloads an APK, named by the start intent's url extra, to external
 * storage through FinalHttp and shows progress in a custom RemoteViews notification.
 * onStartCommand derives the file name and path from the url, builds the notification and starts
 * the download. The callback's onLoading passes progress through mhandler, which redraws the bar,
 * while onSuccess and onFailure rewrite the notification text. Every update reuses
 * NOTIFICATION_ID, so each one replaces the same notification, and the success path attaches an
 * install intent that opens the saved file.
 */
package com.brirovik.patient.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.brirovik.patient.activity.R;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class UpdateVersionService extends Service {

	private int NOTIFICATION_ID = 1;
	private RemoteViews mRemoteViews;
	private Notification mNotification;
	private NotificationManager mNotificationManager;
	/**
	 * Percentage from 0 to 100 computed in onLoading; it is also read when the first notification
	 * text is built.
	 */
	private int currentProgress = 0;
	private FinalHttp mFinalHttp;
	private String versionURL = "https://res.wx.qq.com/open/zh_CN/htmledition/res/dev/download/sdk/Gen_Signature_Android2.apk";
	private String versionName = "Gen_Signature_Android2.apk";
	/**
	 * Defaults only: onStartCommand overwrites the url, name and path before any download starts.
	 */
	private String apkFilePath = Environment.getExternalStorageDirectory()
			.getAbsolutePath()
			+ "/"
			+ versionName;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is driven only through start
		// intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Toast.makeText(this, "升级服务启动", Toast.LENGTH_SHORT).show();

		// A restarted service can receive a null intent, so a null intent and an empty url both
		// end the call before any state changes.
		String url = intent == null ? null : intent.getStringExtra("url");
		if (TextUtils.isEmpty(url)) {
			return super.onStartCommand(intent, flags, startId);
		}
		versionURL = url;
		// The file name is everything after the last slash, so a/b/app.apk gives app.apk. A url
		// with no slash keeps the whole url, because lastIndexOf returns -1 and substring starts
		// at 0.
		versionName = url.substring(url.lastIndexOf("/") + 1);
		apkFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + versionName;

		mFinalHttp = new FinalHttp();
		mNotification = new Notification();
		mNotification.icon = R.drawable.ic_launcher;
		mNotification.tickerText = "开始下载";

		mRemoteViews = new RemoteViews(getPackageName(),
				R.layout.notification);
		mNotification.contentView = mRemoteViews;
		mNotification.contentView.setProgressBar(R.id.pb_loading, 100, 0,
				false);
		mNotification.contentView.setTextViewText(R.id.tv_loading,
				"下载进度：" + currentProgress + "%");

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The download target is on external storage, so the notification is posted and the
		// download started only when storage is mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Toast.makeText(this, "外部存储卡出现异常，请检查!", Toast.LENGTH_SHORT).show();
			return super.onStartCommand(intent, flags, startId);
		}
		// 将下载任务添加到任务栏中
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);

		Log.e("versionURL", versionURL);
		mFinalHttp.download(versionURL, apkFilePath,
				new AjaxCallBack<File>() {

					@Override
					public void onLoading(long count, long current) {
						// Float arithmetic keeps the fraction before scaling: 512 of 2048 bytes
						// gives 25.
						currentProgress = (int) (current * 100.0F / count);
						Log.d("UpdateVersionService", "currentProgress:"
								+ currentProgress);

						// Only multiples of 5 post a message, which caps redraws at about twenty
						// distinct values. The same percentage reached in several chunks still
						// posts each time.
						if (currentProgress % 5 == 0) {
							mhandler.obtainMessage(1, currentProgress)
									.sendToTarget();
						}
						super.onLoading(count, current);
					}

					@Override
					public void onSuccess(File t) {
						mNotification.contentView.setTextViewText(
								R.id.tv_loading, "下载完成");
						mNotificationManager.notify(NOTIFICATION_ID,
								mNotification);

						// 当文件下载完毕，点击通知栏打开文件安装
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						intent.setDataAndType(
								Uri.fromFile(new File(apkFilePath)),
								"application/vnd.android.package-archive");
						PendingIntent contentIntent = PendingIntent
								.getActivity(UpdateVersionService.this, 0,
										intent,
										PendingIntent.FLAG_UPDATE_CURRENT);
						mNotification.contentIntent = contentIntent;

						mNotificationManager.notify(NOTIFICATION_ID,
								mNotification);
						Toast.makeText(UpdateVersionService.this,
								"下载完毕,请查看通知栏", Toast.LENGTH_LONG).show();
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						mNotification.contentView.setTextViewText(
								R.id.tv_loading, "下载失败");
						mNotificationManager.notify(NOTIFICATION_ID,
								mNotification);
						Toast.makeText(UpdateVersionService.this,
								"下载出现异常情况，请重试!", Toast.LENGTH_LONG).show();
						super.onFailure(t, errorNo, strMsg);
					}

				});

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Created while the service is constructed on the main thread, so RemoteViews edits and notify
	 * calls run there. Message what 1 carries the boxed percentage in obj.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int lastProgress = (Integer) msg.obj;
				// At 100 the bar is full and the text prompts installation instead of showing a
				// percentage.
				if (lastProgress == 100) {
					mNotification.contentView.setProgressBar(R.id.pb_loading,
							100, lastProgress, false);
					mNotification.contentView.setTextViewText(R.id.tv_loading,
							"下载完成，点击安装");
				} else {
					mNotification.contentView.setProgressBar(R.id.pb_loading,
							100, lastProgress, false);
					mNotification.contentView.setTextViewText(R.id.tv_loading,
							"下载进度：" + lastProgress + "%");
				}
				mNotificationManager.notify(NOTIFICATION_ID, mNotification);
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

}
