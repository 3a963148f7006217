package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;

/** A ScaleTextView (text and padding as shares of the screen width) whose padding is only above the text. */
public class MyPaddingTextViewTop extends ScaleTextView {

	public MyPaddingTextViewTop(Context context) {
		super(context);
	}

	public MyPaddingTextViewTop(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPadding(0, getPaddingTop(), 0, 0);
	}
}
