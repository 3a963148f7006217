/*
 * Sizes this image view as a square of the screen width divided by 4.5, ignoring the parent's
 * measure specs, with equal padding on all four sides.
 */
package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class MyXYImageView45 extends ImageView {

	public MyXYImageView45(Context context) {
		super(context);
	}

	public MyXYImageView45(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyXYImageView45(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int widthPixels = dm.widthPixels;
		// The division is done in floating point and then truncated. For a 1080 px screen, 1080 /
		// 4.5 gives 240 px for both sides.
		int height = MeasureSpec.makeMeasureSpec( (int)(widthPixels / 4.5), MeasureSpec.EXACTLY);
		int width = MeasureSpec.makeMeasureSpec( (int)(widthPixels / 4.5), MeasureSpec.EXACTLY);
		// At 1080 px each side gets 33 px, which leaves a 174 px square for the image.
		setPadding(widthPixels/32, widthPixels/32, widthPixels/32, widthPixels/32);
		super.onMeasure(width, height);
	}
}
