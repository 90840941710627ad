package cn.mireno.milk.utils;

/**
 * 输入校验工具类
 */
public class VerifyUtil {

	/**
	 * 逻辑描述: 判断是否为手机号(1开头的11位数字)
	 * 
	 * @param phone
	 *            手机号
	 */
	public static boolean isPhoneNumber(String phone) {
		return phone != null && phone.matches("^1\\d{10}$");
	}
}
