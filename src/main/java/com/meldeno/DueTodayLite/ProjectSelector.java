/*
 * Builds a flat, depth-first list of projects for a picker. Each project is followed by its
 * subprojects, and an indent depth is kept for every row. Position 0 is a synthetic "no project"
 * row, so every other position maps to the list at position - 1.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the projects to pick from: a "no project" row with id -1, then every project by name,
 * each followed by its subprojects, indented. The project given as exclude, and so its
 * subprojects, is left out, so a project is never offered as its own parent.
 */
public class ProjectSelector extends BaseAdapter {
	private Activity _context;
	private ArrayList<Project> _projects = new ArrayList<Project>();
	/**
	 * Runs parallel to _projects: entry n holds the nesting depth of project n, where 0 is top
	 * level.
	 */
	private ArrayList<Integer> _depths = new ArrayList<Integer>();

	ProjectSelector(Activity context, int exclude) {
		_context = context;
		Database db = new Database(context);
		// -1 as parent fetches the top-level projects. The database is closed once the whole tree
		// has been read, because no row reads it later.
		addProjects(db, -1, 0, exclude);
		db.close();
	}

	/**
	 * Depth-first recursion: each project is added, then its children one level deeper, before its
	 * next sibling. Because an excluded project is skipped before the recursive call, its whole
	 * subtree is never visited. Excluding 5, where 5 has child 8, leaves out both 5 and 8.
	 */
	private void addProjects(Database db, int parent, int depth, int exclude) {
		ArrayList<Project> projects = db.fetchProjectsInOrder(parent);
		for (int i = 0; i < projects.size(); i++) {
			Project p = projects.get(i);
			if (p.getId() == exclude)
				continue;
			_projects.add(p);
			_depths.add(depth);
			addProjects(db, p.getId(), depth + 1, exclude);
		}
	}

	public int getCount() {
		// One extra row for the "no project" entry, so the count is 1 even when no projects exist.
		return _projects.size() + 1;
	}

	public Object getItem(int position) {
		// Row 0 has no project and returns null; every other row is shifted down by one into
		// _projects.
		return position == 0 ? null : _projects.get(position - 1);
	}

	public long getItemId(int position) {
		// -1 for row 0 matches the parent id used for top-level projects in addProjects.
		return position == 0 ? -1 : _projects.get(position - 1).getId();
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = _context.getLayoutInflater().inflate(R.layout.project_selector, null);
		TextView name = (TextView)view.findViewById(R.id.name);
		if (position == 0) {
			name.setText(R.string.NoProject);
			// Padding is reset explicitly because a recycled view may still carry the indent of a
			// nested row.
			name.setPadding(0, name.getPaddingTop(), 0, name.getPaddingBottom());
		} else {
			name.setText(_projects.get(position - 1).getName());
			// Each nesting level indents by 20 pixels: a sub-subproject at depth 2 gets 40 pixels
			// of left padding.
			name.setPadding(_depths.get(position - 1) * 20, name.getPaddingTop(), 0, name.getPaddingBottom());
		}
		return view;
	}
}
