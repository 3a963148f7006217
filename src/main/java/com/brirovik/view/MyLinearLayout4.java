package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

// 图片行: a row of picture boxes, as tall as MyXYImageView5 (4/15 of the screen width)
public class MyLinearLayout4 extends LinearLayout {

	public MyLinearLayout4(Context context) {
		super(context);
	}

	public MyLinearLayout4(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int height = MeasureSpec.makeMeasureSpec(dm.widthPixels * 4 / 15, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, height);
	}
}
