package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;

/** A ScaleTextView (text and padding as shares of the screen width) whose padding is only below the text. */
public class MyPaddingTextViewBottom extends ScaleTextView {

	public MyPaddingTextViewBottom(Context context) {
		super(context);
	}

	public MyPaddingTextViewBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPadding(0, 0, 0, getPaddingBottom());
	}
}
