/*
 * Holds one to-do item in memory and moves it to and from a database row: load reads a Cursor,
 * save builds ContentValues, and dates travel as DateTime-encoded doubles where 0 means unset.
 * Ordering reads static settings shared by every instance (SortFirst, SortSecond, SortThird,
 * SortFloatTop, today, SortDB), so these must be set before a list of tasks is sorted. compareTo
 * keeps subtasks next to their parent, then compare puts incomplete tasks first and applies up to
 * three sort keys in turn. handleRepeat makes the next occurrence of a repeating task by copying
 * it and shifting its dates, and flags this task so it does not spawn again.
 */
package com.meldeno.DueTodayLite;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The natural order given by compareTo depends on the static sort settings and database lookups,
 * not only on the two tasks.
 */
public class Task implements Comparable<Task> {
	/**
	 * Repeat method codes stored in _method; handleRepeat gives any other value an interval of 0,
	 * so the copy keeps the same dates unless completion-based repeating adds a delta.
	 */
	public static final int DAILY = 0;
	public static final int WEEKLY = 1;
	public static final int MONTHLY = 2;
	public static final int YEARLY = 3;
	
	/**
	 * Sort key codes for SortFirst, SortSecond and SortThird. They start at 1, so an unset static
	 * field (0) or any unknown code compares equal at that level.
	 */
	public static final int BYDUE = 1;
	public static final int BYSUBJECT = 2;
	public static final int BYPROJECT = 3;
	public static final int BYPRIORITY = 4;

	/**
	 * Priority levels; sortByPriority puts larger numbers first.
	 */
	public static final int PRIORITY_LOW = 0;
	public static final int PRIORITY_NORMAL = 1;
	public static final int PRIORITY_HIGH = 2;
	public static final int PRIORITY_TOP = 3;

	/**
	 * When true, a today-flagged task with no due date sorts ahead of tasks due on or after today;
	 * when false, it sorts after them.
	 */
	public static boolean SortFloatTop = false;
	public static int SortFirst;
	public static int SortSecond;
	public static int SortThird;
	/**
	 * sortByDate calls today.getTime() when exactly one of the two tasks has a due date, so this
	 * must be non-null before such a sort.
	 */
	public static Date today = null;
	/**
	 * Used for project names and parent lookups during sorting; it must be set before sorting by
	 * project or comparing tasks with different parents.
	 */
	public static Database SortDB = null;
	
	/**
	 * Stays -1 until load fills it from the row.
	 */
	private int _id = -1;
	private String _subject;
	private int _projectID;
	private int _contextID;
	private Date _start;
	private Date _due;
	private boolean _complete;
	private String _notes;
	private boolean _today;
	private boolean _repeat;
	private boolean _repeated;
	private int _method;
	private int _interval;
	private boolean _completion;
	private Date _reminder;
	private boolean _logged;
	private int _priority;
	private ArrayList<Integer> _tags;
	/**
	 * New and copied tasks get syncid -1 and dirty true; save writes neither id nor dirty.
	 */
	private int _syncid;
	private boolean _dirty;
	private boolean _star;
	private int _parent;
	private int _calid;
	private boolean _viewed;
	/**
	 * DateTime value truncated to int; 0 means no completion date.
	 */
	private int _completedon;

	/**
	 * Repeat settings default to every 1 day, but _repeat is off, so handleRepeat ignores them
	 * until setRepeat turns repeating on.
	 */
	Task() {
		_subject = new String();
		_projectID = -1;
		_contextID = -1;
		_start = null;
		_due = null;
		_complete = false;
		_notes = new String();
		_today = false;
		_reminder = null;
		_logged = false;
		_priority = PRIORITY_NORMAL;
		_tags = new ArrayList<Integer>();
		_calid = 0;
		_star = false;
		_viewed = false;
		_parent = -1;
		_repeat = false;
		_repeated = false;
		_interval = 1;
		_method = DAILY;
		_completion = false;
		_syncid = -1;
		_dirty = true;
		_completedon = 0;
	}
	
	/**
	 * Used by handleRepeat for the next occurrence. It copies content and repeat settings with new
	 * Date objects, but resets completion, logging, repeated, viewed and the completion date, so
	 * the copy starts out open. id and calid keep their field defaults.
	 */
	Task(Task t) {
		_subject = new String(t._subject);
		_projectID = t._projectID;
		_contextID = t._contextID;
		if(t._start != null)
			_start = new Date(t._start.getTime());
		else
			_start = null;
		if(t._due != null)
			_due = new Date(t._due.getTime());
		else
			_due = null;
		_complete = false;
		_notes = new String(t._notes);
		_today = t._today;
		if(t._reminder != null)
			_reminder = new Date(t._reminder.getTime());
		else
			_reminder = null;
		_logged = false;
		_tags  = new ArrayList<Integer>();
		// Round-tripping through the tag string gives the copy its own list, so later tag edits on
		// either task do not affect the other.
		parseTag(t.getTagStr());
		_repeat = t._repeat;
		_repeated = false;
		_interval = t._interval;
		_method = t._method;
		_completion = t._completion;
		_priority = t._priority;
		_star = t._star;
		_viewed = false;
		_parent = t._parent;
		_completedon = 0;
		_syncid = -1;
		_dirty = true;
	}
	
	/**
	 * Columns are found by name, and getColumnIndexOrThrow throws IllegalArgumentException for a
	 * missing one. notes alone uses getColumnIndex, which returns -1 instead of throwing.
	 */
	public void load(Cursor cursor) {
		_id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
		_subject = cursor.getString(cursor.getColumnIndexOrThrow("subject"));
		_projectID = cursor.getInt(cursor.getColumnIndexOrThrow("project"));
		_contextID = cursor.getInt(cursor.getColumnIndexOrThrow("context"));

		// A stored value of 0.0 means no date; any other value is decoded through DateTime.
		double dt = cursor.getDouble(cursor.getColumnIndexOrThrow("due"));
		if(dt == 0.0)
			_due = null;
		else {
			DateTime date = new DateTime(dt);
			_due = date.decode();
		}
		dt = cursor.getDouble(cursor.getColumnIndexOrThrow("start"));
		if(dt == 0.0)
			_start = null;
		else {
			DateTime date = new DateTime(dt);
			_start = date.decode();
		}

		// Any nonzero integer reads as true here and in the other flag columns below.
		_complete = cursor.getInt(cursor.getColumnIndexOrThrow("complete")) == 0 ? false : true;
		_completedon = cursor.getInt(cursor.getColumnIndexOrThrow("completedon"));
		_notes = cursor.getString(cursor.getColumnIndex("notes"));
		_today = cursor.getInt(cursor.getColumnIndexOrThrow("today")) == 0 ? false : true;

		dt = cursor.getDouble(cursor.getColumnIndexOrThrow("reminder"));
		if(dt == 0.0)
			_reminder = null;
		else {
			DateTime date = new DateTime(dt);
			_reminder = date.decode();
		}
		_logged = cursor.getInt(cursor.getColumnIndexOrThrow("logged")) == 0 ? false : true;
		_priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
		parseTag(cursor.getString(cursor.getColumnIndexOrThrow("tags")));
		_repeat = cursor.getInt(cursor.getColumnIndexOrThrow("repeat")) == 0 ? false : true;
		_repeated = cursor.getInt(cursor.getColumnIndexOrThrow("repeated")) == 0 ? false : true;
		_method = cursor.getInt(cursor.getColumnIndexOrThrow("method"));
		_interval = cursor.getInt(cursor.getColumnIndexOrThrow("interval"));
		_completion = cursor.getInt(cursor.getColumnIndexOrThrow("completion")) == 0 ? false : true;
		_syncid = cursor.getInt(cursor.getColumnIndexOrThrow("syncid"));
		_dirty = cursor.getInt(cursor.getColumnIndexOrThrow("dirty")) == 0 ? false : true;
		_calid = cursor.getInt(cursor.getColumnIndexOrThrow("calid"));
		_star = cursor.getInt(cursor.getColumnIndexOrThrow("star")) == 0 ? false : true;
		_viewed = cursor.getInt(cursor.getColumnIndexOrThrow("viewed")) == 0 ? false : true;
		_parent = cursor.getInt(cursor.getColumnIndexOrThrow("parent"));
		
	}
	
	/**
	 * Splits on commas and skips empty pieces, so "4,2,4,,7" becomes [4,2,7]. A non-numeric piece
	 * makes Integer.valueOf throw NumberFormatException. Non-null input clears the current list in
	 * place, which also changes a list shared through getTags or setTags. Null input swaps in a
	 * new empty list.
	 */
	public void parseTag(String str) {
		if(str != null) {
			String[] strings = str.split(",");
			int length = strings.length;
			_tags.clear();
			for(int i = 0; i < length; ++i) {
				if(strings[i].length() > 0)
					_tags.add(Integer.valueOf(strings[i]));
			}
			// remove duplicate tag ids
			for(int i = 0; i < _tags.size(); ++i) {
				// j only advances when nothing is removed, because each removal shifts the next
				// element into slot j. The first occurrence of each id keeps its place.
				int j = i + 1;
				while(j < _tags.size()) {
					if(_tags.get(j).equals(_tags.get(i))) {
						_tags.remove(j);
					} else {
						++j;
					}
				}
			}
		} else
			_tags = new ArrayList<Integer>();
	}
	
	/**
	 * Inverse of parseTag: [4,2,7] gives "4,2,7", and an empty list gives "".
	 */
	public String getTagStr() {
		String str = "";
		for(int i = 0; i < _tags.size(); ++i) {
			if(str.length() > 0)
				str += ",";
			str += _tags.get(i).toString(); 
		}
		return str;
	}
	
	public int getId() {
		return _id;
	}
	
	public boolean getComplete() {
		return _complete;
	}
	
	public Date getCompletedOn() {
		if(_completedon == 0)
			return null;
		else {
			DateTime dt = new DateTime(_completedon);
			return dt.decode();
		}
	}
	
	/**
	 * The cast to int drops any fractional part of the encoded value, matching how _completedon is
	 * stored.
	 */
	public void setCompletedOn(Date completedOn) {
		if(completedOn == null)
			_completedon = 0;
		else {
			DateTime dt = DateTime.encode(completedOn);
			_completedon = (int) dt.getValue();
		}
	}
	
	/**
	 * Acts only on a real change, so marking a done task done again keeps its original completion
	 * date. Completing stamps today, and reopening clears the date.
	 */
	public void setComplete(boolean complete) {
		if(complete != _complete) {
			_complete = complete;
			if(_complete)
				_completedon = (int) DateTime.Today().getValue();
			else
				_completedon = 0;
		}
	}

	public String getSubject() {
		return _subject;
	}
	
	public void setSubject(String subject) {
		_subject = subject;
	}
	
	public int getProject() {
		return _projectID;
	}
	
	public void setProject(int projectID) {
		_projectID = projectID;
	}
	
	public int getContext() {
		return _contextID;
	}
	
	public void setContext(int contextID) {
		_contextID = contextID;
	}
	
	public Date getStart() {
		return _start;
	}
	
	/**
	 * The time of day is dropped by rebuilding the Date from year, month and day, which also keeps
	 * the caller's object out of the task.
	 */
	public void setStart(Date date) {
		_start = date;
		if(_start != null)
			_start = new Date(_start.getYear(), _start.getMonth(), _start.getDate());
	}
	
	public Date getDue() {
		return _due;
	}
	
	/**
	 * Like setStart, this stores only the local calendar day.
	 */
	public void setDue(Date date) {
		_due = date;
		if(_due != null)
			_due = new Date(_due.getYear(), _due.getMonth(), _due.getDate());
	}

	public String getNotes() {
		return _notes;
	}
	
	public void setNotes(String notes) {
		_notes = notes;
	}
	
	public boolean getToday() {
		return _today;
	}
	
	public void setToday(boolean today) {
		_today = today;
	}
	
	/**
	 * Returns the live list: changes to it change what getTagStr and save produce.
	 */
	public ArrayList<Integer> getTags() {
		return _tags;
	}

	public void setTags(ArrayList<Integer> tags) {
		_tags = tags;
	}
	
	public Date getReminder() {
		return _reminder;
	}
	
	/**
	 * Unlike start and due, the reminder keeps its full time of day. It is still copied, so the
	 * caller's Date is not kept.
	 */
	public void setReminder(Date reminder) {
		_reminder = reminder;
		if(_reminder != null)
			_reminder = new Date(reminder.getTime());
	}
	
	public boolean getLogged() {
		return _logged;
	}
	
	public void setLogged(boolean logged) {
		_logged = logged;
	}
	
	public int getPriority() {
		return _priority;
	}
	
	public void setPriority(int priority) {
		_priority = priority;
	}

	public boolean getStar() {
		return _star;
	}

	public void setStar(boolean star) {
		_star = star;
	}

	public int getParent() {
		return _parent;
	}

	public void setParent(int parent) {
		_parent = parent;
	}

	public boolean isDirty() {
		return _dirty;
	}
	
	/**
	 * Any change to the repeat settings clears _repeated, so the task can spawn a new occurrence
	 * under the new rule. Re-applying the same settings leaves the flag as it was.
	 */
	public void setRepeat(Repeat repeat) {
		if(repeat.repeat != _repeat || repeat.method != _method || repeat.interval != _interval || repeat.completion != _completion) {
			_repeated = false;
		}
		_repeat = repeat.repeat;
		_method = repeat.method;
		_interval = repeat.interval;
		_completion = repeat.completion;
	}

	/**
	 * Plain holder; getRepeat fills a fresh one, so editing it changes nothing until it is passed
	 * to setRepeat.
	 */
	public static class Repeat {
		public boolean repeat;
		public int method;
		public int interval;
		public boolean completion;
	}
	public Repeat getRepeat() {
		Repeat repeat = new Repeat();
		repeat.repeat = _repeat;
		repeat.method = _method;
		repeat.interval = _interval;
		repeat.completion = _completion;
		return repeat;
	}
	
	public boolean getRepeated() {
		return _repeated;
	}
	
	public void setRepeated(boolean repeated) {
		_repeated = repeated;
	}
	
	public void clearRepeated() {
		_repeated = false;
	}
	
	public int getSyncId() {
		return _syncid;
	}
	
	public void setSyncId(int syncid) {
		_syncid = syncid;
	}
	
	public int getCalendarId() {
		return _calid;
	}
	
	public void setCalendarId(int calid) {
		_calid = calid;
	}
	
	/**
	 * Null dates are written as 0.0 and booleans as 1 or 0, which is the form load reads back.
	 * Tags go out as a comma string. id and dirty are not included.
	 */
	public ContentValues save() {
		ContentValues values = new ContentValues();
		values.put("subject", _subject);
		values.put("project", _projectID);
		values.put("context", _contextID);
		if(_start != null) {
			DateTime dt = DateTime.encode(_start);
			values.put("start", dt.getValue());
		} else
			values.put("start", Double.valueOf(0.0));
		if(_due != null) {
			DateTime dt = DateTime.encode(_due);
			values.put("due", dt.getValue());
		} else
			values.put("due", Double.valueOf(0.0));
		values.put("complete", _complete ? 1 : 0);
		values.put("completedon", _completedon);
		values.put("notes", _notes);
		values.put("today", _today ? 1 : 0);
		values.put("tags", getTagStr());
		values.put("logged", _logged ? 1 : 0);
		if(_reminder != null) {
			DateTime dt = DateTime.encode(_reminder);
			values.put("reminder", dt.getValue());
		} else
			values.put("reminder", Double.valueOf(0.0));
		values.put("repeat", _repeat ? 1 : 0);
		values.put("repeated", _repeated ? 1 : 0);
		values.put("method", _method);
		values.put("interval", _interval);
		values.put("completion", _completion ? 1 : 0);
		values.put("syncid", _syncid);
		values.put("priority", _priority);
		values.put("calid", _calid);
		values.put("star", _star ? 1 : 0);
		values.put("viewed", _viewed ? 1 : 0);
		values.put("parent",  _parent);
		return values;
	}
	
	/**
	 * A dated task sorts before an undated one, except when the undated one is flagged today and
	 * the dated one is due on or after today. In that case SortFloatTop decides: with it true,
	 * floattop is -1, so an undated today task against one due tomorrow returns -1 and comes
	 * first.
	 */
	private static int sortByDate(Task task1, Task task2) {
		int floattop = SortFloatTop ? -1 : 1; 
		
		int ret;
		if(task1._due == null && task2._due != null) {
			if(task1._today && task2._due.getTime() >= today.getTime()) {		//due on or after today float to top if that option is selected
				if(task2._due.getTime() >= today.getTime())
					ret = floattop * 1;
				else
					ret = 1;
			} else
				ret = 1;
		} else if(task1._due != null && task2._due == null) {
			// An overdue task stays ahead of a today-flagged undated task whatever SortFloatTop
			// says.
			if(task2._today) {
				if(task1._due.getTime() < today.getTime())						//overdue always go to top
					ret = -1;
				else {
					ret = floattop * -1;
				}
			} else
				ret = -1;
		} else if(task1._due != null && task2._due != null) {
			if(task1._due.getTime() < task2._due.getTime())
				ret = -1;
			else if(task1._due.getTime() > task2._due.getTime())
				ret = 1;
			else
				ret = 0;
		} else if(task1._today && !task2._today) {							// task is today and no due date
			ret = -1;
		} else if(!task1._today && task2._today) {
			ret = 1;
		} else if(task1._complete && !task2._complete) {					// completed go at bottom
			ret = 1;
		} else if(!task1._complete && task2._complete) {
			ret = -1;
		} else {
			ret = 0;
		}
		
		return ret;
	}
	
	/**
	 * Looks up both projects in SortDB on every comparison. Tasks whose project is not found go
	 * last, and others are ordered by name with the locale collator.
	 */
	private static int sortByProject(Collator collator, Task task1, Task task2) {
		int ret;
		Project p1 = SortDB.fetchProject(task1._projectID);
		Project p2 = SortDB.fetchProject(task2._projectID);
		if(p1 == null && p2 != null)
			ret = 1;
		else if(p1 != null && p2 == null)
			ret = -1;
		else if(p1 != null && p2 != null) {
			ret = collator.compare(p1.getName(),p2.getName());
		} else
			ret = 0;
		return ret;
	}
	
	/**
	 * Higher priority first: PRIORITY_TOP (3) against PRIORITY_NORMAL (1) returns -1.
	 */
	private static int sortByPriority(Task task1, Task task2) {
		int ret;
		if(task1._priority > task2._priority)
			ret = -1;
		else if(task1._priority < task2._priority)
			ret = 1;
		else
			ret = 0;
		return ret;
	}
	
	/**
	 * Incomplete tasks always come before complete ones, whatever the keys. After that each key is
	 * consulted only when the previous one ties, and an unknown key leaves the tie at 0. A
	 * collator for the default locale is made on each call.
	 */
	private static int compare(Task task1, Task task2) {
		int ret;
		
		Collator collator = Collator.getInstance(Locale.getDefault());
		
		if(task1.getComplete() && !task2.getComplete())
			ret = 1;
		else if(!task1.getComplete() && task2.getComplete())
			ret = -1;
		else {
			switch(SortFirst) {
			case BYDUE:
				ret = sortByDate(task1, task2);
				break;
			case BYSUBJECT:
				ret = collator.compare(task1._subject, task2._subject);
				break;
			case BYPROJECT:
				ret = sortByProject(collator, task1, task2);
				break;
			case BYPRIORITY:
				ret = sortByPriority(task1, task2);
				break;
			default:
				ret = 0;
			}
			if(ret == 0) {
				switch(SortSecond) {
				case BYDUE:
					ret = sortByDate(task1, task2);
					break;
				case BYSUBJECT:
					ret = collator.compare(task1._subject, task2._subject);
					break;
				case BYPROJECT:
					ret = sortByProject(collator, task1, task2);
					break;
				case BYPRIORITY:
					ret = sortByPriority(task1, task2);
					break;
				default:
					ret = 0;
				}
				if(ret == 0) {
					switch(SortThird) {
					case BYDUE:
						ret = sortByDate(task1, task2);
						break;
					case BYSUBJECT:
						ret = collator.compare(task1._subject, task2._subject);
						break;
					case BYPROJECT:
						ret = sortByProject(collator, task1, task2);
						break;
					case BYPRIORITY:
						ret = sortByPriority(task1, task2);
						break;
					default:
						ret = 0;
					}
				}
			}
		}
		return ret;
	}

	@Override
	public int compareTo(Task task) {
		int ret;
		if(_parent == task._id)
			ret = 1;
		else if(_id == task._parent)
			ret = -1;
		else if(_parent == task._parent)
			ret = compare(this, task);
		else {
			Task parent1 = SortDB.fetchTask(_parent);
			Task parent2 = SortDB.fetchTask(task._parent);
			if(parent1 != null && parent2 != null) {
				ret = compare(parent1, parent2);
			} else if(parent1 == null && parent2 == null)
				ret = compare(this, task);
			else if(parent1 != null && parent2 == null)
				ret = compare(parent1, task);
			else {
				ret = compare(this, parent2);
			}
		
		}				
		return ret;
	}

	/**
	 * Acts only when there is a due date, repeating is on, no occurrence has been spawned yet, and
	 * completeFlag matches _completion. Completion-based repeats therefore spawn on completing,
	 * and others spawn otherwise. It returns the shifted copy or null, and sets _repeated only
	 * when it returns a copy.
	 */
	public Task handleRepeat(boolean completeFlag) {
		Task newTask = null;
		boolean addTask = false;
		Task task = new Task(this);
		DateTime today = DateTime.Today();
		long now = DateTime.Now().decode().getTime();

		if(_due != null) {
			if((_repeat && !_repeated && _completion == completeFlag)) {
				int interval;
				DateTime ts;
				// The interval is measured from the start date when there is one, and it is then
				// added to start, due and reminder alike, so their spacing is kept.
				if(_start != null)
					ts = DateTime.encode(_start);
				else
					ts = DateTime.encode(_due);
				if(_method == Task.DAILY) {
					interval = _interval;
				} else if(_method == Task.WEEKLY) {
					interval = _interval * 7;
				} else if(_method == Task.MONTHLY) {
					// Example: start Jan 31 with interval 1 sets Jan 1, moves to Feb 1, then new
					// Date(year, 2, 0) gives Feb's last day, so min(31, 28) lands on Feb 28.
					// Interval 14 from November (month 10) gives 24, which the loop takes through
					// 12 to 0 while adding two years.
					Date d = ts.decode();
					int day = d.getDate();
					// The day is set again after the month, kept within the new month's length.
					d.setDate(1);
					int month = d.getMonth();
					month += _interval;
					while(month >= 12) {
						month -= 12;
						d.setYear(d.getYear() + 1);
					}
					d.setMonth(month);
					d.setDate(Math.min(day, new Date(d.getYear(), month + 1, 0).getDate()));
					DateTime next = DateTime.encode(d);
					// The step is the difference of the two encoded values, so month lengths and
					// leap years come from the calendar.
					interval = (int)next.getValue() - (int) ts.getValue();
				} else if(_method == Task.YEARLY) {
					Date d = ts.decode();
					// Date is lenient, so Feb 29 plus a year with no Feb 29 rolls to Mar 1.
					d.setYear(d.getYear() + _interval);
					DateTime next = DateTime.encode(d);
					interval = (int) next.getValue() - (int) ts.getValue();
				} else
					interval = 0;
				
				if(task._start != null){
					ts = DateTime.encode(task._start);
					int delta;
					// For completion-based repeats, if the date already lies before today, the gap
					// to today is added as well. Due value 100, today 110 and a weekly interval
					// give delta 10, so the new value is 100+7+10 = 117.
					if(_completion) {
						delta = (int)today.getValue() - (int)ts.getValue();
						if(delta < 0)
							delta = 0;
					} else
						delta = 0;
					ts.setValue(ts.getValue() + interval + delta);
					task._start = ts.decode();
				}
				if(task._due != null) {
					ts = DateTime.encode(task._due);
					int delta;
					if(_completion) {
						delta = (int)today.getValue() - (int)ts.getValue();
						if(delta < 0)
							delta = 0;
					} else
						delta = 0;
					ts.setValue(ts.getValue() + interval + delta);
					task._due = ts.decode();
				}
				if(task._reminder != null) {
					ts = DateTime.encode(task._reminder);
					int delta;
					if(_completion) {
						delta = (int)today.getValue() - (int)ts.getValue();
						if(delta < 0)
							delta = 0;
					} else
						delta = 0;
					ts.setValue(ts.getValue() + interval + delta);
					task._reminder = ts.decode();
				}
				// A due-date-based repeat spawns only once its due moment has passed; if due is
				// tomorrow it returns null and leaves _repeated false, so a later call can still
				// spawn.
				if(!_completion && _due.getTime() <= now)
					addTask = true;
				else if(_completion)
					addTask = true;
				if(addTask) {
					_repeated = true;
					newTask = task;
				}
			}
		}
		return newTask;
	}

	@Override
	public boolean equals(Object o) {
		if(o.getClass() == Task.class) {
			Task test = (Task) o;
			if(_subject.equals(test._subject) &&
				_projectID == test._projectID &&
				_contextID == test._contextID &&
				_priority == test._priority &&
				_star == test._star &&
				_parent == test._parent &&
				_notes.equals(test._notes) &&
				((_start == null && test._start == null)||(_start != null && test._start != null && _start.equals(test._start))) &&
				((_due == null && test._due == null)||(_due != null && test._due != null && _due.equals(test._due))))
				return true;
		}
		return false;
	}
}
