// Stand-in for Umeng's UMSocialService: holds what is to be shared and posts it to a platform.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;

public interface UMSocialService {

	void setShareContent(String content);

	void setShareMedia(UMImage media);

	void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener);
}
