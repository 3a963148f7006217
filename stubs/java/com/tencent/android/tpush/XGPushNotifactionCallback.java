// Stand-in for Tencent XG push's XGPushNotifactionCallback: told of a push notification before it is shown.
package com.tencent.android.tpush;

public interface XGPushNotifactionCallback {

	void handleNotify(XGNotifaction notifaction);
}
