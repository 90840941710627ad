/*
 * Caches the screen size in pixels in two static fields. Both stay 0 until resetDensity copies
 * them from the context's display metrics, and it must be called again to refresh them after the
 * size changes, for example on rotation.
 */
package cn.mireno.milk.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸缓存
 */
public class DrawUtils {

	/** 屏幕宽度(像素) */
	public static int sWidthPixels;

	/** 屏幕高度(像素) */
	public static int sHeightPixels;

	/**
	 * 逻辑描述: 重新读取屏幕尺寸
	 * 
	 * @param context
	 *            上下文
	 */
	public static void resetDensity(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		sWidthPixels = dm.widthPixels;
		sHeightPixels = dm.heightPixels;
	}
}
