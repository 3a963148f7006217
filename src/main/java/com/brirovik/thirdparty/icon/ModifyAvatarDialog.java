/*
 * Shows a three-button picker for where a new avatar comes from. The gallery and camera buttons
 * call the two abstract hooks a subclass supplies. Only the cancel button dismisses the dialog
 * here, so the hooks decide whether it closes after a choice.
 */
package com.brirovik.thirdparty.icon;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brirovik.patient.activity.R;

/**
 * 选择头像来源的对话框：相册或拍照，由调用者实现具体动作
 */
public abstract class ModifyAvatarDialog extends Dialog implements View.OnClickListener {

	public ModifyAvatarDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gl_modify_avatar_choose_dialog);
		findViewById(R.id.gl_choose_img).setOnClickListener(this);
		findViewById(R.id.gl_choose_phone).setOnClickListener(this);
		findViewById(R.id.gl_choose_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gl_choose_img:
			doGoToImg();
			break;
		case R.id.gl_choose_phone:
			doGoToPhone();
			break;
		case R.id.gl_choose_cancel:
			dismiss();
			break;
		}
	}

	/** 从相册选择 */
	public abstract void doGoToImg();

	/** 拍照 */
	public abstract void doGoToPhone();
}
