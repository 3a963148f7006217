/*
 * Builds a full-width popup with one button per share platform and a cancel button. A tap posts
 * the title, text and address, plus a picture, to that platform through Umeng's share service.
 * Four parallel arrays describe the platforms: position i gives a button's view id, icon, label
 * and the platform it posts to. Every constructor leads into the five-argument one, which stores
 * the share content in fields that share() reads on a tap. Any tap, cancel included, dismisses the
 * board.
 */
package com.brirovik.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brirovik.model.Doctor;
import com.brirovik.model.SalesCoupon;
import com.brirovik.patient.activity.R;
import com.brirovik.patient.config.Config;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;

/** 分享面板: a bottom sheet of share platforms; a tap shares through Umeng. */
public class CustomShareBoard extends PopupWindow implements View.OnClickListener {
	/**
	 * IDS, ICONS, NAMES and PLATFORMS are read together by index. They must keep the same length
	 * and order, so adding a platform means adding an entry at the same position in all four.
	 */
	private static final int[] IDS = { R.id.wechat, R.id.wechat_circle, R.id.qq, R.id.qzone };
	private static final int[] ICONS = { R.drawable.umeng_socialize_wechat,
			R.drawable.umeng_socialize_wxcircle, R.drawable.umeng_socialize_qq_on,
			R.drawable.umeng_socialize_qzone_on };
	private static final String[] NAMES = { "微信", "朋友圈", "QQ", "QQ空间" };
	private static final SHARE_MEDIA[] PLATFORMS = { SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
			SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE };

	private Activity mActivity;
	private UMSocialService mController = UMServiceFactory.getUMSocialService(Config.DESCRIPTOR);
	private String title, content, url, pic;

	/** Shares the app itself. */
	public CustomShareBoard(Activity activity) {
		// Shares the app's name, a fixed line of text and the site address with no picture, so
		// share() uses the logo drawable.
		this(activity, activity.getString(R.string.app_name),
				"我在用" + activity.getString(R.string.app_name) + "，找医生、问诊、挂号都方便", Config.WEB_URL, null);
	}

	public CustomShareBoard(Activity activity, Doctor doctor, String invitationCode) {
		// The title is the doctor's name and professional title; the text is the hospital and
		// department. The invitation code is appended only when one is given; code "A1" adds
		// "，邀请码：A1".
		this(activity, doctor.getName() + " " + doctor.getProfessional(),
				doctor.getHospitalName() + " " + doctor.getDepartmentName()
						+ (TextUtils.isEmpty(invitationCode) ? "" : "，邀请码：" + invitationCode),
				Config.WEB_URL, imageUrl(doctor.getPic()));
	}

	public CustomShareBoard(Activity activity, SalesCoupon salesCoupon) {
		// The picture comes from the coupon's pic through imageUrl, so an empty path falls back to
		// the logo.
		this(activity, salesCoupon.getName(), salesCoupon.getTitle(), Config.WEB_URL,
				imageUrl(salesCoupon.getPic()));
	}

	/** A web page: its title, text, address and picture (an address, or null). */
	public CustomShareBoard(Activity activity, String title, String content, String url, String pic) {
		super(activity);
		mActivity = activity;
		this.title = title;
		this.content = content;
		this.url = url;
		// An empty picture address becomes null, which share() treats as no picture.
		this.pic = TextUtils.isEmpty(pic) ? null : pic;
		View root = LayoutInflater.from(activity).inflate(R.layout.custom_board, null);
		ViewGroup platforms = (ViewGroup) root.findViewById(R.id.btn_ll);
		for (int i = 0; i < IDS.length; i++) {
			View item = LayoutInflater.from(activity).inflate(R.layout.custom_board_item, platforms, false);
			// Each inflated item takes its platform's id; onClick uses that id to find the item's
			// index.
			item.setId(IDS[i]);
			((ImageView) item.findViewById(R.id.platform_icon)).setImageResource(ICONS[i]);
			((TextView) item.findViewById(R.id.platform_name)).setText(NAMES[i]);
			item.setOnClickListener(this);
			platforms.addView(item);
		}
		root.findViewById(R.id.cancel_btn).setOnClickListener(this);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable, even a transparent one, together with setOutsideTouchable lets a
		// touch outside the board dismiss it.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		// Focusable, so the popup takes key input and the back key closes it.
		setFocusable(true);
	}

	private static String imageUrl(String path) {
		// A relative picture path is joined onto Config.IMAGE_URL; an empty or null path gives
		// null.
		return TextUtils.isEmpty(path) ? null : Config.IMAGE_URL + path;
	}

	@Override
	public void onClick(View v) {
		// The cancel button matches no id here, so it only dismisses. A platform tap starts the
		// share and then dismisses the board at once.
		for (int i = 0; i < IDS.length; i++) {
			if (v.getId() == IDS[i]) {
				share(PLATFORMS[i]);
			}
		}
		dismiss();
	}

	private void share(SHARE_MEDIA platform) {
		// The title, text and address go in as one text, separated by line breaks.
		mController.setShareContent(title + "\n" + content + "\n" + url);
		mController.setShareMedia(pic != null ? new UMImage(mActivity, pic)
				: new UMImage(mActivity, R.drawable.logo_share));
		mController.postShare(mActivity, platform, new SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int code, SocializeEntity entity) {
				// Only the success status code shows the success message; every other code shows
				// the failure one.
				Toast.makeText(mActivity, code == StatusCode.ST_CODE_SUCCESSED ? "分享成功" : "分享失败",
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
