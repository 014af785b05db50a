/*
 * Supplies a fixed five-row list of a project's editable properties: parent project, default
 * context, due date, tags and pinned flag. Each row's position is both its item and its id. The
 * public constants name those positions, so click handlers can map a tapped row back to its
 * property. getView looks up display names through a Database for the parent, context and tag
 * rows, and styles each value as set or unset. The Project given to the constructor is read on
 * every render, so callers change that object and then notify the adapter.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;

/**
 * List of the editable properties of a project
 *
 */
public class ProjectEditAdapter extends BaseAdapter {
  
  public static final int       PARENT = 0;
  public static final int       CONTEXT = 1;
  public static final int       DUE = 2;
  public static final int       TAGS = 3;
  public static final int       PINNED = 4;
  
  /**
   * Must equal the number of row constants above. Adding a row means raising this value and adding
   * a matching branch in getView.
   */
  private static final int      MAXITEMS = 5;
  
  private Activity              _context;
  private Project               _project;
      
  ProjectEditAdapter(Activity context, Project project) {
    _context = context;
    _project = project;
  }
  
  @Override
  public int getCount() {
    return MAXITEMS;
  }

  @Override
  public Object getItem(int position) {
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Caches a row's label and value TextViews, so findViewById runs at most once per view for each.
   */
  private class Wrapper {

    private View      _base;
    private TextView  _label = null;
    private TextView  _value = null;

    Wrapper(View v) {
      _base = v;
    }

    public TextView getLabel() {
      if (_label == null)
        _label = (TextView) _base.findViewById(R.id.label);
      return _label;
    }

    public TextView getValue() {
      if (_value == null)
        _value = (TextView) _base.findViewById(R.id.value);
      return _value;
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Wrapper w = null;
    boolean set = false;

    // A new row is inflated and given a fresh Wrapper as its tag; a recycled row already carries
    // its Wrapper.
    if (convertView == null) {
      LayoutInflater inflater = _context.getLayoutInflater();
      convertView = inflater.inflate(R.layout.listedit_layout, null);

      w = new Wrapper(convertView);
      convertView.setTag(w);
    } else {
      w = (Wrapper) convertView.getTag();
    }
    if (position == PARENT) {
      // Each render of this row opens and closes its own Database to turn the parent id into a
      // name. When no project matches, the row shows None.
      Database db = new Database(_context);
      Project project = db.fetchProject(_project.getParent());
      w.getLabel().setText(R.string.NoParent);
      if (project == null)
        w.getValue().setText(R.string.None);
      else {
        w.getValue().setText(project.getName());
        set = true;
      }
      db.close();
    } else if (position == CONTEXT) {
      Database db = new Database(_context);
      Context context = db.fetchContext(_project.getContext());
      w.getLabel().setText(R.string.defContext);
      if (context == null) {
        w.getValue().setText(R.string.None);
      } else {
        w.getValue().setText(context.getName());
        set = true;
      }
      db.close();
    } else if (position == DUE) {
      w.getLabel().setText(R.string.Due);
      if (_project.getDue() == null)
        w.getValue().setText(R.string.None);
      else {
        String date = DateFormat.getDateInstance(DateFormat.LONG).format(_project.getDue());
        w.getValue().setText(_context.getString(R.string.Due) + " " + date);
        set = true;
      }
    } else if (position == TAGS) {
      w.getLabel().setText(R.string.Tags);
      if (_project.getTags().size() > 0) {
        set = true;

        String value = new String();
        Database db = new Database(_context);
        // Tag ids with no stored tag are skipped. For example, ids [2, 5] where only tag 2 exists
        // show just tag 2's name.
        for (int n = 0; n < _project.getTags().size(); n++) {
          Tag t = db.fetchTag(_project.getTags().get(n));
          if (t != null) {
            if (value.length() > 0)
              value += ", ";
            value += t.getName();
          }
        }
        db.close();
        // When none of the ids matched a stored tag, the row reads None and is styled unset, even
        // though the id list is not empty.
        if (value.length() == 0) {
          value = _context.getString(R.string.None);
          set = false;
        }

        w.getValue().setText(value);
      } else
        w.getValue().setText(R.string.None);
    } else if (position == PINNED) {
      w.getLabel().setText(R.string.ShowLists);
      if (_project.getPinned())
        w.getValue().setText(R.string.yes);
      else
        w.getValue().setText(R.string.no);
      set = _project.getPinned();
    }
    // set is true only when the row shows a real value; it selects the EditSet style over
    // EditUnset.
    if (set)
      w.getValue().setTextAppearance(_context, R.style.EditSet);
    else
      w.getValue().setTextAppearance(_context, R.style.EditUnset);

    return convertView;
  }  
}
