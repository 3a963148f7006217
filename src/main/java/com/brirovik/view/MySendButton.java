package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.Button;

// 发送按钮: a sixth of the screen width, its text sized to the width
public class MySendButton extends Button {

	public MySendButton(Context context) {
		super(context);
		init();
	}

	public MySendButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		setTextSize(dm.widthPixels / (24 * dm.scaledDensity));
		setPadding(0, 0, 0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = MeasureSpec.makeMeasureSpec(dm.widthPixels / 6, MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(dm.widthPixels / 10, MeasureSpec.EXACTLY);
		super.onMeasure(width, height);
	}
}
