/*
 * Unlike the platform calendar provider, this one checks nothing on insert: calendars can be added
 * without sync-adapter rights and events without dtend or eventTimezone. Also, delete removes
 * event rows outright instead of marking them deleted for a sync adapter.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's calendar provider (authority com.android.calendar), which is a part
 * of the host and not of this app. It keeps calendars and events in an in-memory database with
 * the columns the app reads and writes, and answers query, insert and update. Tests and tries
 * register it with Robolectric as the device would hold it.
 */
public class CalendarProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.calendar";
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table calendars (_id integer primary key autoincrement, displayName text, "
				+ "access_level integer, sync_events integer)");
		db.execSQL("create table events (_id integer primary key autoincrement, calendar_id integer, "
				+ "title text, description text, eventLocation text, eventTimezone text, dtstart integer, "
				+ "dtend integer, allDay integer, hasAlarm integer, transparency integer, visibility integer)");
		return true;
	}

	/** The table a uri names: its first path segment, calendars or events. */
	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	/** Adds the row id of a uri such as events/7 to the selection, as a parameter. */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2)
			return selection;
		return selection == null ? "_id=?" : "(" + selection + ") AND _id=?";
	}

	/** The selection's arguments, followed by the row id of a uri such as events/7. */
	private static String[] args(Uri uri, String[] args) {
		if (uri.getPathSegments().size() < 2)
			return args;
		int n = args == null ? 0 : args.length;
		String[] result = new String[n + 1];
		if (n > 0)
			System.arraycopy(args, 0, result, 0, n);
		result[n] = uri.getLastPathSegment();
		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		return db.query(table(uri), projection, where(uri, selection), args(uri, args), null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri), null, values);
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, where(uri, selection), args(uri, args));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(table(uri), where(uri, selection), args(uri, args));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
