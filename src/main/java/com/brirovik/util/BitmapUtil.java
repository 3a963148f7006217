/*
 * Reads picture files into bitmaps, either whole or sampled down by powers of two to a wanted
 * size. It also derives the file name of a picture's small copy. Both decoders return null for a
 * null path or a file that does not exist.
 */
package com.brirovik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapUtil {
	/** Longest side, in pixels, of a picture that is sent. */
	private static final int SEND_SIZE = 800;

	/** 读取图片文件; null when there is none. */
	public static Bitmap getBitmap(String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/** A taken photo, sampled down to about SEND_SIZE pixels on its shorter side. */
	public static Bitmap getScaledBitmap(String path) {
		return decodeWantedBitmap(path, SEND_SIZE, SEND_SIZE);
	}

	/**
	 * Decodes the picture sampled down by a power of two, as far as it stays at least width x
	 * height (or as it is, when smaller).
	 */
	public static Bitmap decodeWantedBitmap(String path, int width, int height) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubling stops before either side would drop below the wanted size. For a 4000x3000
		// picture at 800x800: sample 2 passes (2000 and 1500 are both at least 800), but the next
		// check gives 1000 and 750, and 750 is below 800. So sample stays 2 and the result is
		// about 2000x1500.
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** 小图文件名: "_small" before the extension, e.g. img_1.jpg gives img_1_small.jpg. */
	public static String getSmallImageName(String fileName) {
		// lastIndexOf keeps earlier dots in place: a.b.png gives a.b_small.png. A name with no dot
		// gets the suffix at its end.
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) {
			return fileName + "_small";
		}
		return fileName.substring(0, dot) + "_small" + fileName.substring(dot);
	}
}
