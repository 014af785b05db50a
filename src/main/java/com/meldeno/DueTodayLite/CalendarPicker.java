/*
 * Shows a month grid from CalendarAdapter and returns the picked date to the caller in DATE_RESULT
 * as milliseconds. The caller may pass a preset date in DATE_SET and show the no-date button by
 * passing HIDE_NODATE false. Prev and next move _month and _year, rebuild the adapter and reapply
 * the selection; tapping a cell, Today or No date calls sendResult, which sets the result and
 * closes the activity.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarPicker extends Activity {
    public static String DATE_RESULT = "Date Result";
    public static String DATE_SET    = "Date Set";
    public static String HIDE_NODATE = "Hide No Date";
    
    /**
     * Month shown, 0-based, and its full year.
     */
    private int     _month;
    private int     _year;
    /**
     * Preset or picked date to highlight; null means none, and setDate then highlights today.
     */
    private Date    _dueDate;
    private GridView _calendar;
    private TextView _monthTxt;
           
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		Date dueDate = null;
        Bundle extras = getIntent().getExtras();  

        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_picker);
		  
        boolean showNoDate = false;
        if (extras != null) {
        	// A DATE_SET of 0, or none at all, means no preset date.
        	long l = extras.getLong(DATE_SET);
        	if (l != 0)
        	    dueDate = new Date(extras.getLong(DATE_SET));
        	// The no-date button shows only when extras exist and HIDE_NODATE is not true; without
        	// extras it stays hidden.
        	showNoDate = !extras.getBoolean(HIDE_NODATE);
        }
        
        // Keeps the real preset, possibly null, before dueDate falls back to today just to choose
        // the month shown.
        _dueDate = dueDate;
        
        if (dueDate == null)
        	dueDate = new Date();
        
        _month = dueDate.getMonth();
        _year = dueDate.getYear() + 1900;
        
        _monthTxt = (TextView) findViewById(R.id.month);
        _monthTxt.setText(new SimpleDateFormat("MMMM yyyy").format(dueDate));
        
        GridView days = (GridView) findViewById(R.id.days);
        DateAdapter dateAdapter = new DateAdapter(this);
        days.setAdapter(dateAdapter);

        Button btn = (Button) findViewById(R.id.prev);
        // Uses _calendar, which is assigned further down in onCreate; clicks arrive only after
        // that.
        btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Going back from January wraps to December of the previous year.
                if (_month == 0) {
                	_month = 11;
                	_year--;
                }
                else
                	_month--;
      		
        		_calendar.setAdapter(new CalendarAdapter(CalendarPicker.this,_month,_year));
        		((CalendarAdapter)_calendar.getAdapter()).setDate(_calendar,_dueDate);
        		
        		Date d = new Date();
        		// The day is set to 1 before the month so a date like the 31st does not roll over:
        		// setting February on 31 January would give 3 March in a common year and show the
        		// wrong month name.
        		d.setDate(1);
        		d.setMonth(_month);
        		d.setYear(_year-1900);
        		_monthTxt.setText(new SimpleDateFormat("MMMM yyyy").format(d));
            }
		});

        btn = (Button) findViewById(R.id.next);
        btn.setOnClickListener(new OnClickListener() {
		    public void onClick(View v)
		    {
                // Going forward from December wraps to January of the next year.
                if (_month == 11) {
                	_month = 0;
                	_year++;
                }
                else
                	_month++;
           	
                _calendar.setAdapter(new CalendarAdapter(CalendarPicker.this,_month,_year));
                ((CalendarAdapter)_calendar.getAdapter()).setDate(_calendar,_dueDate);
                
        		Date d = new Date();
        		d.setDate(1);
        		d.setMonth(_month);
        		d.setYear(_year-1900);
        		_monthTxt.setText(new SimpleDateFormat("MMMM yyyy").format(d));
		    }		
		});
        
        btn = (Button) findViewById(R.id.nodate);
        btn.setOnClickListener(new OnClickListener() {
		    public void onClick(View v)
		    {
               // Passes null so the caller receives 0, meaning no date.
               sendResult(null,RESULT_OK);
		    }
		});
        
        if (!showNoDate)
        	((Button) findViewById(R.id.nodate)).setVisibility(View.GONE);
        
        btn = (Button) findViewById(R.id.today);
        btn.setOnClickListener(new OnClickListener() {
		    public void onClick(View v)
		    {
                sendResult(new Date(),RESULT_OK);
		    }
		});

		_calendar = (GridView) findViewById(R.id.grid);
		// The first grid shows the month of the preset date, or of today when there is none.
		_calendar.setAdapter(new CalendarAdapter(this,_month,_year));
		((CalendarAdapter)_calendar.getAdapter()).setDate(_calendar,_dueDate);
		_calendar.setOnItemClickListener(new OnItemClickListener() {
		          public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                      GridView view = (GridView)parent;
		          	  // getItemAtPosition returns CalendarAdapter.getItem's Date, which for
		          	  // padding cells lies in the neighbouring month.
		          	  Date d = (Date)view.getItemAtPosition(position);
		          	  _dueDate = d;
                      sendResult(d,RESULT_OK);
		          }
		      });
    }
    
    /**
     * Every call here passes RESULT_OK, so an intent with DATE_RESULT is attached: the date's
     * milliseconds, or 0 for no date.
     */
    private void sendResult(Date date, int result) {
        Intent i = null;

        if (result == RESULT_OK)
        {
            i = new Intent();
            if (date != null)
        	    i.putExtra(CalendarPicker.DATE_RESULT,date.getTime());
            else
        	    i.putExtra(CalendarPicker.DATE_RESULT,0);        	
        }
        if (i != null)
           setResult(result,i);
        else
           setResult(result); 
        finish();
	    
    }

	
}
