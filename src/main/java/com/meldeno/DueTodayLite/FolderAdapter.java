/*
 * Lists task folders and pinned projects with their task and overdue counts. The constructor
 * decides which of ten fixed folders are visible from view<N> preferences and drops two of them in
 * the Lite build. It packs the visible folders into data and loads the pinned projects; refresh
 * reloads all counts in place. Rows run as visible folders, then one separator at index
 * data.length when any project is pinned, then the projects. getCount, getItemId and getView all
 * depend on that order.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class FolderAdapter extends ViewAdapter {
	/**
	 * Holds a row view and looks up each child view on first use, then caches it. getView treats a
	 * null icon as the mark of a separator row.
	 */
	private class Wrapper
	{
		private View base;
		private ImageView icon = null;
		private TextView name = null;
		private TextView count = null;
		private TextView overdue = null;

		Wrapper(View base)
		{
			this.base = base;
		}
  
		public ImageView getIcon()
		{
			if (icon == null)
			{
				icon = (ImageView)base.findViewById(R.id.icon);
			}
			return icon;
		}

		public TextView getName()
		{
			if (name == null)
			{
				name = (TextView)base.findViewById(R.id.subject);
			}
			return name;
		}

		public TextView getCount()
		{
			if (count == null)
			{
				count = (TextView)base.findViewById(R.id.count);
			}
			return count;
		}

		public TextView getOverdue()
		{
			if (overdue == null)
			{
				overdue = (TextView)base.findViewById(R.id.overdue);
			}
			return overdue;
		}
	}

	/**
	 * id is the folder's index in the ten fixed arrays, not its view<N> number. refresh uses it to
	 * find the count query again.
	 */
	private class FolderInfo
	{
		public int icon;
		public String name;
		public int id;
		public int count;
		public int overdue;
	}
	
	FolderInfo[] data;
	private Activity context;
	private int[] countQuery;
	private String[] folderNames;
	private Project[] _projects;
	private int[] _projectCount;
	private int[] _projectOverdue;
	
	private static final int PROJECT_ID = 100;
	
	public static final int INVALID_ID = -1;

	public FolderAdapter(Activity context)
	{
		Database db = new Database(context);
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
		folderNames = new String[] {context.getString(R.string.FolderAll), 
									context.getString(R.string.FolderInbox), 
									context.getString(R.string.FolderToday), 
									context.getString(R.string.FolderWeek),
									context.getString(R.string.FolderNext), 
									context.getString(R.string.FolderFuture),
									context.getString(R.string.FolderStarred),
									context.getString(R.string.FolderProjects),
									context.getString(R.string.FolderContexts),
									context.getString(R.string.Complete)};
		int[] folderIcons = new int[] {R.drawable.notify_icon, 
									   R.drawable.inbox, 
									   R.drawable.today, 
									   R.drawable.week,
									   R.drawable.next, 
									   R.drawable.due, 
									   android.R.drawable.star_big_on,
									   R.drawable.projects, 									   
									   R.drawable.contexts, 
									   R.drawable.completed};
		// Week and Complete carry -1 here, and that value is passed to the count queries
		// unchanged.
		countQuery = new int[] {Database.ALL, Database.INBOX, Database.TODAY, -1,
								Database.NEXT, Database.FUTURE, Database.STARRED,
								Database.PROJECTS, Database.CONTEXTS, -1};
		// Numbers used in the view<N> preference keys that the settings toggles write. For
		// example, week reads view10 and starred reads view9.
		int[] id = new int[] {1, 2, 3, 10,
				  			  4, 5, 9,  
				  			  6, 7, 8};
		boolean[] def = new boolean[] {true, true, true, true,
								true, true, true, true, true, true};
		boolean[] flags = new boolean[def.length];
		// check which lists are visible
		int len = folderNames.length;
		int visLen = 0;
		// Counts visible folders first so data can be sized exactly. In Lite, week and starred are
		// forced off by matching their icons, whatever the preference says.
		for (int i = 0; i < len; i++) {
			flags[i] = spf.getBoolean("view" + Integer.toString(id[i]), def[i]);
			if ((folderIcons[i] == R.drawable.week ||
			   (folderIcons[i] == android.R.drawable.star_big_on)) && DueToday.isLite(context)) {
				flags[i] = false;
			}
			if (flags[i]) {
				visLen++;
			}
		}
		data = new FolderInfo[visLen];
		this.context = context;
		// j advances only for visible folders, so data stays dense while id keeps the original
		// index.
		for (int i = 0, j = 0; i < len; i++)
		{
			if (flags[i]) {
				data[j] = new FolderInfo();
				data[j].name = folderNames[i];
				data[j].icon = folderIcons[i];
				data[j].id = i;
				data[j].count = db.getCount(countQuery[i]);
				data[j].overdue = db.getOverdueCount(countQuery[i]);
				j++;
			}
		}
		// Project counts sit in parallel arrays indexed like _projects.
		_projects = db.loadPinned();
		_projectCount = new int[_projects.length];
		_projectOverdue = new int[_projects.length];
		for (int i = 0; i < _projects.length; i++) {
			_projectCount[i] = db.getProjectCount(_projects[i].getId());
			_projectOverdue[i] = db.getProjectOverdueCount(_projects[i].getId());
		}
		TextView header = (TextView)context.findViewById(R.id.header);
		header.setText("Lists");
		db.close();
	}

	@Override
	public void refresh() {
		Database db = new Database(context);
		for (int i = 0, len = data.length; i < len; i++) {
			data[i].count = db.getCount(countQuery[data[i].id]);
			data[i].overdue = db.getOverdueCount(countQuery[data[i].id]);
		}
		for (int i = 0; i < _projects.length; i++) {
			_projectCount[i] = db.getProjectCount(_projects[i].getId());
			_projectOverdue[i] = db.getProjectOverdueCount(_projects[i].getId());
		}
		notifyDataSetInvalidated();
		db.close();
	}
	
	/**
	 * Example: six visible folders and two pinned projects give 6 + 1 + 2 = 9 rows. With no pins,
	 * no separator row is counted.
	 */
	public int getCount()
	{
		int size = data.length + _projects.length;
		if (_projects.length > 0) { size += 1; }
		return size;
	}

	public Object getItem(int position)
	{
		return data[position].id;
	}

	/**
	 * Folders return their fixed index (0 to 9) and the separator returns INVALID_ID. A project at
	 * position data.length + 1 + k returns PROJECT_ID plus its id, so project id 7 gives 107.
	 */
	public long getItemId(int position)
	{
		if (position < data.length) {
			return data[position].id;
		} else if (position == data.length) { // separator
			return INVALID_ID;
		} else if (position >= PROJECT_ID) {
			return position - PROJECT_ID;
		} else {
			return PROJECT_ID + _projects[position - data.length - 1].getId();
		}
	}

	/**
	 * A recycled row is reused only if its kind matches: a folder or project row needs a cached
	 * icon, and the separator must have none. Otherwise a fresh layout is inflated.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    View row = convertView;
	    boolean needsInflation = (row == null);
	    if (row != null) {
	    	Wrapper wrap = (Wrapper)row.getTag();
	    	if ((position != data.length) && (wrap.getIcon() == null)) {
	    		needsInflation = true;
	    	} else if ((position == data.length) && (wrap.getIcon() != null)) {
	    		needsInflation = true;
	    	}
	    }
	    Wrapper wrapper;
		if (needsInflation)
		{
			LayoutInflater inflater = context.getLayoutInflater();
			if (position != data.length) {
				row = inflater.inflate(R.layout.main_item, null);
			} else {
				row = inflater.inflate(R.layout.centered_item2, null);
			}
			wrapper = new Wrapper(row);
			row.setTag(wrapper);
		}
		else
		{
			wrapper = (Wrapper)row.getTag();
		}

		// A zero count hides its badge. When both badges show, the paired backgrounds are used;
		// otherwise the single ones are.
		if (position < data.length) {
			if (data[position].icon != -1){
				wrapper.getIcon().setImageResource(data[position].icon);
			}
			wrapper.getName().setText(data[position].name);
			wrapper.getCount().setText(Integer.toString(data[position].count));
			wrapper.getOverdue().setText(Integer.toString(data[position].overdue));
		
			if (data[position].count == 0) {
				wrapper.getCount().setVisibility(View.GONE);
			} else {
				wrapper.getCount().setVisibility(View.VISIBLE);
			}
	
			if (data[position].overdue == 0) {
				wrapper.getOverdue().setVisibility(View.GONE);
			} else {
				wrapper.getOverdue().setVisibility(View.VISIBLE);
			}
			if (data[position].overdue != 0 &&
				data[position].count != 0) {
				wrapper.getCount().setBackgroundResource(R.drawable.count2);
				wrapper.getOverdue().setBackgroundResource(R.drawable.counter_overdue2);			
			}
			else {
				wrapper.getCount().setBackgroundResource(R.drawable.count);
				wrapper.getOverdue().setBackgroundResource(R.drawable.count_overdue);
			}
		} else if (position > data.length) {
			int index = position - data.length - 1;
			wrapper.getIcon().setImageResource(R.drawable.projects);
			wrapper.getName().setText(_projects[index].getName());
			
			if (_projectCount[index] == 0) {
				wrapper.getCount().setVisibility(View.GONE);
			} else {
				wrapper.getCount().setVisibility(View.VISIBLE);
				wrapper.getCount().setText(Integer.toString(_projectCount[index]));
			}
			
			if (_projectOverdue[index] == 0) {
				wrapper.getOverdue().setVisibility(View.GONE);
			} else {
				wrapper.getOverdue().setVisibility(View.VISIBLE);				
				wrapper.getOverdue().setText(Integer.toString(_projectOverdue[index]));
			}
			
			if (_projectCount[index] != 0 &&
			    _projectOverdue[index] != 0) {
				wrapper.getCount().setBackgroundResource(R.drawable.count2);
				wrapper.getOverdue().setBackgroundResource(R.drawable.counter_overdue2);			
			} else {
				wrapper.getCount().setBackgroundResource(R.drawable.count);
				wrapper.getOverdue().setBackgroundResource(R.drawable.count_overdue);
			}
		}
		return row;
	}
	
}
