// Stand-in for the Alipay SDK's PayTask: no Alipay app here, so a payment answers "not paid" (6001) unless a test sets otherwise.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {

	private static volatile String nextResultStatus;

	private final Activity activity;

	public PayTask(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Answers in Alipay's result form: resultStatus={...};memo={...};result={...}.
	 * 9000 paid, 8000 being processed, 6001 cancelled by the user.
	 */
	public String pay(String payInfo, boolean isShowPayLoading) {
		String status = nextResultStatus;
		nextResultStatus = null;
		Log.i("PayTask", "pay from " + activity.getClass().getSimpleName() + ": " + payInfo);
		if (status == null) {
			return "resultStatus={6001};memo={用户中途取消};result={}";
		}
		String result = "9000".equals(status) ? payInfo + "&success=\"true\"" : "";
		return "resultStatus={" + status + "};memo={};result={" + result + "}";
	}

	/** For tests only: the status that the next pay() answers with (e.g. "9000"). */
	public static void setNextResultStatus(String status) {
		nextResultStatus = status;
	}
}
