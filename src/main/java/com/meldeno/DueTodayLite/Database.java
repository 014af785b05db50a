/*
 * Stores tasks, projects, contexts and tags in one SQLite database. It creates and upgrades the
 * four tables, turns model objects into rows and back, and computes the open and overdue counts
 * for folders, projects and dates. Every save stamps the row as modified, dirty and not deleted,
 * then calls Sync.sync. A delete either flags rows dirty and deleted (when sync is set up and the
 * delete is not permanent) or removes them outright, while setSyncId and clearDirty reset the
 * dirty flag. Queries are built as raw WHERE strings, and many helpers turn a SQLiteException into
 * an empty result. The constructor opens a writable connection, so close is called once an
 * instance is no longer needed.
 */
package com.meldeno.DueTodayLite;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * One instance holds the connection opened by its constructor, and all methods share it without
 * synchronization. A caller grouping writes calls beginTransaction, setTransactionSuccessful and
 * endTransaction in that order.
 */
public class Database {
	
	/**
	 * Table names, passed as the database argument of getCursor, insert, setSyncId and clearDirty,
	 * and used by the methods here when they build queries.
	 */
	public static final String DATABASE_TASKS = "tasks";
	public static final String DATABASE_PROJECTS = "projects";
	public static final String DATABASE_CONTEXTS = "contexts";
	public static final String DATABASE_TAGS = "tags";
	
	/**
	 * Schema version 16. Raising it makes SQLiteOpenHelper call onUpgrade on existing databases
	 * the next time one is opened.
	 */
	private static final int    DATABASE_VERSION = 0x10;

	/**
	 * Same string as DATABASE_TASKS, but here it names the database file given to
	 * SQLiteOpenHelper, not a table.
	 */
	private static final String DATABASE_NAME = "tasks";
	/**
	 * Full current tasks schema, used on first creation and by drop. A column added here also
	 * needs an ALTER in onUpgrade and an entry in taskFields, or existing databases and full-row
	 * reads miss it.
	 */
	private static final String CREATE_TASKS =
		"create table tasks " +
				"(`id` integer primary key autoincrement, " +
				"`subject` text not null, " +
				"`project` integer, " +
				"`context` integer, " +
				"`today` integer, " +
				"`start` double, " +
				"`due` double, " +
				"`complete` integer, " +
				"`tags` string, " +
				"`reminder` double, " +
				"`logged` integer, " +
				"`repeat` integer, " +
				"`repeated` integer, " +
				"`method` integer, " +
				"`interval` integer, " +
				"`completion` integer, " +
				"`modified` double, " +
				"`priority` integer not null default 1, " +
				"`syncid` integer, " +
				"`notes` text not null, " +
				"`dirty` integer, " +
				"`deleted` integer," +
				"`calid` integer not null default -1," +
				"`star` integer not null default 0," +
				"`viewed` integer not null default 0," +
				"`parent` integer not null default -1," +
				"`completedon` integer not null default 0);";
	
	/**
	 * Projects form a tree through parent, with -1 marking a top-level project as the count
	 * queries expect. saveProject writes due 0.0 for a missing date, which the queries read as no
	 * due date.
	 */
	private static final String CREATE_PROJECTS = 
		"create table projects " +
				"(`id` integer primary key autoincrement, " +
				"`parent` integer, " +
				"`name` text not null, " +
				"`due` double, " +
				"`context` integer, " +
				"`complete` integer, " +
				"`tags` string, " +
				"`pinned` integer, " +
				"`syncid` integer, " +
				"`modified` double, " +
				"`dirty` integer, " +
				"`deleted` integer);";

	/**
	 * The column is spelled lattitude, and CONTEXT_KEY_LAT uses the same spelling, so both must
	 * change together.
	 */
	private static final String CREATE_CONTEXTS = 
		"create table contexts " +
				"(`id` integer primary key autoincrement, " +
				"`name` text not null, " +
				"`lattitude` double, " +
				"`longitude` double, " +
				"`syncid` integer, " +
				"`modified` double, " +
				"`dirty` integer, " +
				"`deleted` integer," +
				"`data` string," +
				"`method` integer not null default 0);";
	
	private static final String CREATE_TAGS =
			"create table tags " +
					"(`id` integer primary key autoincrement, " +
					"`name` text not null, " +
					"`syncid` integer, " +
					"`modified` double, " +
					"`dirty` integer, " +
					"`deleted` integer);";

	/**
	 * Shared by all four tables. dirty marks rows written locally since the last setSyncId or
	 * clearDirty. deleted marks rows flagged instead of removed, and most read queries add
	 * deleted=0.
	 */
	public static final String KEY_DIRTY = "dirty";
	public static final String KEY_DELETED = "deleted";

	public static final String TASK_KEY_ID = "id";
	public static final String TASK_KEY_SUBJECT = "subject";
	public static final String TASK_KEY_PROJECT = "project";
	public static final String TASK_KEY_CONTEXT = "context";
	public static final String TASK_KEY_TODAY = "today";
	public static final String TASK_KEY_START = "start";
	/**
	 * The due column is exposed under the name TASK_KEY_END.
	 */
	public static final String TASK_KEY_END = "due";
	public static final String TASK_KEY_COMPLETE = "complete";
	public static final String TASK_KEY_TAGS = "tags";
	public static final String TASK_KEY_REMINDER = "reminder";
	public static final String TASK_KEY_LOGGED = "logged";
	public static final String TASK_KEY_REPEAT = "repeat";
	public static final String TASK_KEY_REPEATED = "repeated";
	public static final String TASK_KEY_METHOD = "method";
	public static final String TASK_KEY_INTERVAL = "interval";
	public static final String TASK_KEY_COMPLETION = "completion";
	public static final String TASK_KEY_MODIFIED = "modified";
	public static final String TASK_KEY_PRIORITY = "priority";
	public static final String TASK_KEY_SYNCID = "syncid";
	public static final String TASK_KEY_NOTES = "notes";
	public static final String TASK_KEY_CALID = "calid";
	public static final String TASK_KEY_STAR = "star";
	public static final String TASK_KEY_VIEWED = "viewed";
	public static final String TASK_KEY_PARENT = "parent";
	public static final String TASK_KEY_COMPLETEDON = "completedon";
	
	/**
	 * Default projection for fetchTasks, fetchTasksByOrder and fetchTaskCursor, so every Task they
	 * build is loaded from a cursor with these columns.
	 */
	public static final String[] taskFields = {
		TASK_KEY_ID,
		TASK_KEY_SUBJECT,
		TASK_KEY_PROJECT,
		TASK_KEY_CONTEXT,
		TASK_KEY_TODAY,
		TASK_KEY_START,
		TASK_KEY_END,
		TASK_KEY_COMPLETE,
		TASK_KEY_TAGS,
		TASK_KEY_REMINDER,
		TASK_KEY_LOGGED,
		TASK_KEY_REPEAT,
		TASK_KEY_REPEATED,
		TASK_KEY_METHOD,
		TASK_KEY_INTERVAL,
		TASK_KEY_COMPLETION,
		TASK_KEY_MODIFIED,
		TASK_KEY_PRIORITY,
		TASK_KEY_SYNCID,
		TASK_KEY_NOTES,
		KEY_DIRTY,
		KEY_DELETED,
		TASK_KEY_CALID,
		TASK_KEY_STAR,
		TASK_KEY_VIEWED,
		TASK_KEY_PARENT,
		TASK_KEY_COMPLETEDON
	};
	
	public static final String TAG_KEY_ID = "id";
	public static final String TAG_KEY_NAME = "name";
	public static final String TAG_KEY_MODIFIED = "modified";
	public static final String TAG_KEY_SYNCID = "syncid";
	
	/**
	 * Projection for fetchTags. The single-tag lookups read all columns instead.
	 */
	public static final String[] tagFields = {
		TAG_KEY_ID,
		TAG_KEY_NAME,
		TAG_KEY_SYNCID,
		TAG_KEY_MODIFIED,
		KEY_DIRTY,
		KEY_DELETED
	};
	
	public static final String PROJECT_KEY_ID = "id";
	public static final String PROJECT_KEY_PARENT = "parent";
	public static final String PROJECT_KEY_NAME = "name";
	public static final String PROJECT_KEY_DUE = "due";
	public static final String PROJECT_KEY_CONTEXT = "context";
	public static final String PROJECT_KEY_COMPLETE = "complete";
	public static final String PROJECT_KEY_TAGS = "tags";
	public static final String PROJECT_KEY_MODIFIED = "modified";
	public static final String PROJECT_KEY_PINNED = "pinned";
	public static final String PROJECT_KEY_SYNCID = "syncid";
	
	/**
	 * Projection for the project list reads and loadPinned. fetchProject and fetchProjectBySyncId
	 * read all columns instead.
	 */
	public static final String[] projectFields = {
		PROJECT_KEY_ID,
		PROJECT_KEY_PARENT,
		PROJECT_KEY_NAME,
		PROJECT_KEY_DUE,
		PROJECT_KEY_CONTEXT,
		PROJECT_KEY_COMPLETE,
		PROJECT_KEY_TAGS,
		PROJECT_KEY_PINNED,
		PROJECT_KEY_SYNCID,
		PROJECT_KEY_MODIFIED,
		KEY_DIRTY,
		KEY_DELETED
	};

	public static final String CONTEXT_KEY_ID = "id";
	public static final String CONTEXT_KEY_NAME = "name";
	public static final String CONTEXT_KEY_LAT = "lattitude";
	public static final String CONTEXT_KEY_LONG = "longitude";
	public static final String CONTEXT_KEY_SYNCID = "syncid";
	public static final String CONTEXT_KEY_MODIFIED = "modified";
	public static final String CONTEXT_KEY_DATA = "data";
	public static final String CONTEXT_KEY_METHOD = "method";
	
	/**
	 * Projection for fetchContextsCursor and so for fetchContexts.
	 */
	public static final String[] contextFields = {
		CONTEXT_KEY_ID,
		CONTEXT_KEY_NAME,
		CONTEXT_KEY_LAT,
		CONTEXT_KEY_LONG,
		CONTEXT_KEY_SYNCID,
		CONTEXT_KEY_MODIFIED,
		CONTEXT_KEY_DATA,
		CONTEXT_KEY_METHOD,
		KEY_DIRTY,
		KEY_DELETED
	};
	
	/**
	 * Folder identifiers for getCount(int) and getOverdueCount. getFolderCount returns 0 for ALL,
	 * CONTEXTS, NEXT, DATE and any value it has no case for, such as FOLDER_INBOX.
	 */
	public static final int FOLDER_INBOX    = 0x00;
	public static final int ALL             = 0x01;
	public static final int INBOX           = 0x02;
	public static final int TODAY           = 0x03;
	public static final int PROJECTS        = 0x04;
	public static final int CONTEXTS        = 0x05;
	public static final int NEXT            = 0x06;
	public static final int FUTURE          = 0x07;
	public static final int STARRED         = 0x08;
	public static final int DATE            = 0x09;

	/**
	 * 0x64 is 100. getFolderCount has no case for it, so passing it yields 0.
	 */
	public static final int OVERDUE         = 0x64;
	
	/**
	 * Set by open() and used by every query and write; close() releases it.
	 */
	private SQLiteDatabase    _db;
	private DatabaseHelper    _helper;
	/**
	 * Android context used for the helper, preferences, Sync calls, reminders and the dialog. The
	 * bare name Context in this class refers to the app's own model class.
	 */
	private android.content.Context   _context;

	/**
	 * Creates the schema on first open and patches older schemas in onUpgrade; a single instance
	 * is held in _helper.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(android.content.Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only for a database file that has no schema yet. Existing files go through
			// onUpgrade instead, so they never see these statements.
			db.execSQL(CREATE_TASKS);
			db.execSQL(CREATE_PROJECTS);
			db.execSQL(CREATE_CONTEXTS);
			db.execSQL(CREATE_TAGS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // add columns introduced by later versions; existing columns make the ALTER fail and are skipped
            try {
                // Each ALTER adds one column with the same default as CREATE_TASKS, so rows that
                // already exist get that value.
                db.execSQL("ALTER TABLE `"+DATABASE_TASKS+"` ADD COLUMN `priority` integer not null default 1");
            } catch (SQLiteException ex) {};

            try {
                db.execSQL("ALTER TABLE `"+DATABASE_TASKS+"` ADD COLUMN `calid` integer not null default -1");
            } catch (SQLiteException ex) {};

            // These five statements share one catch, so the first one that fails ends the block
            // and the ALTERs after it are not run.
            try {
                db.execSQL("ALTER TABLE `"+DATABASE_TASKS+"` ADD COLUMN `star` integer not null default 0");
                db.execSQL("ALTER TABLE `"+DATABASE_TASKS+"` ADD COLUMN `viewed` integer not null default 0");
                db.execSQL("ALTER TABLE `"+DATABASE_TASKS+"` ADD COLUMN `parent` integer not null default -1");
                db.execSQL("ALTER TABLE `"+DATABASE_CONTEXTS+"` ADD COLUMN `data` string");
                db.execSQL("ALTER TABLE `"+DATABASE_CONTEXTS+"` ADD COLUMN `method` integer not null default 0");
            } catch (SQLiteException ex) {};

            try {
                // Rows that exist before this column is added get completedon 0.
                db.execSQL("ALTER TABLE `"+DATABASE_TASKS+"` ADD COLUMN `completedon` integer not null default 0");
            } catch (SQLiteException ex) {};
		}
	}

	public android.content.Context getDBContext() {
		return _context;
	}
	
	/**
	 * Opens at once, so a new instance is ready for queries. checkLastObject's dialog callback
	 * relies on this when it builds a second instance of its own.
	 */
	public Database(android.content.Context ctx) {
		_context = ctx;
		open();
	}

	/**
	 * Creates the helper and connection only when they are missing. getWritableDatabase runs
	 * onCreate or onUpgrade as needed and throws SQLException if the file cannot be opened for
	 * writing.
	 */
	private Database open() throws SQLException {
		if (_helper == null)
			_helper = new DatabaseHelper(_context);
		if (_db == null)
			_db = _helper.getWritableDatabase();
		return this;
	}
	
	/**
	 * No method reopens the connection after this, because open is private and only the
	 * constructor calls it.
	 */
	public void close() {
		_helper.close();
		_db.close();
	}
	
	/**
	 * DISTINCT cursor over every row of the named table, with deleted rows included; the caller
	 * must close it.
	 */
	public Cursor getCursor(String database, String[] fields) {
		return _db.query(true, database, fields, null, null, null, null,
				null, null);
	}

	/**
	 * Builds one row from parallel key and value lists, storing every value as a string, which
	 * SQLite's column affinity converts. values must have at least keys.size() entries.
	 */
	public void insert(String database, ArrayList<String> keys, ArrayList<String> values) {
		ContentValues content = new ContentValues();
		int count = keys.size();
		for (int i = 0; i < count; i++) {
			content.put(keys.get(i), values.get(i));
		}

		// When an id is supplied, any existing row with that id is deleted first, so the insert
		// acts as a replace that keeps the id. Example: keys [id, subject] with values [7, x]
		// replaces row 7.
		String id = content.getAsString(TASK_KEY_ID);
		if (id != null) {
			String query = "`"+TASK_KEY_ID+"`=?";
			String[] args = new String[] {id};
			Cursor c = _db.query(true, database, new String[] {TASK_KEY_ID}, query, args,
						null, null, null, null);
			if (c != null) {
				if (c.getCount() > 0)
					_db.delete(database, query, args);
				c.close();
			}
		}

		// Without an id column, SQLite assigns the next autoincrement id. The insert result is not
		// returned.
		_db.insert(database, null, content);
	}
	
	public void beginTransaction() {
		_db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		_db.setTransactionSuccessful();
	}

	public void endTransaction() {
		_db.endTransaction();
	}

	/**
	 * Drops and recreates all four tables in the open connection, leaving them empty. The schema
	 * version stays the same, so onUpgrade does not run.
	 */
	public void drop() {
		_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TASKS);
		_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_PROJECTS);
		_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_CONTEXTS);
		_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TAGS);
		_db.execSQL(CREATE_TASKS);
		_db.execSQL(CREATE_PROJECTS);
		_db.execSQL(CREATE_CONTEXTS);
		_db.execSQL(CREATE_TAGS);
	}

	/**
	 * where is raw SQL with no bound arguments, and no deleted filter is added unless the caller
	 * writes one. A malformed where yields an empty list. Each row becomes a Task through
	 * Task.load.
	 */
	public ArrayList<Task> fetchTasks(String where, String[] fields) {
		Cursor c = null;
		ArrayList<Task> result = new ArrayList<Task>();
		try {
			c = _db.query(true, DATABASE_TASKS, fields, where, null, null, null, null, 
                          null);
		} catch (SQLiteException ex) {};
		// The count check guards moveToFirst, so the do-while never reads from an empty cursor.
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			do {
				Task t = new Task();
				t.load(c);
				result.add(t);
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return result;
	}
		
	public ArrayList<Task> fetchTasks(String where) {
		return fetchTasks(where, taskFields);
	}
	
	/**
	 * Same as fetchTasks with taskFields, plus sortBy passed as the ORDER BY clause, such as a
	 * column name like due.
	 */
	public ArrayList<Task> fetchTasksByOrder(String where, String sortBy) {
		Cursor c = null;
		ArrayList<Task> result = new ArrayList<Task>();
		
		try {
			c = _db.query(true, DATABASE_TASKS, taskFields, where, null, null, null, sortBy, 
					null);
		} catch (SQLiteException ex) {};
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			do {
				Task t = new Task();
				t.load(c);
				result.add(t);
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return result;
	}

	/**
	 * Returns a cursor already on its first row, or null when the query fails or matches nothing,
	 * so callers only need a null check. The caller closes a non-null cursor.
	 */
	private Cursor fetchTaskCursor(String where, String[] fields) {
		Cursor c = null;
		
		try {
			c = _db.query(true, DATABASE_TASKS, fields, where, null, null, null, null, 
					null);
		} catch (SQLiteException ex){};

		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
		} else {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	private Cursor fetchTaskCursor(String where) {
		return fetchTaskCursor(where, taskFields);
	}	
	
	/**
	 * Direct, not-deleted children of parent; passing -1 gives the top-level projects. Completed
	 * children are included.
	 */
	public ArrayList<Project> fetchProjects(int parent) {
		Cursor c = null;
		ArrayList<Project> result = new ArrayList<Project>();
		try {
			c = _db.query(true, DATABASE_PROJECTS, projectFields, 
					"(`"+PROJECT_KEY_PARENT+"`="
					+Integer.toString(parent)
					+") AND (`"+KEY_DELETED+"`=0)", null, 
					null, null, null, null);
		} catch (SQLiteException ex) {};
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			do {
				Project project = new Project();
				project.load(c);
				result.add(project);
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * Same filter as fetchProjects(int), but returns a cursor that has not been moved to a row, or
	 * null when nothing matches or the query fails. deleteProject walks it to recurse.
	 */
	public Cursor fetchProjectCursor(int parent) {
		Cursor c = null;
		try {
			c = _db.query(true, DATABASE_PROJECTS, projectFields,
					"(`"+PROJECT_KEY_PARENT+"`="+Integer.toString(parent)+") " +
					"AND (`"+KEY_DELETED+"`=0)",
					null, null, null, null, null);
		} catch (SQLiteException e) {};    // do nothing
		if ((c != null) && (c.getCount() <= 0)) {
			c.close();
			c = null;
		}
		return c;
	}
	
	/**
	 * where is applied exactly as given, with no deleted filter added.
	 */
	public ArrayList<Project> fetchProjects(String where) {
		Cursor c = null;
		ArrayList<Project> result = new ArrayList<Project>();
		try {
			c = _db.query(true, DATABASE_PROJECTS, projectFields, where, 
					null, null, null, null, null);
		} catch (SQLiteException ex) {};
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			do {
				Project project = new Project();
				project.load(c);
				result.add(project);
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * Same rows as fetchProjects(int), ordered by name.
	 */
	public ArrayList<Project> fetchProjectsInOrder(int parent) {
		Cursor c = null;
		ArrayList<Project> result = new ArrayList<Project>();
		try {
			c = _db.query(true, DATABASE_PROJECTS, projectFields, 
					"(`"+PROJECT_KEY_PARENT+"`="
					+Integer.toString(parent)
					+") AND (`"+KEY_DELETED+"`=0)", null, 
					null, null, PROJECT_KEY_NAME, null);
		} catch (SQLiteException ex) {};
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			do {
				Project project = new Project();
				project.load(c);
				result.add(project);
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * Completes every subproject depth-first, then this project's tasks that are not deleted. The
	 * project parent links must form a tree, or the recursion never ends.
	 */
	public void completeProject(int id) {
		ArrayList<Project> projects = fetchProjects(id);
		for (int i = 0; i < projects.size(); i++) {
			projects.get(i).setComplete(true);
			saveProject(projects.get(i));
			completeProject(projects.get(i).getId());
		}
		// Matches every not-deleted task whose project column equals id, whatever its parent.
		// Tasks already complete are saved again too, which refreshes their modified and dirty
		// columns.
		ArrayList<Task> tasks = fetchTasks("`project`=" + Integer.toString(id) + " AND `"+KEY_DELETED+"`=0");
		for (int i = 0; i < tasks.size(); i++) {
			tasks.get(i).setComplete(true);
			saveTask(tasks.get(i));
		}
	}
	
	/**
	 * An empty where becomes deleted=0. A non-empty one replaces that filter, so callers add it
	 * themselves if they need it. where must not be null. Results are ordered by name, the cursor
	 * is moved to its first row, and the caller closes it.
	 */
	public Cursor fetchContextsCursor(String where) {
		Cursor c = null;
		if (where.length() == 0)
			where = "`"+KEY_DELETED+"`=0";
		try {
			c = _db.query(true, DATABASE_CONTEXTS, 
					contextFields, where, null,
					null, null, CONTEXT_KEY_NAME, null);
		} catch (SQLiteException ex) {};
		if (c != null)
			c.moveToFirst();
		return c;
	}
	
	/**
	 * Relies on fetchContextsCursor having moved to the first row, which is why the loop starts
	 * without moveToFirst.
	 */
	public ArrayList<Context> fetchContexts(String where) {
		Cursor c = fetchContextsCursor(where);
		ArrayList<Context> result = new ArrayList<Context>();
		if (c != null) {
			if (c.getCount() > 0) {
				do {
					Context cxt = new Context();
					cxt.load(c);
					result.add(cxt);
				} while (c.moveToNext());
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * task.save supplies the column values, then this method overwrites modified, dirty and
	 * deleted, so saving a flagged task brings it back. Id -1 means a new row and returns the id
	 * SQLite assigned, or -1 if the insert fails. Any other id updates that row and returns the
	 * same id, without checking that a row matched.
	 */
	public int saveTask(Task task) {
		ContentValues values = task.save();
		
		values.put(TASK_KEY_MODIFIED, DateTime.Now().getValue());
		values.put(KEY_DIRTY, 1);
		values.put(KEY_DELETED, 0);

		// Sync.sync is called before the row is written.
		Sync.sync(_context);
		
		int result;
		if (task.getId() != -1) {
			_db.update(DATABASE_TASKS, values,
					"`" + TASK_KEY_ID + "`=" + Integer.toString(task.getId()),
					null);
			result = task.getId();
		} else
			result = (int) _db.insert(DATABASE_TASKS, null, values);
		
		return result;
	}
	
	/**
	 * Builds the row field by field with the same modified, dirty and deleted stamping and the
	 * same return rules as saveTask. A null due date is stored as 0.0.
	 */
	public int saveProject(Project project) {
		ContentValues values = new ContentValues();
		
		values.put(PROJECT_KEY_PARENT, project.getParent());
		values.put(PROJECT_KEY_NAME, project.getName());
		if (project.getDue()!=null)
			values.put(PROJECT_KEY_DUE, DateTime.encode(project.getDue()).getValue());
		else
			values.put(PROJECT_KEY_DUE, 0.0);
		values.put(PROJECT_KEY_CONTEXT, project.getContext());
		values.put(PROJECT_KEY_COMPLETE, (project.getComplete())?1:0);
		values.put(PROJECT_KEY_PINNED, (project.getPinned())?1:0);
		values.put(PROJECT_KEY_TAGS, project.getTagStr());
		values.put(PROJECT_KEY_MODIFIED, DateTime.Now().getValue());
		values.put(PROJECT_KEY_SYNCID, project.getSyncId());
		values.put(KEY_DIRTY, 1);
		values.put(KEY_DELETED, 0);

		Sync.sync(_context);
		
		int result; 
		if (project.getId() != -1) {
			_db.update(DATABASE_PROJECTS, values, 
					"`" + PROJECT_KEY_ID + "`=" 
					+ Integer.toString(project.getId()), null);
			result = project.getId();
		} else
			result = (int) _db.insert(DATABASE_PROJECTS, null, values);

		return result;
	}
	
	/**
	 * Latitude and longitude are not written, so an update keeps the stored coordinates and an
	 * insert leaves them null.
	 */
	public int saveContext(Context context) {
		ContentValues values = new ContentValues();
		values.put(CONTEXT_KEY_NAME, context.getName());
		values.put(CONTEXT_KEY_MODIFIED, DateTime.Now().getValue());
		values.put(CONTEXT_KEY_SYNCID, context.getSyncId());
		values.put(CONTEXT_KEY_DATA, context.getData());
		values.put(CONTEXT_KEY_METHOD, context.getMethod());
		values.put(KEY_DIRTY, 1);
		values.put(KEY_DELETED, 0);

		Sync.sync(_context);
		
		int result;
		if (context.getId() != -1) {
			_db.update(DATABASE_CONTEXTS, values,
					"`" + CONTEXT_KEY_ID + "`=" 
					+ Integer.toString(context.getId()), null);
			result = context.getId();
		} else
			result = (int) _db.insert(DATABASE_CONTEXTS, null, values);
		
		return result;
	}
	
	/**
	 * Same stamping and return rules as saveTask, with the branches in the other order: -1 inserts
	 * and any other id updates.
	 */
	public int saveTag(Tag tag) {
		ContentValues values = new ContentValues();
		values.put(TAG_KEY_NAME, tag.getName());
		values.put(TAG_KEY_SYNCID, tag.getSyncId());
		values.put(TAG_KEY_MODIFIED, DateTime.Now().getValue());
		values.put(KEY_DIRTY, 1);
		values.put(KEY_DELETED, 0);
		
		Sync.sync(_context);
		
		int result;
		if (tag.getId() == -1)
			result = (int) _db.insert(DATABASE_TAGS, null, values);
		else {
			_db.update(DATABASE_TAGS, values, 
					"`"+TAG_KEY_ID+"`="+Integer.toString(tag.getId()), null);
			result = tag.getId();
		}

		return result;
	}
	
	/**
	 * Not-deleted task by local id, or null when none matches.
	 */
	public Task fetchTask(int id) {
		Cursor c = fetchTaskCursor("(`" + TASK_KEY_ID + "`=" 
				+ Integer.toString(id) + ") AND (`"+KEY_DELETED+"`=0)");
		Task result;
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			result = new Task();
			result.load(c);
		} else
			result = null;
		if (c != null)
			c.close();
		return result;
	}

	/**
	 * Returns the task even if it is flagged deleted. deleteTask uses this, so a flagged task can
	 * still be removed permanently.
	 */
	public Task fetchTaskNoDelete(int id) {
		Cursor c = fetchTaskCursor("`" + TASK_KEY_ID + "`="
				+ Integer.toString(id));
		Task result;
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			result = new Task();
			result.load(c);
		} else
			result = null;
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * clearSyncData writes -1 as the sync id of every row, so -1 returns null instead of matching
	 * one of those rows.
	 */
	public Task fetchTaskBySyncId(int id) {
		Task result;
		if (id == -1)
			result = null;
		else {
			Cursor c = fetchTaskCursor("(`" + TASK_KEY_SYNCID + "`=" 
					+ Integer.toString(id) + ") AND (`"+KEY_DELETED+"`=0)");
			if ((c != null) && (c.getCount() > 0)) {
				c.moveToFirst();
				result = new Task();
				result.load(c);
			} else
				result = null;
			if (c != null)
				c.close();
		}
		return result;
	}
	
	/**
	 * Reads all columns and ignores the deleted flag. getTodayGoodCount walks parent links with
	 * this and stops when it returns null.
	 */
	public Project fetchProject(int id) {
		Cursor c = _db.query(DATABASE_PROJECTS, null,
				"`" + PROJECT_KEY_ID + "`="
						+ Integer.toString(id), null, 
						null, null, null);
		Project result;
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			result = new Project();
			result.load(c);
		} else
			result = null;
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * Like fetchProject, this ignores the deleted flag.
	 */
	public Project fetchProjectBySyncId(int id) {
		Cursor c = _db.query(DATABASE_PROJECTS, null,
				"`" + PROJECT_KEY_SYNCID + "`="
						+ Integer.toString(id), null, null, null, null);
		Project result;
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			result = new Project();
			result.load(c);
		} else
			result = null;
		if (c != null)
			c.close();
		return result;
	}
	
	/**
	 * Not-deleted tag by local id, or null.
	 */
	public Tag fetchTag(int id) {
		Cursor c = _db.query(DATABASE_TAGS, null, 
				"(`"+TAG_KEY_ID+"`="+Integer.toString(id)+") AND (`"+KEY_DELETED+"`=0)",
				null, null, null, null);
		Tag result;
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			result = new Tag();
			result.load(c);
		} else
			result = null;
		if (c != null)
			c.close();

		return result;	
	}
	
	public Tag fetchTagByName(String name) {
		// Single quotes are doubled to form the SQL literal, so a name it's becomes 'it''s'.
		String where = "(`"+TAG_KEY_NAME+"`='"+name.replace("'", "''")+"') AND (`"+KEY_DELETED+"`=0)";
		Cursor c = _db.query(DATABASE_TAGS, null,
				where, null, null, null, null);
		Tag result;
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			result = new Tag();
			result.load(c);
		} else
			result = null;
		if (c != null)
			c.close();

		return result;
	}
	
	/**
	 * -1 returns null without querying. Flagged contexts are still returned, since no deleted
	 * filter is applied.
	 */
	public Context fetchContext(int id) {
		Cursor c;
		Context result;
		
		if (id != -1) {
			c = _db.query(DATABASE_CONTEXTS, null,
					"`" + CONTEXT_KEY_ID + "`=" + Integer.toString(id),
					null, null, null, null);
			if ((c != null) && (c.getCount() > 0)) {
				c.moveToFirst();
				result = new Context();
				result.load(c);
			} else
				result = null;
			if (c != null)
				c.close();
		} else
			result = null;
		return result;
	}
	
	/**
	 * Matches on syncid alone, so flagged rows are returned too.
	 */
	public Context fetchContextBySyncId(int id) {
		Cursor c = _db.query(DATABASE_CONTEXTS, null,
				"`" + CONTEXT_KEY_SYNCID + "`=" 
					+ Integer.toString(id), null, 
						null, null, null);
		Context result;
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			result = new Context();
			result.load(c);
		} else
			result = null;
		if (c != null)
			c.close();
		return result;		
	}
	
	/**
	 * Counts open items under project id: incomplete, not-deleted tasks of the project with no due
	 * date or due today or later, their direct open subtasks, and the direct subprojects that meet
	 * the same due rule. Tasks inside those subprojects are not counted.
	 */
	public int getProjectCount(int id) {
		// Keeps the whole part of DateTime.Now()'s value in a double. For example, 123.75 becomes
		// 123.0 and appears in the SQL as 123.0, so a task due at 123.0 still counts as not
		// overdue.
		double today = (int)DateTime.Now().getValue();
		String where = "(`"+KEY_DELETED+"`=0) AND"
				+ " (`"+TASK_KEY_PROJECT+"`="+Integer.toString(id)+")"
				+ " AND (`"+TASK_KEY_COMPLETE+"`=0)"
				+ " AND ((`"+TASK_KEY_END+"`=0)"
						+ " OR (`"+TASK_KEY_END+"`>="
						+ Double.toString(today)+"))";
		Cursor c = fetchTaskCursor(where, new String[] {TASK_KEY_ID});
		ArrayList<Integer> result = new ArrayList<Integer>();
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					result.add(c.getInt(c.getColumnIndex(TASK_KEY_ID)));
				} while (c.moveToNext());
			}
			c.close();
		}
		// count is fixed before the loop, so ids appended inside it are not expanded again and
		// only one level of subtasks is added, whatever their due dates.
		int count = result.size();
		// add the open subtasks of these tasks to the count
		for (int i = 0; i < count; i++) {
			where = String.format("(`%s`=%d) and (`%s`=0) and (`%s`=0)", TASK_KEY_PARENT, result.get(i),
					TASK_KEY_COMPLETE, KEY_DELETED);
			c = _db.query(true, DATABASE_TASKS, new String[] {TASK_KEY_ID}, where, null, null,
                          null, null, null);
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						Integer newID = c.getInt(c.getColumnIndex(TASK_KEY_ID));
						if (!result.contains(newID))
							result.add(newID);
					} while (c.moveToNext());
				}
				c.close();
			}

		}
		
		
		int size = result.size();
		
		// find and add subprojects
		where = "(`"+KEY_DELETED+"`=0)"
				+ " AND (`"+PROJECT_KEY_PARENT+"`="+Integer.toString(id)+")"
				+ " AND (`"+PROJECT_KEY_COMPLETE+"`=0)"
				+ " AND ((`"+PROJECT_KEY_DUE+"`=0)"
				+ " OR (`"+PROJECT_KEY_DUE+"`>="
				+ Double.toString(today)+"))";
		// Only the number of matching subprojects is used; their rows are never read.
		c = _db.query(true, DATABASE_PROJECTS, new String[] {PROJECT_KEY_ID}, where, 
				null, null, null, null, null);
		if (c != null) {
			size += c.getCount();
			c.close();
		}
		
		return size;
	}
	
	/**
	 * Overdue counterpart of getProjectCount. It counts tasks with a due value above 0 and below
	 * today, all their open descendants, and the direct subprojects whose due date is set and
	 * past.
	 */
	public int getProjectOverdueCount(int id) {
		double today = (int)DateTime.Now().getValue();
		String where = "(`"+KEY_DELETED+"`=0) AND"
				+ " (`"+TASK_KEY_PROJECT+"`="+Integer.toString(id)+")"
				+ " AND (`"+TASK_KEY_COMPLETE+"`=0)"
				+ " AND ((`"+TASK_KEY_END+"`>0)"
						+ " AND (`"+TASK_KEY_END+"`<"
						+ Double.toString(today)+"))";
		Cursor c = fetchTaskCursor(where, new String[] {TASK_KEY_ID});
		ArrayList<Integer> result = new ArrayList<Integer>();
		if (c != null) {
			if (c.getCount() > 0) {
				// fetchTaskCursor has already moved to the first row, so the loop starts without
				// moveToFirst.
				do {
					result.add(c.getInt(c.getColumnIndex(TASK_KEY_ID)));
				} while (c.moveToNext());
			}
			c.close();
		}
		
		// add the open subtasks of these tasks, including nested ones
		for (int i = 0; i < result.size(); i++) {
			where = String.format("(`%s`=%d) and (`%s`=0) and (`%s`=0)", TASK_KEY_PARENT, result.get(i),
					TASK_KEY_COMPLETE, KEY_DELETED);
			c = _db.query(true, DATABASE_TASKS, new String[] {TASK_KEY_ID}, where, null, null,
					null, null, null);
			// The bound is re-read each pass, so appended subtasks are expanded in turn, and the
			// contains check keeps each id once.
			if ((c != null) && (c.getCount() > 0)) {
				c.moveToFirst();
				do {
					Integer newID = c.getInt(c.getColumnIndex(TASK_KEY_ID));
					if (!result.contains(newID))
						result.add(newID);
				} while (c.moveToNext());
			}
			if (c != null)
				c.close();
		}

		
		int size = result.size();
		
		// find and add subprojects
		where = "(`"+KEY_DELETED+"`=0)"
				+ " AND (`"+PROJECT_KEY_PARENT+"`="+Integer.toString(id)+")"
				+ " AND (`"+PROJECT_KEY_COMPLETE+"`=0)"
				+ " AND ((`"+PROJECT_KEY_DUE+"`>0)"
				+ " AND (`"+PROJECT_KEY_DUE+"`<"
				+ Double.toString(today)+"))";
		c = _db.query(true, DATABASE_PROJECTS, new String[] {PROJECT_KEY_ID}, where, 
				null, null, null, null, null);
		if (c != null) {
			size += c.getCount();
			c.close();
		}
		
		return size;
	}
	
	/**
	 * Also finds flagged tasks. It collects the task's open direct subtasks before deleting,
	 * removes any reminder, then recurses into those subtasks with the same perm flag. Completed
	 * subtasks are left in place.
	 */
	public void deleteTask(int id, boolean perm) {
		Task t = fetchTaskNoDelete(id);
		if (t != null) {
			String where = String.format("(`%s`=%d) and (`%s`=0) and (`%s`=0)", TASK_KEY_PARENT, t.getId(), 
					TASK_KEY_COMPLETE, KEY_DELETED);
			ArrayList<Task> tasks = fetchTasks(where);
			int count = tasks.size();
			
			AlarmService.removeReminder(_context, t);
			
			// With sync set up and perm false, the row is only flagged dirty and deleted and a
			// sync is started for each task. Otherwise, including when sync is not set up, the row
			// is removed.
			if (!perm && Sync.isSetup(_context)) {
				ContentValues values = new ContentValues();
				values.put(KEY_DIRTY, 1);
				values.put(KEY_DELETED, 1);
				_db.update(DATABASE_TASKS, values, "`"+TASK_KEY_ID+"`="+Integer.toString(id), null);
				Sync.sync(_context);
			} else
				_db.delete("tasks", "id=" + Integer.toString(id), null);
			
			for (int i = 0; i < count; i++)
				deleteTask(tasks.get(i).getId(), perm);
		};
	}
	
	/**
	 * Removes the local copy permanently instead of flagging it. Sync id -1 and already-flagged
	 * tasks find nothing, so they are left alone.
	 */
	public void deleteTaskBySyncId(int id) {
		Task t = fetchTaskBySyncId(id);
		if (t != null) {
			deleteTask(t.getId(), true);
		}
	}
	
	/**
	 * Deletes the project, then its not-deleted subprojects recursively, then every task whose
	 * project is id, all with the same perm flag. When rows are flagged, each call starts one sync
	 * at the end instead of one per row.
	 */
	public void deleteProject(int id, boolean perm) {
		
		boolean doSync = false;
		
		if (!perm && Sync.isSetup(_context)) {
			ContentValues values = new ContentValues();
			values.put(KEY_DIRTY, 1);
			values.put(KEY_DELETED, 1);
			_db.update(DATABASE_PROJECTS, values, "`"+PROJECT_KEY_ID+"`="+Integer.toString(id), null);
			doSync = true;
		} else
			_db.delete(DATABASE_PROJECTS, PROJECT_KEY_ID + "=" 
				+ Integer.toString(id), null);

		// delete subprojects and their tasks
		Cursor c = fetchProjectCursor(id);
		// Only the parent row has been touched so far, so its children still show deleted=0 in
		// both modes. fetchProjectCursor returns null when there are none.
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					int projectID = c.getInt(c.getColumnIndexOrThrow(PROJECT_KEY_ID));
					deleteProject(projectID, perm);
				} while (c.moveToNext());
			}
			c.close();
		}
		
		// delete tasks for this project
		if (!perm && Sync.isSetup(_context)) {
			ContentValues values = new ContentValues();
			values.put(KEY_DIRTY, 1);
			values.put(KEY_DELETED, 1);
			// Flags every task of the project, complete or not and at any subtask depth, because
			// the filter is the project column alone.
			_db.update(DATABASE_TASKS, values, "`"+TASK_KEY_PROJECT+"`="+Integer.toString(id), null);
			doSync = true;
		} else
			_db.delete("tasks", TASK_KEY_PROJECT + "=" 
				+ Integer.toString(id), null);
		
		if (doSync)
			Sync.sync(_context);
	}
	
	/**
	 * Follows the same rule as deleteTask: it flags the row and syncs unless perm is true or sync
	 * is not set up. Tasks pointing at this context are left unchanged.
	 */
	public void deleteContext(int id, boolean perm) {
		if (!perm && Sync.isSetup(_context)) {
			ContentValues values = new ContentValues();
			values.put(KEY_DIRTY, 1);
			values.put(KEY_DELETED, 1);
			_db.update(DATABASE_CONTEXTS, values, "`"+CONTEXT_KEY_ID+"`="+Integer.toString(id), null);
			Sync.sync(_context);
		} else
			_db.delete(DATABASE_CONTEXTS, CONTEXT_KEY_ID + "=" 
					+ Integer.toString(id), null);
	}
	
	/**
	 * Same flag-or-remove rule as deleteContext, for one tag row.
	 */
	public void deleteTag(int id, boolean perm) {
		if (!perm && Sync.isSetup(_context)) {
			ContentValues values = new ContentValues();
			values.put(KEY_DIRTY, 1);
			values.put(KEY_DELETED, 1);
			_db.update(DATABASE_TAGS, values, "`"+TAG_KEY_ID+"`="+Integer.toString(id), null);
			Sync.sync(_context);
		} else 
			_db.delete(DATABASE_TAGS, TAG_KEY_ID+"="+Integer.toString(id), null);
	}	
	
	/**
	 * Fills tasks in place with the Today list. It takes incomplete, not-deleted tasks that are
	 * flagged today with no due date, due exactly today, or started by today and due today or
	 * later. It then adds open top-level tasks of projects due today through findTodayDue, then
	 * direct open subtasks. Callers read the list's size.
	 */
	public void getTodayGoodCount(ArrayList<Integer> tasks) {
		double today = (int)DateTime.Now().getValue();
		// Holds the whole-day value written as a double, for example 123.0, for comparison with
		// the start and due columns.
		String todayStr = Double.toString(today);
		
		String where = "(((`"+TASK_KEY_TODAY+"`=1) AND (`"+TASK_KEY_END+"`=0)) OR "
				+ "(`"+TASK_KEY_END+"`="+todayStr+") OR " 
				+ "((`"+TASK_KEY_START+"`<="+todayStr+") AND (`"+TASK_KEY_START+"`>0)"
					+ " AND (`"+TASK_KEY_END+"`>="+todayStr+")))"
				+ " AND (`"+TASK_KEY_COMPLETE+"`=0)"
				+ " AND (`"+KEY_DELETED+"`=0)";
		Cursor c = _db.query(true, DATABASE_TASKS, 
				new String[] {TASK_KEY_ID, TASK_KEY_PROJECT, KEY_DELETED}, where, null, null, null,
                null, null);
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			do {
				// skip tasks whose project or any parent project is overdue
				boolean skip = false;
				Project project = fetchProject(c.getInt(c.getColumnIndexOrThrow(TASK_KEY_PROJECT)));
				// Walks up the parent links until fetchProject returns null, which happens at -1
				// or a missing id. The chain must not loop, or this never ends.
				while (!skip && (project != null)) {
					if (project.getDue()!=null) {
						DateTime due = DateTime.encode(project.getDue());
						if (due.getValue() < today)
							skip = true; 
					}
					project = fetchProject(project.getParent());
				}
				if (!skip) {
					tasks.add(c.getInt(c.getColumnIndex(Database.TASK_KEY_ID)));
				}
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();

		// Starting from -1 visits the top-level projects due today. The contains checks there keep
		// ids already found here from being added twice.
		findTodayDue(tasks, -1);
		
		// add the open subtasks of the tasks found so far
		int count = tasks.size();
		// count is taken before the loop, so subtasks found inside it are not expanded further.
		for (int i = 0; i < count; i++) {
			where = String.format("(`%s`=%d) and (`%s`=0) and (`%s`=0)", TASK_KEY_PARENT, tasks.get(i),
					TASK_KEY_COMPLETE, KEY_DELETED);
			c = _db.query(true, DATABASE_TASKS, new String[] {TASK_KEY_ID}, where, null, null,
					null, null, null);
			if ((c != null) && (c.getCount() > 0)) {
				c.moveToFirst();
				do {
					Integer cID = c.getInt(c.getColumnIndex(TASK_KEY_ID));
					if (!tasks.contains(cID))
						tasks.add(cID);
				} while (c.moveToNext());
			}
			if (c != null)
				c.close();
		}
		
		
		
	}
	
	/**
	 * Recursively visits incomplete, not-deleted projects under parent whose due equals now,
	 * adding each visited project's open top-level tasks (parent -1). Descent stops at any child
	 * project not due today, so tasks below it are skipped. For parent -1 only the recursion runs.
	 */
	private void findTodayDue(ArrayList<Integer> tasks, int parent) {
		int now = (int)DateTime.Now().getValue();
		
		// %d compares due with an integer, so a project due at 123.5 does not match a now of 123.
		String where = String.format("(`%s`=0) and (`%s`=0) and (`%s`=%d) and (`%s`=%d)",
							PROJECT_KEY_COMPLETE,
							KEY_DELETED,
							PROJECT_KEY_PARENT, parent,
							PROJECT_KEY_DUE, now);
		Cursor c = _db.query(true, DATABASE_PROJECTS, 
					new String[] {PROJECT_KEY_ID}, where,
					null, null, null, null, null);
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			do {
				findTodayDue(tasks, c.getInt(c.getColumnIndexOrThrow(PROJECT_KEY_ID)));
			} while (c.moveToNext());
		}
		if (c!=null)
			c.close();
		
		// add tasks under selected project
		if (parent != -1) {
			where = "(`"+TASK_KEY_PROJECT+"`="+Integer.toString(parent)+")"
					+ " AND (`"+TASK_KEY_COMPLETE+"`=0) AND (`"+KEY_DELETED+"`=0)"
					+ " AND (`"+TASK_KEY_PARENT+"`=-1)";
			c = _db.query(true, DATABASE_TASKS, 
				new String[]{TASK_KEY_ID}, where, null, null, null, null, null);
			if ((c != null) && (c.getCount() > 0)) {
				c.moveToFirst();
				do {
					Integer i = c.getInt(c.getColumnIndexOrThrow(TASK_KEY_ID));
					if (!tasks.contains(i))
						tasks.add(i);
				} while (c.moveToNext());
			}
			if (c!=null)
				c.close();
		}
	}
	
	/**
	 * Recursively visits incomplete, not-deleted projects under parent whose due is above 0 and
	 * below now, adding all their open tasks at any depth. The top-level call also adds every
	 * overdue open task. Each call then adds open subtasks at any depth to the caller's list.
	 */
	public void findTodayOverdue(ArrayList<Integer> tasks, int parent) {
		int now = (int)DateTime.Now().getValue();
		
		String where = String.format("(`%s`=0) and (`%s`=0) and (`%s`=%d) and " +
				"(`%s`>0) and (`%s`<%d)",
					PROJECT_KEY_COMPLETE,
					KEY_DELETED,
					PROJECT_KEY_PARENT, parent,
					PROJECT_KEY_DUE, PROJECT_KEY_DUE, now);
		Cursor c = _db.query(true, DATABASE_PROJECTS, 
				new String[]{PROJECT_KEY_ID}, where, null, null, null, null, null);
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			do {
				findTodayOverdue(tasks, c.getInt(c.getColumnIndexOrThrow(PROJECT_KEY_ID)));
			} while (c.moveToNext());
		}
		if (c!=null)
			c.close();
	
		if (parent != -1) {
			where = "(`"+TASK_KEY_PROJECT+"`="+Integer.toString(parent)+") AND (`"+TASK_KEY_COMPLETE+"`=0) AND (`"+KEY_DELETED+"`=0)";
			c = _db.query(true, DATABASE_TASKS, 
				new String[]{TASK_KEY_ID}, where, null, null, null, null, null);
			if ((c != null) && (c.getCount() > 0)) {
				c.moveToFirst();
				do {
					Integer i = c.getInt(c.getColumnIndexOrThrow(TASK_KEY_ID));
					if (!tasks.contains(i))
						tasks.add(i);
				} while (c.moveToNext());
			}
			if (c!=null)
				c.close();
		}	
		
		// Only the top-level call runs this table-wide overdue query, so recursion does not repeat
		// it.
		if (parent == -1) {
			where = "(`"+TASK_KEY_COMPLETE+"`=0) AND (`"+KEY_DELETED+"`=0) AND"
					+ " ((`"+TASK_KEY_END+"`>0) AND (`"+TASK_KEY_END+"`<"
					+ Double.toString(now)+"))";
			c = _db.query(true, DATABASE_TASKS, new String[]{TASK_KEY_ID}, where,
					null, null, null, null, null);
			if ((c != null) && (c.getCount() > 0)) {
				c.moveToFirst();
				do {
					Integer i = c.getInt(c.getColumnIndexOrThrow(TASK_KEY_ID));
					if (!tasks.contains(i))
						tasks.add(i);
				} while (c.moveToNext());
			}
			if (c!=null)
				c.close();
		}

		// add the open subtasks, including nested ones
		for (int i = 0; i < tasks.size(); i++) {
			where = String.format("(`%s`=%d) and (`%s`=0) and (`%s`=0)", TASK_KEY_PARENT, tasks.get(i),
					TASK_KEY_COMPLETE, KEY_DELETED);
			// The bound is re-read each pass, so appended subtasks are expanded in turn. This runs
			// at each recursion level and re-checks ids already expanded, but contains keeps every
			// id once.
			c = _db.query(true, DATABASE_TASKS, new String[] {TASK_KEY_ID}, where, null, null, null, null, null);
			if ((c != null) && (c.getCount() > 0)) {
				c.moveToFirst();
				do {
					Integer cID = c.getInt(c.getColumnIndex(TASK_KEY_ID));
					if (!tasks.contains(cID))
						tasks.add(cID);
				} while (c.moveToNext());
			}
			if (c != null)
				c.close();
		}	
	}	

	/**
	 * Counts direct open subtasks of the rows in c that are not already among those rows, and
	 * returns 0 for projects. The check is by reference, so the projects case depends on
	 * getFolderCount passing the DATABASE_PROJECTS constant itself. c must contain the id column;
	 * it is left past its rows and closed by the caller.
	 */
	private int getSubtasks(String db, Cursor c) {
		if (db != DATABASE_PROJECTS) {
			String query = "(`%s`=%d) and (`%s`=0) and (`%s`=0)";
			String[] fields = new String[]{TASK_KEY_ID};
			int result = 0;
			int cSize = c.getCount();
			ArrayList<Integer> cTasks = new ArrayList<Integer>();
			c.moveToFirst();
			
			for (int i = 0; i < cSize; i++) {
				cTasks.add(c.getInt(c.getColumnIndex(TASK_KEY_ID)));
				c.moveToNext();
			}
			
			// The bound is cSize, so only the original rows are queried. Appended ids only serve
			// to skip duplicates. Example: with rows 1 and 2, where 2 is a child of 1, the query
			// for 1 finds 2, which is already present, and adds nothing.
			for (int i = 0; i < cSize; i++) {
				Cursor c2 = _db.query(true, DATABASE_TASKS, fields,
						String.format(query, TASK_KEY_PARENT, cTasks.get(i), KEY_DELETED, TASK_KEY_COMPLETE),
									  null, null, null, null, null);

				if (c2 != null) {
					if (c2.getCount() > 0) {
						c2.moveToFirst();
						do {
							Integer newID = c2.getInt(c2.getColumnIndex(TASK_KEY_ID));
							if (!cTasks.contains(newID)) {
								result++;
								cTasks.add(newID);
							}
						} while (c2.moveToNext());
					}
					c2.close();
				}
			}
			
			return result;
		} else
			return 0;
	}
	
	/**
	 * Returns the folder query's row count plus the uncounted direct open subtasks, while TODAY
	 * and some other cases return early. A folder with no matching case leaves query null and
	 * yields 0.
	 */
	private int getFolderCount(int folder, boolean overdue) {
		String query = null;
		String[] fields = null;
		String db = null;
		Cursor c = null;
		int result = 0;
		double now = (int)DateTime.Now().getValue();
		
		switch (folder) {
			case ALL:
			case CONTEXTS:
				return 0;
				
			// Counts overdue, open top-level projects only; the non-overdue count for this folder
			// is 0.
			case PROJECTS:
				db = DATABASE_PROJECTS;
				fields = new String[] {PROJECT_KEY_ID};
				query = "(`"+PROJECT_KEY_PARENT+"`=-1)" 
						+ " AND (`"+PROJECT_KEY_DUE+"`>0)" 
						+ " AND (`"+PROJECT_KEY_DUE+"`<"
						+ Double.toString(now)+")"
						+ " AND (`"+PROJECT_KEY_COMPLETE+"`=0)"
						+ " AND (`"+KEY_DELETED+"`=0)";
				
				if (!overdue)
					return 0;
				break;
				
			// Leaves query null, so the count is 0; counts by date come from getCount(DateTime).
			case DATE:
				
				break;
				
			case STARRED:
				// fields stays null, so every column is read, which still gives getSubtasks the id
				// column. The non-overdue count takes tasks with no due date or due now or later;
				// the overdue count takes tasks with a due date before now.
				query = "(`complete`=0) AND (`deleted`=0) AND (`star`=1) AND";
				if (!overdue) {
					query += "((`due`=0) OR (`due`>="+Double.toString(now)+"))";
				} else {
					query += "(`due`<>0) AND (`due`<"+Double.toString(now)+")";
				}
				
				db = DATABASE_TASKS;
				break;
				
			case INBOX:
				// Inbox tasks have no project, are not complete, not flagged today, not deleted,
				// have due 0 and are not subtasks.
				query = String.format("(`%s`=-1) and (`%s`=0) and (`%s`=0) and (`%s`=0) and "
									+ "(`%s`=0) and (`%s`=-1)",
							TASK_KEY_PROJECT,
							TASK_KEY_COMPLETE,
							TASK_KEY_TODAY,
							KEY_DELETED,
							TASK_KEY_END,
							TASK_KEY_PARENT); 
				fields = new String[] {TASK_KEY_ID};
				db = DATABASE_TASKS;
				if (overdue)
					query += " AND (`"+TASK_KEY_END+"`>0) AND (`"+TASK_KEY_END+"`<"
							+ Double.toString(now)+")";
				else
					query += " AND ((`"+TASK_KEY_END+"`=0)" 
								+ " OR (`"+TASK_KEY_END+"` >="
								+ Double.toString(now)+"))";
				break;
				
			// Both branches build a fresh list so the size reflects only this call.
			case TODAY:
				if (!overdue) {
					ArrayList<Integer> tasks = new ArrayList<Integer>();
					getTodayGoodCount(tasks);
					return tasks.size();
				} else {
					ArrayList<Integer> tasks = new ArrayList<Integer>();
					findTodayOverdue(tasks, -1);
					return tasks.size();
				}
				
			case Database.NEXT:
				return 0;
				
			case Database.FUTURE:
				if (!overdue) {
					// %s formats now as a double, for example 123.0. A task counts when it starts
					// after now, or has no start and is due after now.
					query = String.format("((`%s`>%s) or ((`%s`=0) and (`%s`>%s))) and (`%s`=0) and (`%s`=0)",
												TASK_KEY_START, now,
												TASK_KEY_START, TASK_KEY_END, now,
												TASK_KEY_COMPLETE,
												KEY_DELETED);
				
					fields = new String[] {TASK_KEY_ID};
					db = DATABASE_TASKS;
				} else {
					return 0;
				}
		}
		
		if (query != null) {
			try {
				c = _db.query(true, db, fields, query, null, null, null, 
							null, null);
			} catch (SQLiteException ex){};
			if (c != null) {
				// getSubtasks reads the same open cursor and adds the direct open subtasks that
				// are not already counted.
				result = c.getCount() + getSubtasks(db, c);
				c.close();
			}
		}
		return result;
	}
	
	/**
	 * Count of a folder's items that are not overdue; see getFolderCount for the cases.
	 */
	public int getCount(int id) {
		return getFolderCount(id, false);
	}
	
	/**
	 * Count of a folder's overdue items; see getFolderCount for the cases.
	 */
	public int getOverdueCount(int id) {
		return getFolderCount(id, true);
	}
	
	/**
	 * Counts open tasks for one day. If date exactly equals DateTime.Today(), tasks flagged today
	 * come first. Then come tasks starting or due on date's whole-day value, then their direct
	 * open subtasks, with ids collected so each task counts once.
	 */
	public int getCount(DateTime date) {
		Cursor c = null;
		ArrayList<Integer> tasks = new ArrayList<Integer>();
		// %d compares start and due with an integer, so only stored values with no fractional part
		// match; 123.0 matches 123, but 123.5 does not.
		int today = (int)date.getValue();
		boolean isToday = date.getValue() == DateTime.Today().getValue();
		
		if (isToday) {
			String query = String.format("(`%s`=1) and (`%s`=0) and (`%s`=0)",
					TASK_KEY_TODAY, TASK_KEY_COMPLETE, KEY_DELETED);
			c = _db.query(true, DATABASE_TASKS, new String[] {TASK_KEY_ID}, query, null, null,
					null, null, null);
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						tasks.add(c.getInt(c.getColumnIndex(TASK_KEY_ID)));
					} while (c.moveToNext());
				}
				c.close();
			}
		}
	
		String query = String.format("((`%s`=%d) or (`%s`=%d)) and (`%s`=0) and (`%s`=0)",
					TASK_KEY_START, today,
					TASK_KEY_END, today,
					TASK_KEY_COMPLETE,
					KEY_DELETED);
		c = _db.query(true, DATABASE_TASKS, new String[] {TASK_KEY_ID}, query, null, null,
				null, null, null);
		if (c!=null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					Integer newID = c.getInt(c.getColumnIndex(TASK_KEY_ID));
					if (!tasks.contains(newID))
						tasks.add(newID);
				} while (c.moveToNext());
			}
			c.close();
		}

		// add the open subtasks of the tasks found so far
		int count = tasks.size();
		for (int i = 0; i < count; i++) {
			query = String.format("(`%s`=%d) and (`%s`=0) and (`%s`=0)", TASK_KEY_PARENT, tasks.get(i),
					TASK_KEY_COMPLETE, KEY_DELETED);
			c = _db.query(true, DATABASE_TASKS, new String[] {TASK_KEY_ID}, query, null, null,
					null, null, null);
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						Integer newID = c.getInt(c.getColumnIndex(TASK_KEY_ID));
						if (!tasks.contains(newID))
							tasks.add(newID);
					} while (c.moveToNext());
				}
				c.close();
			}
		}
		
		return tasks.size();
	}
	
	/**
	 * Counts only tasks whose own context column equals id; subtasks are not added.
	 */
	public int getContextCount(int id) {
		int result = 0;
		Cursor c = 
			_db.query(true, DATABASE_TASKS, new String[] {TASK_KEY_ID}, "`"+TASK_KEY_CONTEXT+"`="+Integer.toString(id)
					+" AND `"+TASK_KEY_COMPLETE+"`=0 AND `"+KEY_DELETED+"`=0", null, null, null, 
					null, null);
		if (c != null) {
			result = c.getCount();
			c.close();
		}
		return result;
	}
	
	/**
	 * Not-deleted tags ordered by name, as Tag objects loaded through tagFields.
	 */
	public ArrayList<Tag> fetchTags() {
		Cursor c = _db.query(true, DATABASE_TAGS, tagFields, "`"+KEY_DELETED+"`=0", 
				null, null, null, TAG_KEY_NAME, null);
		ArrayList<Tag> result = new ArrayList<Tag>();
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			do {
				Tag t = new Tag();
				t.load(c);
				result.add(t);
			} while (c.moveToNext());
		}
		if (c != null) 
			c.close();
		return result;
	}
	
	/**
	 * Pinned, incomplete, not-deleted projects ordered by name. The result is an empty array
	 * rather than null when none match.
	 */
	public Project[] loadPinned() {
		Cursor c = _db.query(true, DATABASE_PROJECTS, projectFields, 
				"(`"+PROJECT_KEY_PINNED+"`=1) and (`"+KEY_DELETED+"`=0) and " 
				+ "(`"+PROJECT_KEY_COMPLETE+"`=0)", null, null, null, PROJECT_KEY_NAME, 
				null);
		Project[] result;
		
		if ((c != null) && (c.getCount() > 0)) {
			result = new Project[c.getCount()];
			int i = 0;
			c.moveToFirst();
			do {
				result[i] = new Project();
				result[i].load(c);
				i++;
			} while (c.moveToNext());
		} else {
			result = new Project[0];
		}
		
		if (c!=null)
			c.close();
		return result;
	}
	
	/**
	 * Offers to complete project id once nothing open is left under it, unless the promptProject
	 * preference, which defaults to true, is off. The dialog is built on the stored Android
	 * context.
	 */
	public void checkLastObject(int id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		final Project p = fetchProject(id);
		boolean doPrompt = prefs.getBoolean("promptProject", true);
		
		// -1 stops the check before any counting. The prompt shows only when both getProjectCount
		// and getProjectOverdueCount return 0.
		if ((id != -1) && doPrompt && (getProjectCount(id) == 0) && (getProjectOverdueCount(id) == 0)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(_context);
			String msg = String.format(_context.getString(R.string.CompleteProject), p.getName());
			builder.setMessage(msg);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The callback runs after checkLastObject has returned, so it opens and closes
					// its own Database. It then checks the parent, so completing the last child
					// can prompt again one level up.
					Database db = new Database(_context);
					p.setComplete(true);
					db.saveProject(p);
					db.checkLastObject(p.getParent());
					db.close();
				}
			});
			builder.setNegativeButton(R.string.no, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
	}
	
	/**
	 * Stores the remote id in syncField for the row whose localField equals localId, clearing
	 * dirty in the same update so the row no longer shows as changed.
	 */
	public void setSyncId(String database, 
			String localField, 
			int localId, 
			String syncField,
			int syncId) {
		ContentValues values = new ContentValues();
		values.put(syncField, syncId);
		values.put(KEY_DIRTY, 0);
		_db.update(database, values, "(`"+localField+"`="+Integer.toString(localId)+")", null);
	}
	
	/**
	 * Clears dirty on the matching row without touching its sync id.
	 */
	public void clearDirty(String database, String localField, int localId) {
		ContentValues values = new ContentValues();
		values.put(KEY_DIRTY, 0);
		_db.update(database, values, "(`"+localField+"`="+Integer.toString(localId)+")", null);
	}
	
	/**
	 * Sets every row in all four tables to syncid -1 and dirty 1. The syncid and dirty column
	 * names exist in every table, so one ContentValues serves all four updates.
	 */
	public void clearSyncData() {
		ContentValues values = new ContentValues();
		values.put(TASK_KEY_SYNCID, -1);
		values.put(KEY_DIRTY, 1);
		
		_db.update(DATABASE_TASKS, values, null, null);
		_db.update(DATABASE_PROJECTS, values, null, null);
		_db.update(DATABASE_CONTEXTS, values, null, null);
		_db.update(DATABASE_TAGS, values, null, null);
	}
	
	/**
	 * Makes every direct subtask of task id a top-level task of project, including completed and
	 * flagged ones. saveTask writes deleted 0, so any flagged child is saved as not deleted.
	 */
	public void parentToProject(int id, int project) {
		ArrayList<Task> tasks = fetchTasks(String.format("`%s`=%d", TASK_KEY_PARENT, id));
		int count = tasks.size();
		for (int i = 0; i < count; i++) {
			Task t = tasks.get(i);
			t.setParent(-1);
			t.setProject(project);
			saveTask(t);
		}
	}
	
}
