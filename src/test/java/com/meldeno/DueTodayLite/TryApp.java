/*
 * Launches DueToday as the launcher would and runs the main looper so that posted work finishes.
 * If a dialog is showing at start, it prints its title and message and closes it. It then prints
 * the header and the visible text of each row of the folder list.
 */
package com.meldeno.DueTodayLite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as the launcher does and prints what the screen shows. Run it with
 * mvn -q test -Dtest=TryApp (its name keeps it out of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
public class TryApp {
	@Test
	public void start() {
		Activity activity = Robolectric.buildActivity(DueToday.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
			dialog.dismiss();
		}
		System.out.println("== " + ((TextView)activity.findViewById(R.id.header)).getText() + " ==");
		ListView list = (ListView)activity.findViewById(R.id.lvwFolders);
		// Rows come from the adapter, so every row prints, not just those laid out on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println(Ui.texts(list.getAdapter().getView(i, null, list)).trim());
	}
}
