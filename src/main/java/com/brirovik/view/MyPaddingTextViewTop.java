package com.brirovik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.brirovik.patient.activity.R;

/** Text sized and with padding above the text as shares of the screen width (scaleToWidth, paddingToWidth). */
public class MyPaddingTextViewTop extends TextView {

	public MyPaddingTextViewTop(Context context) {
		super(context);
	}

	public MyPaddingTextViewTop(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.myAttribute);
		float scaleToWidth = array.getFloat(R.styleable.myAttribute_scaleToWidth, 22f);
		float paddingToWidth = array.getFloat(R.styleable.myAttribute_paddingToWidth, 32f);
		array.recycle();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		setTextSize(dm.widthPixels / (scaleToWidth * dm.scaledDensity));
		int padding = paddingToWidth <= 0 ? 0 : (int) (dm.widthPixels / paddingToWidth);
		setPadding(0, padding, 0, 0);
	}
}
