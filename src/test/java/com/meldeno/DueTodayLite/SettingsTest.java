/*
 * Drives the preferences screen and checks what its choices do. It checks that switching a list's
 * visibility changes the lists on the main screen, and that picking a sync service stores it and
 * makes the main screen offer a sync that starts Sync. It also checks that the about and reset
 * entries show the version and changelog and clear sync state. Each test opens EditPreferences,
 * acts through click, then finishes the screen and passes it with the main activity to Ui.result
 * before checking.
 */
package com.meldeno.DueTodayLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Clicks a preference by key through the preference screen and calls Ui.settle before
	 * returning, so each test's click and settle happen in one step.
	 */
	private static void click(EditPreferences s, String key) {
		s.findPreference(key).performClick(s.getPreferenceScreen());
		Ui.settle();
	}

	@Test
	public void listVisibilityChangedInSettingsChangesTheMainScreen() {
		DueToday main = Ui.start();
		// Menu item 1 is the one that brings up EditPreferences, which the next line fetches as a
		// child of main.
		shadowOf(main).clickMenuItem(1);
		EditPreferences s = Ui.child(main, EditPreferences.class);
		// No switch exists under the keys view9 and view10.
		assertNull(s.findPreference("view9"));
		assertNull(s.findPreference("view10"));
		// Flipping view2 is the only change made, so the seven rows expected below come from that
		// one switch.
		click(s, "view2");
		s.finish();
		Ui.result(main, s);
		assertEquals(List.of("All", "Today", "Next", "Future", "Projects", "Contexts", "Completed"), Ui.rows(Ui.list(main)));
	}

	@Test
	public void choosingASyncServiceOffersToSync() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ui.app());
		// Credentials are stored first so the sync offer is reached with a user and password in
		// place.
		prefs.edit().putString("SyncUser", "me@example.com").putString("SyncPass", "secret").commit();
		DueToday main = Ui.start();
		shadowOf(main).clickMenuItem(1);
		EditPreferences s = Ui.child(main, EditPreferences.class);
		click(s, "SyncService");
		// Item 1 of the service list is the choice the assertion below expects to be stored.
		shadowOf(Ui.dialog()).clickOnItem(1);
		Ui.settle();
		assertEquals("ToodleDo", prefs.getString("SyncService", ""));
		s.finish();
		Ui.result(main, s);
		AlertDialog offer = Ui.dialog();
		assertEquals(Ui.app().getString(R.string.syncNow), shadowOf(offer).getMessage());
		// Services started earlier are cleared, so the next started service read below can only
		// come from the positive button.
		shadowOf(Ui.app()).clearStartedServices();
		Ui.press(offer, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Sync.class.getName(), shadowOf(Ui.app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void versionWhatsNewAndSyncReset() {
		// Built on its own, without the main screen, as nothing here reads the main screen.
		EditPreferences s = org.robolectric.Robolectric.buildActivity(EditPreferences.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
		// The lite build keeps the overdue settings off.
		assertFalse(s.findPreference("Overdue").isEnabled());
		assertEquals("1.0", s.findPreference("Version").getSummary());

		click(s, "whatsnew");
		assertEquals(Ui.app().getString(R.string.changelog), shadowOf(Ui.dialog()).getMessage());

		// The task is given sync id 42 and then marked clean, and SyncCompleted is set to 1000, so
		// the reset has a server link, a clean flag and a time to undo.
		Database db = new Database(s);
		Task t = Ui.task(db, "synced", -1, null, null);
		t.setSyncId(42);
		db.saveTask(t);
		db.clearDirty("tasks", "id", t.getId());
		prefs.edit().putLong("SyncCompleted", 1000).commit();
		click(s, "SyncReset");
		// The reset asks first. After the positive button the task's sync id is -1, it is dirty
		// again, SyncCompleted is 0 and the last-sync summary reads the Never string.
		Ui.press(Ui.dialog(), DialogInterface.BUTTON_POSITIVE);
		t = db.fetchTask(t.getId());
		assertEquals(-1, t.getSyncId());
		assertTrue(t.isDirty());
		assertEquals(0, prefs.getLong("SyncCompleted", -1));
		assertEquals(Ui.app().getString(R.string.Never), s.findPreference("LastSyncTime").getSummary());
		db.close();
	}
}
