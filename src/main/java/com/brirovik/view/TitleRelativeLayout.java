package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

// 标题栏: an eighth of the screen width high, room for a TitleImageView (a ninth) and its padding
public class TitleRelativeLayout extends RelativeLayout {

	public TitleRelativeLayout(Context context) {
		super(context);
	}

	public TitleRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TitleRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int height = MeasureSpec.makeMeasureSpec(dm.widthPixels / 8, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, height);
	}
}
