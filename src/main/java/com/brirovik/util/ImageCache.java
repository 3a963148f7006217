/*
 * Process-wide in-memory bitmap cache keyed by URL, plus bookkeeping for downloads in progress and
 * per-URL failure counts. Callers mark a URL with addDownloadingUrl and check isDownloading to
 * avoid fetching it twice. They then either save the bitmap or call recordDownloadFailure, which
 * frees the URL for another try.
 */
package com.brirovik.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageCache {
	private static ImageCache instance;

	/**
	 * 图片的Cache缓存
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * 正在下载的头像URL
	 */
	private List<String> mDownloadingUrls;
	/**
	 * 失败次数
	 */
	private HashMap<String, Integer> downloadFailureMap;
	/**
	 * 失败最多次数
	 */
	private int chance = 3;

	/**
	 * The budget is one eighth of the VM heap limit in bytes, so a 64 MB limit gives 8 MB. Because
	 * sizeOf counts each bitmap as row bytes times height, eviction tracks bytes rather than
	 * entries.
	 */
	public ImageCache() {
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// 截取1/8的最大内存作为缓存
		final int mCacheSize = maxMemory / 8;
		Log.e("头像图片缓存大小", mCacheSize + "");
		mDownloadingUrls = new ArrayList<String>();
		downloadFailureMap = new HashMap<String, Integer>();
		mMemoryCache = new LruCache<String, Bitmap>(mCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// 按图片占用的字节数计算缓存大小
				Log.e(key + "图片大小", value.getRowBytes() * value.getHeight()
						+ "");
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * Lazily creates one shared instance on the first call; code that calls the public constructor
	 * directly gets a separate cache.
	 */
	public static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	/**
	 * 下载图片之后把图片保存到缓存中
	 */
	public void save(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			mMemoryCache.put(url, bitmap);
		}
	}

	/**
	 * 获取bitmap
	 * 
	 * @param url
	 * @return
	 */
	public Bitmap getBitmap(String url) {
		return mMemoryCache.get(url);
	}

	/**
	 * 删除bitmap
	 * 
	 * @param url
	 */
	public void deleteBitmap(String url) {
		if (!TextUtils.isEmpty(url)) {
			mMemoryCache.remove(url);
		}
	}

	/**
	 * 检测是否下载中
	 * 
	 * @param url
	 * @return
	 */
	public Boolean isDownloading(String url) {

		return mDownloadingUrls.contains(url);
	}

	/**
	 * 记录失败次数
	 * 
	 * @param url
	 */
	public void recordDownloadFailure(String url) {
		// A URL is freed for retry only while its count is below chance. Failures count 1, 2, 3,
		// and on the fourth failure the count is already 3, so the URL stays in mDownloadingUrls
		// and isDownloading keeps returning true.
		if (downloadFailureMap.containsKey(url)) {
			int n = downloadFailureMap.get(url);
			if (n < chance) {
				downloadFailureMap.put(url, n + 1);
				mDownloadingUrls.remove(url);
			}
		} else {
			downloadFailureMap.put(url, 1);
			mDownloadingUrls.remove(url);
		}
	}

	/**
	 * 加入要下载的url
	 * 
	 * @param url
	 */
	public void addDownloadingUrl(String url) {
		mDownloadingUrls.add(url);
	}

}
