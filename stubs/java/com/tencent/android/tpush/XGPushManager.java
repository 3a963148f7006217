// Stand-in for Tencent XG push's XGPushManager: registration is only noted; no push is delivered here.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public class XGPushManager {

	private static XGPushNotifactionCallback notifactionCallback;

	public static void registerPush(Context context, String account) {
		Log.i("XGPush", "registerPush " + account + ", token " + XGPushConfig.getToken(context));
	}

	public static void unregisterPush(Context context) {
		Log.i("XGPush", "unregisterPush");
	}

	public static void setNotifactionCallback(XGPushNotifactionCallback callback) {
		notifactionCallback = callback;
	}
}
