/*
 * Keeps one shared cache that maps file paths to soft references to bitmaps. The garbage collector
 * can reclaim them under memory pressure, and getBitmap reloads them on demand.
 */
package cn.mireno.milk.utils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import android.graphics.Bitmap;

/**
 * 本地图片软引用缓存
 */
public class BitmapCache {

	private static BitmapCache mInstance;

	private HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	private BitmapCache() {
	}

	/**
	 * 逻辑描述: 获取实例
	 */
	public static synchronized BitmapCache getInstance() {
		if (mInstance == null) {
			mInstance = new BitmapCache();
		}
		return mInstance;
	}

	/**
	 * 逻辑描述: 取缓存中的图片，没有则读取本地文件并缓存
	 * 
	 * @param path
	 *            图片路径
	 */
	public Bitmap getBitmap(String path) {
		SoftReference<Bitmap> ref = cache.get(path);
		Bitmap bitmap = ref == null ? null : ref.get();
		// A cleared reference or a recycled bitmap counts as a miss. A load that returns null is
		// not stored, so the next call tries again.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = LocalBitmapUtil.convertToBitmap(path);
			if (bitmap != null) {
				cache.put(path, new SoftReference<Bitmap>(bitmap));
			}
		}
		return bitmap;
	}

	/**
	 * 逻辑描述: 清空缓存
	 */
	public void clearCache() {
		cache.clear();
	}
}
