/*
 * Holds a tag's name, local id and remote sync id, filled from a database cursor row and ordered
 * by name.
 */
package com.meldeno.DueTodayLite;

import android.database.Cursor;

public class Tag implements Comparable<Tag> {
	
	private String _name = new String();
	/**
	 * Both ids stay -1 until load; a sync id of -1 marks rows not yet synced.
	 */
	private int _id = -1;
	private int _syncid = -1;
	
	Tag() {
	}
	
	public void setName (String name) {
		_name = name;
	}

	public String getName () {
		return _name;
	}
	
	public int getId() {
		return _id;
	}
	
	public int getSyncId() {
		return _syncid;
	}
	
	public void setSyncId(int id) {
		_syncid = id;
	}
	
	public void load(Cursor c) {
		_id = c.getInt(c.getColumnIndexOrThrow("id"));
		_name = c.getString(c.getColumnIndexOrThrow("name"));
		_syncid = c.getInt(c.getColumnIndexOrThrow("syncid"));
	}

	@Override
	public int compareTo(Tag tag) {
		return _name.compareTo(tag._name);
	}
}
