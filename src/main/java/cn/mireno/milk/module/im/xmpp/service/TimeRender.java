/*
 * Produces the "yyyy-MM-dd HH:mm:ss" send-time string used in outgoing chat packets.
 * getCurrentSystemTime captures the local wall clock as a Date, and ParseDateToString formats it,
 * leaving each part in the shared static fields.
 */
package cn.mireno.milk.module.im.xmpp.service;

import android.text.format.Time;

import java.util.Date;

public class TimeRender
{
	/**
	 * Each ParseDateToString call overwrites these, so they hold the padded parts of the last date
	 * formatted; mMillisecond holds epoch milliseconds, which the returned string leaves out.
	 */
	public static String mYear = "";
	public static String mMonth = "";
	public static String mDay = "";
	public static String mHour = "";
	public static String mMinute = "";
	public static String mSecond = "";
	public static String mMillisecond = "";
	public static String mDateFormat = "yyyy-MM-dd HH:mm:ss";

	static public Date getCurrentSystemTime()
	{
		Time t = new Time();
		t.setToNow();
		// Time keeps a full year and a 0-based month, so only the year is shifted by 1900 for the
		// Date constructor; seconds are the finest unit kept, so the Date's milliseconds are zero.
		int year = t.year;
		int month = t.month;
		int date = t.monthDay;
		int hour = t.hour; // 0-23
		int minute = t.minute;
		int second = t.second;
		// 月份在ParseDateToString里加1
		Date t1 = new Date(year - 1900, month, date, hour, minute, second);
		return t1;
	}

	public static String ParseDateToString(Date date)
	{
		mYear = String.valueOf(date.getYear() + 1900);
		mMonth = String.valueOf(date.getMonth() + 1);
		mDay = String.valueOf(date.getDate());
		mHour = String.valueOf(date.getHours());
		mMinute = String.valueOf(date.getMinutes());
		mSecond = String.valueOf(date.getSeconds());
		mMillisecond = String.valueOf(date.getTime());
		// Fields below 10 get a leading zero, so month index 2 becomes "03" and hour 9 becomes
		// "09"; the year is never padded.
		if ((date.getMonth() + 1) < 10)
			mMonth = "0" + mMonth;
		if (date.getDate() < 10)
			mDay = "0" + mDay;
		if (date.getHours() < 10)
			mHour = "0" + mHour;
		if (date.getMinutes() < 10)
			mMinute = "0" + mMinute;
		if (date.getSeconds() < 10)
			mSecond = "0" + mSecond;

		return (String.valueOf(mYear) + ("-") + (String.valueOf(mMonth) + "-") + (String.valueOf(mDay) + " ")
				+ (String.valueOf(mHour) + ":") + (String.valueOf(mMinute) + ":") + (String.valueOf(mSecond)));
	}

}
