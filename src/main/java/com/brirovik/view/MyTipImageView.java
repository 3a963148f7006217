package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

// 小贴士图标: 4:3, a quarter of the screen width
public class MyTipImageView extends ImageView {

	public MyTipImageView(Context context) {
		super(context);
	}

	public MyTipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyTipImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int widthPixels = dm.widthPixels;
		int width = MeasureSpec.makeMeasureSpec(widthPixels / 4, MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(widthPixels * 3 / 16, MeasureSpec.EXACTLY);
		setPadding(widthPixels / 32, widthPixels / 32, widthPixels / 32, widthPixels / 32);
		super.onMeasure(width, height);
	}
}
