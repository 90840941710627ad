/*
 * Holds the WindowManager from the context passed in and reports the default display's width in
 * pixels.
 */
package cn.mireno.milk.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 屏幕尺寸工具类
 */
public class WindowManagerUtil {

	private WindowManager windowManager;

	public WindowManagerUtil(Context context) {
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * 逻辑描述: 屏幕宽度(像素)
	 */
	public int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		// The metrics are read again on every call, so the width follows the current rotation.
		windowManager.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
}
