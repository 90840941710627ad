/*
 * Reports whether there is an active network that is connected. With no active network,
 * getActiveNetworkInfo returns null and the method returns false.
 */
package cn.mireno.milk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络工具类
 */
public class NetwordUtil {

	/**
	 * 逻辑描述: 判断是否连接网络
	 * 
	 * @param context
	 *            上下文
	 */
	public static boolean isConnectInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
