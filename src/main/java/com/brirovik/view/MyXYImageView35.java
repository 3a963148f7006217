/*
 * Forces this image view to a fixed size taken from the screen width, whatever size the parent
 * asks for. Each measure pass ignores the incoming specs and recomputes the size and padding from
 * the display metrics.
 */
package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

//3.5图标盒子
public class MyXYImageView35 extends ImageView {

	public MyXYImageView35(Context context) {
		super(context);
	}

	public MyXYImageView35(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyXYImageView35(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int widthPixels = dm.widthPixels;
		int height = MeasureSpec.makeMeasureSpec(widthPixels / 4, MeasureSpec.EXACTLY);
		// The width is a quarter of the screen minus a thirty-second. For a 1080 px screen that is
		// 270 - 33 = 237 px, and the height is 270 px.
		int width = MeasureSpec.makeMeasureSpec(widthPixels / 4 - widthPixels / 32, MeasureSpec.EXACTLY);
		// There is no left padding, so the image sits against the left edge, with 33 px on the
		// other sides at 1080 px.
		setPadding(0, widthPixels/32, widthPixels/32, widthPixels/32);
		super.onMeasure(width, height);
	}
}
