/*
 * Shows a tip's title, cover image, content, author and date, with back and share actions.
 * onCreate sets fixed text scales on the custom text views and obtains a social-share controller
 * keyed by the package name. Share opens a custom board anchored to the bottom of the window.
 */
package com.brirovik.patient.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.brirovik.patient.activity.R;
import com.brirovik.view.CustomShareBoard;
import com.brirovik.view.MyTextView;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import net.tsz.afinal.annotation.view.ViewInject;

public class TipDetailActivity extends BaseActivity {
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;

	@ViewInject(id = R.id.title_tv)
	private MyTextView titleTV;

	@ViewInject(id = R.id.image)
	private ImageView coverIV;

	@ViewInject(id = R.id.content)
	private MyTextView contentTV;

	@ViewInject(id = R.id.author)
	private MyTextView authorTV;

	@ViewInject(id = R.id.date)
	private MyTextView dateTV;

	@ViewInject(click = "click", id = R.id.share_iv)
	private ImageView shareIV;

	@ViewInject(click = "click", id = R.id.collect_iv)
	private ImageView collectIV;

	private Context context;
	private SharedPreferences sharedata;
	private String accountNo;

	private UMSocialService mController;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tip_details);

		// Content and date get scale 24, author and title 18.
		contentTV.setTextScale(24);
		authorTV.setTextScale(18);
		titleTV.setTextScale(18);
		dateTV.setTextScale(24);

		context = this;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);

		// Controller descriptor is the app's activity package name.
		mController = UMServiceFactory.getUMSocialService("com.brirovik.patient.activity");
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.share_iv:
			// The board is shown at the bottom edge of the decor view with zero x and y offsets.
			CustomShareBoard shareBoard = new CustomShareBoard(
					this);
			shareBoard.showAtLocation(getWindow().getDecorView(),
					Gravity.BOTTOM, 0, 0);// 设置layout在PopupWindow中显示的位置

			break;
		}
	}

}
