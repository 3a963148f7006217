package com.brirovik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.brirovik.patient.activity.R;

/** A TextView whose text size is a share of the screen width: widthPixels / scale pixels. */
public class MyTextView extends TextView {

	public MyTextView(Context context) {
		super(context);
	}

	/** Reads scaleToWidth when the layout gives it. */
	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.myAttribute);
		float scale = array.getFloat(R.styleable.myAttribute_scaleToWidth, 0f);
		array.recycle();
		if (scale > 0) {
			setTextScale(scale);
		}
	}

	public void setTextScale(float scale) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		setTextSize(dm.widthPixels / (scale * dm.scaledDensity));
	}
}
