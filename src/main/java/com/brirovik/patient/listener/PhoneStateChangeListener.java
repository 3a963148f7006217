/*
 * Logs every mobile data connection state change at error level, turning the TelephonyManager
 * state code into its constant's name.
 */
package com.brirovik.patient.listener;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneStateChangeListener extends PhoneStateListener {
	@Override
	public void onDataConnectionStateChanged(int state) {
		super.onDataConnectionStateChanged(state);

		Log.e("PhoneStateChangeListener", "Data Connection State = "
				+ getState(state));
	}

	/**
	 * Maps a data state code to a readable label. Any code other than the four handled constants
	 * yields DATA_<UNKNOWN>.
	 */
	private String getState(int state) {
		String desc = "DATA_<UNKNOWN>";

		switch (state) {
		case TelephonyManager.DATA_CONNECTED:
			desc = "DATA_CONNECTED";
			break;

		case TelephonyManager.DATA_CONNECTING:
			desc = "DATA_CONNECTING";
			break;

		case TelephonyManager.DATA_DISCONNECTED:
			desc = "DATA_DISCONNECTED";
			break;

		case TelephonyManager.DATA_SUSPENDED:
			desc = "DATA_SUSPENDED";
			break;
		}

		return desc;
	}
}
