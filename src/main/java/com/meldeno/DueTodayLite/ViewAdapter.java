/*
 * Adapters extending this class must implement refresh, so a caller holding any of them can reload
 * its data and redraw it the same way.
 */
package com.meldeno.DueTodayLite;

import android.widget.BaseAdapter;

/**
 * Base of the adapters that DueToday shows in its lists. refresh reloads the data and redraws.
 */
public abstract class ViewAdapter extends BaseAdapter {
	public abstract void refresh();
}
