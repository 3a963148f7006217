// Stand-in for Umeng's UMServiceFactory: no WeChat, QQ or Weibo app here, so a share opens nothing and
// completes with a code that is not 200 (not shared).
package com.umeng.socialize.controller;

import android.content.Context;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(final String descriptor) {
		return new UMSocialService() {
			private String content;
			private UMImage media;

			@Override
			public void setShareContent(String content) {
				this.content = content;
			}

			@Override
			public void setShareMedia(UMImage media) {
				this.media = media;
			}

			@Override
			public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
				Log.i("UMSocialService", "share to " + platform + " not sent: " + content + " " + media);
				if (listener != null) {
					// Both callbacks run at once on the caller's thread, before postShare returns;
					// Umeng calls onComplete only after the platform answers.
					listener.onStart();
					listener.onComplete(platform, StatusCode.ST_CODE_NOT_INSTALLED, new SocializeEntity(descriptor));
				}
			}
		};
	}
}
