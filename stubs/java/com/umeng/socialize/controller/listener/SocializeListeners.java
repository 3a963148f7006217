// Stand-in for Umeng's SocializeListeners: the share listener.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

	public interface SnsPostListener {

		void onStart();

		/** code is StatusCode.ST_CODE_SUCCESSED (200) when shared. */
		void onComplete(SHARE_MEDIA platform, int code, SocializeEntity entity);
	}
}
