/*
 * Reuses DialogSelect's setup with the widget_dialogselect_2 layout, naming btn_cancel as the
 * second button so the same listener and text override apply to it.
 */
package com.brirovik.view;

import android.content.Context;
import android.view.View;

import com.brirovik.patient.activity.R;

/** 确认对话框: as DialogSelect, with the buttons btn_true and btn_cancel. */
public class DialogSelect_2 extends DialogSelect {

	public DialogSelect_2(Context context, String message, String title, String okText,
			String cancelText, View.OnClickListener listener) {
		super(context, R.layout.widget_dialogselect_2, R.id.btn_cancel, message, title, okText,
				cancelText, listener);
	}
}
