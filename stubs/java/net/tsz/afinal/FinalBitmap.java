// Stand-in for the afinal library's FinalBitmap: the app only configures it and loads no image through it.
package net.tsz.afinal;

import android.content.Context;

public class FinalBitmap {

	public static FinalBitmap create(Context context) {
		return new FinalBitmap();
	}

	/**
	 * This value is ignored, as are the values of the setters below; afinal applies these
	 * settings.
	 */
	public FinalBitmap configBitmapLoadThreadSize(int size) {
		return this;
	}

	public FinalBitmap configBitmapMaxHeight(int height) {
		return this;
	}

	public FinalBitmap configBitmapMaxWidth(int width) {
		return this;
	}

	public FinalBitmap configDiskCachePath(String path) {
		return this;
	}

	public FinalBitmap configMemoryCacheSize(int size) {
		return this;
	}
}
