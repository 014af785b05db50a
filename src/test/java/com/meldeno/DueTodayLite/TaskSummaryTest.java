/*
 * Tests the task summary screen under Robolectric against the app's real Database. The @Before
 * method saves one fully filled, weekly repeating task. Each test opens a summary for it, either
 * through the main list or straight from an intent. It then checks the shown fields or what a
 * button or menu item leaves behind: the result code, database rows, started intents or a
 * scheduled alarm.
 */
package com.meldeno.DueTodayLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskSummaryTest {
	private Database db = new Database(Ui.app());
	private Task task;

	@Before
	public void task() {
		task = new Task();
		task.setSubject("water roses");
		task.setProject(Ui.project(db, "Garden"));
		task.setContext(Ui.context(db, "home"));
		task.parseTag(Integer.toString(Ui.tag(db, "red")));
		task.setPriority(Task.PRIORITY_HIGH);
		task.setStart(Ui.days(0));
		task.setDue(Ui.days(1));
		task.setReminder(Ui.days(1));
		Ui.repeat(task, Task.WEEKLY, 1, true);
		task.setNotes("by the fence");
		// The id that saveTask returns is read back at once, so task holds its values as stored,
		// and the assertions compare against those.
		task = db.fetchTask(db.saveTask(task));
	}

	@After
	public void close() {
		db.close();
	}

	/**
	 * Two taps on row 0 lead from the main list to the task. Robolectric starts nothing itself, so
	 * the summary is built from the intent that DueToday asked a result for.
	 */
	private TaskSummary open() {
		DueToday main = Ui.start();
		Ui.tap(main, 0);
		Ui.tap(main, 0);
		return Ui.child(main, TaskSummary.class);
	}

	private static String text(Activity a, int id) {
		TextView v = (TextView)a.findViewById(id);
		// A hidden view gives null, so tests can assert that a field is not shown at all.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	@Test
	public void summaryShowsTheTaskAndCompleteSavesTheNextRepeat() {
		TaskSummary s = open();
		DateFormat f = DateFormat.getDateInstance(DateFormat.LONG);
		assertEquals("water roses", text(s, R.id.subject));
		assertEquals("Garden", text(s, R.id.project));
		assertEquals("home", text(s, R.id.context));
		assertEquals("Starts " + f.format(task.getStart()), text(s, R.id.start));
		assertEquals("Due " + f.format(task.getDue()), text(s, R.id.due));
		// Only the ending is compared, so any words before the reminder date are not pinned down.
		assertTrue(text(s, R.id.reminder).endsWith(f.format(task.getReminder())));
		assertEquals("Every 1 week(s)", text(s, R.id.repeatPattern));
		assertEquals("red", text(s, R.id.tags));
		assertEquals("by the fence", text(s, R.id.notes));
		// Without the REMINDER extra, the snooze button stays hidden.
		assertNull(text(s, R.id.snooze));
		s.findViewById(R.id.complete).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertTrue(db.fetchTask(task.getId()).getComplete());
		List<Task> open = db.fetchTasks("`complete`=0");
		assertEquals(1, open.size());
		// The expected next due date is the old due date, days(1), plus one week, which gives
		// days(8); getDate compares only the day of the month.
		assertEquals(Ui.days(8).getDate(), open.get(0).getDue().getDate());
	}

	@Test
	public void deleteAsksThenDeletes() {
		TaskSummary s = open();
		s.findViewById(R.id.delete).performClick();
		Ui.press(Ui.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(db.fetchTask(task.getId()));
		assertTrue(s.isFinishing());
	}

	@Test
	public void editOpensTheEditor() {
		TaskSummary s = open();
		s.findViewById(R.id.edit).performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(TaskEdit.class.getName(), i.getComponent().getClassName());
		// 0 is what getIntExtra falls back to when the extra is missing.
		assertEquals(task.getId(), i.getIntExtra("id", 0));
	}

	@Test
	public void snoozeFromTheNotificationSetsAnAlarm() {
		// Started straight from an intent with the REMINDER extra, which shows the snooze button.
		Intent i = new Intent(Ui.app(), TaskSummary.class).putExtra("id", task.getId()).putExtra(TaskSummary.REMINDER, true);
		TaskSummary s = Robolectric.buildActivity(TaskSummary.class, i).setup().get();
		s.findViewById(R.id.snooze).performClick();
		android.app.AlertDialog d = Ui.dialog();
		d.findViewById(R.id.up).performClick();
		// The time is taken before the press, and the 5 s tolerance absorbs the delay; one press
		// of up is expected to give 11 minutes.
		long now = System.currentTimeMillis();
		Ui.press(d, DialogInterface.BUTTON_POSITIVE);
		AlarmManager am = (AlarmManager)Ui.app().getSystemService(android.content.Context.ALARM_SERVICE);
		long at = shadowOf(am).getNextScheduledAlarm().triggerAtTime;
		assertTrue(Math.abs(at - now - 11 * 60000) < 5000);

		// An emptied interval snoozes for no time rather than failing.
		s.findViewById(R.id.snooze).performClick();
		d = Ui.dialog();
		((TextView)d.findViewById(R.id.interval)).setText("");
		Ui.press(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Math.abs(shadowOf(am).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis()) < 5000);
	}

	@Test
	public void menuConvertsToProjectSendsAndAddsToCalendar() {
		// A child task, whose move shows what promoting does to subtasks.
		Task sub = Ui.task(db, "buy hose", task.getProject(), null, null);
		sub.setParent(task.getId());
		db.saveTask(sub);
		TaskSummary s = open();
		shadowOf(s).clickMenuItem(TaskSummary.MENU_SHARE);
		Intent chooser = shadowOf(s).getNextStartedActivity();
		// The send intent travels inside the chooser as EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("water roses\nStart: Starts "));
		shadowOf(s).clickMenuItem(TaskSummary.MENU_CALENDAR);
		assertEquals(Appointment.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

		s = open();
		shadowOf(s).clickMenuItem(TaskSummary.MENU_PROMOTE);
		Ui.press(Ui.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(db.fetchTask(task.getId()));
		// The task is expected to become a project of the same name under its old project, with
		// the subtask moved into it and its parent cleared to -1.
		Project p = Ui.projectNamed(db, "water roses");
		assertEquals(task.getProject(), p.getParent());
		Task moved = db.fetchTask(sub.getId());
		assertEquals(p.getId(), moved.getProject());
		assertEquals(-1, moved.getParent());
	}
}
