package cn.mireno.milk.utils;

/**
 * 字符串工具类
 */
public class StringUtil {

	/**
	 * 逻辑描述: 判断字符串是否为null或空串
	 * 
	 * @param str
	 *            字符串
	 * @return null或""时返回true
	 */
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
