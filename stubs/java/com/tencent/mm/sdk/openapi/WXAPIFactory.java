// Stand-in for the WeChat SDK's WXAPIFactory: no WeChat here, so a pay request comes straight back to the
// app's <package>.wxapi.WXPayEntryActivity as "cancelled by the user" (-2) unless a test sets otherwise.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	private static final String EXTRA_TYPE = "_wxapi_command_type";
	private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
	private static final String EXTRA_PREPAY_ID = "_wxapi_payresp_prepayid";

	private static volatile Integer nextPayErrCode;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApi(context, appId);
	}

	/** For tests only: the errCode that the next pay request answers with (0 = paid). */
	public static void setNextPayErrCode(int errCode) {
		nextPayErrCode = errCode;
	}

	private static class WXApi implements IWXAPI {

		private final Context context;
		private String appId;

		WXApi(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			// Only pay requests are answered here; the WeChat SDK also sends other request types,
			// such as messages.
			if (!(req instanceof PayReq)) {
				return false;
			}
			PayReq payReq = (PayReq) req;
			Integer code = nextPayErrCode;
			nextPayErrCode = null;
			Log.i("WXAPI", "sendReq " + payReq + " (app " + appId + ")");
			String pkg = context.getPackageName();
			Intent intent = new Intent();
			intent.setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_TYPE, payReq.getType());
			intent.putExtra(EXTRA_ERR_CODE, code == null ? -2 : code);
			intent.putExtra(EXTRA_PREPAY_ID, payReq.prepayId);
			context.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			// Reads only this stub's own pay extras and never calls onReq; the real SDK parses the
			// intents WeChat sends back.
			if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != PayReq.TYPE) {
				return false;
			}
			PayResp resp = new PayResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
			resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
			handler.onResp(resp);
			return true;
		}
	}
}
