/*
 * Holds a scenic spot's ticket data: the booking lead time and a policy list whose entries
 * describe price, quantity limits, open days and the sale window. The P entries turn raw strings
 * into usable values: quantity ranges with defaults, arrays of open day numbers, begin and end
 * dates parsed from two date layouts, and close dates shifted a year ahead once they have passed.
 * The date getters compare against the device's current time on each call.
 */
package com.lorvenia.crazysight.pad.model;

import android.text.TextUtils;

import com.lorvenia.crazysight.pad.util.DateUtil;
import com.lorvenia.crazysight.pad.util.MB;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SightDetailTicket extends Bean {

	public static class Ahead implements Serializable {
		public int day;

		public String time;

		/**
		 * Parses hour and minute only, so the result holds just a time of day. Unparseable text
		 * gives null, because the ParsePosition form of parse does not throw.
		 */
		public Date getTime() {
			if (TextUtils.isEmpty(time)) {
				return null;
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				return sdf.parse(time, new ParsePosition(0));
			}
		}
	}

	public Scenery scenery;

	public class Policy {
		public List<P> p;
	}

	/**
	 * Builds the booking deadline text. Day 0 gives the same-day word, then the time, then the
	 * before word, e.g. 当天18:00前; otherwise it gives the before word, the day count, the day word
	 * and the time, e.g. 前2天18:00. A missing scenery or lead time gives an empty string.
	 */
	public String getAhead() {
		String ahead = "";

		if (scenery != null && scenery.ahead != null) {
			Ahead a = scenery.ahead;
			StringBuffer buff = new StringBuffer();
			if (a.day == 0) {
				buff.append("当天");
			} else {
				buff.append("前");
				buff.append(String.valueOf(a.day));
				buff.append("天");
			}
			buff.append(a.time);
			if (a.day == 0) {
				buff.append("前");
			}
			ahead = buff.toString();
		}

		return ahead;

	}

	public static class Scenery {
		public Ahead ahead;
		public long sceneryId;
		public Policy policy;

	}

	public static class P implements Serializable {
		public String bDate;
		public String eDate;
		public String closeDate;
		public String gMode;
		public String remark;
		public int minT;
		public int maxT;
		public String policyId;
		public String policyName;
		public String price;
		public String tcPrice;
		public long ticketId;
		public String ticketName;
		public int openDateType;
		public int pMode;
		public String openDateValue;
		public int useCard;

		public int realName;

		/**
		 * With the defaults applied, equal bounds give a single number such as 2; otherwise they
		 * give a range such as 1-5.
		 */
		public String getReadableT() {
			int min = getMinT();
			int max = getMaxT();
			if (min == max) {
				return String.valueOf(min);
			} else {
				return min + "-" + max;
			}
		}

		public int getMinT() {
			// A zero minimum is read as 1.
			return this.minT == 0 ? 1 : this.minT;
		}

		public int getMaxT() {
			// The maximum becomes 99 only when both limits are 0, so 0 and 0 reads as the range
			// 1-99; a zero maximum with a nonzero minimum stays 0.
			return this.minT == this.maxT && this.maxT == 0 ? 99 : this.maxT;
		}

		/**
		 * Both getters return the same parse; openDateType decides whether the numbers are month
		 * days or weekdays.
		 */
		public int[] getOpenedDaysOfMonth() {
			return getOpenedValues();
		}

		public int[] getOpenedWeekdays() {
			return getOpenedValues();
		}

		public int[] getOpenedValues() {

			if (TextUtils.isEmpty(openDateValue)) {
				return null;
			}

			// Splits the comma list and trims each item. Type 1 keeps the numbers as they are, and
			// any other type passes each one through DateUtil.fixWeekday. An empty or null value
			// gives null, and a non-numeric item throws NumberFormatException.
			String[] openedDays = openDateValue.split(",");
			int[] days = new int[openedDays.length];

			int i = 0;
			for (String day : openedDays) {
				// 1=月内的时间规则 2=周内的时间规则

				if (openDateType == 1) {
					// for month
					days[i] = Integer.parseInt(day.trim());
				} else {
					// for week
					days[i] = DateUtil.fixWeekday(Integer.parseInt(day.trim()));
				}
				i++;
			}

			return days;

		}

		/**
		 * Returns the later of now and the parsed begin date, trying the dash layout and then the
		 * slash layout. An empty or unparseable value leaves the current time, and a begin date in
		 * the past also gives now.
		 */
		public Date getBeginDate() {
			Date bd = Calendar.getInstance().getTime();
			if (!TextUtils.isEmpty(this.bDate)) {
				MB.print("MBDebug","cal debug bDate is " + this.bDate.toString());
				MB.print("MBDebug","cal debug bd is " + bd.toString());
				Date rawBd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
						this.bDate, new ParsePosition(0));
				if (rawBd == null) {
					rawBd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(
							this.bDate, new ParsePosition(0));
				}
				
				if (rawBd != null) {
					MB.print("MBDebug","cal debug rawbd is " + rawBd.toString());
					if (bd.getTime() <= rawBd.getTime()) {
						bd = rawBd;
					}
				}
			}
			return bd;
		}

		/**
		 * Returns one day after the parsed end date, so the whole end day lies before the result.
		 * With no end date it uses now plus 8 months, then adds the same extra day.
		 */
		public Date getEndDate() {
			Date bd = null;
			if (!TextUtils.isEmpty(this.eDate)) {
				bd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
						this.eDate, new ParsePosition(0));
				if (bd == null) {
					bd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(
							this.eDate, new ParsePosition(0));
				}
			} else {
				Calendar ca = Calendar.getInstance();
				ca.add(Calendar.MONTH, 8);
				bd = ca.getTime();
			}
			Calendar c = Calendar.getInstance();
			c.setTime(bd);
			c.add(Calendar.DAY_OF_MONTH, 1);
			return c.getTime();
		}

		/**
		 * Each comma item is a month-day pair such as 10-1, split into month 10 and day 1 and
		 * built into a date by DateUtil.getDate. A date before yesterday moves one year ahead. An
		 * empty value gives null.
		 */
		public List<Date> getCloseDates() {
			if (TextUtils.isEmpty(this.closeDate)) {
				return null;
			}

			List<Date> closedDates = new ArrayList<Date>();
			String[] da = this.closeDate.split(",");
			for (String d : da) {
				String[] t = d.split("-");
				Calendar c = Calendar.getInstance();
				c.setTime(DateUtil.getDate(Integer.parseInt(t[0]),
						Integer.parseInt(t[1])));
				// A month and day already past this year is next year's, as in a window that
				// crosses the new year.
				if (c.getTime().before(DateUtil.addDays(DateUtil.getNow(), -1))) {
					c.add(Calendar.YEAR, 1);
				}
				closedDates.add(c.getTime());
			}

			return closedDates;
		}
	}
}
