package cn.mireno.milk.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期显示工具类
 */
public class DateUtil {

	/**
	 * 逻辑描述: 昨天结束(今天零点)的毫秒数
	 */
	public static long getYestadayEnd() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * 逻辑描述: 按中文习惯显示时间：今天"HH:mm"，昨天"昨天 HH:mm"，今年"MM-dd HH:mm"，更早"yyyy-MM-dd"
	 * 
	 * @param yesterdayEnd
	 *            昨天结束的毫秒数
	 * @param time
	 *            要显示的时间
	 * @param dayMillis
	 *            一天的毫秒数
	 */
	public static String dateChineseFormat(long yesterdayEnd, long time, long dayMillis) {
		Date date = new Date(time);
		if (time >= yesterdayEnd) {
			return new SimpleDateFormat("HH:mm").format(date);
		}
		if (time >= yesterdayEnd - dayMillis) {
			return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
		}
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd HH:mm").format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * 逻辑描述: 当前时间字符串，用作文件名
	 */
	public static String getCurrentDateString() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
