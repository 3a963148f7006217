// Stand-in for the UnionPay SDK's PayActivity: no card can be paid here, so it answers pay_result "fail" unless a test sets otherwise.
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PayActivity extends Activity {

	private static volatile String nextPayResult;

	/** For tests only: what the next payment answers ("success", "fail" or "cancel"). */
	public static void setNextPayResult(String payResult) {
		nextPayResult = payResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String result = nextPayResult;
		nextPayResult = null;
		if (result == null) {
			result = "fail";
		}
		Log.i("UPPay", "tn " + getIntent().getStringExtra("tn") + ": " + result);
		// Finishes at once with no screen; UnionPay's PayActivity waits for the user to pay.
		setResult(RESULT_OK, new Intent().putExtra("pay_result", result));
		finish();
	}
}
