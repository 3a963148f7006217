// Stand-in for the XG push demo's NotificationService: the count of push notifications kept (none arrive here).
package com.qq.xgdemo.common;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationService {

	private final SharedPreferences prefs;

	private NotificationService(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("xg_notifications", Context.MODE_PRIVATE);
	}

	public static NotificationService getInstance(Context context) {
		return new NotificationService(context);
	}

	public int getCount() {
		return prefs.getInt("count", 0);
	}

	public void deleteAll() {
		prefs.edit().putInt("count", 0).commit();
	}
}
