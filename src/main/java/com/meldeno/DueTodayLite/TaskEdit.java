/*
 * Edits one task, either a new one or one loaded from the database, and saves it back. onCreate
 * builds the working Task from launch extras, from the database, or from a saved-instance Bundle
 * after recreation, then binds it to the subject field and an EditAdapter list. Each list row
 * opens a dialog or a picker activity; the dialogs change the Task directly, while the pickers,
 * voice input and notes editor report back through onActivityResult, which updates the Task and
 * refreshes the adapter. Nothing is written to the database until saveTask runs, from the OK
 * button or, when the SaveWithBack preference is on, from the back key.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.admob.android.ads.AdManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TaskEdit extends Activity
{
	// :: Class Constants ::
	public static final int	VOICE_RECOGNITION	= 100;
	/**
	 * These are the request codes for startActivityForResult; onActivityResult branches on them.
	 * ManageTags is started with 0, which falls into the final else branch there.
	 */
	public static final int EDIT_NOTES			= 101;
	public static final int SETSTART_RESULT 	= 1;
	public static final int	SETDUE_RESULT		= 2;
	public static final int SETREMINDER_RESULT	= 3;
	public static final String CHECK_LICENSE	= "checkit";

	// :: Class Variables ::
	private EditAdapter 	_adapter;
	/**
	 * The working copy that every dialog and picker result edits; it is written to the database
	 * only in saveTask.
	 */
	private Task			_task;
	/**
	 * The Repeat that the repeat dialog edits. It is set from _task.getRepeat() each time
	 * setRepeat opens, and onMethod changes it before Save is pressed.
	 */
	private Task.Repeat		_repeat;
	private ContextAdapter	_contexts;
	private ProjectSelector _projects;
	private TagAdapter		_tags;
	/**
	 * The reminder shown in the open reminder dialog. The date and time pickers change it, and it
	 * is copied into _task only when that dialog's Save button is pressed.
	 */
	private Date			_reminder;
	/**
	 * _btnDate and _btnTime belong to the latest reminder dialog, and both pickers rewrite their
	 * labels after each change.
	 */
	private Button			_btnDate;
	private Button			_btnTime;
	/**
	 * The due date the task had when the screen opened. saveTask compares it with the current due
	 * date to decide whether to call clearRepeated.
	 */
	private Date			_initialDue;
	private ImageView		_star;
	/**
	 * Mirrors the SaveWithBack preference. When it is true the back key saves and the OK button
	 * discards.
	 */
	private boolean			_saveBack = false;
	/**
	 * Set when the screen is opened with extras, restored from state, or after a reminder date is
	 * picked. While it is false, a new due date also moves _reminder to that date.
	 */
	private boolean 		_dueSet = false;
	private EditText        edtSubject;

	// :: Class Methods ::
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// The database is opened only for the fetch in this method and is closed at its end.
    	Database db = new Database(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

	    super.onCreate(savedInstanceState);

	    if (DueToday.isLite(this)) {
	    	AdManager.setTestDevices( new String[] {
	    		    "emulator",             
    		});
	    }
	    
    	DueToday.checkLicense(this);
	    
	    setContentView(R.layout.edit_task);

	    _star = (ImageView)findViewById(R.id.star);
	    edtSubject = (EditText)findViewById(R.id.edtSubject);

	    ImageButton btnSave = (ImageButton)findViewById(R.id.btnOK); 
	    btnSave.setOnClickListener(saveClick);

	    // With back-to-save on, the OK button shows a different icon and, in saveClick, leaves
	    // without saving.
	    if (prefs.getBoolean("SaveWithBack", false)) {
	    	btnSave.setImageResource(R.drawable.edit);
	    	_saveBack = true;
	    }

	    // A null Bundle means a fresh launch, and the task comes from the extras or the database.
	    // Otherwise the Activity is being recreated, and every field comes from the keys written
	    // by onSaveInstanceState, so unsaved edits survive.
	    if (savedInstanceState == null) {
			int id 			= -1;
			int project 	= -1;
			int context 	= -1;
			int parent		= -1;
			long start		= 0;
			long due		= 0;
			Bundle b 		= getIntent().getExtras();
			String tag 		= new String();
			boolean star    = false;

			if (b != null) {
				_dueSet = true;
				id 		= b.getInt("id");
				project = b.getInt("project");
				context = b.getInt("context");
				start	= b.getLong("start");
				due		= b.getLong("due");
				tag		= b.getString("tags");
				star    = b.getBoolean("star");
				if (b.containsKey("parent")) {
					parent = b.getInt("parent");
				}
			}
			// An id of -1 means a new task, built from whatever project, context, parent, tags,
			// star and dates the caller passed. A start or due of 0 means no date.
			if (id == -1) {
				Config cfg = new Config(this);

				_task = new Task();
				_task.setProject(project);
				_task.setContext(context);
				_task.setParent(parent);
				_task.parseTag(tag);
				_task.setStar(star);
				if (start == 0) {
					_task.setStart(null);
				} else {
					_task.setStart(new Date(start));					
				}
				if (due == 0) {
					_task.setDue(null);
				} else {
					_task.setDue(new Date(due));
				}
				// The default reminder is today at the configured hour, with minutes and seconds
				// cleared; a default hour of 9 gives today at 09:00:00.
				if (cfg._setReminder) {
					Date d = new Date();

					d.setHours(cfg._defReminderHour);
					d.setMinutes(0);
					d.setSeconds(0);
					_task.setReminder(d);
				}
			} else {
				// An existing task opens with the soft keyboard hidden, because the subject is
				// already filled in.
				_task = db.fetchTask(id);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);				
			}
			_initialDue = _task.getDue();
	    } else {
	    	Task.Repeat repeat = new Task.Repeat();
	    	int id;
	    	long d;
	    	
	    	id = savedInstanceState.getInt("Id");
	    	// Id -1 was saved for an unsaved new task; an existing task is refetched and then
	    	// overwritten field by field from the Bundle.
	    	if (id == -1) {
	    		_task = new Task();
	    	} else {
	    		_task = db.fetchTask(id);
	    	}
	    	_task.setStar(savedInstanceState.getBoolean("star"));
	    	_task.setSubject(savedInstanceState.getString("Subject"));
	    	_task.setProject(savedInstanceState.getInt("Project"));
	    	_task.setContext(savedInstanceState.getInt("Context"));
	    	// Dates are stored as epoch milliseconds, and 0 stands for null. The same encoding is
	    	// used for Due, Reminder and InitialDue below.
	    	d = savedInstanceState.getLong("Start");
	    	if (d == 0) {
	    		_task.setStart(null);
	    	} else {
	    		_task.setStart(new Date(d));
	    	}
	    	d = savedInstanceState.getLong("Due");
	    	if (d == 0) {
	    		_task.setDue(null);
	    	} else {
	    		_task.setDue(new Date(d));
	    	}
	    	_task.setNotes(savedInstanceState.getString("Notes"));
	    	_task.setToday(savedInstanceState.getBoolean("Today"));
	    	_task.parseTag(savedInstanceState.getString("Tags"));
	    	d = savedInstanceState.getLong("Reminder");
	    	if (d == 0) {
	    		_task.setReminder(null);
	    	} else {
	    		_task.setReminder(new Date(d));
	    	}
	    	repeat.repeat 		= savedInstanceState.getBoolean("Repeat");
	    	repeat.completion 	= savedInstanceState.getBoolean("Completion");
	    	repeat.interval 	= savedInstanceState.getInt("Interval");
	    	repeat.method 		= savedInstanceState.getInt("Method");
	    	_dueSet				= savedInstanceState.getBoolean("dueset");
	    	_task.setRepeat(repeat);
	    	d = savedInstanceState.getLong("InitialDue");
	    	if (d == 0) {
	    		_initialDue = null;
	    	} else {
	    		_initialDue = new Date(d);
	    	}
	    }

	    // The star is only shown in the full edition.
	    if (!DueToday.isLite(this)) {
			_star.setVisibility(View.VISIBLE);
		}
		if (_task.getStar()) {
			_star.setImageResource(android.R.drawable.star_big_on);
		}
		// Tapping the star flips the flag on _task and swaps the icon. The flag is stored only
		// when the task is saved.
		_star.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				_task.setStar(!_task.getStar());
				_star.setImageResource(_task.getStar() ? android.R.drawable.star_big_on  : android.R.drawable.star_big_off);
			}
		});

	    edtSubject.setText(_task.getSubject());
    	// The adapter reads its row values from _task, so every change to _task is followed by a
    	// notify call on it.
    	_adapter = new EditAdapter(this, _task);
    	ListView list = (ListView) findViewById(R.id.lvwEdit);
    	list.setAdapter(_adapter);
    	list.setOnItemClickListener(onEditClick);

    	_contexts = new ContextAdapter(this, true);
    	_tags = new TagAdapter(this, TagAdapter.SELECTOR);

    	ImageButton btnVoice = (ImageButton) findViewById(R.id.btnVoice);
    	// The voice button is hidden when speech recognition is unavailable, so onVoice can only
    	// fire when a recognizer exists.
    	if (DueToday.speechAvailable(this) == false)
    		btnVoice.setVisibility(View.GONE);
    	else
    		btnVoice.setOnClickListener(onVoice);

    	db.close();
	}

    private AdapterView.OnItemClickListener onEditClick = new AdapterView.OnItemClickListener() { 
		public void onItemClick(AdapterView<?> parentView, View childView, int position, long id)  { 
			// Rows are told apart by the adapter's item id, not by their position, so the branches
			// below do not depend on the order of the rows.
			int pos = (int)_adapter.getItemId(position);

			// Toggling Today clears the start and due dates and switches off repeating. setRepeat
			// will not open again until a date is set.
			if (pos == EditAdapter.TODAY) {
				Task.Repeat repeat = new Task.Repeat();
				
				repeat.repeat = false;

				_task.setToday(!_task.getToday());
				_task.setStart(null);
				_task.setDue(null);
				_task.setRepeat(repeat);
				_adapter.notifyDataSetChanged();
			} else if (pos == EditAdapter.PROJECT) {
				selectProject();
			} else if (pos == EditAdapter.CONTEXT) {
				selectContext();
			} else if (pos == EditAdapter.PRIORITY) {
				selectPriority();
			} else if (pos == EditAdapter.START) {
				setStartDate(TaskEdit.this, _task, SETSTART_RESULT );
			} else if (pos == EditAdapter.DUE) {
				setDueDate(TaskEdit.this, _task, SETDUE_RESULT );
			} else if (pos == EditAdapter.TAGS) {
				selectTags();
			} else if (pos == EditAdapter.REPEAT) {
				setRepeat();
			} else if (pos == EditAdapter.NOTES) {
				editNotes();
			} else if (pos == EditAdapter.REMINDER) {
				editReminder();
			}
	    }
	};

	private void saveTask() {
		Database db = new Database(this);

		// An empty subject shows an error and keeps the screen open, with nothing saved.
		if (edtSubject.getText().toString().length() == 0) {
			db.close();
			Toast.makeText(this, R.string.SubjectError, Toast.LENGTH_LONG).show();
		} else {
			_task.setSubject(edtSubject.getText().toString());

			// If the due date has changed then mark that everything is to be recalculated.
			if ((_initialDue == null ? true : false) != (_task.getDue() == null ? true : false)) {
				_task.clearRepeated();
			} else if (_initialDue != null) {
				if (_initialDue.getTime() != _task.getDue().getTime()) {
					_task.clearRepeated();
				}
			}
			// The task is fetched again using the id that saveTask returns, so the reminder is
			// scheduled from the stored record. This also covers a new task whose id was -1.
			int id = db.saveTask(_task);
			_task = db.fetchTask(id);

			db.close();

			// Make sure the alarm is set to go off at the correct time.
			AlarmService.addReminder(TaskEdit.this, _task);

			setResult(RESULT_OK);

			finish();
		}
	}

	/**
	 * This is public and static so another Activity can open the calendar for a task. The picked
	 * date comes back to that Activity's onActivityResult under the request code it passed in; no
	 * date is sent as 0.
	 */
	public static void setStartDate(Activity activity, Task task, int id) {
		Intent i = new Intent(activity, CalendarPicker.class);
		Date date = task.getStart();

		i.putExtra(CalendarPicker.DATE_SET, date == null ? 0 : date.getTime());
		i.putExtra(CalendarPicker.HIDE_NODATE, false);
		activity.startActivityForResult(i, id);
	}

	public static void setDueDate(Activity activity, Task task, int id) {
		Intent i = new Intent(activity, CalendarPicker.class);
		Date date = task.getDue();

		i.putExtra(CalendarPicker.DATE_SET, date == null ? 0 : date.getTime());
		i.putExtra(CalendarPicker.HIDE_NODATE, false);
		activity.startActivityForResult(i, id);
	}
	
	/**
	 * Unlike the start and due pickers, this sets HIDE_NODATE to true, and the result is always
	 * turned into a date in onActivityResult.
	 */
	private void displayReminderDate() {
		Intent i = new Intent(this, CalendarPicker.class);
		Date date = _task.getReminder();

		i.putExtra(CalendarPicker.DATE_SET, date == null ? 0 : date.getTime());
		i.putExtra(CalendarPicker.HIDE_NODATE, true);
		startActivityForResult(i, SETREMINDER_RESULT);
	}
	
	/**
	 * Returns true unless the system time_12_24 setting exists and is not 24.
	 */
	private boolean is24Hour() {
        boolean rv = true;
        try {
            if (Settings.System.getInt(getContentResolver(), "time_12_24") != 24) {
            	rv = false;
            }
        }
        catch (Settings.SettingNotFoundException e) {
        	// No system setting; guess from the locale's time format.
        	DateFormat fmt = DateFormat.getTimeInstance();
        	String str = fmt.format(new Date());
        	// A space in the formatted current time, as in "3:45 PM", is taken to mean 12-hour
        	// format.
        	if (str.indexOf(' ') > -1)
        		rv = false;
        }

        return rv;
	}

	private void displayReminderTime() {
		// Needs _reminder to be non-null; editReminder sets it before this button can be tapped.
		TimePickerDialog dlg = new TimePickerDialog(this, setReminderTime, _reminder.getHours(), _reminder.getMinutes(), is24Hour());

		dlg.show();
	}

    private TimePickerDialog.OnTimeSetListener setReminderTime = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Keeps the reminder's day and replaces only the hour and minute, with seconds set to
			// 0; the dialog labels then show the new value.
			_reminder = new Date(_reminder.getYear(), _reminder.getMonth(), _reminder.getDate(), hourOfDay, minute, 0); 
			_btnDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(_reminder));
			_btnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(_reminder));
		}
    };

	private View.OnClickListener saveClick = new View.OnClickListener() {
		public void onClick(View v) {
			// With back-to-save off, OK saves. With it on, OK returns RESULT_CANCELED and leaves
			// unsaved edits behind.
			if (!_saveBack)
				saveTask();
			else {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	};

	private View.OnClickListener onVoice = new View.OnClickListener() { 
		public void onClick(View v) { 
		    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH); 
		    // Asks for free-form speech and a single result, which onActivityResult places into
		    // the subject field.
		    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);  
		    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.TaskName));
		    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1); 
		    startActivityForResult(intent, VOICE_RECOGNITION); 
		}
	};
	
	private DialogInterface.OnClickListener onProjectClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int item) {
			_task.setProject((int)_projects.getItemId(item));
			_adapter.notifyDataSetChanged();
			dlg.dismiss();
		}
	};

	private void selectProject() {
		// A new selector is built on every open so it reflects the current projects;
		// onProjectClick maps the clicked row to its id.
		_projects = new ProjectSelector(this, -2);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.SelectProject);
		builder.setAdapter(_projects, onProjectClick);
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	private DialogInterface.OnClickListener onContextClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int item) {
			_task.setContext((int)_contexts.getItemId(item));
			_adapter.notifyDataSetChanged();
			dlg.dismiss();
		}
	};

	private void selectContext() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.SelectContext);
		builder.setAdapter(_contexts, onContextClick);
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	private void selectPriority() {
		String[] priorities = getResources().getStringArray(R.array.Priorities);
		final int count = priorities.length;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.PriorityTitle);
		// The priority names are shown in reverse. With 4 names and priority 1, the checked row is
		// 4-1-1 = 2, which shows priorities[1]; choosing row 0 sets priority 3.
		CharSequence[] items = new CharSequence[count];
		for (int i = 0; i < count; i++)
			items[i] = priorities[count-i-1];
		builder.setSingleChoiceItems(items, count-_task.getPriority()-1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_task.setPriority(count-which-1);
				_adapter.notifyDataSetInvalidated();
				dialog.dismiss();
			}
		});

		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	private AdapterView.OnItemClickListener onTagClick = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> a,View v,int index,long id)
        {
        	// The row with id MANAGE opens ManageTags with request code 0. onActivityResult
        	// refreshes the tag list when it returns.
        	if (id == TagAdapter.MANAGE) {
        		Intent i = new Intent(TaskEdit.this, ManageTags.class);
        		startActivityForResult(i, 0);
        	}
        }
    };
    
	private void selectTags() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.SelectTags);
		// No click listener goes to the builder. Row clicks are handled by onTagClick, which is
		// attached to the dialog's list view after create(), and the selection is read back in
		// onTagSave.
		builder.setAdapter(_tags, null);
		// Marks the task's current tags as selected before the dialog is shown.
		_tags.updateSelected(_task.getTags(), null);
		builder.setPositiveButton("Save", onTagSave);
	    builder.setNegativeButton("Cancel", null);
		AlertDialog dlg = builder.create();
		dlg.getListView().setOnItemClickListener(onTagClick);
		dlg.show();
	}

	private DialogInterface.OnClickListener onTagSave = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			ArrayList<Integer> tags = new ArrayList<Integer>();
            // Builds a fresh list of the ids of every selected row, so tags that were unchecked
            // are dropped from the task.
            int count = _tags.getCount();
            for (int i=0; i < count; i++)
            {
                if (_tags.getSelected(i))
                    tags.add((int)_tags.getItemId(i));
            }
            _task.setTags(tags);
            _adapter.notifyDataSetChanged();
		}
    };
    
	private void editNotes() {
		Intent intent = new Intent(this, EditNotes.class);
	    intent.putExtra("Notes", _task.getNotes());
	    startActivityForResult(intent, EDIT_NOTES);
	}

	private void editReminder() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    View view = getLayoutInflater().inflate(R.layout.reminder, null);
	    
	    _btnDate = (Button)view.findViewById(R.id.date);
	    _btnTime = (Button)view.findViewById(R.id.time);
	    // An existing reminder is edited as it is. Otherwise the starting value is the due date,
	    // or today, at the configured default hour; a due date of the 5th and hour 9 give the 5th
	    // at 09:00.
	    if (_task.getReminder() != null) {
	    	_reminder = _task.getReminder();
	    } else {
			Config cfg = new Config(this);
	    	Date date;

	    	if (_task.getDue() != null) 
	    		date = _task.getDue();
	    	else
	    		date = new Date();
	    	_reminder = new Date(date.getYear(), date.getMonth(), date.getDate(), cfg._defReminderHour, 0, 0);
	    }
	    _btnDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(_reminder));
    	_btnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(_reminder));
	    _btnDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayReminderDate();
			}
	    });
	    _btnTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayReminderTime();
			}
	    });
	    // None clears the reminder, Save stores _reminder, and Cancel leaves the task unchanged.
	    builder.setNeutralButton(R.string.None, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_task.setReminder(null);
				_adapter.notifyDataSetChanged();
			}
	    });
	    builder.setTitle(R.string.ReminderTime);
	    builder.setView(view);
	    builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_task.setReminder(_reminder);
				_adapter.notifyDataSetChanged();
			}
	    });
	    builder.setNegativeButton(R.string.Cancel, null);
	    AlertDialog dlg = builder.create();
	    dlg.show();
	}
	
	/**
	 * Sets the button label for the current repeat method. Any method value other than the four
	 * cases leaves the label unchanged.
	 */
	private void updateMethod(Button method) {
		switch (_repeat.method) {
		case Task.DAILY:   method.setText(R.string.Days);   break;
		case Task.WEEKLY:  method.setText(R.string.Weeks);  break;
		case Task.MONTHLY: method.setText(R.string.Months); break;
		case Task.YEARLY:  method.setText(R.string.Years);  break;
		}
	}
	
    private View.OnClickListener onMethod = new View.OnClickListener() {
		// The tapped button is kept in a field so the nested dialog callback can update its label.
		Button method;

		@Override
		public void onClick(View view) {
			method = (Button)view;
			AlertDialog.Builder builder = new AlertDialog.Builder(TaskEdit.this);
			CharSequence[]      items   = {getText(R.string.Days),
      		      					  	   getText(R.string.Weeks),
      		      					  	   getText(R.string.Months),
      		      					  	   getText(R.string.Years)};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The chosen row index is stored directly as the repeat method.
					_repeat.method = which;
					updateMethod(method);
				}
			});
			AlertDialog dlg = builder.create();
			dlg.show();
		}
    };

	private void setRepeat() {
		_repeat = _task.getRepeat();

		// Repeating needs a start or a due date, so the dialog is not shown while both are null.
		if (_task.getStart() == null && _task.getDue() == null) {
			Toast.makeText(this,  R.string.RepeatError, Toast.LENGTH_LONG).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    View view = getLayoutInflater().inflate(R.layout.repeat_layout, null);
		    CheckBox cRepeat = (CheckBox)view.findViewById(R.id.repeat);
		    EditText interval = (EditText)view.findViewById(R.id.interval);
		    Button method = (Button)view.findViewById(R.id.method);
		    CheckBox complete = (CheckBox)view.findViewById(R.id.complete);
	
		    cRepeat.setChecked(_repeat.repeat);
		    interval.setText(Integer.toString(_repeat.interval));
		    updateMethod(method);
		    complete.setChecked(_repeat.completion);
			method.setOnClickListener(onMethod);
			
			builder.setTitle(R.string.RepeatTitle);
		    builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    AlertDialog dlg = (AlertDialog)dialog;
				    EditText interval = (EditText)dlg.findViewById(R.id.interval);
				    CheckBox repeat = (CheckBox)dlg.findViewById(R.id.repeat);
				    CheckBox complete = (CheckBox)dlg.findViewById(R.id.complete);

				    try {
				    	// Input that does not parse as an integer leaves the previous interval
				    	// unchanged.
				    	_repeat.interval = Integer.parseInt(interval.getText().toString());
				    } catch (Exception e) {
				    }
				    _repeat.repeat = repeat.isChecked();
				    _repeat.completion = complete.isChecked();

				    _task.setRepeat(_repeat);
				    _adapter.notifyDataSetInvalidated();
				}
		    });
			builder.setNegativeButton(R.string.Cancel, null);
			builder.setView(view);
		    AlertDialog dlg = builder.create();
		    dlg.show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Each key written here must match the one onCreate reads when restoring. Dates are
		// written as milliseconds, with 0 for null.
		Task.Repeat repeat = _task.getRepeat(); 
		
		outState.putInt 	("Id", _task.getId());
		outState.putBoolean ("star", _task.getStar());
		// The subject is taken from the text field, not from _task, because typed text reaches
		// _task only in saveTask.
		outState.putString  ("Subject", edtSubject.getText().toString());
		outState.putInt		("Project", _task.getProject());
		outState.putInt		("Context", _task.getContext());
		if (_task.getStart() == null) {
			outState.putLong	("Start", 0);
		} else {
			outState.putLong	("Start", _task.getStart().getTime());
		}
		if (_task.getDue() == null) {
			outState.putLong	("Due", 0);			
		} else {
			outState.putLong	("Due", _task.getDue().getTime());			
		}
		outState.putString  ("Notes", _task.getNotes());
		outState.putBoolean ("Today", _task.getToday());
		outState.putString	("Tags", _task.getTagStr());
		if (_task.getReminder() == null) {
			outState.putLong	("Reminder",0);
		} else {
			outState.putLong	("Reminder", _task.getReminder().getTime());
		}
		outState.putBoolean	("Repeat", repeat.repeat);
		outState.putBoolean ("Completion", repeat.completion);
		outState.putInt		("Interval", repeat.interval);
		outState.putInt		("Method", repeat.method);
		if (_initialDue == null) {
			outState.putLong("InitialDue",0);
		} else {
			outState.putLong("InitialDue", _initialDue.getTime());
		}

		outState.putBoolean ("dueset", _dueSet);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == VOICE_RECOGNITION)
	    {
	        if (resultCode == RESULT_OK)
	        {
	            // Only the first recognition result is used, and it replaces the subject text.
	            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS); 
	            if (matches.size() > 0) {
	            	edtSubject.setText(matches.get(0));
	            }
	        }
	    }
	    else if (requestCode == EDIT_NOTES) {
	        if (resultCode == RESULT_OK) {
                _task.setNotes(data.getStringExtra("Notes"));
                _adapter.notifyDataSetInvalidated();
	        }
	    }
	    else if (requestCode == SETSTART_RESULT) {
	    	if (resultCode == RESULT_OK) {
	    		long result = data.getExtras().getLong(CalendarPicker.DATE_RESULT);
	    		// A result of 0 clears both the start and the due date.
	    		if (result == 0) {
	    			_task.setStart(null);
	    			_task.setDue(null);
	    		} else {
		    		_task.setStart(new Date(result));
		    		_task.setToday(false);
		    		// The due date is never left earlier than the start. If the due date is the
		    		// 3rd or unset and the start picked is the 5th, the due date becomes the 5th.
		    		if ((_task.getDue() != null && _task.getDue().getTime() < result) ||
		    			_task.getDue() == null) {
		    			_task.setDue(new Date(result));
		    		}
	    		}
		    	_adapter.notifyDataSetInvalidated();
	    	}
	    }
	    else if (requestCode == SETDUE_RESULT) {
	    	if (resultCode == RESULT_OK) {
	    		long result = data.getExtras().getLong(CalendarPicker.DATE_RESULT);
	    		if (result == 0) {
	    			_task.setStart(null);
	    			_task.setDue(null);
	    		} else if (_task.getStart() != null && _task.getStart().getTime() > result) {
	    			Toast.makeText(this, R.string.DueError, Toast.LENGTH_LONG).show();
	    		} else {
					_task.setDue(new Date(result));
	    			_task.setToday(false);
	    		}
	    		
	    		// Once the due date is changed, adjust the reminder date to match at the same time
	    		// of day it was previously set at.
	    		if (_dueSet == false && _reminder != null) {
	    			int h = _reminder.getHours();
	    			int m = _reminder.getMinutes();
	    			Date dt = new Date(result);

	    			_reminder = new Date(dt.getYear(), dt.getMonth(), dt.getDate(), h, m, 0);
	    		}
	    		_adapter.notifyDataSetInvalidated();
	    	}
	    }
	    else if (requestCode == SETREMINDER_RESULT) {
	    	if (resultCode == RESULT_OK) {
	    		// The picked date is combined with the current time of _reminder. This relies on
	    		// editReminder having set _reminder before the picker was opened.
	    		long result = data.getExtras().getLong(CalendarPicker.DATE_RESULT);
	    		Date dt = new Date(result);
	    		// Once a reminder date has been chosen directly, later due-date changes no longer
	    		// move the reminder.
	    		_dueSet = true;
				_reminder = new Date(dt.getYear(), dt.getMonth(), dt.getDate(), _reminder.getHours(), _reminder.getMinutes(), 0); 
				_btnDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(_reminder));
				_btnTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(_reminder));
	    	}
	    } else if (requestCode == 11235) {
	    	if (resultCode == RESULT_CANCELED)
	    		finish();
	    } else
	    	_tags.refresh();  // Must be coming back from ManageTags
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rv = true;

		// Saves only for the first back-key event when back-to-save is on and the subject is not
		// empty. Any other key, or back with an empty subject, gets the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK & _saveBack) && event.getRepeatCount() == 0 && edtSubject.getText().length() > 0) {
			saveTask();
		} else {
			rv = super.onKeyDown(keyCode, event);
		}

		return rv;
	}
}
