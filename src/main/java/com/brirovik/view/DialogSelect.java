/*
 * A two-button dialog. The public constructor fixes the standard layout with btn_false as the
 * second button; the package-private one lets a subclass supply another layout and second-button
 * id. Both buttons share one listener, which tells them apart by view id. Nothing here dismisses
 * the dialog on a click, so the listener has to close it.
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

/**
 * 选择对话框: a title, a message and two buttons, btn_true and btn_false, whose clicks go to the
 * listener. A null button text keeps the layout's (确定 / 取消).
 */
public class DialogSelect extends Dialog {

	public DialogSelect(Context context, String message, String title, String okText,
			String cancelText, View.OnClickListener listener) {
		this(context, R.layout.widget_dialogselect, R.id.btn_false, message, title, okText,
				cancelText, listener);
	}

	/**
	 * Any layout passed here needs views with the ids tv_title, tv_msg, btn_true and cancelId; if
	 * one is missing, findViewById returns null and the setters below throw.
	 */
	DialogSelect(Context context, int layoutId, int cancelId, String message, String title,
			String okText, String cancelText, View.OnClickListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		((TextView) findViewById(R.id.tv_title)).setText(title);
		((TextView) findViewById(R.id.tv_msg)).setText(message);
		TextView ok = (TextView) findViewById(R.id.btn_true);
		TextView cancel = (TextView) findViewById(cancelId);
		if (okText != null) {
			ok.setText(okText);
		}
		if (cancelText != null) {
			cancel.setText(cancelText);
		}
		ok.setOnClickListener(listener);
		cancel.setOnClickListener(listener);
	}
}
