package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

// 标题栏两侧的文字按钮: widthPixels / 24 text with widthPixels / 32 padding
public class TitleSideTextView extends TextView {

	public TitleSideTextView(Context context) {
		super(context);
		init();
	}

	public TitleSideTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		setTextSize(dm.widthPixels / (24 * dm.scaledDensity));
		int padding = dm.widthPixels / 32;
		setPadding(padding, padding, padding, padding);
	}
}
