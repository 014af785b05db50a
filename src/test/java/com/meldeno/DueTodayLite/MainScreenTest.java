package com.meldeno.DueTodayLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** Folder rows as "name count overdue", each number shown only while its badge is visible. */
	static List<String> rows(ListView list) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView)row.findViewById(R.id.subject);
			if (name == null) {
				result.add("--");
				continue;
			}
			String s = name.getText().toString();
			for (int id : new int[] {R.id.count, R.id.overdue}) {
				TextView badge = (TextView)row.findViewById(id);
				s += " " + (badge.getVisibility() == View.VISIBLE ? badge.getText() : "-");
			}
			result.add(s);
		}
		return result;
	}

	static Task task(Database db, String subject, int project, Date start, Date due) {
		Task t = new Task();
		t.setSubject(subject);
		t.setProject(project);
		t.setStart(start);
		t.setDue(due);
		return db.fetchTask(db.saveTask(t));
	}

	static Date days(int n) {
		return new Date(System.currentTimeMillis() + n * 86400000L);
	}

	@Test
	public void folderListShowsCountsBadgesAndPinnedProjects() {
		Application app = RuntimeEnvironment.getApplication();
		Database db = new Database(app);
		Project p = new Project();
		p.setName("Garden");
		p.setPinned(true);
		int pid = db.saveProject(p);
		task(db, "inbox task", -1, null, null);
		task(db, "due today", -1, null, days(0));
		task(db, "overdue", -1, null, days(-3));
		task(db, "later", -1, days(5), days(6));
		task(db, "weed", pid, null, null);
		db.close();

		DueToday activity = Robolectric.buildActivity(DueToday.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		ListView list = (ListView)activity.findViewById(R.id.lvwFolders);
		assertEquals(List.of("All - -", "Inbox 1 -", "Today 1 1", "Next - -", "Future 1 -",
				"Projects - -", "Contexts - -", "Completed - -", "--", "Garden 1 -"), rows(list));

		AlertDialog changeLog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(changeLog);
		assertTrue(changeLog.isShowing());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
	}
}
