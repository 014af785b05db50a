/*
 * Shows a dialog with the what's-new title and the change log text, and a single OK button that
 * only closes it.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows the change log in a dialog.
 */
public class ChangeLog {
	public void show(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.WhatsNew);
		builder.setMessage(R.string.changelog);
		// A null listener gives the button no action of its own, so pressing it just dismisses the
		// dialog.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}
}
