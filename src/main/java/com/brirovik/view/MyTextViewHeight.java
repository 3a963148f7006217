package com.brirovik.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

/** A MyTextView kept to one line's height: longer text ends in "…". */
public class MyTextViewHeight extends MyTextView {

	public MyTextViewHeight(Context context) {
		super(context);
		init();
	}

	public MyTextViewHeight(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
