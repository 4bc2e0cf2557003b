/*
 * Lets the user pick a ticket date. It reads a SightDetailTicket.P and an Ahead from the intent
 * and builds a CloseRule over P's begin-to-end range. Open days of the month (type 1) or open
 * weekdays (type 2) are added, then closed dates and the preorder day and time, and the built
 * rules go to the CalendarPickerView. A chosen date returns RESULT_OK with its epoch milliseconds
 * under "date".
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.model.SightDetailTicket;
import com.lorvenia.crazysight.pad.util.DateUtil;
import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.CloseRule;

import java.util.Collection;
import java.util.Date;

public class CalendarActivity extends BaseActivity implements View.OnClickListener{

	private CalendarPickerView mCalendarView;
	private SightDetailTicket.P mP;

	/**
	 * These initializers call getDate while the activity is being constructed, before onCreate
	 * runs.
	 */
	private Date d1 = getDate(1);
	private Date d2 = getDate(2);
	private Date d20 = getDate(20);
	private Date d3 = getDate(3);
	private Date d4 = getDate(4);
	private Date d5 = getDate(5);
	private Date d6 = getDate(6);
	private Date d8 = getDate(8);
	private Date d26 = getDate(26);
	private Date d27 = getDate(27);
	private Date d28 = getDate(28);
	private Date d31 = getDate(31);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_activity);

		mCalendarView = (CalendarPickerView)findViewById(R.id.calendar_view);
		// Both extras are required, since mP and ahead are dereferenced below without null checks.
		mP = (SightDetailTicket.P)getIntent().getSerializableExtra("p");
		SightDetailTicket.Ahead ahead = (SightDetailTicket.Ahead)getIntent().getSerializableExtra("ahead");

		((TextView)findViewById(R.id.title)).setText("选择日期");
		findViewById(R.id.back_rl).setOnClickListener(this);

		CloseRule cr = CloseRule.init(mP.getBeginDate(), mP.getEndDate());
		// Any other openDateType leaves only the begin-to-end range, before the closed dates and
		// preorder rule are applied.
		switch (mP.openDateType){
			case 1:// days of the month
				int[] days = mP.getOpenedDaysOfMonth();
				cr = cr.withOpenDaysOfMonth(days);
				break;
			case 2:// week days
				int[] weekdays = mP.getOpenedWeekdays();
				cr = cr.withOpenWeekdays(weekdays);
				break;
		}

		cr.withDisableDates(mP.getCloseDates());
		cr.withPreorder(ahead.day, ahead.getTime());
		Collection<Integer> rules = cr.build();
		mCalendarView.init(mP.getBeginDate(), mP.getEndDate(), rules);

		mCalendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
			@Override
			public void onDateSelected(Date date) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Sent as a long of epoch milliseconds, since Bundle has no Date type.
				bundle.putLong("date", date.getTime());
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				exit();
			}
		});
	}

	public static Date getDate(int day){
		// Delegates to DateUtil with a fixed first argument of 9 and the given day.
		return DateUtil.getDate(9, day);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.back_rl:
				exit();
				break;
		}
	}
}
