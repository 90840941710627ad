/*
 * Reads the platform's "status_bar_height" dimen resource by name and converts it to pixels,
 * returning 0 when that resource id is not found.
 */
package cn.mireno.milk.utils;

import android.content.Context;

/**
 * 设备信息工具类
 */
public class Machine {

	/**
	 * 逻辑描述: 状态栏高度(像素)
	 * 
	 * @param context
	 *            上下文
	 */
	public static int getStatusBarHeight(Context context) {
		int resId = context.getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
	}
}
