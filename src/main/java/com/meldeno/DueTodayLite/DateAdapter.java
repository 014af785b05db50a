/*
 * Supplies the seven short weekday names for the header row of the month grid. The order is
 * rotated so the row starts on the locale's first day of the week.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * The weekday header of the month grid, starting on the first day of the week as CalendarAdapter
 * does.
 */
public class DateAdapter extends BaseAdapter {
	private Activity _context;
	private String[] _days = new String[7];

	DateAdapter(Activity context) {
		_context = context;
		// getShortWeekdays returns an array indexed by the Calendar day constants 1 to 7, so index
		// 0 is left unused.
		String[] names = new DateFormatSymbols().getShortWeekdays();
		int first = Calendar.getInstance().getFirstDayOfWeek();
		// Calendar numbers the days 1 (Sunday) to 7 (Saturday), as getShortWeekdays indexes them.
		for (int i = 0; i < 7; i++)
			_days[i] = names[(first - 1 + i) % 7 + 1];
	}

	public int getCount() {
		return _days.length;
	}

	public Object getItem(int position) {
		return _days[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		// Recycled views are reused, and only the text and style are set again on each call.
		if (view == null)
			view = _context.getLayoutInflater().inflate(R.layout.calendar_date, null);
		TextView v = (TextView)view.findViewById(R.id.date);
		v.setText(_days[position]);
		v.setTextAppearance(_context, R.style.DayInMonth);
		return view;
	}
}
