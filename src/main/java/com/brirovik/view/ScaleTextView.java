/*
 * Sets this text view's font size and padding once, at construction from XML, as fractions of the
 * screen width read from custom attributes. The one-argument constructor leaves both as the
 * TextView defaults.
 */
package com.brirovik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.brirovik.patient.activity.R;

public class ScaleTextView extends TextView {

	private float scaleToWidth;
    private float paddingLeftToWidth;

    private float paddingToWidth;

	public ScaleTextView(Context context) {
		super(context);
	}

	public ScaleTextView(Context context, AttributeSet attrs) {
		super(context,attrs);

		// When an attribute is absent, the defaults apply: 22 for text and 32 for padding.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.myAttribute);
        scaleToWidth = array.getFloat(R.styleable.myAttribute_scaleToWidth,22f);
        paddingToWidth = array.getFloat(R.styleable.myAttribute_paddingToWidth,32f);
        // If no left ratio is given, the left padding follows the general padding ratio.
        paddingLeftToWidth = array.getFloat(R.styleable.myAttribute_paddingLeftToWidth,paddingToWidth);
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int widthPixels = dm.widthPixels;
        float density = dm.scaledDensity;
        //以指定宽度
        this.setTextSize(widthPixels / (scaleToWidth*density));
        // A ratio of zero or less means no padding, which also avoids dividing by zero.
        int top = paddingToWidth <= 0 ? 0 : (int)(widthPixels / paddingToWidth);
        int left = paddingLeftToWidth <= 0 ? 0 : (int)(widthPixels/ paddingLeftToWidth);
        this.setPadding(left, top,top,top);
        // The TypedArray is recycled only after every value has been read.
        array.recycle();
	}
}
