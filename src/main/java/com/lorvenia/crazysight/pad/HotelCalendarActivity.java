package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.util.DateUtil;
import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.CloseRule;

import java.util.Collection;
import java.util.Date;

/**
 * Picks a come or leave date for a hotel stay: any day from the startDate extra on, within the
 * booking window, handed back as the Serializable extra "date" with RESULT_OK.
 */
public class HotelCalendarActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * How many days from startDate can be picked.
	 */
	private static final int BOOKING_DAYS = 90;

	private CalendarPickerView mCalendarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_calendar_activity);

		((TextView) findViewById(R.id.title)).setText("选择日期");
		findViewById(R.id.back_rl).setOnClickListener(this);

		// startDate must be present, since the range end and the picker's bounds derive from it.
		Date start = (Date) getIntent().getSerializableExtra("startDate");
		// The range ends BOOKING_DAYS after start.
		Date end = DateUtil.addDays(start, BOOKING_DAYS);

		mCalendarView = (CalendarPickerView) findViewById(R.id.calendar_view);
		// The rules are built for the same start and end as the picker, so they cover the same
		// days.
		Collection<Integer> rules = CloseRule.init(start, end).build();
		mCalendarView.init(start, end, rules);
		mCalendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
			@Override
			public void onDateSelected(Date date) {
				Intent intent = new Intent();
				// Date is Serializable, so the caller reads it back with
				// getSerializableExtra("date").
				intent.putExtra("date", date);
				// The result is set before exit, so it is already in place when the screen closes.
				setResult(RESULT_OK, intent);
				exit();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_rl:
			exit();
			break;
		}
	}
}
