// Stand-in for Tencent XG push's XGPushConfig: the device token is made once per install and kept.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class XGPushConfig {

	public static void enableDebug(Context context, boolean debug) {
		Log.i("XGPush", "debug " + debug);
	}

	public static synchronized String getToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("tpush", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		// Made locally and never null; XG assigns it on registration.
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("token", token).commit();
		}
		return token;
	}
}
