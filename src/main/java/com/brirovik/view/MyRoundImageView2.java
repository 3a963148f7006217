package com.brirovik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

// 圆形头像: a circle an eighth of the screen width
public class MyRoundImageView2 extends ImageView {
	private Path clip = new Path();

	public MyRoundImageView2(Context context) {
		super(context);
	}

	public MyRoundImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRoundImageView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int size = MeasureSpec.makeMeasureSpec(dm.widthPixels / 8, MeasureSpec.EXACTLY);
		super.onMeasure(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = Math.min(getWidth(), getHeight()) / 2f;
		clip.reset();
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
