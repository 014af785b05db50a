/*
 * Drives the app's screens as a user would, inside Robolectric, where nothing runs on its own.
 * launch and tap wait for queued work and for the flipper's animation. child and result do what
 * Android does when one activity starts another and gets its result back. dialog hands out the
 * latest alert dialog once. The remaining helpers read texts off views and create projects,
 * contexts, tags, tasks and dates directly in a Database.
 */
package com.meldeno.DueTodayLite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers that drive the app's screens as a user does. */
class Ui {
	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts DueToday with the intent's extras and closes the change log. */
	static ActivityController<DueToday> launch(Intent intent) {
		ActivityController<DueToday> c = Robolectric.buildActivity(DueToday.class, intent).setup();
		// Queued work runs first, so a dialog posted during startup is already shown when it is
		// checked for.
		settle();
		if (ShadowAlertDialog.getLatestAlertDialog() != null)
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The reset keeps later dialog() calls from returning the dismissed change log.
		ShadowAlertDialog.reset();
		return c;
	}

	static DueToday start(Intent intent) {
		return launch(intent).get();
	}

	static DueToday start() {
		return start(new Intent(app(), DueToday.class));
	}

	static void settle() {
		// Runs the tasks posted to the main looper, including those delayed by up to one second of
		// simulated time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The list the main screen's flipper shows now. */
	static ListView list(Activity a) {
		return (ListView)((MyViewFlipper)a.findViewById(R.id.vf)).getCurrentView();
	}

	/** Taps a row of the shown list and waits for the view the app opens on its thread. */
	static void tap(DueToday a, int position) {
		ListView list = list(a);
		// performItemClick fires the list's item-click listener with no row view; the id comes
		// from the adapter, as a real tap would pass it.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		View wait = a.findViewById(R.id.wait);
		// Waits at most 500 rounds of 10 ms, about 5 s, while the wait view shows. Each round runs
		// the main looper, so results posted from the app's thread get delivered.
		for (int i = 0; i < 500 && wait.getVisibility() == View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		frames(a);
	}

	/** Starts the activity that a asked a result from, as Android would. */
	static <T extends Activity> T child(Activity a, Class<T> cls) {
		// peek leaves the request in place, so result() can still take it afterwards.
		Intent intent = shadowOf(a).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Hands the finished child's result back to a, which asked for it. */
	static void result(Activity a, Activity child) {
		// This consumes the request, so each child's result is handed back once.
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		settle();
	}

	/** Taps a row of a list on any screen. */
	static void tapRow(ListView list, int position) {
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		settle();
	}

	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// After the reset, the next call returns null unless a new dialog has been shown, so each
		// dialog is handed out only once.
		ShadowAlertDialog.reset();
		return d;
	}

	/** Opens the tag filter, checks the given rows (tags sort by name) and presses a button. */
	static void filter(DueToday a, int button, int... rows) {
		a.findViewById(R.id.btnTags).performClick();
		AlertDialog d = dialog();
		ListView list = d.getListView();
		for (int r : rows)
			((CheckBox)list.getAdapter().getView(r, null, list).findViewById(R.id.selected)).performClick();
		press(d, button);
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		settle();
	}

	/**
	 * Runs the main screen's flip animation to its end, as a device's renderer does: Robolectric
	 * starts no view animations, and the app updates its buttons when the flip ends.
	 */
	static void frames(Activity a) {
		settle();
		Animation in = ((MyViewFlipper)a.findViewById(R.id.vf)).getInAnimation();
		if (in != null && !in.hasEnded()) {
			Transformation t = new Transformation();
			// The first call sets the start time to 0 if the animation has none yet. The second is
			// past any duration, so the animation ends and its end listeners run.
			in.getTransformation(0, t);
			in.getTransformation(Long.MAX_VALUE, t);
		}
		settle();
	}

	/** Scrolls the list so the row at position is the first shown. */
	static void scroll(ListView list, int position) {
		list.setSelection(position);
		settle();
	}

	/** The face of each shown row's flipper: 0 its usual control, 1 its delete mark. */
	static List<Integer> faces(ListView list) {
		List<Integer> result = new ArrayList<Integer>();
		// Only laid-out children count, so rows scrolled out of view are missing here, unlike in
		// rows().
		for (int i = 0; i < list.getChildCount(); i++)
			result.add(((android.widget.ViewFlipper)list.getChildAt(i).findViewById(R.id.flipper)).getDisplayedChild());
		return result;
	}

	static String header(Activity a) {
		return ((TextView)a.findViewById(R.id.header)).getText().toString();
	}

	/** The visible texts of each row of the adapter, joined by spaces. */
	static List<String> rows(ListView list) {
		List<String> result = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			result.add(texts(adapter.getView(i, null, list)).trim());
		return result;
	}

	static String texts(View view) {
		// A hidden view gives nothing, and neither does anything inside it.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return ((TextView)view).getText() + " ";
		String s = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				s += texts(((ViewGroup)view).getChildAt(i));
		return s;
	}

	static int project(Database db, String name) {
		Project p = new Project();
		p.setName(name);
		return db.saveProject(p);
	}

	static Project projectNamed(Database db, String name) {
		// Returns the first project whose name matches exactly, or null if none does.
		for (Project p : db.fetchProjects(""))
			if (p.getName().equals(name))
				return p;
		return null;
	}

	static int context(Database db, String name) {
		com.meldeno.DueTodayLite.Context c = new com.meldeno.DueTodayLite.Context();
		c.setName(name);
		return db.saveContext(c);
	}

	static int tag(Database db, String name) {
		Tag t = new Tag();
		t.setName(name);
		return db.saveTag(t);
	}

	static List<String> subjects(List<Task> tasks) {
		List<String> result = new ArrayList<String>();
		for (Task t : tasks)
			result.add(t.getSubject());
		return result;
	}

	static void repeat(Task t, int method, int interval, boolean completion) {
		Task.Repeat r = new Task.Repeat();
		r.repeat = true;
		r.method = method;
		r.interval = interval;
		r.completion = completion;
		t.setRepeat(r);
	}

	static Task task(Database db, String subject, int project, Date start, Date due) {
		Task t = new Task();
		t.setSubject(subject);
		t.setProject(project);
		t.setStart(start);
		t.setDue(due);
		// Returns the task as read back after saving, so it carries its id.
		return db.fetchTask(db.saveTask(t));
	}

	/** Sets up a sync account, so deletions keep their rows marked deleted for the next sync. */
	static void syncAccount() {
		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("SyncService", "ToodleDo")
				.putString("SyncUser", "me@example.com").putString("SyncPass", "secret").commit();
	}

	static Date days(int n) {
		// The long constant makes n * 86400000L long arithmetic, so a large n cannot overflow int.
		// days(1) is now plus 86,400,000 ms, and days(-1) is the same time yesterday.
		return new Date(System.currentTimeMillis() + n * 86400000L);
	}
}
