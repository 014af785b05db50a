/*
 * Lists the stored contexts behind a fixed "no context" entry at index 0. It works either as a
 * plain picker (selector mode) or as a manager that shows per-context counts, renames through a
 * dialog and deletes in batches. fetchContexts fills the list and a parallel count array from the
 * database. getView binds each row and stores the row's position in its button tags so the click
 * listeners can find the context. toggleEditMode flips the visible rows to their delete face; on
 * leaving edit mode it deletes every marked context and reloads. _contexts, _count and _toDelete
 * are all indexed by the same list position.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class ContextAdapter extends ViewAdapter {

	private Activity _context;
	private ArrayList<com.meldeno.DueTodayLite.Context> _contexts;
	private boolean  _editMode;
	/**
	 * In selector mode rows hide the more button, get no click listeners and show no counts.
	 */
	private boolean  _selector = false;
	/**
	 * One mark per position, allocated on entering edit mode and set to null on leaving it, so it
	 * is only meaningful while _editMode is true.
	 */
	private boolean  _toDelete[];
	/**
	 * Per-position result of getContextCount, parallel to _contexts; all zeros in selector mode.
	 */
	private int      _count[];
	
	ContextAdapter(Activity context, boolean selector) {
		_context    = context;
		_editMode   = false;
		_selector   = selector;
		
		fetchContexts();
	}
	
	public int getCount() {
		return _contexts.size();
	}

	public Object getItem(int position) {
		return _contexts.get(position);
	}

	public long getItemId(int position) {
		return _contexts.get(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup viewParent) {
		Wrapper wrapper = null;
		
		Integer p = position;
		
		// Listeners are attached only when a row is inflated; a recycled row keeps the ones it got
		// then.
		if (convertView == null) {
			LayoutInflater inflater = _context.getLayoutInflater();
			convertView = inflater.inflate(R.layout.context_item, null);
			
			wrapper = new Wrapper(convertView);
			convertView.setTag(wrapper);
			
			if (!_selector) {
				wrapper.getMore().setOnClickListener(onMore);
				wrapper.getDelete().setOnClickListener(onDelete);
			}
			else
				wrapper.getMore().setVisibility(View.INVISIBLE);
			
		}
		else
			wrapper = (Wrapper)convertView.getTag();

		wrapper.getName().setText(_contexts.get(position).getName());
		// The boxed position in these tags is what onMore and onDelete cast back to find the row's
		// context.
		wrapper.getMore().setTag(p);
		wrapper.getDelete().setTag(p);
		
		// Recycled and newly inflated rows take the face of the current mode; the placeholder at
		// index 0 never flips.
		if (wrapper.getFlipper().getDisplayedChild() != (_editMode && position > 0 ? 1 : 0))
			wrapper.getFlipper().setDisplayedChild(_editMode && position > 0 ? 1 : 0);

		if (_editMode)
			wrapper.getDelete().setImageResource(!_toDelete[position] ? 
					R.drawable.no_delete : R.drawable.to_delete);

		if (_selector)
			wrapper.getName().setTextAppearance(_context, 
					R.style.ContextSelector);

		// Counts of zero are hidden, so a context with nothing in it shows no number.
		if (_count[position] != 0 && !_selector) {
			wrapper.getCount().setText(Integer.toString(_count[position]));
			wrapper.getCount().setVisibility(View.VISIBLE);
		}
		else
			wrapper.getCount().setVisibility(View.INVISIBLE);
		return convertView;
	}

	/**
	 * Caches a row's child views after their first lookup, so rebinding a recycled row skips
	 * findViewById.
	 */
	private class Wrapper {
		
		private View       _base;
		private ViewFlipper _flipper   = null;
		private ImageView   _delete    = null;
		private ImageView   _more      = null;
		private TextView    _name      = null;
		private TextView    _count     = null;
		
		Wrapper(View base) {
			_base      = base;
		}
		public ViewFlipper getFlipper() {
			if (_flipper == null)
				_flipper = (ViewFlipper)_base.findViewById(R.id.flipper);
			return _flipper;
		}

		public ImageView getDelete() {
			if (_delete == null)
				_delete = (ImageView)_base.findViewById(R.id.imgDelete);
			return _delete;
		}

		public TextView getName() {
			if (_name == null)
				_name = (TextView)_base.findViewById(R.id.txtSubject);
			return _name;
		}

		public ImageView getMore() {
			if (_more == null)
				_more = (ImageView)_base.findViewById(R.id.more);
			return _more;
		}
		public TextView getCount() {
			if (_count == null)
				_count = (TextView)_base.findViewById(R.id.count);
			return _count;
		}
	}
	
	private OnClickListener onMore = new OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder bld = new AlertDialog.Builder(_context);
			final EditText text = new EditText(_context);
			// The position rides on the EditText so the save handler, which runs later, still
			// knows which context to rename.
			text.setTag(v.getTag());
			text.setText(_contexts.get((Integer)v.getTag()).getName());
			text.setHint(R.string.ContextName);
			bld.setTitle(R.string.EditContext);
			bld.setView(text);
			bld.setPositiveButton(R.string.Save, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int button) {
					// An empty name is refused with a toast and nothing is written.
					if (text.getText().length() > 0) {
						com.meldeno.DueTodayLite.Context c = 
							_contexts.get((Integer)text.getTag());
						Database db = new Database(_context);
						c.setName(text.getText().toString());
						db.saveContext(c);
						db.close();
						// Reloads from the database so the list and counts reflect the saved name.
						refresh();
						dlg.dismiss();
					}
					else {
						Toast toast = Toast.makeText(_context, 
								R.string.ContextPrompt, 2000);
						toast.show();
					}
				}
			});
			bld.setNegativeButton(R.string.Cancel, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int button) {
					dlg.dismiss();
				}
			});
			AlertDialog dlg = bld.create();
			dlg.show();
		}
	};
	
	private OnClickListener onDelete = new OnClickListener() {
		public void onClick(View v) {
			Integer p = (Integer)v.getTag();
			// Walks two levels up from the delete image to the row root that holds the Wrapper
			// tag, so imgDelete must stay exactly that deep in context_item.
			View cur  = (View)v.getParent();
			View      parent  = (View)cur.getParent();
			Wrapper   wrapper = (Wrapper)parent.getTag();
			_toDelete[p] = !_toDelete[p];
			wrapper.getDelete().setImageResource(!_toDelete[p] ? 
					R.drawable.no_delete : R.drawable.to_delete);
		}
	};
	
	public boolean toggleEditMode(ListView list) {
	
		int   count     = getCount();
		boolean deleted = false;
		Database db     = new Database(_context);
		
		_editMode = !_editMode;
	
		Animation nextOut = null, nextIn = null;
		// Flip animations are loaded only above API level 3; at or below it both stay null.
		if (Integer.parseInt(Build.VERSION.SDK) > 3) {
			nextOut = AnimationUtils.loadAnimation(_context, R.anim.nextview_out);
			nextIn  = AnimationUtils.loadAnimation(_context, R.anim.nextview_in);
		}
		
		// Fresh marks on each entry, so selections from an earlier edit session never carry over.
		if (_editMode)
			_toDelete = new boolean[count];
		
		// Starts at 1 to skip the entry at index 0. Only on-screen rows have a child view, hence
		// the offset by the first visible position; off-screen rows get the right face later in
		// getView.
		for (int i = 1; i < count; i++) {
			View v = list.getChildAt(i - list.getFirstVisiblePosition());
			if (v != null) {
				Wrapper wrapper = (Wrapper)v.getTag();
				if (!_editMode)
					wrapper.getDelete().setImageResource(R.drawable.no_delete);
				wrapper.getFlipper().setOutAnimation(nextOut);
				wrapper.getFlipper().setInAnimation(nextIn);
				wrapper.getFlipper().showNext();
			}
			
			// On leaving, each marked context is deleted; on entering, the loop clears the marks
			// just allocated.
			if (!_editMode && _toDelete[i]) {
				db.deleteContext(_contexts.get(i).getId(), false);
				deleted = true;
			}
			else if (_editMode)
				_toDelete[i] = false;
		}
			
		if (!_editMode)
			_toDelete = null;
		
		// Reloads only when something was removed, which also rebuilds _count for the shorter
		// list.
		if (deleted)
			refresh();
		
		db.close();

		return _editMode;
	}
	
	private void fetchContexts() {
		Database db = new Database(_context);
		// Each row is read before the cursor moves, so the cursor must arrive positioned on its
		// first row.
		Cursor   c  = db.fetchContextsCursor("");
	
		_contexts = new ArrayList<com.meldeno.DueTodayLite.Context>();
		
		// Entry at index 0, named from the NoContext string; edit mode never flips it and
		// toggleEditMode never deletes it.
		com.meldeno.DueTodayLite.Context cxt = new com.meldeno.DueTodayLite.Context();
		cxt.setName(_context.getString(R.string.NoContext));
		_contexts.add(cxt);

		if (c != null) {
			if (c.getCount() > 0) {
				do {
					com.meldeno.DueTodayLite.Context ct = new com.meldeno.DueTodayLite.Context();
					ct.load(c);
					_contexts.add(ct);
				} while (c.moveToNext());
			}
			c.close();
		}
		
		_count  = new int[_contexts.size()];
		for (int i = 0; i < _contexts.size(); i++)
			_count[i] = _selector ? 0 : db.getContextCount(_contexts.get(i).getId());
		db.close();
	}
	
	public void refresh() {
		fetchContexts();
		notifyDataSetChanged();
	}
}
