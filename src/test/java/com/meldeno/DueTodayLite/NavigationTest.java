/*
 * Walks the main screen's navigation between the folder list and the lists it opens. Five tasks
 * are made before each test, one of them in Garden. The tests cover Back and Home, taps while a
 * folder is still loading, the OPEN_VIEW and SHOW_TODAY extras, the home preference, rows that
 * open nothing, and keeping the current list when the activity is re-created.
 */
package com.meldeno.DueTodayLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	@Before
	public void tasks() {
		Database db = new Database(Ui.app());
		int pid = Ui.project(db, "Garden");
		Ui.task(db, "inbox task", -1, null, null);
		Ui.task(db, "due today", -1, null, Ui.days(0));
		Ui.task(db, "overdue", -1, null, Ui.days(-3));
		Ui.task(db, "later", -1, Ui.days(2), Ui.days(2));
		Ui.task(db, "weed", pid, null, null);
		db.close();
	}

	@Test
	public void foldersOpenTheirListsAndBackAndHomeReturn() throws Exception {
		DueToday a = Ui.start();
		// Back or a second tap while a folder is still opening changes nothing: here the thread
		// has opened Projects and its message has yet to reach the screen.
		Ui.list(a).performItemClick(null, 5, 6);
		// The sleep gives the loading thread time to finish before its message is handled.
		Thread.sleep(300);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// This tap on position 2 is ignored, so the Projects list still appears below.
		Ui.tap(a, 2);
		assertEquals("Projects", Ui.header(a));
		assertEquals(List.of("Garden 1"), Ui.rows(Ui.list(a)));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Ui.frames runs the pending screen frames so the flip back is complete before the next
		// tap.
		Ui.frames(a);
		Ui.tap(a, 2);
		assertEquals("Today", Ui.header(a));
		// Overdue tasks are listed before the tasks due today.
		assertEquals(List.of("overdue Overdue", "due today Today"), Ui.rows(Ui.list(a)));
		for (int button : new int[] {R.id.btnEdit, R.id.btnTags, R.id.btnSort, R.id.btnNew})
			assertEquals(View.VISIBLE, a.findViewById(button).getVisibility());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Ui.frames(a);
		assertEquals("Lists", Ui.header(a));
		// Task buttons are hidden, not removed, while the folder list is showing.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btnEdit).getVisibility());
		Ui.tap(a, 5);
		assertEquals("Projects", Ui.header(a));
		Ui.tap(a, 0);
		assertEquals("Garden", Ui.header(a));
		assertEquals(List.of("weed Garden"), Ui.rows(Ui.list(a)));
		a.findViewById(R.id.btnHome).performClick();
		Ui.frames(a);
		assertEquals("Lists", Ui.header(a));
		// Eight folder rows: with nothing pinned, no pinned heading is added.
		assertEquals(8, Ui.list(a).getCount());
	}

	@Test
	public void weekViewFromOpenViewExtraListsEightDaysAndOpensOne() {
		// OPEN_VIEW 3 opens the week view at once, skipping the folder list.
		DueToday a = Ui.start(new Intent(Ui.app(), DueToday.class).putExtra(DueToday.OPEN_VIEW, 3));
		List<String> rows = Ui.rows(Ui.list(a));
		assertEquals(8, rows.size());
		// The first of the eight rows is an overdue bucket with its count.
		assertEquals("Overdue 1", rows.get(0));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btnNew).getVisibility());
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		a.onCreateContextMenu(menu, Ui.list(a), new AdapterView.AdapterContextMenuInfo(Ui.list(a).getChildAt(3), 3, 3));
		// Week rows offer no context menu items.
		assertEquals(0, menu.size());
		Ui.tap(a, 3);
		// Day lists label each task with its due date in "MMM d" form.
		assertEquals(List.of("later " + new SimpleDateFormat("MMM d").format(Ui.days(2))), Ui.rows(Ui.list(a)));
	}

	@Test
	public void homeSettingAndShowTodayChooseTheFirstView() {
		// A home value of "1" makes the screen start in Inbox.
		PreferenceManager.getDefaultSharedPreferences(Ui.app()).edit().putString("home", "1").commit();
		assertEquals("Inbox", Ui.header(Ui.start()));
		// SHOW_TODAY overrides the home setting and opens the overdue list, which holds only the
		// overdue task.
		DueToday a = Ui.start(new Intent(Ui.app(), DueToday.class).putExtra(DueToday.SHOW_TODAY, true));
		assertEquals("Overdue", Ui.header(a));
		assertEquals(List.of("overdue Overdue"), Ui.rows(Ui.list(a)));
	}

	@Test
	public void tapsThatOpenNothingSortAndRecreateKeepEachListAsItWas() {
		Database db = new Database(Ui.app());
		Project garden = Ui.projectNamed(db, "Garden");
		garden.setPinned(true);
		db.saveProject(garden);
		for (int i = 1; i <= 6; i++)
			Ui.context(db, "desk " + i);
		Task dentist = Ui.task(db, "dentist", -1, null, Ui.days(4));
		dentist.parseTag(Integer.toString(Ui.tag(db, "errand")));
		db.saveTask(dentist);
		db.close();

		DueToday a = Ui.start();
		// With Garden pinned, row 9 is Garden and row 8 is the pinned heading, which opens nothing
		// when tapped.
		Ui.tap(a, 9);
		a.findViewById(R.id.btnHome).performClick();
		Ui.frames(a);
		Ui.tap(a, 8);
		assertEquals("Lists", Ui.header(a));
		Ui.tap(a, 6);
		a.findViewById(R.id.btnEdit).performClick();
		// In edit mode a tap on a context row opens nothing, and New is disabled.
		Ui.tap(a, 0);
		assertEquals("Contexts", Ui.header(a));
		assertFalse(a.findViewById(R.id.btnNew).isEnabled());
		a.findViewById(R.id.btnEdit).performClick();
		// Row 0 is "No context", so row 6 is the sixth context.
		Ui.tap(a, 6);
		assertEquals("desk 6", Ui.header(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnSort).getVisibility());

		ActivityController<DueToday> c = Ui.launch(new Intent(Ui.app(), DueToday.class).putExtra(DueToday.OPEN_VIEW, 3));
		Ui.tap(c.get(), 5);
		String day = Ui.header(c.get());
		// A tag filter is applied to the open day list before the re-creation.
		Ui.filter(c.get(), DialogInterface.BUTTON_POSITIVE, 0);
		a = c.recreate().get();
		Ui.frames(a);
		// After recreate the same day, the same filtered rows and the tag icon, not the context
		// icon, are still shown.
		assertEquals(day, Ui.header(a));
		assertEquals(List.of("dentist " + new SimpleDateFormat("MMM d").format(Ui.days(4))), Ui.rows(Ui.list(a)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tag_icon).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.context_icon).getVisibility());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Ui.frames(a);
		// Back from the day returns to the eight-row week view it was opened from, not to the
		// folder list.
		assertEquals(8, Ui.list(a).getCount());
	}
}
