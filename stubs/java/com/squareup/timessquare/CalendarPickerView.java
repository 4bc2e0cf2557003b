/*
 * Replaces com.squareup.timessquare.CalendarPickerView in the form this app uses, which the
 * published times-square does not have: init(Date, Date, Collection<Integer>) and a one-method
 * OnDateSelectedListener. A scrolling list of month grids; the days from begin up to end that are
 * not among the closed days are selectable, and a tap on one reports it.
 */
package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A scrolling list of month grids whose open days report a tap to one listener; unlike
 * times-square, which takes the first weekday and the month title format from the locale, this
 * stub always starts each week on Sunday and writes every title as year年month月.
 */
public class CalendarPickerView extends ListView {

    public interface OnDateSelectedListener {
        public void onDateSelected(Date date);
    }

    private static final String[] WEEKDAYS = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int WEEKS = 6;

    private final List<Calendar> mMonths = new ArrayList<Calendar>();
    private final Set<Integer> mClosed = new HashSet<Integer>();
    private int mFirstKey;
    private Date mEnd;
    private OnDateSelectedListener mOnDateSelectedListener;
    private final MonthAdapter mAdapter = new MonthAdapter();

    public CalendarPickerView(Context context) {
        super(context);
    }

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the months from begin's to the last day before end.
     *
     * @param closed days (yyyyMMdd, as CloseRule.build gives them) that cannot be picked
     */
    public void init(Date begin, Date end, Collection<Integer> closed) {
        // Unlike times-square, whose init throws IllegalArgumentException when end is not after
        // begin, this stub has no such check: the month loop then adds no month or just one
        // instead of failing.
        mFirstKey = dayKey(begin);
        mEnd = end;
        mClosed.clear();
        mClosed.addAll(closed);
        mMonths.clear();
        Calendar month = dayStart(begin);
        month.set(Calendar.DAY_OF_MONTH, 1);
        Calendar last = dayStart(new Date(end.getTime() - 1));
        while (month.get(Calendar.YEAR) * 12 + month.get(Calendar.MONTH)
                <= last.get(Calendar.YEAR) * 12 + last.get(Calendar.MONTH)) {
            mMonths.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        mOnDateSelectedListener = listener;
    }

    private boolean isSelectable(Calendar day) {
        int key = dayKey(day.getTime());
        return key >= mFirstKey && day.getTime().before(mEnd) && !mClosed.contains(key);
    }

    static Calendar dayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * The day as the number yyyyMMdd.
     */
    static int dayKey(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    private class MonthAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMonths.size();
        }

        @Override
        public Object getItem(int position) {
            return mMonths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the day cells react, not the month row itself.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout monthView = (LinearLayout) convertView;
            if (monthView == null) {
                monthView = createMonthView();
            }
            bindMonth(monthView, mMonths.get(position));
            return monthView;
        }

        private int dp(int value) {
            return (int) (value * getResources().getDisplayMetrics().density);
        }

        private TextView cell(int heightDp) {
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            cell.setLayoutParams(new LinearLayout.LayoutParams(0, dp(heightDp), 1));
            return cell;
        }

        private LinearLayout createMonthView() {
            LinearLayout monthView = new LinearLayout(getContext());
            monthView.setOrientation(LinearLayout.VERTICAL);
            monthView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            monthView.setBackgroundColor(Color.WHITE);
            monthView.setPadding(0, 0, 0, dp(8));

            TextView title = new TextView(getContext());
            title.setGravity(Gravity.CENTER);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextColor(0xff222222);
            title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            monthView.addView(title);

            LinearLayout header = new LinearLayout(getContext());
            for (String weekday : WEEKDAYS) {
                TextView cell = cell(32);
                cell.setText(weekday);
                cell.setTextColor(0xff555555);
                header.addView(cell);
            }
            monthView.addView(header);

            for (int w = 0; w < WEEKS; w++) {
                LinearLayout week = new LinearLayout(getContext());
                for (int d = 0; d < 7; d++) {
                    week.addView(cell(48));
                }
                monthView.addView(week);
            }
            return monthView;
        }

        private void bindMonth(LinearLayout monthView, Calendar month) {
            ((TextView) monthView.getChildAt(0)).setText(
                    month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月");
            // The grid starts on the Sunday on or before the 1st.
            Calendar day = (Calendar) month.clone();
            day.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
            for (int w = 0; w < WEEKS; w++) {
                LinearLayout week = (LinearLayout) monthView.getChildAt(2 + w);
                boolean weekInMonth = false;
                for (int d = 0; d < 7; d++) {
                    TextView cell = (TextView) week.getChildAt(d);
                    if (day.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
                        weekInMonth = true;
                        bindDay(cell, day);
                    } else {
                        cell.setText("");
                        cell.setOnClickListener(null);
                        cell.setClickable(false);
                        cell.setBackgroundColor(Color.TRANSPARENT);
                    }
                    day.add(Calendar.DAY_OF_MONTH, 1);
                }
                week.setVisibility(weekInMonth ? View.VISIBLE : View.GONE);
            }
        }

        private void bindDay(TextView cell, Calendar day) {
            cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
            if (isSelectable(day)) {
                final Date date = day.getTime();
                cell.setTextColor(0xff222222);
                cell.setBackgroundColor(0xffe3eefb);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnDateSelectedListener != null) {
                            // In times-square a tap also marks the day as selected and redraws its
                            // cell; here the listener only receives the date, and the cell looks
                            // the same as before.
                            mOnDateSelectedListener.onDateSelected(date);
                        }
                    }
                });
            } else {
                cell.setTextColor(0xffaaaaaa);
                cell.setBackgroundColor(Color.TRANSPARENT);
                cell.setOnClickListener(null);
                cell.setClickable(false);
            }
        }
    }
}
