/*
 * Static holders for one process-wide countdown timer and its remaining time.
 */
package cn.mireno.milk.modle;

import android.os.CountDownTimer;

public class DataSaver {

	public static CountDownTimer mCountDownTimer; // 倒计时工具类
	public static long remain_time;
	
}
