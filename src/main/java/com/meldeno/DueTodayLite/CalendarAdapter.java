/*
 * Supplies the cells of a month grid for a GridView: the month's days, padded before with the tail
 * of the previous month and after with the start of the next. getItem turns a cell position into a
 * Date, and getView draws the day number, dimming days outside the month and highlighting the
 * selected date ahead of today's. The month layout is computed once in the constructor, and no
 * cell shows as selected until setDate runs.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class CalendarAdapter extends BaseAdapter {
	/**
	 * Six rows of seven days, enough for any month's layout with its leading days.
	 */
	private static final int MAXDAYS = 42;
	
	private int _start;          // first day
    /**
     * Holds the month length minus one, so a cell is in the month when position - _start is 0
     * through _days.
     */
    private int _days;           // number of days in month
    private int _prevDays;       // number of days in prev month
    private int _month;
    private int _year;
    private int _todayYear;
    private int _todayMonth;
    private int _todayDay;
    /**
     * All 0 until setDate runs; day 0 never matches a cell, so nothing shows as selected before
     * then.
     */
    private int _selMonth;
    private int _selYear;
    private int _selDay;
    
	private Activity _context;
		
	CalendarAdapter(Activity c, int month, int year) {
		_context = c;
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH,1);
		calendar.set(Calendar.YEAR,year);
		calendar.set(Calendar.MONTH,month);
		
		_month = month;
		_year = year;
		Date today = new Date();
		_todayMonth = today.getMonth();
		_todayYear = today.getYear() + 1900;
		_todayDay = today.getDate();
		
		// Offset of the 1st from the start of the week, e.g. 3 when the month starts on Wednesday
		// and weeks start on Sunday, or 6 when it starts on Sunday and weeks start on Monday.
		_start = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
		
        // Figure number of days in month then back up 1 month and get number of days.
		_days = calendar.getActualMaximum(Calendar.DATE) - 1;
		// January's previous month is December of the year before; _prevDays feeds the leading
		// cells.
		if (_month == 0) {
			calendar.set(Calendar.MONTH,11);
			calendar.set(Calendar.YEAR,_year-1);
		}
		else
			calendar.set(Calendar.MONTH,_month-1);
		_prevDays = calendar.getActualMaximum(Calendar.DATE);
	}

	public int getCount() {
		return MAXDAYS;
	}

	public Object getItem(int position) {
		int day;
		int month = _month;
		int year = _year;
		
		// Example: a month starting Wednesday with Sunday-first weeks gives _start 3; after a
		// 31-day month, position 0 is 31 - 3 + 0 + 1 = 29. For a 30-day month (_days 29), position
		// 33 gives 33 - 3 = 30 > 29, so day 33 - 3 - 29 = 1 of the next month.
		if (position < _start) { // previous month
			day = _prevDays - _start + position + 1;
			if (_month == 0) {
				month = 11;
				year--;
			}
			else
			    month--;
		}
	    else if ((position - _start) > _days) { // next month
	    	day = position - _start - _days;
	    	if (_month == 11) {
	    		month = 0;
	    		year++;
	    	}
	    	else
	    		month++;
	    }
	    else
	    	day = position - _start + 1;
		
	    // Date takes years since 1900 and a 0-based month, matching how _month is held.
	    return new Date(year-1900,month,day);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public void setDate(GridView view, Date date) {
		Date d;
		
		if (date != null)
			d = date;
		else
			d = new Date();
			
		_selDay = d.getDate();
        _selMonth = d.getMonth();
        _selYear = d.getYear() + 1900;
	}

	/**
	 * Repeats getItem's cell mapping to get day, month and year, so the two must stay in step.
	 */
	public View getView(int position, View view, ViewGroup parent) {
        int day;
        int month = _month;
        int year = _year;
        
		if (view == null) {
			view = _context.getLayoutInflater().inflate(R.layout.calendar_date,null);
		}
 
		TextView v = (TextView)view.findViewById(R.id.date);
		if (position < _start || (position - _start) > _days) {
			v.setTextAppearance(_context,R.style.DayNotInMonth);
	        if ((position - _start) > _days) {
	        	if (++month == 12) {
	        		month = 0;
	        		year++;
	        	}
	        	day = position - _start - _days;
	        }
	        else {
	        	if (--month < 0) {
	        		month = 11;
	        		year--;
	        	}
	            day = _prevDays - _start + position + 1;
	        }
		}
		else {
	        day = position - _start + 1;
			v.setTextAppearance(_context,R.style.DayInMonth);
		}
	    v.setText( Integer.toString(day));
        // A background is set in every branch because a recycled view keeps whatever it had last.
        if (month == _selMonth && year == _selYear && day == _selDay)
	        view.setBackgroundResource(R.drawable.green_gradient);
        else if (month == _todayMonth && year == _todayYear && day == _todayDay)
        	view.setBackgroundResource(R.drawable.todaybk);
        else
        	view.setBackgroundColor(Color.TRANSPARENT);

		return view;
	}
	}
