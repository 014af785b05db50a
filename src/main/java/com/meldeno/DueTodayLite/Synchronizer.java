/*
 * Abstract base for a remote task backend that Sync drives through one run: start first, then the
 * context, project and task calls, then finish with the database. The constructor reads the stored
 * user name and password. Fetch calls leave their results in the package-private lists that Sync
 * reads right after each call, and success is judged by passing the returned status string to
 * succeeded.
 */
package com.meldeno.DueTodayLite;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public abstract class Synchronizer {
	
	/**
	 * Query ids passed to sendQuery; Sync uses them for the context and project operations.
	 */
	public final static int EDIT_CONTEXT = 3;
	public final static int DELETE_CONTEXT = 4;
	public final static int GET_CONTEXTS = 2;
	
	public final static int DELETE_PROJECT = 9;
	public final static int GET_PROJECTS = 10;
	public final static int EDIT_PROJECT = 11;

	/**
	 * Sync reads _tasks after getDeletedTasks and again after each getTasks, treating it each time
	 * as the latest call's results only.
	 */
	ArrayList<Task> _tasks;
	ArrayList<Context> _contexts;
	ArrayList<Project> _projects;

	protected int _syncId;
	protected String _userName;
	protected String _password;
	protected String _error;
	protected int _errorCode;
	
	public String getError() {
		return _error;
	}
	
	public int getErrorCode() {
		return _errorCode;
	}
	
	public int syncId() {
		return _syncId;
	}
	
	/**
	 * Missing credentials are read as empty strings, which Sync.isSetup rejects.
	 */
	public Synchronizer(android.content.Context cxt) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
		_userName = prefs.getString(Sync.SYNC_USER, "");
		_password = prefs.getString(Sync.SYNC_PASS, "");
	}
	
	/**
	 * A false return makes Sync show getError and skip the whole run.
	 */
	public abstract boolean start(android.content.Context context);
	public abstract ContentValues mapContext(Context context);
	public abstract ContentValues mapProject(Project project);
	public abstract String addContext(Database db, Context context);
	public abstract String addProject(Database db, Project project);
	
	public abstract String sendQuery (int queryId, ContentValues values);
	public abstract String getTasks(Database db, int start);
	public abstract String getDeletedTasks();
	public abstract boolean succeeded(String status);
	public abstract String editTasks(Database db, ArrayList<Task> tasks, boolean add, boolean sendAll);
	public abstract String deleteTasks(Database db, ArrayList<Task> tasks);
	public abstract void finish(Database db);
}
