/*
 * Turns a task into a calendar event and saves it through the platform calendar provider. onCreate
 * loads the task with its project and context, prefills the subject as "project - title", takes
 * the location from the context name and the description from the notes, and sets the event to
 * start now and last one hour. It then starts an asynchronous query for calendars, and
 * QueryHandler fills the spinner and enables Save when the rows arrive. The pickers adjust _from
 * and _to. save updates the task's existing event or inserts a new one, records the new id on the
 * task and remembers the chosen calendar.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class Appointment extends Activity {
	public static final String TASKID="id";
	final private static int SETFROM_RESULT=1;
	final private static int SETTO_RESULT=2;
	/**
	 * Offers only calendars that meet this access_level threshold and are synced, sorted by
	 * display name.
	 */
	final private static String CALENDARS_WHERE="access_level>=500 AND sync_events=1";
	final private static String CALENDARS_SORT="displayName ASC";
	final private static String PREF_LASTCALENDAR="LastCalendar";
	final private static String[] CALENDARS_PROJECTION = {
        "_id",
        "displayName"    
	};
	
	private Button       _btnFromDate;
	private Button       _btnFromTime;
	private Button       _btnToDate;
	private Button       _btnToTime;
	private Button       _btnSave;
	private CheckBox     _cbxAllDay;
	private Spinner      _spnCalendars;
	/**
	 * _calNames and _calIds are parallel arrays indexed by spinner position, filled when the
	 * calendar query completes.
	 */
	private String[]     _calNames;
	/**
	 * The calendar id stored by the last successful save, or -1; the calendar with this id is
	 * preselected.
	 */
	private int          _lastCal;
	private int[]        _calIds;
	/**
	 * The spinner position to preselect. It stays 0, the first calendar, when the saved id is not
	 * in the list.
	 */
	private int          _calIndex=0;
	private Task         _task;
	private Date         _from;
	private Date         _to;
	private String       _subject;
	private String       _context;
	private String       _notes;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.calendar);
		
		int                 id=getIntent().getIntExtra(TASKID, -1);
		Database            db=new Database(this);
		_task=db.fetchTask(id);
		
		Project             prj=db.fetchProject(_task.getProject());
		Context             cxt=db.fetchContext(_task.getContext());
        
        db.close();
        
        final String title=_task.getSubject();
        final String project=(prj!=null?prj.getName():null);
        final String context=(cxt!=null?cxt.getName():null);
        final Date    today=new Date();
        final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		
		_btnFromDate=(Button)findViewById(R.id.fromdate);
		_btnFromTime=(Button)findViewById(R.id.fromtime);
		_btnToDate=(Button)findViewById(R.id.todate);
		_btnToTime=(Button)findViewById(R.id.totime);
		_cbxAllDay=(CheckBox)findViewById(R.id.allday);
		_spnCalendars=(Spinner)findViewById(R.id.calendar);
		_btnSave=(Button)findViewById(R.id.save);
		
		// Stays disabled until onQueryComplete has calendars to show.
		_spnCalendars.setEnabled(false);

		_btnFromDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setDate(SETFROM_RESULT, _from);				
			}
		});
		
		_btnFromTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTime(_from, onSetFrom);
			}
		});
		
		_btnToDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setDate(SETTO_RESULT, _to);				
			}
		});

		_btnToTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTime(_to, onSetTo);
			}
		});

		_btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		
		_cbxAllDay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checking all-day disables both time buttons. The times are still kept and sent
				// as dtstart and dtend, with allDay set to 1.
				boolean state=!_cbxAllDay.isChecked();
				
				_btnFromTime.setEnabled(state);
				_btnToTime.setEnabled(state);
			}
		});
				
    	Button    btnCancel=(Button)findViewById(R.id.cancel);
    	
    	btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
    	
    	// Copies today's date and time without the seconds. At 14:37:52 the start becomes 14:37:00
    	// and the end, one hour later, 15:37:00.
    	_from=new Date(today.getYear(), today.getMonth(), today.getDate(), 
    			       today.getHours(), today.getMinutes());
    	_to=new Date(_from.getTime()+3600000);
    	if (project!=null) {
    		_subject=project+" - "+title;
    	} else {
    		_subject=title;
    	}
    	if (context!=null) {
    		_context=context;
    	} else {
    		_context="";
    	}
    	_notes=_task.getNotes();
    	
    	TextView tv=(TextView)findViewById(R.id.subject);
    	tv.setText(_subject);
    	
    	updateDate(_btnFromDate, _from);
    	updateTime(_btnFromTime, _from);
    	updateDate(_btnToDate, _to);
    	updateTime(_btnToTime, _to);
    	
    	_lastCal=prefs.getInt(PREF_LASTCALENDAR, -1);
        
		QueryHandler        query = new QueryHandler(getContentResolver());
		Uri                 calendars;
		
		// Build.VERSION.SDK is a string. API level 8 and later use the com.android.calendar
		// authority, and older releases use the calendar authority.
		if (Integer.parseInt(Build.VERSION.SDK)>=8) {
			calendars=Uri.parse("content://com.android.calendar/calendars");
		} else {
			calendars=Uri.parse("content://calendar/calendars");
		}

		// Uses token 0 and a null cookie; the cursor arrives in QueryHandler.onQueryComplete.
		query.startQuery(0, null, calendars, CALENDARS_PROJECTION, CALENDARS_WHERE, null, CALENDARS_SORT);
	}
	
	private void setDate(int action, Date date) {
		Intent intent=new Intent(this, CalendarPicker.class);
		
		intent.putExtra(CalendarPicker.DATE_SET, date.getTime());
		intent.putExtra(CalendarPicker.HIDE_NODATE, true);
		// The request code tells onActivityResult which end of the event the picked day belongs
		// to.
		startActivityForResult(intent, action);
	}

	private void setTime(Date date, android.app.TimePickerDialog.OnTimeSetListener listener) {
		// Opens in 12-hour mode at the date's current hour and minute; the listener decides
		// whether the start or the end changes.
		final TimePickerDialog tpd=new TimePickerDialog(this, listener, 
					                                    date.getHours(), date.getMinutes(), false);
		tpd.show();
	}
	
	private void save() {
		ContentValues       values=new ContentValues();
		// The spinner position indexes _calIds, which the query filled.
		int                 index=_spnCalendars.getSelectedItemPosition();
		ContentResolver     cr=getContentResolver();
		final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor=prefs.edit();

		values.put("eventTimezone", TimeZone.getDefault().getID());
		values.put("calendar_id", _calIds[index]);
		values.put("title", _subject);
		values.put("allDay", _cbxAllDay.isChecked()?1:0);
		values.put("dtstart", _from.getTime());
		values.put("dtend", _to.getTime());
		values.put("description", _notes);
		values.put("hasAlarm", 0);
		values.put("transparency", 0);	// 0 = opaque, 1 = transparent
		values.put("visibility", 0);	// 0 = default, 1 = confidential, 2 = private, 3 = public
		
		// An empty context name leaves the event without a location.
		if (_context.length()>0) values.put("eventLocation", _context);
		
		Uri        u;
		
		if (Integer.parseInt(Build.VERSION.SDK)>=8) {
			u=Uri.parse("content://com.android.calendar/events");
		} else {
			u=Uri.parse("content://calendar/events");
		}
		
		int        updateCount=0;
		
		try {
			// Update the task's existing event, otherwise create a new one
			if (_task.getCalendarId()!=-1) {
				Uri update=ContentUris.withAppendedId(u, _task.getCalendarId());
				updateCount=cr.update(update, values, null, null);
			}
			if (updateCount==0) {
				Uri eventUri=cr.insert(u, values);
				if (eventUri==null) {
					Toast.makeText(this, "Error creating appointment", Toast.LENGTH_SHORT).show();
					return;
				}
				// The new event id is the last segment of the returned URI. Storing it on the task
				// makes the next save update this event.
				int id=(int)ContentUris.parseId(eventUri);
				_task.setCalendarId(id);
				
				Database db=new Database(this);
				db.saveTask(_task);
				db.close();
			}
		} catch (Exception e) {
			// On any failure the activity stays open and the last-calendar preference is left
			// unchanged.
			Toast.makeText(this, "Error creating appointment", Toast.LENGTH_SHORT).show();
			return;
		}
		// Stores the calendar id, not the spinner position, so preselection still works when the
		// calendar list order changes.
		editor.putInt(PREF_LASTCALENDAR, _calIds[index]);
		editor.commit();
		setResult(RESULT_OK);
		finish();
	}
	
    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        	// A null cursor returns at once, leaving the calendar arrays unset and the spinner
        	// disabled.
        	if (cursor==null) return;
        	
        	int numCalendars = cursor.getCount();
        	_calNames = new String[numCalendars];
        	_calIds = new int[numCalendars];
		
        	ArrayList<HashMap<String, String>> calendars_list = new ArrayList<HashMap<String, String>> ();
        	for (int i = 0; i < numCalendars; i++) {
        		cursor.moveToPosition(i);
        		_calIds[i] = Integer.parseInt(cursor.getString(0));
        		_calNames[i] = cursor.getString(1);

        		HashMap<String, String> calendarHash = new HashMap<String, String> ();
        		calendarHash.put ("text", _calNames[i]);
        		calendars_list.add (calendarHash);
        		
        		// The id column is read as text and parsed. A row whose id equals the remembered
        		// calendar becomes the preselected position.
        		if (_calIds[i]==_lastCal) _calIndex=i;
        	}
			
        	cursor.close();
        	
        	// With no rows, the spinner stays disabled and Save keeps its state.
        	if (calendars_list.size()>0) {
        		SimpleAdapter adapter=new SimpleAdapter(
        				Appointment.this,
        				calendars_list,
        				R.layout.spinner_item,
        				new String[] { "text" },
        				new int[] { R.id.item }                  
        		);
        		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        		_spnCalendars.setAdapter(adapter);
        		_spnCalendars.setSelection(_calIndex);
        		_spnCalendars.setEnabled(true);
        		_btnSave.setEnabled(true);
        	}
        }
    }

    private TimePickerDialog.OnTimeSetListener onSetFrom=
    new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Keeps the start's day and sets the picked time with the seconds zeroed; the end is
            // not adjusted here.
            _from=new Date(_from.getYear(), _from.getMonth(), _from.getDate(), 
            		       hourOfDay, minute, 0);
        	updateTime(_btnFromTime, _from);
		}
	};

    private TimePickerDialog.OnTimeSetListener onSetTo=
    new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Works the same way for the end: its day is kept and only the time changes.
            _to=new Date(_to.getYear(), _to.getMonth(), _to.getDate(), 
            		     hourOfDay, minute, 0);
        	updateTime(_btnToTime, _to);
		}
	};

	private void updateDate(Button btn, Date date) {
		// Uses the full date style of the default locale, such as weekday, day, month and year.
		btn.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(date));
	}

	private void updateTime(Button btn, Date date) {
		btn.setText(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(date));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==SETFROM_RESULT && resultCode==Activity.RESULT_OK) {
			// A missing result extra gives 0, which becomes the epoch date.
			long     lResult=data.getLongExtra(CalendarPicker.DATE_RESULT, 0);
			Date     result=new Date(lResult);
			
			// The picked day takes the start's current time of day.
			_from=new Date(result.getYear(), result.getMonth(), result.getDate(), 
					       _from.getHours(), _from.getMinutes());
			updateDate(_btnFromDate, _from);
			// When the new start passes the end, the end moves to the same instant. With 10:00 to
			// 11:00 on one day and the start moved two days later, both become 10:00 on that later
			// day.
			if (_from.getTime()>_to.getTime()) {
				_to=new Date(_from.getTime());
				updateDate(_btnToDate, _to);
				updateTime(_btnToTime, _to);
			}
			
		} else if (requestCode==SETTO_RESULT && resultCode==Activity.RESULT_OK) {
			long     lResult=data.getLongExtra(CalendarPicker.DATE_RESULT, 0);
			Date     result=new Date(lResult);

			// The picked day keeps the end's time. An end earlier than the start is ignored
			// without a message.
			Date     to=new Date(result.getYear(), result.getMonth(), result.getDate(), 
						     _to.getHours(), _to.getMinutes());
			// An end equal to the start is accepted, which gives a zero-length event.
			if (to.getTime()>=_from.getTime()) {
				_to=to;
				updateDate(_btnToDate, _to);
			}
		}
	}

}
