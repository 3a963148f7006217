// Stand-in for Umeng's UmengUpdateAgent: no update service here; the app's own update.xml check stays in place.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	public static void update(Context context) {
		Log.i("UmengUpdateAgent", "update check skipped for " + context.getPackageName());
	}
}
