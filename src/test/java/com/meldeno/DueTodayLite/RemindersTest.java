/*
 * Checks reminder scheduling through AlarmManager's shadow. The tests cover per-task reminder
 * alarms, rescheduling, cancelling on delete, notifications posted when an alarm fires, the snooze
 * alarm, and the repeat and overdue alarms the alarm service arms after boot. Firing an alarm
 * sends its PendingIntent and settles the looper so receivers and services run.
 */
package com.meldeno.DueTodayLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
	private Database db = new Database(Ui.app());
	private AlarmManager am = (AlarmManager)Ui.app().getSystemService(android.content.Context.ALARM_SERVICE);
	private NotificationManager nm = (NotificationManager)Ui.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);

	@After
	public void close() {
		db.close();
	}

	/** The scheduled alarm whose intent has the given action, or null. */
	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		return null;
	}

	/**
	 * Saves a task with a reminder and schedules its alarm directly, without going through any
	 * screen.
	 */
	private Task remind(String subject, Date when) {
		Task t = Ui.task(db, subject, -1, null, null);
		t.setReminder(when);
		db.saveTask(t);
		AlarmService.addReminder(Ui.app(), t);
		return t;
	}

	private static void fire(ShadowAlarmManager.ScheduledAlarm a) throws Exception {
		a.operation.send();
		Ui.settle();
	}

	@Test
	public void reminderAlarmPostsANotificationThatOpensTheSummaryWithSnooze() throws Exception {
		Date at = new Date(System.currentTimeMillis() + 3600000);
		Task t = remind("call mum", at);
		// A second task with the same subject, one minute later, must get its own alarm and leave
		// the first one alone.
		remind("call mum", new Date(at.getTime() + 60000));
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(AlarmReceiver.ACTION_TASK + t.getId());
		// Trigger times are compared in whole seconds.
		assertEquals(at.getTime() / 1000, alarm.triggerAtTime / 1000);
		t.setReminder(new Date(at.getTime() + 60000));
		AlarmService.addReminder(Ui.app(), t);
		// Adding the reminder again after changing it moves the existing alarm, since the first
		// match now carries the new time.
		assertEquals((at.getTime() + 60000) / 1000, alarm(AlarmReceiver.ACTION_TASK + t.getId()).triggerAtTime / 1000);

		fire(alarm(AlarmReceiver.ACTION_TASK + t.getId()));
		// The notification is posted with the task id as its id.
		Notification n = shadowOf(nm).getNotification(t.getId());
		assertEquals("call mum", n.tickerText.toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(TaskSummary.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra(TaskSummary.REMINDER, false));
		assertEquals(t.getId(), open.getIntExtra("id", 0));
	}

	@Test
	public void deletedTasksLoseTheirAlarmAndCompletedOnesPostNothing() throws Exception {
		Date at = new Date(System.currentTimeMillis() + 3600000);
		Task gone = remind("gone", at);
		db.deleteTask(gone.getId(), false);
		// Deleting the task cancels its alarm.
		assertNull(alarm(AlarmReceiver.ACTION_TASK + gone.getId()));
		Task done = remind("done", at);
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(AlarmReceiver.ACTION_TASK + done.getId());
		done.setComplete(true);
		db.saveTask(done);
		fire(alarm);
		// The alarm still fires, but the task is complete by then, so no notification is posted.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void bootRestartsTheAlarmServiceWhichRearmsRemindersAndRepeats() throws Exception {
		Task t = Ui.task(db, "call mum", -1, null, null);
		t.setReminder(new Date(System.currentTimeMillis() + 3600000));
		db.saveTask(t);
		// The boot broadcast is expected to start the alarm service. The service is then run by
		// hand.
		Ui.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Ui.settle();
		Intent service = shadowOf(Ui.app()).getNextStartedService();
		assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
		assertTrue(alarm(AlarmReceiver.ACTION_TASK + t.getId()) != null);
		assertTrue(alarm(RepeatSetup.ACTION) != null);
		ShadowAlarmManager.ScheduledAlarm overdue = alarm(OverdueReceiver.ACTION);
		Date first = new Date(overdue.triggerAtTime);
		// The overdue alarm first fires at 8 o'clock and repeats every day.
		assertEquals(8, first.getHours());
		assertEquals(AlarmManager.INTERVAL_DAY, overdue.interval);
		fire(overdue);
		// No task is overdue, so the overdue alarm posts nothing.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void dailyRepeatBroadcastSavesTheNextCopyAndRefreshesTheOpenList() throws Exception {
		// Due yesterday and repeating daily.
		Task t = Ui.task(db, "bins", -1, null, Ui.days(-1));
		Ui.repeat(t, Task.DAILY, 3, false);
		db.saveTask(t);
		DueToday main = Ui.start();
		Ui.tap(main, 0);
		assertEquals(1, Ui.list(main).getCount());
		Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		// The copy the service made at startup is deleted, so firing the repeat alarm below must
		// create it again.
		db.deleteTask(db.fetchTasks("`repeated`=0").get(0).getId(), true);
		db.saveTask(t);
		fire(alarm(RepeatSetup.ACTION));
		List<Task> copies = db.fetchTasks("`repeated`=0");
		assertEquals(1, copies.size());
		// Exactly one copy is made, and it is due two days from now.
		assertEquals(Ui.days(2).getDate(), copies.get(0).getDue().getDate());
		// The open list refreshes by itself and shows the new copy beside the original.
		assertEquals(2, Ui.list(main).getCount());
	}

	@Test
	public void snoozeAlarmAlsoPostsTheReminder() throws Exception {
		Task t = Ui.task(db, "stretch", -1, null, null);
		AlarmService.addSnoozeReminder(Ui.app(), t, 5);
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(AlarmReceiver.ACTION_SNOOZE + t.getId());
		// A 5-minute snooze is 300,000 ms ahead, within 5 seconds of slack for the time the test
		// takes.
		assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 300000) < 5000);
		fire(alarm);
		assertEquals("stretch", shadowOf(nm).getNotification(t.getId()).tickerText.toString());
	}
}
