/*
 * Exercises the main task list: completing tasks and projects from a row's box, repeating tasks,
 * edit mode with deletions, the long-press menu, sorting, tag filters and purging. Each test fills
 * the shared Database, starts the main screen, taps lists and rows by position and acts on the
 * rows on screen. The row helper reads rows by child index, so its positions count from the first
 * visible row. The Database is closed after every test.
 */
package com.meldeno.DueTodayLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
	private Database db = new Database(Ui.app());

	@After
	public void close() {
		db.close();
	}

	/**
	 * getChildAt counts only laid-out rows, so position is relative to the first visible one.
	 * Scrolled tests subtract getFirstVisiblePosition.
	 */
	private static View row(DueToday a, int position) {
		return Ui.list(a).getChildAt(position);
	}

	@Test
	public void rowCheckboxCompletesTaskAndOffersToCompleteTheProject() {
		int pid = Ui.project(db, "Garden");
		Task weed = Ui.task(db, "weed", pid, null, null);
		DueToday a = Ui.start();
		// After these two taps the first row is weed, and its box completes it.
		Ui.tap(a, 5);
		Ui.tap(a, 0);
		View box = row(a, 0).findViewById(R.id.cbxComplete);
		box.performClick();
		assertTrue(db.fetchTask(weed.getId()).getComplete());
		TextView subject = (TextView)row(a, 0).findViewById(R.id.txtSubject);
		// The row is read again after the click, and its subject is struck through. A dialog also
		// comes up, and its positive button completes the Garden project.
		assertTrue((subject.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		Ui.press(Ui.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(db.fetchProject(pid).getComplete());
	}

	@Test
	public void completingARepeatFromCompletionTaskSavesTheNextCopy() {
		Task t = new Task();
		t.setSubject("water");
		t.setDue(Ui.days(0));
		// The repeat counts from completion. Completing the task due today therefore leaves one
		// open copy, due in 7 days.
		Ui.repeat(t, Task.WEEKLY, 1, true);
		db.saveTask(t);
		DueToday a = Ui.start();
		Ui.tap(a, 0);
		row(a, 0).findViewById(R.id.cbxComplete).performClick();
		List<Task> open = db.fetchTasks("(`complete`=0)");
		assertEquals(1, open.size());
		assertEquals(Ui.days(7).getDate(), open.get(0).getDue().getDate());
		assertEquals(List.of("water " + new java.text.SimpleDateFormat("MMM d").format(Ui.days(7))), Ui.rows(Ui.list(a)));

		// A monthly repeat on the 31st moves to the last day of a shorter month.
		Task rent = Ui.task(db, "rent", -1, null, new java.util.Date(130, 0, 31));
		Ui.repeat(rent, Task.MONTHLY, 1, true);
		// Year 130 is not a leap year, so the 31st of month 0 moves to the 28th of month 1.
		assertEquals(new java.util.Date(130, 1, 28), rent.handleRepeat(true).getDue());
	}

	@Test
	public void scrolledListCompletesSubtasksAndFlipsEveryRowInEditMode() {
		// Thirty filler tasks push parent and child past the first screen, so reaching parent
		// needs a scroll.
		for (int i = 10; i < 40; i++)
			Ui.task(db, "t" + i, -1, null, null);
		Task parent = Ui.task(db, "parent", -1, null, null);
		// Both are made low priority. The click below expects parent at position 30, right after
		// the 30 fillers.
		parent.setPriority(Task.PRIORITY_LOW);
		db.saveTask(parent);
		Task child = Ui.task(db, "child", -1, null, null);
		child.setPriority(Task.PRIORITY_LOW);
		child.setParent(parent.getId());
		db.saveTask(child);
		DueToday a = Ui.start();
		Ui.tap(a, 1);
		ListView list = Ui.list(a);
		Ui.scroll(list, 28);
		int first = list.getFirstVisiblePosition();
		// Position 30 minus the first visible position gives parent's child index. Completing
		// parent also completes child.
		row(a, 30 - first).findViewById(R.id.cbxComplete).performClick();
		assertEquals(List.of("parent", "child"), Ui.subjects(db.fetchTasks("`complete`=1")));
		int shown = list.getChildCount();

		// Edit mode must flip every row, both those shown now and those laid out after scrolling
		// back to the top. The second click turns all faces back to 0.
		a.findViewById(R.id.btnEdit).performClick();
		assertEquals(java.util.Collections.nCopies(shown, 1), Ui.faces(list));
		Ui.scroll(list, 0);
		assertEquals(java.util.Collections.nCopies(list.getChildCount(), 1), Ui.faces(list));
		a.findViewById(R.id.btnEdit).performClick();
		assertEquals(java.util.Collections.nCopies(list.getChildCount(), 0), Ui.faces(list));
	}

	@Test
	public void projectRowWithOpenTasksAsksBeforeCompletingThem() {
		int pid = Ui.project(db, "Garden");
		Task weed = Ui.task(db, "weed", pid, null, null);
		Ui.syncAccount();
		int gone = Ui.task(db, "gone", pid, null, null).getId();
		// gone is deleted before the project is completed and must not come back, as the final
		// null check shows.
		db.deleteTask(gone, false);
		DueToday a = Ui.start();
		Ui.tap(a, 5);
		row(a, 0).findViewById(R.id.cbxComplete).performClick();
		AlertDialog d = Ui.dialog();
		assertEquals(Ui.app().getString(R.string.CompleteProjectPrompt), shadowOf(d).getMessage());
		// Declining leaves the project open. A second click asks again, and accepting completes
		// both the project and weed.
		Ui.press(d, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(db.fetchProject(pid).getComplete());
		row(a, 0).findViewById(R.id.cbxComplete).performClick();
		Ui.press(Ui.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(db.fetchProject(pid).getComplete());
		assertTrue(db.fetchTask(weed.getId()).getComplete());
		assertNull(db.fetchTask(gone));
	}

	@Test
	public void editModeDeletesMarkedRowsAndAsksForAProjectWithTasks() {
		int pid = Ui.project(db, "Garden");
		int eid = Ui.project(db, "Attic");
		int sid = Ui.project(db, "Shed");
		Ui.task(db, "weed", pid, null, null);
		Ui.task(db, "oil", sid, null, null);
		DueToday a = Ui.start();
		Ui.tap(a, 5);
		View edit = a.findViewById(R.id.btnEdit);
		edit.performClick();
		assertFalse(a.findViewById(R.id.btnNew).isEnabled());
		// The three project rows are marked while edit mode is on, and New is disabled. The
		// deletions are checked only after edit mode ends.
		row(a, 0).findViewById(R.id.imgDelete).performClick();
		row(a, 1).findViewById(R.id.imgDelete).performClick();
		row(a, 2).findViewById(R.id.imgDelete).performClick();
		edit.performClick();
		assertTrue(a.findViewById(R.id.btnNew).isEnabled());
		// Attic has no tasks and is gone with no prompt.
		assertNull(db.fetchProject(eid));
		// Each project with tasks asks in a dialog of its own, which deletes that project.
		List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		// The last two dialogs shown are the prompts, Garden's before Shed's.
		AlertDialog garden = (AlertDialog)shown.get(shown.size() - 2);
		assertEquals(String.format(Ui.app().getString(R.string.DelProjectPrompt), "Garden"), shadowOf(garden).getMessage());
		Ui.press(garden, DialogInterface.BUTTON_POSITIVE);
		assertNull(db.fetchProject(pid));
		Ui.press((AlertDialog)shown.get(shown.size() - 1), DialogInterface.BUTTON_POSITIVE);
		assertNull(db.fetchProject(sid));
		assertEquals(0, db.fetchTasks("").size());
		assertEquals(0, Ui.list(a).getCount());
	}

	@Test
	public void contextMenuSetsContextAndDueAndDeletes() {
		int cid = Ui.context(db, "home");
		Task t = Ui.task(db, "sweep", -1, null, null);
		Ui.task(db, "dust", -1, null, null);
		DueToday a = Ui.start();
		Ui.tap(a, 1);
		ListView list = Ui.list(a);
		int pos = Ui.rows(list).indexOf("sweep");
		// The long-press menu is built by calling onCreateContextMenu directly with menu info for
		// the sweep row and its task id.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		a.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row(a, pos), pos, t.getId()));
		assertEquals(List.of("Edit", "Set start", "Set due", "Set context", "Delete"), titles(menu));
		// In the title order checked above, item 3 is Set context, 2 is Set due and 4 is Delete.
		// Item 1 of the context dialog is home.
		a.onContextItemSelected(menu.getItem(3));
		shadowOf(Ui.dialog()).clickOnItem(1);
		assertEquals(cid, db.fetchTask(t.getId()).getContext());
		assertTrue(Ui.rows(list).contains("sweep home"));
		a.onContextItemSelected(menu.getItem(2));
		CalendarPicker picker = Ui.child(a, CalendarPicker.class);
		picker.findViewById(R.id.today).performClick();
		Ui.result(a, picker);
		assertEquals(new java.util.Date().getDate(), db.fetchTask(t.getId()).getDue().getDate());
		a.onContextItemSelected(menu.getItem(4));
		assertNull(db.fetchTask(t.getId()));
		assertEquals(List.of("dust"), Ui.rows(list));
	}

	private static List<String> titles(ContextMenuBuilder menu) {
		java.util.ArrayList<String> result = new java.util.ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			result.add(menu.getItem(i).getTitle().toString());
		return result;
	}

	@Test
	public void sortChoiceIsStoredPerListAndReorders() {
		Task b = new Task();
		b.setSubject("b low");
		b.setPriority(Task.PRIORITY_LOW);
		db.saveTask(b);
		Task c = new Task();
		c.setSubject("a top");
		c.setPriority(Task.PRIORITY_TOP);
		db.saveTask(c);
		Task d = new Task();
		d.setSubject("c high");
		d.setPriority(Task.PRIORITY_HIGH);
		db.saveTask(d);
		DueToday a = Ui.start();
		Ui.tap(a, 1);
		assertEquals(List.of("a top", "c high", "b low"), Ui.rows(Ui.list(a)));
		a.findViewById(R.id.btnSort).performClick();
		// The sort dialog's items are indexed by the SORT constants. The choice is stored under
		// Sort_0 for this list, and the rows switch from priority order to subject order.
		shadowOf(Ui.dialog()).clickOnItem(TaskAdapter.SORT_S_P_D);
		assertEquals(TaskAdapter.SORT_S_P_D, PreferenceManager.getDefaultSharedPreferences(a).getInt("Sort_0", -1));
		assertEquals(List.of("a top", "b low", "c high"), Ui.rows(Ui.list(a)));
	}

	@Test
	public void tagFilterAnyOfAllOfAndClear() {
		int rid = Ui.tag(db, "red");
		int bid = Ui.tag(db, "big");
		Task t1 = Ui.task(db, "one", -1, null, null);
		t1.parseTag(rid + "," + bid);
		db.saveTask(t1);
		Task t2 = Ui.task(db, "two", -1, null, null);
		t2.parseTag(Integer.toString(rid));
		db.saveTask(t2);
		Ui.task(db, "three", -1, null, null);
		DueToday a = Ui.start();
		Ui.tap(a, 1);
		// With tags 0 and 1 checked and the positive button, one and two show, so either tag is
		// enough. The neutral button then leaves only one, the task with both.
		Ui.filter(a, DialogInterface.BUTTON_POSITIVE, 0, 1);
		assertEquals(List.of("one", "two"), Ui.rows(Ui.list(a)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.filter).getVisibility());
		Ui.filter(a, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(List.of("one"), Ui.rows(Ui.list(a)));
		// Unchecking every tag ends the filter and hides its panel.
		Ui.filter(a, DialogInterface.BUTTON_POSITIVE, 0, 1);
		assertEquals(3, Ui.list(a).getCount());
		assertEquals(View.GONE, a.findViewById(R.id.filter).getVisibility());
		// After filtering on tag 0, the clearFilter button brings back all three rows and hides
		// the panel.
		Ui.filter(a, DialogInterface.BUTTON_POSITIVE, 0);
		a.findViewById(R.id.clearFilter).performClick();
		assertEquals(3, Ui.list(a).getCount());
		assertEquals(View.GONE, a.findViewById(R.id.filter).getVisibility());
	}

	@Test
	public void purgeDeletesCompletedTasksAfterConfirming() throws Exception {
		Task done = Ui.task(db, "done", -1, null, null);
		done.setComplete(true);
		db.saveTask(done);
		Ui.task(db, "open", -1, null, null);
		DueToday a = Ui.start();
		// Menu item 3 asks before purging. The loop waits up to 100 times 10 ms for completed
		// tasks to be gone before the check.
		shadowOf(a).clickMenuItem(3);
		Ui.press(Ui.dialog(), DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < 100 && db.fetchTasks("`complete`=1").size() > 0; i++)
			Thread.sleep(10);
		assertEquals(List.of("open"), Ui.subjects(db.fetchTasks("")));
	}
}
