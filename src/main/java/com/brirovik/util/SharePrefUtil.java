/*
 * The first constructor call with non-null preferences sets the shared static field; later calls
 * keep it, and getInstance returns null until then.
 */
package com.brirovik.util;

import android.content.SharedPreferences;

public class SharePrefUtil {

	public static SharedPreferences preferences = null;

	public SharePrefUtil(SharedPreferences preferences) {
		if (SharePrefUtil.preferences == null) {
			SharePrefUtil.preferences = preferences;
		}
	}

	public static SharedPreferences getInstance() {
		return preferences;
	}

}
