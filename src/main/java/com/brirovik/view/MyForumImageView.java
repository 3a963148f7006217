package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

// 帖子图片: a square a fifth of the screen width
public class MyForumImageView extends ImageView {

	public MyForumImageView(Context context) {
		super(context);
	}

	public MyForumImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyForumImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int widthPixels = dm.widthPixels;
		int size = MeasureSpec.makeMeasureSpec(widthPixels / 5, MeasureSpec.EXACTLY);
		setPadding(widthPixels / 64, widthPixels / 64, widthPixels / 64, widthPixels / 64);
		super.onMeasure(size, size);
	}
}
