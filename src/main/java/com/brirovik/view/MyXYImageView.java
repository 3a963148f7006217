package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

// 图片盒子: a picture of a post or prescription, four to a row
public class MyXYImageView extends ImageView {

	public MyXYImageView(Context context) {
		super(context);
	}

	public MyXYImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyXYImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int widthPixels = dm.widthPixels;
		int size = MeasureSpec.makeMeasureSpec(widthPixels / 4, MeasureSpec.EXACTLY);
		setPadding(widthPixels / 32, widthPixels / 32, widthPixels / 32, widthPixels / 32);
		super.onMeasure(size, size);
	}
}
