/*
 * Exercises the backup and restore screen end to end through its toasts. Both operations run off
 * the main thread and report through a message. done() pumps the main looper until a toast appears
 * and then clears the toast record for the next wait. The tests cover a full round trip of every
 * table and the error paths: no card, no file, and a truncated file.
 */
package com.meldeno.DueTodayLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	/** Waits for the backup thread's message and returns the toast it shows. */
	private static String done() throws InterruptedException {
		// Polls at most 300 times with 10 ms sleeps, about three seconds plus looper work, and
		// returns whatever latest toast exists then.
		for (int i = 0; i < 300 && ShadowToast.shownToastCount() == 0; i++) {
			Ui.settle();
			Thread.sleep(10);
		}
		String text = ShadowToast.getTextOfLatestToast();
		// Reset so the next call waits for a fresh toast instead of returning this one again.
		ShadowToast.reset();
		return text;
	}

	@Test
	public void backupWritesEveryTableAndRestoreBringsThemBack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Database db = new Database(Ui.app());
		int pid = Ui.project(db, "Garden");
		Ui.context(db, "home");
		Ui.tag(db, "red");
		Task weed = Ui.task(db, "weed", pid, null, Ui.days(2));
		Task mow = Ui.task(db, "mow", -1, null, null);
		// Integer division truncates tomorrow's time to a whole multiple of 86,400,000 ms, that
		// is, midnight UTC of that day.
		long day = Ui.days(1).getTime() / 86400000L * 86400000L;
		// 17:45 past that midnight adds (17 * 60 + 45) * 60000 = 63,900,000 ms.
		weed.setReminder(new Date(day + (17 * 60 + 45) * 60000L));
		mow.setReminder(new Date(day + (9 * 60 + 10) * 60000L));
		db.saveTask(weed);
		db.saveTask(mow);
		BackupRestore screen = Robolectric.buildActivity(BackupRestore.class).setup().get();
		screen.findViewById(R.id.backup).performClick();
		File file = new File(Environment.getExternalStorageDirectory(), "DueToday Lite/backup.txt");
		// A successful backup reports the canonical path of the written file.
		assertEquals(String.format(Ui.app().getString(R.string.BackupDone), file.getCanonicalPath()), done());

		weed.setSubject("changed");
		db.saveTask(weed);
		// After the backup, a task is changed and the project and tag are deleted, so the restore
		// has to bring all three back.
		db.deleteProject(pid, true);
		db.deleteTag(db.fetchTagByName("red").getId(), true);
		screen.findViewById(R.id.backup).performClick();
		// The second backup opens a dialog, and the negative button declines it, which must leave
		// the first backup file for the restore to read.
		Ui.press(Ui.dialog(), DialogInterface.BUTTON_NEGATIVE);
		screen.findViewById(R.id.restore).performClick();
		Ui.press(Ui.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Ui.app().getString(R.string.RestoreDone), done());

		List<Task> tasks = db.fetchTasks("");
		// The restored subject is "weed" again, so the data came from the file, not from the
		// edited row.
		assertEquals(List.of("weed", "mow"), Ui.subjects(tasks));
		// Reminders are compared to the minute. Adding 30,000 ms before dividing by 60,000 rounds
		// the restored time to the nearest minute, so a value a few seconds either side still
		// matches.
		assertEquals(weed.getReminder().getTime() / 60000, (tasks.get(0).getReminder().getTime() + 30000) / 60000);
		assertEquals(mow.getReminder().getTime() / 60000, (tasks.get(1).getReminder().getTime() + 30000) / 60000);
		assertEquals(Ui.days(2).getDate(), tasks.get(0).getDue().getDate());
		assertEquals("Garden", db.fetchProject(tasks.get(0).getProject()).getName());
		assertEquals("home", db.fetchContexts("").get(0).getName());
		assertEquals("red", db.fetchTags().get(0).getName());
		db.close();
	}

	@Test
	public void unmountedCardMissingFileAndCutFileGiveTheirMessagesAndKeepTheData() throws Exception {
		BackupRestore screen = Robolectric.buildActivity(BackupRestore.class).setup().get();
		// The screen is built while storage is still mounted. The state is switched only for the
		// backup click.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		screen.findViewById(R.id.backup).performClick();
		assertTrue(done().endsWith(Ui.app().getString(R.string.MountCard)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen.findViewById(R.id.restore).performClick();
		Ui.press(Ui.dialog(), DialogInterface.BUTTON_POSITIVE);
		File file = new File(Environment.getExternalStorageDirectory(), "DueToday Lite/backup.txt");
		// The error toast ends with the not-found message naming the expected path; only its
		// ending is checked.
		assertTrue(done().endsWith(String.format(Ui.app().getString(R.string.BackupNotFound), file.getCanonicalPath())));

		// A file cut off in its second line restores nothing and leaves the data as it was.
		Database db = new Database(Ui.app());
		Ui.task(db, "keep", -1, null, null);
		file.getParentFile().mkdirs();
		// The first line is a complete tag record. The second breaks off inside an attribute
		// value.
		java.nio.file.Files.writeString(file.toPath(), "<Tag id=\"7\" name=\"red\"/>\n<Task id=\"1\" subject=\"we");
		screen.findViewById(R.id.restore).performClick();
		Ui.press(Ui.dialog(), DialogInterface.BUTTON_POSITIVE);
		// The toast begins with the exception class name raised while parsing the cut line.
		assertTrue(done().startsWith("java.lang.StringIndexOutOfBoundsException"));
		assertEquals(List.of("keep"), Ui.subjects(db.fetchTasks("")));
		// The tag from the complete first line is not kept either, so the restore is all or
		// nothing.
		assertEquals(0, db.fetchTags().size());
		db.close();
	}
}
