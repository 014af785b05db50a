/*
 * Creates and edits projects, contexts and tags through the screens that manage them and checks
 * what each list then shows. The tests cover nested and pinned projects, the parent picker,
 * context counts, renaming and deleting, the edit-mode face of rows in long scrolled lists, and
 * tags shown on a task summary. One database connection is open for each test and closed after it.
 */
package com.meldeno.DueTodayLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProjectsContextsTagsTest {
	private Database db = new Database(Ui.app());

	@After
	public void close() {
		db.close();
	}

	/**
	 * Puts text into the dialog's single EditText and presses its positive button.
	 */
	private static void type(AlertDialog d, String text) {
		EditText field = (EditText)shadowOf(d).getView();
		field.setText(text);
		Ui.press(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void projectsAreMadeNestedPinnedAndListed() {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "speech";
		recognizer.activityInfo.name = "Recognizer";
		// A speech recognizer is registered so the voice button has an activity to start.
		shadowOf(Ui.app().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		DueToday main = Ui.start();
		Ui.tap(main, 5);
		main.findViewById(R.id.btnNew).performClick();
		ProjectEdit edit = Ui.child(main, ProjectEdit.class);
		edit.findViewById(R.id.btnOK).performClick();
		// Saving with an empty name only shows the prompt toast and keeps the screen open.
		assertEquals(Ui.app().getString(R.string.ProjectPrompt), ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.btnVoice).performClick();
		Intent speak = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals("Project name", speak.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
		// The first recognizer result is used as the project name.
		shadowOf(edit).receiveResult(speak, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new java.util.ArrayList<String>(List.of("Garden"))));
		Ui.tapRow((ListView)edit.findViewById(R.id.lvwEdit), ProjectEditAdapter.PINNED);
		edit.findViewById(R.id.btnOK).performClick();
		Ui.result(main, edit);
		assertEquals(List.of("Garden"), Ui.rows(Ui.list(main)));

		Ui.tap(main, 0);
		main.findViewById(R.id.btnNew).performClick();
		// In a project list, New offers a choice: item 1 makes a subproject here, and item 0 below
		// makes a task.
		shadowOf(Ui.dialog()).clickOnItem(1);
		edit = Ui.child(main, ProjectEdit.class);
		((EditText)edit.findViewById(R.id.edtSubject)).setText("Roses");
		edit.findViewById(R.id.btnOK).performClick();
		Ui.result(main, edit);
		main.findViewById(R.id.btnNew).performClick();
		shadowOf(Ui.dialog()).clickOnItem(0);
		TaskEdit task = Ui.child(main, TaskEdit.class);
		((EditText)task.findViewById(R.id.edtSubject)).setText("weed");
		task.findViewById(R.id.btnOK).performClick();
		Ui.result(main, task);
		// The subproject is listed ahead of the project's tasks.
		assertEquals(List.of("Roses", "weed Garden"), Ui.rows(Ui.list(main)));
		int garden = Ui.projectNamed(db, "Garden").getId();
		assertEquals(garden, Ui.projectNamed(db, "Roses").getParent());

		// The parent picker of Garden offers neither Garden nor the projects below it.
		Ui.project(db, "Shed");
		Intent i = new Intent(Ui.app(), ProjectEdit.class).putExtra("id", garden);
		edit = Robolectric.buildActivity(ProjectEdit.class, i).setup().get();
		Ui.tapRow((ListView)edit.findViewById(R.id.lvwEdit), ProjectEditAdapter.PARENT);
		// Garden's picker drops Garden and its child Roses, leaving only the no-project row and
		// Shed.
		assertEquals(List.of("No project", "Shed"), Ui.rows(Ui.dialog().getListView()));

		main.findViewById(R.id.btnHome).performClick();
		Ui.settle();
		List<String> rows = Ui.rows(Ui.list(main));
		// Rows 8 and 9 are the pinned heading and Garden with its count.
		assertEquals(List.of("Pinned projects", "Garden 2"), rows.subList(8, 10));
	}

	@Test
	public void contextsAreAddedRenamedOpenedAndDeleted() {
		Task t = Ui.task(db, "sweep", -1, null, null);
		DueToday main = Ui.start();
		Ui.tap(main, 6);
		main.findViewById(R.id.btnNew).performClick();
		// An empty name only shows the prompt toast.
		type(Ui.dialog(), "");
		assertEquals(Ui.app().getString(R.string.ContextPrompt), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.btnNew).performClick();
		type(Ui.dialog(), "home");
		Context home = db.fetchContexts("").get(0);
		t.setContext(home.getId());
		db.saveTask(t);
		Ui.syncAccount();
		Task gone = Ui.task(db, "gone", -1, null, null);
		gone.setContext(home.getId());
		db.saveTask(gone);
		// The task is deleted after being given the context, so it must not add to home's count.
		db.deleteTask(gone.getId(), false);
		main.findViewById(R.id.btnNew).performClick();
		type(Ui.dialog(), "office");
		// The "No context" row is always first, and a context with no tasks shows no count.
		assertEquals(List.of("No context", "home 1", "office"), Ui.rows(Ui.list(main)));

		// The row's more button opens a rename dialog for that context.
		Ui.list(main).getChildAt(1).findViewById(R.id.more).performClick();
		type(Ui.dialog(), "house");
		assertEquals(List.of("No context", "house 1", "office"), Ui.rows(Ui.list(main)));

		Ui.tap(main, 1);
		assertEquals("house", Ui.header(main));
		assertEquals(List.of("sweep house"), Ui.rows(Ui.list(main)));
		main.findViewById(R.id.btnNew).performClick();
		// New, started from a context's list, passes that context's id to the task editor.
		assertEquals(home.getId(), shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("context", 0));
		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		Ui.settle();

		main.findViewById(R.id.btnEdit).performClick();
		// In edit mode each row has a delete button. Row 2 is office.
		Ui.list(main).getChildAt(2).findViewById(R.id.imgDelete).performClick();
		main.findViewById(R.id.btnEdit).performClick();
		assertEquals(List.of("No context", "house 1"), Ui.rows(Ui.list(main)));
	}

	@Test
	public void scrolledContextAndTagListsShowEveryRowInEditMode() {
		// Thirty contexts and thirty tags make both lists longer than the screen.
		for (int i = 10; i < 40; i++) {
			Ui.context(db, "c" + i);
			Ui.tag(db, "t" + i);
		}
		DueToday main = Ui.start();
		Ui.tap(main, 6);
		ListView list = Ui.list(main);
		Ui.scroll(list, 20);
		main.findViewById(R.id.btnEdit).performClick();
		// Ui.faces reads each visible row's face. Entering edit mode after scrolling must switch
		// every visible row to 1, not only rows bound before.
		assertEquals(java.util.Collections.nCopies(list.getChildCount(), 1), Ui.faces(list));
		Ui.scroll(list, 0);
		// Back at the top, the "No context" row keeps face 0 in edit mode while the rows after it
		// show 1.
		assertEquals(0, (int)Ui.faces(list).get(0));
		assertEquals(java.util.Collections.nCopies(list.getChildCount() - 1, 1), Ui.faces(list).subList(1, list.getChildCount()));
		main.findViewById(R.id.btnEdit).performClick();
		// Leaving edit mode puts every row back to 0.
		assertEquals(java.util.Collections.nCopies(list.getChildCount(), 0), Ui.faces(list));

		ManageTags tags = Robolectric.buildActivity(ManageTags.class).setup().get();
		list = (ListView)tags.findViewById(R.id.lvwItems);
		Ui.scroll(list, 20);
		tags.findViewById(R.id.btnEdit).performClick();
		assertEquals(java.util.Collections.nCopies(list.getChildCount(), 1), Ui.faces(list));
		Ui.scroll(list, 0);
		// The tag list has no fixed first row, so every row shows 1 at the top too.
		assertEquals(java.util.Collections.nCopies(list.getChildCount(), 1), Ui.faces(list));
	}

	@Test
	public void manageTagsAddsRenamesDeletesAndTagsShowOnTasks() {
		ManageTags tags = Robolectric.buildActivity(ManageTags.class).setup().get();
		ListView list = (ListView)tags.findViewById(R.id.lvwItems);
		tags.findViewById(R.id.btnNew).performClick();
		type(Ui.dialog(), "red");
		tags.findViewById(R.id.btnNew).performClick();
		type(Ui.dialog(), "blue");
		// Tags are listed by name, not in the order they were added.
		assertEquals(List.of("blue", "red"), Ui.rows(list));
		// Tapping a tag row opens a rename dialog; "red" becomes "green".
		Ui.tapRow(list, 1);
		type(Ui.dialog(), "green");
		assertEquals(List.of("blue", "green"), Ui.rows(list));

		Task t = Ui.task(db, "paint", -1, null, null);
		t.parseTag(Integer.toString(db.fetchTagByName("green").getId()));
		db.saveTask(t);
		TaskSummary s = Robolectric.buildActivity(TaskSummary.class,
				new Intent(Ui.app(), TaskSummary.class).putExtra("id", t.getId())).setup().get();
		assertEquals("green", ((android.widget.TextView)s.findViewById(R.id.tags)).getText().toString());

		tags.findViewById(R.id.btnEdit).performClick();
		Ui.settle();
		// Deleting row 0 removes "blue", which leaves "green".
		list.getChildAt(0).findViewById(R.id.delete).performClick();
		tags.findViewById(R.id.btnEdit).performClick();
		assertEquals(List.of("green"), Ui.rows(list));
		// New is enabled again once edit mode is left.
		assertTrue(tags.findViewById(R.id.btnNew).isEnabled());
	}
}
