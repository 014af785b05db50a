/*
 * Holds one project's fields, filled from a database Cursor row by load and changed through
 * setters. Tag ids are kept as a list of integers and converted to and from a comma-separated
 * string by parseTag and getTagStr. compareTo sets the display order: incomplete projects before
 * complete ones, then dated before undated, then earlier due date, then name.
 */
package com.meldeno.DueTodayLite;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

public class Project implements Comparable<Project> {
  /**
   * -1 is the default for the id, parent, default context and sync id before any value is
   * assigned.
   */
  private int                 _id = -1;
  private int                 _parent = -1;
  private String              _name = new String();
  private Date                _due = null;
  private int                 _defContextID = -1;
  private boolean             _complete = false;
  private boolean             _pinned = false;
  private int                 _syncid = -1;
  private boolean             _dirty = true;
  private ArrayList<Integer>  _tags = new ArrayList<Integer>();
  
  Project() {
    
  }
  
  public String getName() {
    return _name;
  }

  public void setName(String n) {
    _name = n;
  }

  public void load(Cursor c) {
    _id = c.getInt(c.getColumnIndexOrThrow("id"));
    _parent = c.getInt(c.getColumnIndexOrThrow("parent"));    
    _name = c.getString(c.getColumnIndexOrThrow("name"));
    
    // A stored due value of 0 means no due date; any other value is decoded through DateTime.
    double due = c.getDouble(c.getColumnIndexOrThrow("due"));
    if (due == 0)
      _due = null;
    else {
      DateTime dt = new DateTime(due);
      _due = dt.decode();
    }
       
    _defContextID = c.getInt(c.getColumnIndexOrThrow("context"));
    _complete = c.getInt(c.getColumnIndexOrThrow("complete")) != 0 ? true:false;
    _pinned = c.getInt(c.getColumnIndexOrThrow("pinned")) != 0 ? true:false;
    _syncid = c.getInt(c.getColumnIndexOrThrow("syncid"));
    _dirty = c.getInt(c.getColumnIndexOrThrow("dirty")) == 0 ? false:true;
    String s = c.getString(c.getColumnIndexOrThrow("tags"));
    parseTag(s);
  }

  public void parseTag(String s) {
    // Empty pieces are skipped, so "3,,7" gives [3, 7] and "" gives an empty list. A non-numeric
    // piece makes Integer.valueOf throw NumberFormatException, and a null string throws
    // NullPointerException.
    String items[] = s.split(",");
    _tags.clear();
    for (int n = 0;n < items.length;n ++)
      if (items[n].length() > 0)
        _tags.add(Integer.valueOf(items[n]));
  }
  
  public String getTagStr() {
    String result = new String();
    // A comma is added only before the second and later ids, so [3, 7] becomes "3,7" and an empty
    // list gives "".
    for (int n = 0;n < _tags.size();n ++) {
      if (result.length() > 0)
        result += ",";
      result += _tags.get(n).toString();
    }
    return result;
  }
  
  public int getId() {
    return _id;
  }

  public boolean getComplete() {
    return _complete;
  }
  
  public void setComplete(boolean c) {
    _complete = c;
  }
  
  public int getParent() {
    return _parent;
  }

  public void setParent(int p) {
    _parent = p;
  }

  public Date getDue() {
    return _due;
  }

  public void setDue(Date due) {
    _due = due;
    // The Date is rebuilt from its year, month and day, which drops the time of day. Two dates on
    // the same day then compare equal in compareTo.
    if (_due != null)
      _due = new Date(_due.getYear(), _due.getMonth(), _due.getDate());
  }

  public void setContext(int context) {
    _defContextID = context;
  }
  
  public int getContext() {
    return _defContextID;
  }

  public boolean getPinned() {
    return _pinned;
  }
  
  public void setPinned(boolean pinned) {
    _pinned = pinned;
  }
  
  public ArrayList<Integer> getTags() {
    // Returns the live list, so a caller that changes it changes this project's tags.
    return _tags;
  }
  
  public void setTags(ArrayList<Integer> tags) {
    _tags = tags;
  }
  
  public int getSyncId() {
    return _syncid;
  }
  
  public void setSyncId(int id) {
    _syncid = id;
  }
  
  public boolean isDirty() {
    return _dirty;
  }
  
  @Override
  public int compareTo(Project other) {
    // Every branch below overwrites this starting value.
    int result = +1;
    
    // Sort _complete tasks past the incomplete ones
    if (_complete && !other._complete)
      result = +1;
    else if (!_complete && other._complete)
      result = -1;
    else {
    
      // If only one task has a _due date, the one with the due date goes first
      if (_due != null && other._due == null)
        result = -1;
      else if (_due == null && other._due != null)
        result = +1;
      else {
        
        // If both have _due dates, the earlier one goes first
        if (_due != null && other._due != null) {
          // Equal due dates fall through to the name comparison. For example, two incomplete
          // projects due on the same day sort alphabetically.
          if (_due.getTime() < other._due.getTime())
            return -1;
          else if (_due.getTime() > other._due.getTime())
            return +1;
        }
        // Otherwise compare by name
        result = _name.compareTo(other._name);
      }
    }    
    return result;
  }  
}
