package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Collections;

public class TagAdapter extends BaseAdapter {
	// Methods
	public static final int SELECTOR	= 0;
	public static final int FILTER		= 1;
	public static final int MANAGE		= -2;
	public static final int NONE		= -3;
	
	private int _method;
	
	// Variables
	private Activity			_context;
	private ArrayList<Tag>		_tags;
	private ArrayList<Context>	_contexts;
	private boolean[]			_selected;
	private boolean[]			_toDelete;
	
	private boolean _delMode;
	
	// Wrapper Class
	private class Wrapper {
		private View		_base		= null;
		private ViewFlipper	_flipper	= null;
		private ImageView	_icon		= null;
		private TextView	_subject	= null;
		private CheckBox	_select		= null;
		private ImageView	_delete		= null;
		
		Wrapper(View base) { _base = base; }
		
		public ViewFlipper getFlipper() {
			if(_flipper == null)
				_flipper = (ViewFlipper)_base.findViewById(R.id.flipper);
			return _flipper;
		}
		
		public ImageView getIcon() {
			if(_icon == null)
				_icon = (ImageView)_base.findViewById(R.id.icon);
			return _icon;
		}
		
		public	TextView getSubject() {
			if(_subject == null)
				_subject = (TextView)_base.findViewById(R.id.txtSubject);				
			return _subject;
		}
		
		public	CheckBox getSelect() {
			if(_select == null)
				_select = (CheckBox)_base.findViewById(R.id.selected);
			return _select;
		}
		
		public ImageView getDelete() {
			if(_delete == null)
				_delete = (ImageView)_base.findViewById(R.id.delete);
			return _delete;
		}
	}
	
	// OnClick to receive checkbox state change notifications
	private View.OnClickListener selectChange = new View.OnClickListener() {
		public void onClick(View btn) {
			// The position comes from the tag that getView sets on the checkbox, so recycled rows
			// always report the position they were last bound to.
			int	position = (Integer)btn.getTag();
			_selected[position] = ((CheckBox)btn).isChecked();
		}
	};
	
	// OnClick to receive desired delete of the tag
	private View.OnClickListener onDelete = new View.OnClickListener() {
		public void onClick(View v) {
			Integer position = (Integer)v.getTag();
			View base = (View)v.getParent();
			// The delete icon sits two levels below the row root, and only the root holds the
			// Wrapper tag, so the layout nesting must stay that way.
			base = (View)base.getParent();
			Wrapper wrapper = (Wrapper) base.getTag();
			_toDelete[position] = !_toDelete[position];
			wrapper.getDelete().setImageResource(_toDelete[position] ? R.drawable.to_delete : R.drawable.no_delete);
		}
	};

	// Constructor
	TagAdapter(Activity context, int method) {
		_context	= context;
		_method		= method;
		_delMode	= false;
		
		// FILTER loads nothing here, so setTags must run before the list asks for a count or a
		// view.
		if(_method != TagAdapter.FILTER)
			refresh();
	}
	
	@Override
	public int getCount() { return _method != MANAGE ? (_tags.size() + _contexts.size() + 1) : _tags.size(); }

	@Override
	public Object getItem(int position) { return _tags.get(position); }

	@Override
	public long getItemId(int position) {
		int tSize	= _tags.size();
		int cSize	= _contexts.size();
		
		// Handle the (None) option in each tag selector, and return a predefined hardcoded ID
		if(position == tSize + cSize)
			return _method == SELECTOR ? MANAGE : NONE;

		// The order here is very important. This has to match the order in getView
		return position < tSize ? _tags.get(position).getId() : _contexts.get(position - tSize).getId();
	}
	
	public boolean getSelected(int position) {
		int cSize	= _contexts.size();
		int tSize	= _tags.size();
		
		// _selected holds one slot per tag and context, so the "None" row has no slot and always
		// reads as unselected.
		return position == cSize + tSize ? false : _selected[position];
	}
	
	public boolean isTag(int position) {
		return position < _tags.size();
	}
	
	public void updateSelected(ArrayList<Integer> tags, ArrayList<Integer> contexts) {
		int count = _selected.length;
		int tSize = _tags.size();
		
		// Clear all checkboxes
		for(int i = 0; i < count; ++i)
			_selected[i] = false;

		// Find and active the selected tags
		if(tags != null) {
			int tcount = tags.size();
			for(int i = 0; i < tcount; ++i) 
				for(int j = 0; j < tSize; ++j)
					if(_tags.get(j).getId() == tags.get(i)) {
						_selected[j] = true;
						break;
					}
		}

		// Find and activate the seleced contexts
		if(contexts != null) {
			int ccount = contexts.size();
			for(int i = 0; i < ccount; ++i)
				for(int j = tSize, len = _selected.length; j < len; ++j)
					if(_contexts.get(j - tSize).getId() == contexts.get(i)) {
						_selected[j] = true;
					break;
					}
		}	
	}
	
	public void setTags(ArrayList<Integer> tagIDs, ArrayList<Integer> contextIDs) {
		// Create a new database object
		Database db = new Database(_context);
		
		// Fetch the desired tags
		_tags = new ArrayList<Tag>();
		
		int count = tagIDs.size();
		for(int i = 0; i < count; ++i) {
			Tag tag = db.fetchTag(tagIDs.get(i));
			if(tag != null)
				_tags.add(tag);
		}
		
		// Fetch the desired contexts
		_contexts = new ArrayList<Context>();
		
		count = contextIDs.size();
		for(int i = 0; i < count; ++i) {
			Context cxt = db.fetchContext(contextIDs.get(i));
			if(cxt != null)
			_contexts.add(cxt);
		}
		
		// Sort the arrayLists
		Collections.sort(_tags);
		Collections.sort(_contexts);
		
		// Add None context at the beginning
		Context cxt = new Context();
		cxt.setName(_context.getString(R.string.NoContext));
		// This entry is added after sorting so it always stays at index 0 of the contexts, right
		// after the tags.
		_contexts.add(0, cxt);
		
		// Create Selection array
		count = _tags.size() + _contexts.size();
		_selected = new boolean[count];
		
		for(int i = 0; i < count; ++i)
			_selected[i] = false;
		
		// Close the database connection
		db.close();
		
		// Reload the listView
		this.notifyDataSetChanged();
	}
	
	// Force reload of tags from database
	public void refresh() {
		// Create a new database object
		Database db = new Database(_context);
		
		// Create new contexts list
		_contexts = new ArrayList<Context>();
		
		// Fetch the tags from database
		_tags = db.fetchTags();
		
		// Create Selection array
		int count = _tags.size();
		_selected = new boolean[count];
		
		for(int i = 0; i < count; ++i)
			_selected[i] = false;
		
		// Close the database connection
		db.close();
		
		// Reload the listView
		this.notifyDataSetChanged();
	}
	
	public boolean toggleEditMode(ListView list) {
		Animation	nextOut = null;
		Animation	nextIn  = null;
		View		view;
		int			count = getCount();
		Database	db = new Database(_context);
		boolean		deleted = false;
		
		_delMode = !_delMode;
		if(_delMode)
			_toDelete = new boolean[_tags.size()];
		
		// Below SDK 4 the animations stay null, so the flippers switch without animation.
		if(Integer.parseInt(Build.VERSION.SDK) > 3) {
			nextOut = AnimationUtils.loadAnimation(_context, R.anim.nextview_out);
			nextIn = AnimationUtils.loadAnimation(_context, R.anim.nextview_in);
		}
		
		for(int i = 0; i < count; ++i) {
			view = list.getChildAt(i - list.getFirstVisiblePosition());
			if(view != null) {
				Wrapper wrapper = (Wrapper)view.getTag();
				
				if(_delMode)
					wrapper.getDelete().setImageResource(R.drawable.no_delete);
					
				wrapper.getFlipper().setOutAnimation(nextOut);
				wrapper.getFlipper().setInAnimation(nextIn);
				wrapper.getFlipper().showNext();
			}
			
			// Entering delete mode clears all marks. Leaving it deletes the marked tags, and the
			// list reloads from the database only if something was removed.
			if(_delMode)
				_toDelete[i] = false;
			else {
				if(_toDelete[i]) {
					db.deleteTag(_tags.get(i).getId(), false);
					deleted = true;
				}
			}
		}
		
		if(!_delMode)
			_toDelete = null;
		
		if(deleted)
			refresh();
		
		db.close();
		
		return _delMode;
	}
	
	// Rows with a checkbox get the selection and delete click listeners attached
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Wrapper wrapper = null;
		
		boolean	create = convertView == null;
		
		Integer	pos		= position;
		int		tSize	= _tags.size();
		int		cSize	= _contexts.size();
		
		// Different views based on the caller Activity. "None" position is an special case
		if((_method == SELECTOR || _method == FILTER) && !create && position == tSize + cSize)
			create |= convertView.findViewById(R.id.manage) == null;
		else {
			if(!create && position != tSize + cSize)
				create |= convertView.findViewById(R.id.manage) != null;
		}
		
		if(create) {
			// In delete mode every row uses tag_item, so the flipper and delete icon exist even on
			// the "None" position.
			if(!_delMode)
				if((_method == SELECTOR || _method == FILTER) && position == tSize + cSize)
					convertView	= _context.getLayoutInflater().inflate(R.layout.centered_item, null);
				else
					convertView = _context.getLayoutInflater().inflate(R.layout.tag_item, null);
			else
				convertView = _context.getLayoutInflater().inflate(R.layout.tag_item, null);
			wrapper	= new Wrapper(convertView);
			convertView.setTag(wrapper);
			
			// If the row has a CheckBox, attach and listen to clicks on CheckBox and ImageView
			if(wrapper.getSelect() != null) {
				wrapper.getSelect().setOnClickListener(selectChange);
				wrapper.getDelete().setOnClickListener(onDelete);
			}
			
			if(_method != MANAGE)
				convertView.setPadding(0, 0, 0, 0);
		}
		else
			wrapper = (Wrapper)convertView.getTag();
		
		// The order is crucial here and needs to match the order in getItemID
		if(position != tSize + cSize) {
			if(position < tSize) {
				// Tag Part
				wrapper.getSubject().setText(_tags.get(position).getName());
				wrapper.getIcon().setImageResource(R.drawable.tag);
			}
			else {
				// Context Part
				wrapper.getSubject().setText(_contexts.get(position - tSize).getName());
				wrapper.getIcon().setImageResource(R.drawable.contexts);
			}
			wrapper.getSelect().setChecked(_selected[position]);
			// The position is stored on the checkbox and the delete icon so the click listeners
			// can find their slot.
			wrapper.getSelect().setTag(pos);
			
			if(_method == MANAGE) {
				wrapper.getSelect().setVisibility(View.GONE);
				wrapper.getSubject().setTextAppearance(_context, R.style.ManageTag);
			}
			
			if(_delMode)
				wrapper.getDelete().setImageResource(_toDelete[position] ? R.drawable.to_delete : R.drawable.no_delete);
			// Recycled and newly inflated rows take the face of the current mode
			if(wrapper.getFlipper().getDisplayedChild() != (_delMode ? 1 : 0))
				wrapper.getFlipper().setDisplayedChild(_delMode ? 1 : 0);
			
			wrapper.getDelete().setTag(pos);
		}
		else {
			if(_method == FILTER) {
				TextView label = (TextView)convertView.findViewById(R.id.manage);
				label.setText(R.string.None);
			}
		}
		
		return(convertView);
	}

}
