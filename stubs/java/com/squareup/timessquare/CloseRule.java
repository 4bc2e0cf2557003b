/*
 * Replaces CloseRule of com.squareup.timessquare in the form this app uses, which the published
 * times-square does not have: a builder that changes itself in place (every with... call also
 * returns it) and builds the closed days between a begin and an end date for
 * CalendarPickerView.init.
 */
package com.squareup.timessquare;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CloseRule {

    private final Date mBegin;
    private final Date mEnd;
    private int[] mOpenDaysOfMonth;
    private int[] mOpenWeekdays;
    private List<Date> mDisableDates;
    private boolean mPreorder = false;
    private int mPreorderDays;
    private Date mPreorderTime;

    private CloseRule(Date begin, Date end) {
        mBegin = begin;
        mEnd = end;
    }

    /**
     * Rules for the days from begin's day up to end (exclusive).
     */
    public static CloseRule init(Date begin, Date end) {
        return new CloseRule(begin, end);
    }

    /**
     * Only these days of the month (1 to 31) stay open; null leaves every day open.
     */
    public CloseRule withOpenDaysOfMonth(int[] days) {
        mOpenDaysOfMonth = days;
        return this;
    }

    /**
     * Only these Calendar.DAY_OF_WEEK values stay open; null leaves every weekday open.
     */
    public CloseRule withOpenWeekdays(int[] weekdays) {
        mOpenWeekdays = weekdays;
        return this;
    }

    /**
     * These days are closed; null closes none.
     */
    public CloseRule withDisableDates(List<Date> dates) {
        mDisableDates = dates;
        return this;
    }

    /**
     * A day can only be booked days ahead, before the time of day (HH:mm) on the day of booking:
     * with 0 and 18:00 today stays open until 18:00; with 2 and 18:00 the day after tomorrow is
     * the first open day until 18:00, then the day after. A null time has no cut-off.
     */
    public CloseRule withPreorder(int days, Date time) {
        mPreorder = true;
        mPreorderDays = days;
        mPreorderTime = time;
        return this;
    }

    /**
     * The closed days between begin and end, each as the number yyyyMMdd.
     */
    public Collection<Integer> build() {
        Set<Integer> disabled = new HashSet<Integer>();
        if (mDisableDates != null) {
            for (Date date : mDisableDates) {
                disabled.add(CalendarPickerView.dayKey(date));
            }
        }
        int firstBookable = 0;
        if (mPreorder) {
            Calendar now = Calendar.getInstance();
            Calendar first = CalendarPickerView.dayStart(now.getTime());
            first.add(Calendar.DAY_OF_MONTH, mPreorderDays);
            if (mPreorderTime != null) {
                Calendar cutoff = Calendar.getInstance();
                cutoff.setTime(mPreorderTime);
                int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                int cutoffMinutes = cutoff.get(Calendar.HOUR_OF_DAY) * 60 + cutoff.get(Calendar.MINUTE);
                if (nowMinutes >= cutoffMinutes) {
                    first.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            firstBookable = CalendarPickerView.dayKey(first.getTime());
        }

        List<Integer> closed = new ArrayList<Integer>();
        Calendar day = CalendarPickerView.dayStart(mBegin);
        while (day.getTime().before(mEnd)) {
            int key = CalendarPickerView.dayKey(day.getTime());
            if (key < firstBookable
                    || !contains(mOpenDaysOfMonth, day.get(Calendar.DAY_OF_MONTH))
                    || !contains(mOpenWeekdays, day.get(Calendar.DAY_OF_WEEK))
                    || disabled.contains(key)) {
                closed.add(key);
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return closed;
    }

    private static boolean contains(int[] open, int value) {
        if (open == null) {
            return true;
        }
        for (int v : open) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
