/*
 * Drives the calendar-event screen reached from a task's summary against a stub calendar provider.
 * The test checks that saving once inserts a single event built from the task, and that a second
 * save updates that event rather than adding another. Three calendars are set up, and one has an
 * access level below the others.
 */
package com.meldeno.DueTodayLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class AppointmentTest {
	private static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
	private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");

	/**
	 * Inserts one syncing calendar row with the given name and access level. The new row's id is
	 * taken from the last path segment of the returned content URI.
	 */
	private static long calendar(ContentResolver cr, String name, int access) {
		ContentValues v = new ContentValues();
		v.put("displayName", name);
		v.put("access_level", access);
		v.put("sync_events", 1);
		return Long.parseLong(cr.insert(CALENDARS, v).getLastPathSegment());
	}

	/** Presses a date button and answers the picker it opens with the day n days from now. */
	private static void pickDay(Appointment a, int button, int n) {
		a.findViewById(button).performClick();
		java.util.Date d = Ui.days(n);
		// The picked date is rebuilt from year, month and day only, so the result is local
		// midnight, as a date-only picker would return.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(CalendarPicker.DATE_RESULT, new java.util.Date(d.getYear(), d.getMonth(), d.getDate()).getTime()));
	}

	@Test
	public void addingATaskMakesOneEventThatASecondSaveUpdates() {
		// Registers the stub provider under the calendar authority, so the activity's queries and
		// inserts reach it.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
		ContentResolver cr = Ui.app().getContentResolver();
		long work = calendar(cr, "Work", 700);
		calendar(cr, "Home", 700);
		// Holidays has access 200 against 700 for the others, and the spinner is expected to list
		// only two calendars.
		calendar(cr, "Holidays", 200);
		Database db = new Database(Ui.app());
		Task t = Ui.task(db, "mow", Ui.project(db, "Garden"), null, null);
		t.setContext(Ui.context(db, "yard"));
		t.setNotes("front first");
		db.saveTask(t);

		Intent open = new Intent(Ui.app(), TaskSummary.class).putExtra("id", t.getId());
		TaskSummary summary = Robolectric.buildActivity(TaskSummary.class, open).setup().get();
		// The calendar menu item on the summary is expected to start the appointment screen, and
		// its intent is reused for both openings below.
		shadowOf(summary).clickMenuItem(TaskSummary.MENU_CALENDAR);
		Intent add = shadowOf(summary).getNextStartedActivity();
		Appointment a = Robolectric.buildActivity(Appointment.class, add).setup().get();
		Ui.settle();
		Spinner calendars = (Spinner)a.findViewById(R.id.calendar);
		assertEquals(2, calendars.getCount());
		assertTrue(a.findViewById(R.id.save).isEnabled());
		// Position 1 is the entry that must end up as Work, which the calendar_id check below
		// confirms.
		calendars.setSelection(1);
		a.findViewById(R.id.allday).performClick();
		// Turning on all-day must disable the start time field.
		assertFalse(a.findViewById(R.id.fromtime).isEnabled());
		a.findViewById(R.id.save).performClick();

		Cursor events = cr.query(EVENTS, null, null, null, null);
		assertEquals(1, events.getCount());
		events.moveToFirst();
		// The event title joins the project name and the task subject with " - ", while the notes
		// and the context become description and location.
		assertEquals("Garden - mow", events.getString(events.getColumnIndexOrThrow("title")));
		assertEquals("front first", events.getString(events.getColumnIndexOrThrow("description")));
		assertEquals("yard", events.getString(events.getColumnIndexOrThrow("eventLocation")));
		assertEquals(work, events.getLong(events.getColumnIndexOrThrow("calendar_id")));
		assertEquals(1, events.getInt(events.getColumnIndexOrThrow("allDay")));
		long event = events.getLong(events.getColumnIndexOrThrow("_id"));
		events.close();
		// The new event's id is written back onto the task, which is how the second opening finds
		// the event to update.
		assertEquals(event, db.fetchTask(t.getId()).getCalendarId());

		a = Robolectric.buildActivity(Appointment.class, add).setup().get();
		Ui.settle();
		// Reopening restores the calendar saved with the event rather than the default first
		// entry.
		assertEquals(1, ((Spinner)a.findViewById(R.id.calendar)).getSelectedItemPosition());
		// An end moved to another day can be set back to the start's own day.
		pickDay(a, R.id.fromdate, 2);
		// Moving the end to day 3 and then back to day 2 must be allowed, since day 2 equals the
		// start day.
		pickDay(a, R.id.todate, 3);
		pickDay(a, R.id.todate, 2);
		a.findViewById(R.id.save).performClick();
		events = cr.query(EVENTS, null, null, null, null);
		// Still exactly one row, so the second save updated the event instead of inserting a new
		// one.
		assertEquals(1, events.getCount());
		events.moveToFirst();
		assertEquals(0, events.getInt(events.getColumnIndexOrThrow("allDay")));
		// The all-day flag was cleared and, with both dates on the same day and the times
		// untouched, start equals end.
		assertEquals(events.getLong(events.getColumnIndexOrThrow("dtstart")), events.getLong(events.getColumnIndexOrThrow("dtend")));
		events.close();
		db.close();
	}
}
