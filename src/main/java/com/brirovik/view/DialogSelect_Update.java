/*
 * A one-button dialog with no title and a transparent window background. Nothing here dismisses
 * it, so the caller's listener has to close it if it should go away.
 */
package com.brirovik.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brirovik.patient.activity.R;

/** 提示对话框: a title, a message and one button, btn_confirm, whose click goes to the listener. */
public class DialogSelect_Update extends Dialog {

	public DialogSelect_Update(Context context, String message, String title, String buttonText,
			View.OnClickListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_dialog_update);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		((TextView) findViewById(R.id.tv_title)).setText(title);
		((TextView) findViewById(R.id.tv_msg)).setText(message);
		TextView button = (TextView) findViewById(R.id.btn_confirm);
		if (buttonText != null) {
			button.setText(buttonText);
		}
		button.setOnClickListener(listener);
	}
}
