/*
 * Formats dates as yyyy-MM-dd relative to the current local time, and gives the current month
 * counted from 1.
 */
package cn.mireno.milk.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 时间工具类，日期格式为yyyy-MM-dd
 */
public class TimeUtil {

	/**
	 * 逻辑描述: 昨天的日期
	 */
	public static String getDateOfYesterday() {
		return getBeforeDate(1);
	}

	/**
	 * 逻辑描述: 今天之前第days天的日期
	 * 
	 * @param days
	 *            天数，1为昨天
	 */
	public static String getBeforeDate(int days) {
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls across months and years; on the first of March, days = 1 gives the
		// last day of February.
		c.add(Calendar.DAY_OF_MONTH, -days);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/**
	 * 逻辑描述: 当前月份 1-12
	 */
	public static int getNowMonth() {
		// Calendar.MONTH counts from 0, so 1 is added; January gives 1.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}
}
