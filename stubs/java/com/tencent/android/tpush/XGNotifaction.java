// Stand-in for Tencent XG push's XGNotifaction: a push notification (none is delivered here).
package com.tencent.android.tpush;

import android.util.Log;

public class XGNotifaction {

	private String title;
	private String content;
	private String customContent;
	private int notifyId;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCustomContent() {
		return customContent;
	}

	public void setNotifyId(int notifyId) {
		this.notifyId = notifyId;
	}

	public void doNotify() {
		// Only logs, where the XG SDK shows the notification.
		Log.i("XGPush", "notify " + notifyId + ": " + title);
	}
}
