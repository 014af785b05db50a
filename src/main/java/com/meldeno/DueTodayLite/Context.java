/*
 * Holds one context record, with a name, sync id, dirty flag and a method code with its data,
 * filled from a cursor row and ordered by name.
 */
package com.meldeno.DueTodayLite;

import android.database.Cursor;

public class Context implements Comparable<Context>{
    public static final int ADDRESS = 3;
    public static final int CONTACT = 4;
    public static final int SEARCH  = 2;
    public static final int CURRENT = 1;
    public static final int NONE    = 0;
	/**
	 * Stays -1 until load reads the row's id.
	 */
	private int	   _id     = -1;
	private String _name   = "";
	private int    _syncid = -1;
	private boolean  _dirty = true;    // New so has not been uploaded
	private int    _method = SEARCH;
	private String _data   = "";       // additional data used based on above
		
    Context() {
    }
	
    public String getName() {
    	return _name;
    }
    
    public void setName(String name) {
    	_name = name;
    }

    public int getId() {
    	return _id;
    }
    
    public int getSyncId() {
    	return _syncid;
    }
    
    public void setSyncId(int id) {
    	_syncid= id;
    }
    
	public String getData() {
		return _data;
	}
	
	public void setData(String data) {
		_data = data;
	}
	
	public int getMethod() {
		return _method;
	}
	
	public void setMethod(int method) {
		_method = method;
	}
	
	/**
	 * Reads columns by name, so column order does not matter, but a missing column makes
	 * getColumnIndexOrThrow throw IllegalArgumentException.
	 */
	public void load(Cursor c) {
		_id     = c.getInt(c.getColumnIndexOrThrow("id"));
		_name   = c.getString(c.getColumnIndexOrThrow("name"));
		_dirty  = c.getInt(c.getColumnIndexOrThrow("dirty")) != 0;
		_syncid = c.getInt(c.getColumnIndexOrThrow("syncid"));
		_data   = c.getString(c.getColumnIndexOrThrow("data"));
		_method = c.getInt(c.getColumnIndexOrThrow("method"));
	}
	
	public boolean isDirty() {
		return _dirty;
	}
	
	/**
	 * Orders by name, case-sensitively, as String.compareTo does.
	 */
	public int compareTo(Context cxt) {
		return _name.compareTo(cxt._name);
	}
}
