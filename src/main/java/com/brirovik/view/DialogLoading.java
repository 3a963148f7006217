/*
 * A dialog with no title and a transparent background whose image runs a frame animation only
 * while the dialog is shown. show() starts the animation after the window appears, and dismiss()
 * stops it before the window goes. Touches outside do not close it; only the back key or code
 * does.
 */
package com.brirovik.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;

import com.brirovik.patient.activity.R;

/** 加载框: the frame_loading animation and "加载中…" while a request runs. */
public class DialogLoading extends Dialog {
	private AnimationDrawable animation;

	public DialogLoading(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_dialogloading);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCanceledOnTouchOutside(false);
		// The cast requires progress_iv in the layout to hold an AnimationDrawable; otherwise the
		// constructor throws.
		animation = (AnimationDrawable) ((ImageView) findViewById(R.id.progress_iv)).getDrawable();
	}

	@Override
	public void show() {
		super.show();
		animation.start();
	}

	@Override
	public void dismiss() {
		animation.stop();
		super.dismiss();
	}
}
