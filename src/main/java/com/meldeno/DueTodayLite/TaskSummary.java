/*
 * Shows a read-only summary of one task and offers actions on it. onCreate loads the task by id,
 * then looks up its project, context and tags in the Database. It fills the views, hides empty
 * sections and closes that database before returning. The _task field and the display views filled
 * there are read later by shareTask and the button and menu handlers. Complete, delete and convert
 * open a fresh Database when they run, and every action except share and snooze sets RESULT_OK
 * before finishing the activity.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Displays a choice of task operations for a selected task.
 *
 */
public class TaskSummary extends Activity {
	static public final String CONTENT_URI = "duetoday://TasksSummary/";
	/**
	 * Boolean intent extra key; when it is true the snooze button is made visible.
	 */
	static public final String REMINDER = "Snooze";

	/**
	 * Options menu item ids, added in onCreateOptionsMenu and matched again in
	 * onOptionsItemSelected.
	 */
	public static final int MENU_PROMOTE = 1;
	public static final int MENU_SHARE = 2;
	public static final int MENU_CALENDAR = 3;

	// Display fields
	TextView _project;
	/**
	 * Filled in onCreate; shareTask later copies their displayed text into the shared message.
	 */
	TextView _context;
	TextView _start;
	TextView _due;
	TextView _reminder;
	/**
	 * Loaded once in onCreate; every handler reads or saves this same object.
	 */
	private Task _task;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TextView tv;
		Database db;
		Project project;
		Context context;
		boolean showWhen = false;
		Bundle extras = getIntent().getExtras();
		// Indexed by the task's priority value, so 0 is low and 3 is top; for example, priority 2
		// shows priority_high.
		int[] pResource = { R.drawable.priority_low,
				R.drawable.priority_normal, R.drawable.priority_high,
				R.drawable.priority_top };
		ImageView priorityImg;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_summary);

		db = new Database(this);
		// With extras, the id comes from the "id" key. Otherwise it is parsed from the data URI
		// path after dropping the leading slash, so a path of "/42" gives task 42.
		if (extras != null) {
			_task = db.fetchTask(extras.getInt("id"));
		} else {
			_task = db.fetchTask(Integer.parseInt(getIntent().getData()
					.getEncodedPath().substring(1)));
		}
		// Either lookup may return null, in which case the matching view is hidden below.
		project = db.fetchProject(_task.getProject());
		context = db.fetchContext(_task.getContext());

		// Fill in all members
		tv = (TextView) findViewById(R.id.subject);
		tv.setText(_task.getSubject());

		_project = (TextView) findViewById(R.id.project);
		_context = (TextView) findViewById(R.id.context);
		_start = (TextView) findViewById(R.id.start);
		_due = (TextView) findViewById(R.id.due);
		_reminder = (TextView) findViewById(R.id.reminder);

		priorityImg = (ImageView) findViewById(R.id.priority);

		Button bt = (Button) findViewById(R.id.snooze);
		ImageView img = (ImageView) findViewById(R.id.star);
		TextView tvRepeat = (TextView) findViewById(R.id.repeatPattern);

		// Hide fields not required
		priorityImg.setVisibility(prefs.getBoolean("hidePriority", false) ? View.GONE
				: View.VISIBLE);
		// The star is shown only for starred tasks outside the lite build.
		img
				.setVisibility(_task.getStar() && !DueToday.isLite(this) ? View.VISIBLE
						: View.GONE);

		if (project != null)
			_project.setText(project.getName());
		else
			_project.setVisibility(View.GONE);
		if (context != null)
			_context.setText(context.getName());
		else
			_context.setVisibility(View.GONE);

		// Values outside 0 to 3 hide the priority image instead of indexing past the table.
		if (_task.getPriority() >= 0 && _task.getPriority() < pResource.length)
			priorityImg.setImageResource(pResource[_task.getPriority()]);
		else
			priorityImg.setVisibility(View.GONE);

		// showWhen records whether any date-related line is shown, so the whole "when" section can
		// be hidden if none is.
		if (_task.getToday()) {
			tv = (TextView) findViewById(R.id.today);
			tv.setText(R.string.Floating);
			showWhen = true;
		} else
			((TextView) findViewById(R.id.today)).setVisibility(View.GONE);

		Date date = _task.getStart();
		if (date != null) {
			_start.setText(String.format(getString(R.string.StartOn),
					DateFormat.getDateInstance(DateFormat.LONG).format(date)));
			showWhen = true;
		} else
			_start.setVisibility(View.GONE);

		date = _task.getDue();
		if (date != null) {
			_due.setText(String.format(getString(R.string.DueOn),
					DateFormat.getDateInstance(DateFormat.LONG).format(date)));
			showWhen = true;
		} else
			_due.setVisibility(View.GONE);

		date = _task.getReminder();
		if (date != null) {
			// RemindAt receives the short time first and the long date second.
			String dt = DateFormat.getDateInstance(DateFormat.LONG).format(date);
			String tm = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
			_reminder.setText(String.format(getString(R.string.RemindAt), tm, dt));
			showWhen = true;
		} else
			_reminder.setVisibility(View.GONE);

		if (!showWhen)
			findViewById(R.id.when).setVisibility(View.GONE);

		// The tag string is checked first; the numeric tag ids are then resolved to names one by
		// one.
		if (_task.getTagStr().length() > 0) {
			Tag t;
			ArrayList<Integer> tags = _task.getTags();
			int size = tags.size();
			String result = "";

			for (int i = 0; i < size; i++) {
				// Ids with no matching tag are skipped. For example, ids [3, 7], where only 3
				// exists as "Work", display "Work".
				t = db.fetchTag(tags.get(i));

				if (t != null) {
					if (result.length() != 0)
						result += ", ";
					result += t.getName();
				}
			}
			// If no id resolved to a tag, "None" is shown rather than an empty line.
			if (result.length() == 0)
				result = getString(R.string.None);

			((TextView) findViewById(R.id.tags)).setText(result);
		} else
			((TextView) findViewById(R.id.tags)).setText(R.string.None);

		if (_task.getNotes().length() > 0)
			((TextView) findViewById(R.id.notes)).setText(_task.getNotes());
		else
			((LinearLayout) findViewById(R.id.notesField))
					.setVisibility(View.GONE);

		Task.Repeat repeat = _task.getRepeat();
		// The interval is passed into the chosen format string; an unknown method gives an empty
		// format and so empty text.
		if (repeat.repeat) {
			String s;

			switch (repeat.method) {
			case Task.DAILY:
				s = getString(R.string.RepeatDay);
				break;
			case Task.WEEKLY:
				s = getString(R.string.RepeatWeekly);
				break;
			case Task.MONTHLY:
				s = getString(R.string.RepeatMonthly);
				break;
			case Task.YEARLY:
				s = getString(R.string.RepeatYearly);
				break;
			default:
				s = "";
				break;
			}
			tvRepeat.setText(String.format(s, repeat.interval));
		} else
			findViewById(R.id.repeat).setVisibility(View.GONE);

		// load buttons
		((Button) findViewById(R.id.complete)).setOnClickListener(onComplete);
		((Button) findViewById(R.id.edit)).setOnClickListener(onEdit);
		((Button) findViewById(R.id.delete)).setOnClickListener(onDelete);

		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSnooze();
			}
		});
		// The snooze button is only made visible when this screen was opened with the REMINDER
		// flag.
		if (getIntent().getBooleanExtra(REMINDER, false))
			bt.setVisibility(View.VISIBLE);

		// Closed after all lookups; handlers that write open their own Database.
		db.close();
	}

	/**
	 * Builds a plain-text message from the subject and the already formatted display text, then
	 * lets the user pick a target app.
	 */
	private void shareTask() {
		Intent i = new Intent(Intent.ACTION_SEND);
		String text;

		i.setType("text/plain");

		text = _task.getSubject() + "\n";
		if (_task.getStart() != null)
			text += "Start: " + _start.getText().toString() + "\n";
		if (_task.getDue() != null)
			text += "Due: " + _due.getText().toString() + "\n";
		if (_task.getReminder() != null)
			text += "Reminder: " + _reminder.getText().toString() + "\n";
		// Project and context lines are appended unconditionally, carrying whatever text those
		// views hold.
		text += "Project: " + _project.getText().toString() + "\n";
		text += "Context: " + _context.getText().toString() + "\n";
		if (_task.getTagStr().length() > 0)
			text += "Tags: " + _task.getTagStr() + "\n";
		// Notes go last, with no trailing newline.
		text += _task.getNotes();

		i.putExtra(Intent.EXTRA_TEXT, text);
		i.putExtra(Intent.EXTRA_SUBJECT, _task.getSubject());
		startActivity(Intent.createChooser(i, getString(R.string.shareTitle)));
	}

	// Snooze the task by the specified amount
	private void onSnooze() {
		// Opens a dialog where the user picks an amount and a unit, then schedules a snooze
		// reminder for this task and closes the screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.snooze, null);
		final TextView interval = (TextView) view.findViewById(R.id.interval);
		final Spinner type = (Spinner) view.findViewById(R.id.type);
		Button up = (Button) view.findViewById(R.id.up);
		Button down = (Button) view.findViewById(R.id.down);
		Config config = new Config(this);
		ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> mMap;
		SimpleAdapter adapter;

		// Add types to array
		mMap = new HashMap<String, String>();
		mMap.put("text", getString(R.string.minutes));
		mList.add(mMap);
		mMap = new HashMap<String, String>();
		mMap.put("text", getString(R.string.hours));
		mList.add(mMap);
		mMap = new HashMap<String, String>();
		mMap.put("text", getString(R.string.days));
		mList.add(mMap);
		// Spinner positions 0, 1 and 2 are minutes, hours and days; the snooze handler relies on
		// this order.
		adapter = new SimpleAdapter(this, mList, R.layout.spinner_item,
				new String[] { "text" }, new int[] { R.id.item });
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		type.setAdapter(adapter);
		// Apply defaults
		interval.setText(Integer.toString(config._snoozeTime));
		type.setSelection(0);

		// Setup events
		up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				double time = 0;

				try {
					// Unparseable text counts as 0, so pressing up on invalid input gives "1.0";
					// the result is always written in double form, so "10" becomes "11.0".
					time = Double.parseDouble(interval.getText().toString());
				} catch (Exception e) {
				}
				time++;
				interval.setText(Double.toString(time));
			}
		});
		down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				double time = 0;

				try {
					time = Double.parseDouble(interval.getText().toString());
				} catch (Exception e) {
				}
				time--;
				// Decrementing stops at zero, so the interval is never negative.
				if (time < 0)
					time = 0;
				interval.setText(Double.toString(time));
			}
		});

		// Add buttons
		builder.setPositiveButton(R.string.snooze,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						int selection = type.getSelectedItemPosition();
						double time = 0;

						try {
							time = Double.parseDouble(interval.getText()
									.toString());
						} catch (Exception e) {
						}

						// Converts the amount to minutes: 2 hours becomes 120, and 1.5 days
						// becomes 2160.
						if (selection == 1)
							time *= 60;
						else if (selection == 2)
							time *= 60 * 24;
						// The activity finishes after scheduling, without setting a result code.
						AlarmService.addSnoozeReminder(TaskSummary.this, _task,
								time);
						finish();
					}
				});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.setTitle(R.string.snooze);
		builder.setView(view);
		builder.create().show();
	}

	// Complete the task, update/close database and set return code
	private View.OnClickListener onComplete = new View.OnClickListener() {
		public void onClick(View v) {
			Database db = new Database(TaskSummary.this);

			// Completion and repeat handling are both applied before the save, so the stored task
			// reflects both. A repeating task's next copy is saved too.
			_task.setComplete(true);
			Task next = _task.handleRepeat(true);
			db.saveTask(_task);
			if (next != null)
				db.saveTask(next);

			db.checkLastObject(_task.getProject());
			db.close();
			// Reports RESULT_OK to the launching activity before closing.
			setResult(RESULT_OK);
			finish();
		}
	};

	// Edit task fields
	private View.OnClickListener onEdit = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens the editor for the same task id with "checkit" false, then finishes so this
			// summary no longer stays open behind it.
			Intent i = new Intent(TaskSummary.this, TaskEdit.class);
			i.putExtra("id", _task.getId());
			i.putExtra("checkit", false);
			startActivity(i);
			setResult(RESULT_OK);
			finish();
		}
	};

	// Delete task and close
	private View.OnClickListener onDelete = new View.OnClickListener() {
		public void onClick(View v) {
			// Deletion only happens on "yes"; "no" dismisses the dialog and leaves the task and
			// screen unchanged.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					TaskSummary.this);

			builder.setMessage(R.string.ConfirmDelete);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							Database db = new Database(TaskSummary.this);

							db.deleteTask(_task.getId(), false);
							db.close();
							setResult(RESULT_OK);
							finish();
						}
					});
			builder.setNegativeButton(R.string.no, null);
			builder.create().show();
		}
	};

	private void convertTask() {
		AlertDialog.Builder builder = new AlertDialog.Builder(TaskSummary.this);

		builder.setMessage(R.string.ConfirmConvert);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The new project takes its name from the subject and copies context,
						// completion, due date and tags.
						Project project = new Project();
						Database db = new Database(TaskSummary.this);

						project.setName(_task.getSubject());
						project.setContext(_task.getContext());
						// The task's own project becomes the parent, so the new project sits where
						// the task was.
						project.setParent(_task.getProject());
						project.setComplete(_task.getComplete());
						project.setDue(_task.getDue());
						project.setTags(_task.getTags());
						// The returned id is needed to re-parent the subtasks.
						int newId = db.saveProject(project);

						// The subtasks move to the project before the task is deleted, which would
						// delete them with it.
						db.parentToProject(_task.getId(), newId);
						db.deleteTask(_task.getId(), false);
						db.close();
						setResult(RESULT_OK);
						finish();
					}
				});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Each case starts its own dialog or activity; the superclass result is returned for every
		// item.
		case MENU_PROMOTE:
			convertTask();
			break;
		case MENU_SHARE:
			shareTask();
			break;
		case MENU_CALENDAR:
			saveCalendar();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item's id is the constant that onOptionsItemSelected switches on.
		menu.add(0, MENU_PROMOTE, 0, R.string.ConvertProject).setIcon(
				android.R.drawable.ic_menu_upload);
		menu.add(0, MENU_SHARE, 0, R.string.Send).setIcon(
				android.R.drawable.ic_menu_share);
		menu.add(0, MENU_CALENDAR, 0, R.string.AddCalendar).setIcon(
				android.R.drawable.ic_menu_today);
		return super.onCreateOptionsMenu(menu);
	}

	private void saveCalendar() {
		// Hands the task id to Appointment, then closes this screen with RESULT_OK.
		Intent intent = new Intent(this, Appointment.class);
		intent.putExtra("id", _task.getId());
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}

}
