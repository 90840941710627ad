/*
 * Reports whether external storage is in the MEDIA_MOUNTED state.
 */
package cn.mireno.milk.utils;

import android.os.Environment;

/**
 * 运行环境工具类
 */
public class EnvUtil {

	/**
	 * 逻辑描述: 判断SD卡是否存在
	 */
	public static boolean isExitSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
}
