package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

// 删除图标: a small square, a sixteenth of the screen width
public class MyXYImageView16 extends ImageView {

	public MyXYImageView16(Context context) {
		super(context);
	}

	public MyXYImageView16(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyXYImageView16(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int widthPixels = dm.widthPixels;
		int size = MeasureSpec.makeMeasureSpec(widthPixels / 16, MeasureSpec.EXACTLY);
		super.onMeasure(size, size);
	}
}
