/*
 * Supplies the rows of a task editing screen, one per task field, each with a label and the
 * field's current value. The constructor chooses which field ids appear, in viewIds order, and
 * drops the priority row when the hidePriority preference is on. getView branches on the id at
 * each position and reads the task, consulting the database for project, context and tag names.
 * Each branch also decides whether the field counts as set, which picks the EditSet or EditUnset
 * text style at the end.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;

public class EditAdapter extends BaseAdapter {

	public static final int PROJECT = 0;
	public static final int CONTEXT = 1;
	public static final int PRIORITY = 2;
	public static final int TODAY = 3;
	public static final int START = 4;
	public static final int DUE = 5;
	public static final int TAGS = 6;
	public static final int REMINDER = 7;
	public static final int REPEAT = 8;
	public static final int NOTES = 9;
	/**
	 * Number of field ids; it must equal the length of viewIds because the constructor reads
	 * viewIds up to this bound.
	 */
	public static final int MAXITEMS = 10;
	
	/**
	 * Display order of the rows.
	 */
	private static final int viewIds[] = {
		PROJECT, CONTEXT, PRIORITY, TODAY, START, DUE,
		TAGS, REMINDER, REPEAT, NOTES
	};
	
	private Activity _context;
	private int[] views;
	private Task  _task;
	
	EditAdapter(Activity context, Task task) {
		_context   = context;
		_task      = task;
		
		int count = MAXITEMS;
		SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(_context);
		
		boolean showPriorities = !prefs.getBoolean("hidePriority", false);
		
		// PRIORITY is the only row that can be dropped, so the array shrinks by exactly one to
		// match the items copied below.
		if (!showPriorities)
			--count;
		
		views = new int[count];
		int p = 0;
		// With priority hidden, the later rows shift up: position 2 holds TODAY (3) instead of
		// PRIORITY.
		for (int i = 0; i < MAXITEMS; i++) {
			if (viewIds[i] == PRIORITY && !showPriorities)
				continue;
			views[p++] = viewIds[i];
		}
	}
	
	public int getCount() {
		return views.length;
	}

	public Object getItem(int position) {
		return position;
	}

	/**
	 * Returns the field id rather than the position, so callers can tell which field a row edits
	 * even when priority is hidden.
	 */
	public long getItemId(int position) {
		return views[position];
	}

	public View getView(int position, View convertView, ViewGroup viewParent) {
		boolean set       = false;
		Wrapper wrapper = null;
		
		if (convertView == null) {
			LayoutInflater inflater = _context.getLayoutInflater();
			convertView = inflater.inflate(R.layout.listedit_layout, null);
			
			wrapper = new Wrapper(convertView);
			convertView.setTag(wrapper);
		}
		else
			wrapper = (Wrapper)convertView.getTag();

		
		if (views[position] == TODAY) {
			wrapper.getLabel().setText(R.string.ShowToday);
			if (_task.getToday())
				wrapper.getValue().setText(R.string.yes);
			else
				wrapper.getValue().setText(R.string.no);
			set = _task.getToday();
		}
		else if (views[position] == PROJECT) {
			// A database is opened and closed on every bind of this row to look up the project's
			// name.
			Database db = new Database(_context);
			Project project = db.fetchProject(_task.getProject());
			
			wrapper.getLabel().setText(R.string.Project);
			if (project == null)
				wrapper.getValue().setText(R.string.None);
			else {
				wrapper.getValue().setText(project.getName());
				set = true;
			}
			db.close();
		}
		else if (views[position] == CONTEXT) {
			Database db = new Database(_context);
			com.meldeno.DueTodayLite.Context context = 
				db.fetchContext(_task.getContext());
			wrapper.getLabel().setText(R.string.Context);
			if (context == null)
				wrapper.getValue().setText(R.string.None);
			else {
				wrapper.getValue().setText(context.getName());
				set = true;
			}
			db.close();
		}
		else if (views[position] == PRIORITY) {
			wrapper.getLabel().setText(R.string.Priority);
			set = true;
			String[] priorities = 
				_context.getResources().getStringArray(R.array.Priorities);
			// A priority inside the string array's range shows its label; any other value shows
			// the raw number.
			if (_task.getPriority() >= 0 && _task.getPriority() < priorities.length)
				wrapper.getValue().setText(_context.getResources().
					getStringArray(R.array.Priorities)[ _task.getPriority()]);
			else
				wrapper.getValue().setText(Integer.toString(_task.getPriority()));
		}
		else if (views[position] == START) {
			wrapper.getLabel().setText(R.string.Start);
			if (_task.getStart() == null)
				wrapper.getValue().setText(R.string.None);
			else {
			    String date = DateFormat.getDateInstance(DateFormat.LONG).format(_task.getStart());
				wrapper.getValue().setText(_context.getString(R.string.Start) + " " + date);
				set = true;
			}
		}
		else if (views[position] == DUE) {
			wrapper.getLabel().setText(R.string.Due);
			if (_task.getDue() == null)
				wrapper.getValue().setText(R.string.None);
			else {
			    String date = DateFormat.getDateInstance(DateFormat.LONG).format(_task.getDue());
				wrapper.getValue().setText(_context.getString(R.string.Due) + " " + date);
				set = true;
			}
		}
		else if (views[position] == TAGS) {
			wrapper.getLabel().setText(R.string.Tags);
			if (_task.getTags().size() > 0) {
				set = true;
				String value = new String();
				Tag t;
				Database db = new Database(_context);
				// Tag ids that no longer resolve are skipped, and the names that do are joined
				// with ", ".
				for (int i = 0; i < _task.getTags().size(); i++) {
					t = db.fetchTag(_task.getTags().get(i));
					if (t != null) {
						if (value.length() > 0)
							value += ", ";
						value += t.getName();
					}
				}
				db.close();
				// If no id resolved, the row reads None and counts as unset.
				if (value.length() == 0) {
					value = _context.getString(R.string.None);
					set   = false;
				}
				wrapper.getValue().setText(value);
			}
			else
				wrapper.getValue().setText(R.string.None);
		}
		else if (views[position] == REPEAT) {
			Task.Repeat repeat = _task.getRepeat();
			wrapper.getLabel().setText(R.string.Repeat);
			if (!repeat.repeat)
				wrapper.getValue().setText(R.string.None);
			else {
				String s = "";
				// An unknown method leaves an empty format string, so the row shows empty text but
				// still counts as set.
				switch (repeat.method) {
				case Task.DAILY:
					s = _context.getString(R.string.RepeatDay);
					break;
				case Task.WEEKLY:
					s = _context.getString(R.string.RepeatWeekly);
					break;
				case Task.MONTHLY:
					s = _context.getString(R.string.RepeatMonthly);
					break;
				case Task.YEARLY:
					s = _context.getString(R.string.RepeatYearly);
					break;
				default:
					break;
				}
				wrapper.getValue().setText(String.format(s, repeat.interval));
				set = true;
			}
		}
		else if (views[position] == NOTES) {
			if (_task.getNotes().length() == 0) {
				wrapper.getLabel().setText(R.string.Notes);
				wrapper.getValue().setText(R.string.None);
				wrapper.getValue().setTextAppearance(_context, 
						R.style.EditUnset);
			}
			else {
				// When notes exist, the label is cleared and the notes text itself fills the row.
				wrapper.getLabel().setText("");
				wrapper.getValue().setText(_task.getNotes());
				set = true;
			}
		}
		else if (views[position] == REMINDER) {
			wrapper.getLabel().setText(R.string.Reminder);
			if (_task.getReminder() != null) {
				String date = 
					DateFormat.getDateInstance(DateFormat.LONG).format(_task.getReminder());
				String time = 
					DateFormat.getTimeInstance(DateFormat.SHORT).format(_task.getReminder());
				wrapper.getValue().setText(date + " " + time);
				set = true;
			}
			else
				wrapper.getValue().setText(R.string.None);
		}
		
		// Applied last, so it replaces any text style a branch set above.
		if (set)
			wrapper.getValue().setTextAppearance(_context,
					R.style.EditSet);
		else
			wrapper.getValue().setTextAppearance(_context,
					R.style.EditUnset);
		
		return convertView;
	}

	/**
	 * Caches a row's label and value views after their first lookup.
	 */
	private class Wrapper {
		
		private View       _base;
		private TextView    _label      = null;
		private TextView    _value      = null;
		
		Wrapper(View base) {
			_base      = base;
		}

		public TextView getLabel() {
			if (_label == null)
				_label = (TextView)_base.findViewById(R.id.label);
			return _label;
		}

		public TextView getValue() {
			if (_value == null)
				_value = (TextView)_base.findViewById(R.id.value);
			return _value;
		}
	}
	
}
