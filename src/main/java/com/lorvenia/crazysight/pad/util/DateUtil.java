package com.lorvenia.crazysight.pad.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. Server times are "yyyy-MM-dd HH:mm:ss".
 */
public class DateUtil {

	public static Date getNow() {
		return new Date();
	}

	public static Date addDays(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	/**
	 * Calendar days from begin to end (nights of a stay), whatever the times of day.
	 */
	public static int calDayDiff(Date begin, Date end) {
		// Rounding absorbs a daylight-saving day of 23 or 25 hours. Example: 23:00 on the 1st to
		// 01:00 on the 3rd gives 2.
		return (int) Math.round((dayStart(end).getTime() - dayStart(begin).getTime()) / 86400000.0);
	}

	/**
	 * True when both dates fall in the same year and have the same value of the Calendar field
	 * (6 = DAY_OF_YEAR: the same day).
	 */
	public static boolean isSame(Date a, Date b, int field) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(field) == cb.get(field);
	}

	public static String getDateString(Date date, String pattern) {
		// A new format is made per call because a shared SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Milliseconds of the text read with the pattern, or 0 when it does not parse.
	 */
	public static long getTimeFromString(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * The start of the given day (month 1 to 12) in the current year.
	 */
	public static Date getDate(int month, int day) {
		Calendar c = Calendar.getInstance();
		// set leaves the milliseconds as they were, so they are zeroed separately.
		c.set(c.get(Calendar.YEAR), month - 1, day, 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * Turns a server weekday (1 Monday ... 7 Sunday) into Calendar's DAY_OF_WEEK (1 Sunday ... 7
	 * Saturday).
	 */
	public static int fixWeekday(int weekday) {
		// Example: 7 (Sunday) gives 7 % 7 + 1 = 1, and 1 (Monday) gives 2.
		return weekday % 7 + 1;
	}

	/**
	 * A server time shown relative to now: 刚刚, N分钟前, N小时前, 昨天 HH:mm, then MM-dd HH:mm, or
	 * yyyy-MM-dd for another year. Text that does not parse is shown as it is.
	 */
	public static String formatDate(String time) {
		Date date;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
		} catch (Exception e) {
			return time;
		}
		// A time in the future gives negative minutes and so shows as 刚刚.
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		int days = calDayDiff(date, getNow());
		// Minutes are checked before days, so within the hour the minutes win even across
		// midnight: 23:50 seen at 00:10 shows 20分钟前.
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (days == 0) {
			return minutes / 60 + "小时前";
		} else if (days == 1) {
			return "昨天 " + getDateString(date, "HH:mm");
		} else if (isSame(date, getNow(), Calendar.YEAR)) {
			return getDateString(date, "MM-dd HH:mm");
		}
		return getDateString(date, "yyyy-MM-dd");
	}

	private static Date dayStart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
}
