/*
 * Gives this image view an exact size from the screen width, slightly wider than tall, and ignores
 * the parent's specs. The padding is also worked out from the screen width.
 */
package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

//5图标盒子
public class MyXYImageView5 extends ImageView {

	public MyXYImageView5(Context context) {
		super(context);
	}

	public MyXYImageView5(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyXYImageView5(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int widthPixels = dm.widthPixels;
		// Multiplying before dividing keeps the integer result precise. At 1080 px the height is
		// 288 and the width is 324.
		int height = MeasureSpec.makeMeasureSpec((widthPixels*4/15), MeasureSpec.EXACTLY);
		int width = MeasureSpec.makeMeasureSpec((widthPixels*3/10), MeasureSpec.EXACTLY);
		// At 1080 px the padding is 48 px on the left, top and bottom, and 84 px on the right.
		setPadding((widthPixels*4/90), (widthPixels*4/90), (widthPixels*7/90), (widthPixels*4/90));
		super.onMeasure(width, height);
	}
}
