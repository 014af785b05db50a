/*
 * Builds an eight-row list: overdue tasks, today, then the following six days, each with a task
 * count badge. The constructor builds the row labels and then calls countTasks. countTasks walks
 * dates in the same order as the labels, so index i of _folders and _count describe the same row.
 * refresh recounts and redraws.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Display folders for the next week.
 *
 */
public class WeekAdapter extends ViewAdapter {
	/**
	 * Parallel arrays indexed by row: 0 is overdue, 1 is today, and 2 to 7 are the next six days.
	 */
	private String[] _folders;
	private int[] _count;
	private Activity _context;

	public WeekAdapter(Activity context) {
		// Starts at tomorrow because rows 0 and 1 are filled separately.
		DateTime date = new DateTime(DateTime.Today().getValue() + 1);
		SimpleDateFormat fmt = new SimpleDateFormat("EEEE, MMM d, yyyy");
		int i;

		// Allocate folder arrays
		_context = context;
		_folders = new String[8];
		_folders[0] = context.getString(R.string.Overdue);
		_folders[1] = context.getString(R.string.FolderToday) + ", "
				+ (new SimpleDateFormat("MMM d, yyyy")).format(DateTime.Today()
						.decode());
		// Each pass labels one day and steps the value by one, giving rows 2 to 7.
		for (i = 2; i < 8; i++) {
			_folders[i] = fmt.format(date.decode());
			date.setValue(date.getValue() + 1);
		}

		countTasks();
	}

	/**
	 * Opens a Database, fills _count and closes it again. Row 0 is the size of the overdue list;
	 * rows 1 to 7 count tasks starting from today.
	 */
	private void countTasks() {
		Database database = new Database(_context);
		ArrayList<Integer> overdue = new ArrayList<Integer>();
		// Get overdue count and list
		database.findTodayOverdue(overdue, -1);
		_count = new int[8];
		_count[0] = overdue.size();
		// Get the others
		DateTime date = DateTime.Today();
		for (int i = 1; i < 8; i++) {
			_count[i] = database.getCount(date);
			date.setValue(date.getValue() + 1);
		}
		database.close();
	}

	@Override
	public void refresh() {
		countTasks();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _folders.length;
	}

	@Override
	public Object getItem(int position) {
		return _folders[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, android.view.ViewGroup parent) {
		View view = convertView;
		TextView subject, count, overcount;

		// A recycled row is reused; a new one is inflated only when none is supplied.
		if (view == null) {
			LayoutInflater inflater = _context.getLayoutInflater();
			view = inflater.inflate(R.layout.main_item, null);
		}
		// Map widgets and values
		subject = (TextView) view.findViewById(R.id.subject);
		count = (TextView) view.findViewById(R.id.count);
		overcount = (TextView) view.findViewById(R.id.overdue);

		subject.setText(_folders[position]);
		// Row 0 uses the overdue badge and the other rows use the normal badge. A zero count hides
		// the badge.
		if (position != 0) {
			overcount.setVisibility(View.GONE);
			count.setText(Integer.toString(_count[position]));
			count.setVisibility(_count[position] != 0 ? View.VISIBLE
					: View.GONE);
			count.setBackgroundResource(R.drawable.count);
		} else {
			overcount.setText(Integer.toString(_count[position]));
			overcount.setVisibility(_count[position] != 0 ? View.VISIBLE
					: View.GONE);
			overcount.setBackgroundResource(R.drawable.count_overdue);
			count.setVisibility(View.GONE);
		}
		return view;
	}
}
