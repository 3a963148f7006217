package com.brirovik.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/** 手机SIM卡信息 */
public class SIMCardInfo {

	private TelephonyManager telephonyManager;

	public SIMCardInfo(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** 本机号码; null when the SIM does not hold it or it may not be read. */
	public String getNativePhoneNumber() {
		try {
			return telephonyManager == null ? null : telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}
}
