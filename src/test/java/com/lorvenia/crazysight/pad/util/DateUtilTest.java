/*
 * Checks DateUtil's static date helpers against local times parsed by at. It covers calendar-day
 * differences, same-day tests by calendar field, building a date from a month and day, weekday
 * numbers, and the relative wording of server time strings. Each test calls the helpers directly,
 * so the tests share no state and need no order.
 */
package com.lorvenia.crazysight.pad.util;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DateUtilTest {
	/**
	 * Parses in the default time zone to the minute, so each test works on local wall-clock times.
	 * A malformed string throws ParseException, which the tests pass up.
	 */
	private static Date at(String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
	}

	@Test
	public void nightsCountCalendarDaysWhateverTheTime() throws Exception {
		// 23:30 to 00:10 is only 40 minutes but crosses midnight, so the expected count is one.
		// The next case spans fourteen hours inside one date and expects zero, so the count
		// follows calendar dates, not elapsed 24-hour blocks.
		assertEquals(1, DateUtil.calDayDiff(at("2026-03-01 23:30"), at("2026-03-02 00:10")));
		assertEquals(0, DateUtil.calDayDiff(at("2026-03-01 08:00"), at("2026-03-01 22:00")));
		// Twenty days from 20 February 2026 runs past the end of a 28-day February into 12 March,
		// and addDays followed by calDayDiff must give back exactly 20.
		assertEquals(20, DateUtil.calDayDiff(at("2026-02-20 12:00"), DateUtil.addDays(at("2026-02-20 12:00"), 20)));
	}

	@Test
	public void sameDayMeansSameYearAndDayOfYear() throws Exception {
		assertTrue(DateUtil.isSame(at("2026-05-10 01:00"), at("2026-05-10 23:00"), Calendar.DAY_OF_YEAR));
		assertFalse(DateUtil.isSame(at("2026-05-10 01:00"), at("2026-05-11 01:00"), Calendar.DAY_OF_YEAR));
		// The same day of the year one year apart must still differ, so isSame compares the year
		// as well as the field it is given.
		assertFalse(DateUtil.isSame(at("2026-05-10 01:00"), at("2027-05-10 01:00"), Calendar.DAY_OF_YEAR));
	}

	@Test
	public void closedDatesAndWeekdaysMapToCalendarValues() {
		Calendar c = Calendar.getInstance();
		// Month 10 comes back as Calendar.OCTOBER, which is 9 because Calendar months start at
		// zero, so getDate takes a one-based month and sets the time to midnight.
		c.setTime(DateUtil.getDate(10, 1));
		assertEquals(Calendar.OCTOBER, c.get(Calendar.MONTH));
		assertEquals(1, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
		// fixWeekday maps a Monday-first 1 to 7 onto Calendar's Sunday-first constants: 1 gives
		// MONDAY, 6 gives SATURDAY and 7 gives SUNDAY.
		assertEquals(Calendar.MONDAY, DateUtil.fixWeekday(1));
		assertEquals(Calendar.SATURDAY, DateUtil.fixWeekday(6));
		assertEquals(Calendar.SUNDAY, DateUtil.fixWeekday(7));
	}

	@Test
	public void serverTimesReadRelativeToNow() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		// The input uses the same "yyyy-MM-dd HH:mm:ss" form as server times. Twenty seconds ago
		// reads as "刚刚" ("just now").
		assertEquals("刚刚", DateUtil.formatDate(f.format(new Date(now - 20 * 1000))));
		// An age of five minutes and one second reads as "5分钟前" ("five minutes ago").
		assertEquals("5分钟前", DateUtil.formatDate(f.format(new Date(now - 5 * 60 * 1000 - 1000))));
		// An old time comes back as its date part only. Text that does not parse comes back
		// unchanged instead of throwing.
		assertEquals("2019-01-02", DateUtil.formatDate("2019-01-02 10:00:00"));
		assertEquals("not a time", DateUtil.formatDate("not a time"));
	}
}
