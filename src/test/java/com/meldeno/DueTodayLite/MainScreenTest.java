/*
 * Starts the main screen over a known set of tasks and checks the folder list. Each row shows its
 * label with its counts, and a pinned project appears under its own heading. The test also checks
 * that the change log dialog is shown and the alarm service is started on launch. It then adds a
 * task through the edit screen and checks that the pinned row's count goes up.
 */
package com.meldeno.DueTodayLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void folderListShowsCountsBadgesAndPinnedProjects() {
		Application app = RuntimeEnvironment.getApplication();
		Database db = new Database(app);
		Project p = new Project();
		p.setName("Garden");
		p.setPinned(true);
		int pid = db.saveProject(p);
		Ui.task(db, "inbox task", -1, null, null);
		Ui.task(db, "due today", -1, null, Ui.days(0));
		Ui.task(db, "overdue", -1, null, Ui.days(-3));
		// Starting in five days and due in six, this task is counted under Future only.
		Ui.task(db, "later", -1, Ui.days(5), Ui.days(6));
		Ui.task(db, "weed", pid, null, null);
		db.close();

		DueToday activity = Robolectric.buildActivity(DueToday.class).setup().get();
		// Idling the main looper runs work posted during startup before the rows are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		ListView list = (ListView)activity.findViewById(R.id.lvwFolders);
		// Rows read label and counts joined by spaces: Today shows two numbers for the due-today
		// and overdue tasks, Next shows none, and Garden follows the Pinned projects heading.
		assertEquals(List.of("All", "Inbox 1", "Today 1 1", "Next", "Future 1", "Projects", "Contexts",
				"Completed", "Pinned projects", "Garden 1"), Ui.rows(list));

		AlertDialog changeLog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(changeLog);
		assertTrue(changeLog.isShowing());
		// Launching the main screen is expected to start the alarm service.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());

		// A new task in the pinned project updates its count.
		changeLog.dismiss();
		activity.findViewById(R.id.btnNew).performClick();
		TaskEdit edit = Ui.child(activity, TaskEdit.class);
		((EditText)edit.findViewById(R.id.edtSubject)).setText("mulch");
		// Tapping the project row opens the project picker. Item 1 is the first real project,
		// because item 0 is "No project".
		Ui.tapRow((ListView)edit.findViewById(R.id.lvwEdit), EditAdapter.PROJECT);
		shadowOf(Ui.dialog()).clickOnItem(1);
		edit.findViewById(R.id.btnOK).performClick();
		Ui.result(activity, edit);
		// Index 9 is Garden's row, after the eight fixed folders and the pinned heading.
		assertEquals("Garden 2", Ui.rows(list).get(9));
	}
}
