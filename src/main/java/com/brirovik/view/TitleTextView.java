package com.brirovik.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

// 标题文字: the title bar's text, a size of widthPixels / 18
public class TitleTextView extends TextView {

	public TitleTextView(Context context) {
		super(context);
		init();
	}

	public TitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		setTextSize(dm.widthPixels / (18 * dm.scaledDensity));
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
