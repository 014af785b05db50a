/*
 * Walks through the task editor: filling every field through its row dialogs and pickers, the
 * checks that refuse a missing subject, a dateless repeat or a due before start, and the month
 * picker's layout. Both picker helpers take the CalendarPicker the editor just started, choose a
 * day and pass the picker with the editor to Ui.result. They must finish before the next row is
 * tapped. Saved values are read back through Database and the main screen's rows.
 */
package com.meldeno.DueTodayLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskEditTest {
	/** Opens the picker the editor asked for, taps a day of the next month and returns it. */
	private static void pickNextMonth(Activity editor, int day) {
		CalendarPicker picker = Ui.child(editor, CalendarPicker.class);
		picker.findViewById(R.id.next).performClick();
		GridView grid = (GridView)picker.findViewById(R.id.grid);
		for (int i = 0; i < grid.getCount(); i++) {
			Date d = (Date)grid.getItemAtPosition(i);
			Calendar next = Calendar.getInstance();
			// Calendar.add rolls December into January, so the month compared is right across a
			// year end.
			next.add(Calendar.MONTH, 1);
			if (d.getDate() == day && d.getMonth() == next.get(Calendar.MONTH)) {
				grid.performItemClick(null, i, i);
				break;
			}
		}
		Ui.result(editor, picker);
	}

	private static void pickToday(Activity editor) {
		CalendarPicker picker = Ui.child(editor, CalendarPicker.class);
		picker.findViewById(R.id.today).performClick();
		Ui.result(editor, picker);
	}

	@Test
	public void newTaskWithEveryFieldIsSavedAndListed() {
		Database db = new Database(Ui.app());
		int pid = Ui.project(db, "Garden");
		int cid = Ui.context(db, "home");
		int tid = Ui.tag(db, "red");
		DueToday main = Ui.start();
		Ui.tap(main, 2);
		main.findViewById(R.id.btnNew).performClick();
		TaskEdit edit = Ui.child(main, TaskEdit.class);
		ListView rows = (ListView)edit.findViewById(R.id.lvwEdit);

		// OK with an empty subject shows the SubjectError toast. The later check that only one
		// task is saved shows this press stored nothing.
		edit.findViewById(R.id.btnOK).performClick();
		assertEquals(Ui.app().getString(R.string.SubjectError), ShadowToast.getTextOfLatestToast());

		((EditText)edit.findViewById(R.id.edtSubject)).setText("plant roses");
		// The assertions below show that item 1 in the project and context dialogs is Garden and
		// home, and that priority item 0 is PRIORITY_TOP.
		Ui.tapRow(rows, EditAdapter.PROJECT);
		shadowOf(Ui.dialog()).clickOnItem(1);
		Ui.tapRow(rows, EditAdapter.CONTEXT);
		shadowOf(Ui.dialog()).clickOnItem(1);
		Ui.tapRow(rows, EditAdapter.PRIORITY);
		shadowOf(Ui.dialog()).clickOnItem(0);
		Ui.tapRow(rows, EditAdapter.START);
		pickToday(edit);
		Ui.tapRow(rows, EditAdapter.DUE);
		pickNextMonth(edit, 20);
		Ui.tapRow(rows, EditAdapter.TAGS);
		android.app.AlertDialog tags = Ui.dialog();
		ListView tagList = tags.getListView();
		// The tag dialog's rows are custom views, so the selected box in row 0 is clicked on its
		// own. The saved tags then hold just red.
		tagList.getAdapter().getView(0, null, tagList).findViewById(R.id.selected).performClick();
		Ui.press(tags, DialogInterface.BUTTON_POSITIVE);
		Ui.tapRow(rows, EditAdapter.REMINDER);
		android.app.AlertDialog reminder = Ui.dialog();
		// The reminder day is the 19th of next month, one day before the due date. No hour is
		// chosen here, yet the saved reminder's hour is 8.
		reminder.findViewById(R.id.date).performClick();
		pickNextMonth(edit, 19);
		Ui.press(reminder, DialogInterface.BUTTON_POSITIVE);
		Ui.tapRow(rows, EditAdapter.REPEAT);
		android.app.AlertDialog repeat = Ui.dialog();
		// The due date is already set above, which the second test shows a repeat needs.
		repeat.findViewById(R.id.repeat).performClick();
		((EditText)repeat.findViewById(R.id.interval)).setText("2");
		Ui.press(repeat, DialogInterface.BUTTON_POSITIVE);
		Ui.tapRow(rows, EditAdapter.NOTES);
		EditNotes notes = Ui.child(edit, EditNotes.class);
		((EditText)notes.findViewById(R.id.notes)).setText("by the fence");
		notes.findViewById(R.id.save).performClick();
		Ui.result(edit, notes);
		edit.findViewById(R.id.btnOK).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		List<Task> saved = db.fetchTasks("");
		assertEquals(1, saved.size());
		Task task = saved.get(0);
		assertEquals(pid, task.getProject());
		assertEquals(cid, task.getContext());
		assertEquals(Task.PRIORITY_TOP, task.getPriority());
		assertEquals(new Date().getDate(), task.getStart().getDate());
		assertEquals(20, task.getDue().getDate());
		assertEquals(List.of(tid), task.getTags());
		assertEquals(19, task.getReminder().getDate());
		assertEquals(8, task.getReminder().getHours());
		assertTrue(task.getRepeat().repeat);
		assertEquals(2, task.getRepeat().interval);
		assertEquals("by the fence", task.getNotes());
		AlarmManager am = (AlarmManager)Ui.app().getSystemService(android.content.Context.ALARM_SERVICE);
		// Saving with a reminder schedules an alarm at exactly the reminder's time.
		assertEquals(task.getReminder().getTime(), shadowOf(am).getNextScheduledAlarm().triggerAtTime);

		Ui.result(main, edit);
		// The expected row joins subject, due date in MMM d form, project and context with spaces.
		String due = new java.text.SimpleDateFormat("MMM d").format(task.getDue());
		assertEquals(List.of("plant roses " + due + " Garden home"), Ui.rows(Ui.list(main)));
		db.close();
	}

	@Test
	public void repeatWithoutDateAndDueBeforeStartAreRefused() {
		DueToday main = Ui.start();
		main.findViewById(R.id.btnNew).performClick();
		TaskEdit edit = Ui.child(main, TaskEdit.class);
		ListView rows = (ListView)edit.findViewById(R.id.lvwEdit);
		// A repeat with no date is refused with a toast, and the row still reads Repeat None.
		Ui.tapRow(rows, EditAdapter.REPEAT);
		assertEquals(Ui.app().getString(R.string.RepeatError), ShadowToast.getTextOfLatestToast());
		assertEquals("Repeat None", Ui.texts(rows.getAdapter().getView(EditAdapter.REPEAT, null, rows)).trim());
		Ui.tapRow(rows, EditAdapter.START);
		// Start is the 20th of next month, so a due of today is refused with DueError. The task
		// saved below has due day 20, not today's day.
		pickNextMonth(edit, 20);
		Ui.tapRow(rows, EditAdapter.DUE);
		pickToday(edit);
		assertEquals(Ui.app().getString(R.string.DueError), ShadowToast.getTextOfLatestToast());
		((EditText)edit.findViewById(R.id.edtSubject)).setText("x");
		edit.findViewById(R.id.btnOK).performClick();
		Database db = new Database(Ui.app());
		assertEquals(20, db.fetchTasks("").get(0).getDue().getDate());
		db.close();
	}

	@Test
	public void monthGridStartsOnTheLocalesFirstWeekday() {
		Locale locale = Locale.getDefault();
		// UK weeks start on Monday. The old locale is put back in finally so later tests keep
		// theirs.
		Locale.setDefault(Locale.UK);
		try {
			// Date counts years from 1900 and months from 0, so year 126 and month 1 are the year
			// and month the comment below names.
			Intent i = new Intent(Ui.app(), CalendarPicker.class).putExtra(CalendarPicker.DATE_SET, new Date(126, 1, 10).getTime());
			GridView grid = (GridView)Robolectric.buildActivity(CalendarPicker.class, i).setup().get().findViewById(R.id.grid);
			// February 2026 begins on a Sunday, the last column of a week that starts on Monday.
			assertEquals(new Date(126, 0, 26), grid.getItemAtPosition(0));
			// The 1st sits at position 6, so the six cells before it are the end of the month
			// before, starting with the 26th at position 0.
			assertEquals(new Date(126, 1, 1), grid.getItemAtPosition(6));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
