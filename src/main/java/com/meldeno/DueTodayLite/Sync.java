/*
 * Runs a background sync between the local Database and the remote service chosen in preferences,
 * and decides when it runs. Static helpers read preferences to check that sync is configured and
 * set AlarmManager alarms that fire an AlarmReceiver broadcast, while syncNow starts the service
 * at once. onHandleIntent builds a Synchronizer and handles contexts, then projects, then tasks,
 * each by delete, merge and push. The static _syncing flag makes sync and syncNow do nothing while
 * a run is going, and a static OnComplete listener hears when a run ends.
 */
package com.meldeno.DueTodayLite;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

public class Sync extends IntentService {
	
	/**
	 * Keys into the default shared preferences; SYNC_SERVICE and SYNC_SCHEDULE are also the
	 * actions of the alarm broadcast intents.
	 */
	public static final String SYNC_TIME = "SyncTime";
	public static final String SYNC_ID = "ToodleDoID";
	public static final String SYNC_COMPLETED = "SyncCompleted";
	public static final String SYNC_USER = "SyncUser";
	public static final String SYNC_PASS = "SyncPass";
	public static final String SYNC_RESOLVE = "SyncResolve";
	public static final String SYNC_CHANGE = "SyncChange";
	public static final String SYNC_SERVICE = "SyncService";
	public static final String SYNC_SCHEDULE = "TaskPro-SyncSchedule";

	/**
	 * Values of the SYNC_RESOLVE preference, which picks the winner when a task that is dirty
	 * locally also comes back from the server.
	 */
	private static final int SERVER_OVERWRITES = 0;
	private static final int PHONE_OVERWRITES = 1;

	private static final String TAG = "DueToday.SyncError";
	/**
	 * Positions in R.array.SyncServices as returned by getServiceId; onHandleIntent builds a
	 * Synchronizer only for TOODLEDO, so any other position runs no sync.
	 */
	private static final int NOSYNC = 0;
	private static final int TOODLEDO = 1;
	private static final int TRACKS = 2;

	/**
	 * Set at the start of each run in onHandleIntent and used by the private delete, merge and
	 * push steps.
	 */
	private Synchronizer _sync;
	private Database _db;
	private int _resolve;

	/**
	 * The Handler binds to the looper of the thread that builds the listener, so sendComplete,
	 * called on the service's worker thread, makes onComplete run on that thread instead; build it
	 * on a thread with a looper, such as the UI thread.
	 */
	public static abstract class OnComplete {
		public abstract void onComplete();

		public void sendComplete() {
			handler.sendEmptyMessage(0);
		}

		private Handler handler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				onComplete();
			}
		};
	}

	/**
	 * True only while onHandleIntent is between its start and end of a run.
	 */
	private static boolean _syncing = false;
	private static OnComplete _onComplete = null;
	
	/**
	 * Returns the position of the stored service name in the array, with the first entry as
	 * default; a name not in the array gives NOSYNC. A stored name equal to the second entry
	 * returns 1, which is TOODLEDO.
	 */
	public static int getServiceId(android.content.Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String[] services = context.getResources().getStringArray(R.array.SyncServices);
		String service = prefs.getString("SyncService", services[0]);
		int sz = services.length;
		for (int i = 0; i < sz; i += 1) {
			if (services[i].equals(service)) {
				return i;
			}
		}
		return NOSYNC;
	}
	
	/**
	 * A null active network means no connection.
	 */
	public static boolean isConnected(android.content.Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}
	
	/**
	 * Configured means a service other than the first entry plus a non-empty user name and
	 * password.
	 */
	public static boolean isSetup(android.content.Context context) {
		int id = getServiceId(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user = prefs.getString("SyncUser", "");
		String pass = prefs.getString("SyncPass", "");
		return (id != NOSYNC && user.length() > 0 && pass.length() > 0); 
	}
	
	public static boolean isSyncing() {
		return _syncing;
	}

	public Sync() {
		super("SyncService");
	}
	
	/**
	 * Only one listener is kept; a new call replaces it and null removes it.
	 */
	public static void setListener(OnComplete onComplete) {
		_onComplete = onComplete;
	}
	
	/**
	 * Cancelling and re-setting the same pending broadcast moves the sync to two minutes after the
	 * latest call, so several changes in a row give one sync, not one each. Nothing is set when
	 * SYNC_CHANGE is false or the interval is zero.
	 */
	public static void sync(android.content.Context context) {
		if (Sync.isSetup(context) && !Sync.isSyncing()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			AlarmManager alarm = (AlarmManager)context.getSystemService(ALARM_SERVICE);
			Intent intent = new Intent(context, AlarmReceiver.class);
			boolean syncChange = prefs.getBoolean(SYNC_CHANGE, true);
			if (syncChange && getSyncInterval(context) != 0) {
				intent.setAction(SYNC_SERVICE);
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
				alarm.cancel(pi);
				// sync in two minutes.
				alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 120000, pi);
			}
		}
	}
	
	public static void syncNow(android.content.Context context) {
		if (Sync.isSetup(context) && !Sync.isSyncing()) {
			Intent intent = new Intent(context, Sync.class);
			context.startService(intent);
		}
	}
	
	/**
	 * Maps the chosen entry's position in SyncTimes onto the times table, so times needs an entry
	 * for each position in that array. The default is the second entry, 120 minutes, also used for
	 * an unknown name: 120 × 60000 = 7,200,000 ms. The third entry gives 240 minutes, or
	 * 14,400,000 ms, and the last gives 0, meaning no schedule.
	 */
	public static long getSyncInterval(android.content.Context context) {
		// interval in minutes per entry of R.array.SyncTimes; 0 means no scheduled sync
		int[] times = {60, 120, 240, 480, 0};
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String[] values = context.getResources().getStringArray(R.array.SyncTimes);
		int sz = values.length;
		String timeName = prefs.getString(SYNC_TIME, values[1]);
		long time = times[1];
		for (int i = 0; i < sz; i += 1) {
			if (values[i].equals(timeName)) {
				time = times[i]; 
				break;
			}
		}
		return time * 60000;
	}
	
	/**
	 * The repeating alarm is always cancelled first, so calling this after a preference change
	 * replaces the old schedule; it is re-armed only when sync is configured and the interval is
	 * not zero, first firing one interval from now.
	 */
	public static void scheduleSync(android.content.Context context) {
		AlarmManager alarm = (AlarmManager)context.getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(SYNC_SCHEDULE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		alarm.cancel(pi);
		if (isSetup(context)) {
			long time = getSyncInterval(context);
			if (time != 0) {
				alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, time, pi);
			}
		}
	}

	/**
	 * Only contexts that have a sync id are deleted on the server; the local row is removed
	 * whatever the server answers, and any non-empty status is logged.
	 */
	private void deleteContexts() {
		String where = "deleted=1";
		ArrayList<Context> contexts = _db.fetchContexts(where);
		int sz = contexts.size();
		for (int i = 0; i < sz; i += 1) {
			Context context = contexts.get(i);
			String status = "";
			if (context.getSyncId() != -1) {
				ContentValues values = _sync.mapContext(context);
				status = _sync.sendQuery(Synchronizer.DELETE_CONTEXT, values);
			}
			_db.deleteContext(context.getId(), true);
			if (status.length() > 0) {
				Log.d(TAG, status);
			}
		}
	}
	
	/**
	 * An empty status from GET_CONTEXTS means the list in _sync._contexts can be used. Each server
	 * context is matched by sync id: if names differ, a dirty local context sends its name with
	 * EDIT_CONTEXT, else the server name is copied in. Without an id match, an unsynced local
	 * context of the same name takes the server's sync id, and an unmatched server context is
	 * inserted.
	 */
	private void mergeContexts() {
		String status = _sync.sendQuery(Synchronizer.GET_CONTEXTS, null);
		if (status.length() <= 0) {
			ArrayList<Context> netContexts = _sync._contexts;
			String where = "(`deleted`=0)";
			ArrayList<Context> dbContexts = _db.fetchContexts(where);
			int dbcsz = dbContexts.size();
			int nccs = netContexts.size();
			for (int ncc = 0; ncc < nccs; ncc += 1) {
				Context ncontext = netContexts.get(ncc);
				boolean found = false;
				for (int dbc = 0; dbc < dbcsz; dbc += 1) {
					Context dbcontext = dbContexts.get(dbc);
					if (ncontext.getSyncId() == dbcontext.getSyncId()) {
						found = true;
						if (!ncontext.getName().equals(dbcontext.getName())) {
							if (dbcontext.isDirty()) {
								ContentValues values = _sync.mapContext(dbcontext);
								status = _sync.sendQuery(Synchronizer.EDIT_CONTEXT, values);
								if (_sync.succeeded(status)) {
									_db.clearDirty("contexts", "id", dbcontext.getId());
								}
								else {
									Log.d(TAG, status);
								}
							}
							else {
								dbcontext.setName(ncontext.getName());
								_db.saveContext(dbcontext);
								_db.clearDirty("contexts", "id", dbcontext.getId());
							}
						}
						break;
					}
					else {
						// check for duplicate name
						if (ncontext.getName().equals(dbcontext.getName()) && dbcontext.getSyncId() == -1) {
							found = true;
							dbcontext.setSyncId(ncontext.getSyncId());
							_db.saveContext(dbcontext);
							_db.clearDirty("contexts", "id", dbcontext.getId());
							break;
						}
					}
				}
				// Dirty is cleared on inserted rows so they do not count as local edits later.
				if (!found) {
					int cid = _db.saveContext(ncontext);
					_db.clearDirty("contexts", "id", cid);
				}
			}
			// delete synced local contexts that no longer exist on the server
			for (int dbc = 0; dbc < dbcsz; dbc += 1) {
				Context dbcontext = dbContexts.get(dbc);
				boolean found = false;
				// Dirty rows are kept so local edits outlive removal on the server, and unsynced
				// rows are left for pushNewContexts.
				if (!dbcontext.isDirty() && dbcontext.getSyncId() != -1) {
					for (int ncc = 0; ncc < nccs; ncc += 1) {
						Context ncontext = netContexts.get(ncc);
						if (ncontext.getSyncId() == dbcontext.getSyncId()) {
							found = true;
							break;
						}
					}
					if (!found) {
						_db.deleteContext(dbcontext.getId(), true);
					}
				}
			}
	
		}
		else{
			Log.d(TAG, status);
		}
	}
	
	/**
	 * Runs after mergeContexts, so contexts linked there by name already have a sync id and are
	 * not sent as new.
	 */
	private void pushNewContexts() {
		ArrayList<Context> contexts = getNewContexts();
		int sz = contexts.size();
		for (int i = 0; i < sz; i += 1) {
			Context context = contexts.get(i);
			String status = _sync.addContext(_db, context);
			if (!_sync.succeeded(status)) {
				Log.d(TAG, status);
			}
		}
	}
	
	/**
	 * Same steps as deleteContexts: the server delete only for synced projects, and the local row
	 * is always removed.
	 */
	private void deleteProjects() {
		String where = "deleted=1";
		ArrayList<Project> projects = _db.fetchProjects(where);
		int sz = projects.size();
		for (int i = 0; i < sz; i += 1) {
			Project project = projects.get(i);
			if (project.getSyncId() != -1) {
				ContentValues values = _sync.mapProject(project);
				String status = _sync.sendQuery(Synchronizer.DELETE_PROJECT, values);
				if (status.length() > 0) {
					Log.d(TAG, status);
				}
			}
			_db.deleteProject(project.getId(), true);
		}
	}
	
	/**
	 * Follows mergeContexts step for step: match by sync id, solve name changes by dirtiness, link
	 * unsynced projects by name, insert the rest, then drop clean synced projects the server no
	 * longer lists.
	 */
	private void mergeProjects() {
		String status = _sync.sendQuery(Synchronizer.GET_PROJECTS, null);
		if (status.length() <= 0) {
			ArrayList<Project> netProjects = _sync._projects;
			String where = "(`deleted`=0)";
			ArrayList<Project> dbProjects = _db.fetchProjects(where);
			int dbps = dbProjects.size();
			int nps = netProjects.size();
			for (int np = 0; np < nps; np += 1) {
				Project nproject = netProjects.get(np);
				boolean found = false;
				for (int dbp = 0; dbp < dbps; dbp += 1) {
					Project dbproject = dbProjects.get(dbp);
					if (nproject.getSyncId() == dbproject.getSyncId()) {
						found = true;
						String dbpName = dbproject.getName();
						String npName = nproject.getName();
						if (!npName.equals(dbpName)) {
							if (dbproject.isDirty()) {
								ContentValues values = _sync.mapProject(dbproject);
								status = _sync.sendQuery(Synchronizer.EDIT_PROJECT, values);
								if (_sync.succeeded(status)) {
									_db.clearDirty("projects", "id", dbproject.getId());
								}
								else {
									Log.d(TAG, status);
								}
							}
							else {
								dbproject.setName(npName);
								_db.saveProject(dbproject);
								_db.clearDirty("projects", "id", dbproject.getId());
							}
						}
						break;
					}
					else {
						if (nproject.getName().equals(dbproject.getName()) && dbproject.getSyncId() == -1) {
							found = true;
							dbproject.setSyncId(nproject.getSyncId());
							_db.saveProject(dbproject);
							_db.clearDirty("projects", "id", dbproject.getId());
							break;
						}
					}
				}
				if (!found) {
					int pid = _db.saveProject(nproject);
					_db.clearDirty("projects", "id", pid);
				}
			}
			for (int dbp = 0; dbp < dbps; dbp += 1) {
				Project dbproject = dbProjects.get(dbp);
				// Dirty or unsynced projects are never removed here.
				if (!dbproject.isDirty() && dbproject.getSyncId() != -1) {
					boolean found = false;
					for (int np = 0; np < nps; np += 1) {
						Project nproject = netProjects.get(np);
						if (nproject.getSyncId() == dbproject.getSyncId()) {
							found = true;
							break;
						}
					}
					if (!found) {
						_db.deleteProject(dbproject.getId(), true);
					}
				}
			}
		}
		else {
			Log.d(TAG, status);
		}
	}

	private void pushNewProjects() {
		ArrayList<Project> projects = getNewProjects();
		int sz = projects.size();
		for (int i = 0; i < sz; i += 1) {
			Project project = projects.get(i);
			String status = _sync.addProject(_db, project);
			if (!_sync.succeeded(status)) {
				Log.d(TAG, status);
			}
		}
	}

	/**
	 * Local deletions go in one call, and local rows are removed only if it succeeds, so on
	 * failure they stay marked and are tried next run. The tasks deleted on the server are then
	 * read into _sync._tasks and removed locally by sync id.
	 */
	private void deleteTasks() {
		String where = "`deleted`=1" ;
		ArrayList<Task> tasks = _db.fetchTasks(where);
		String result = _sync.deleteTasks(_db, tasks);
		if (!_sync.succeeded(result)) {
			Log.d(TAG, result);
		}
		else {
			int sz = tasks.size();
			for (int i = 0; i < sz; i += 1) {
				_db.deleteTask(tasks.get(i).getId(), true);
			}
		}
		_sync.getDeletedTasks();
		int sz = _sync._tasks.size();
		for (int i = 0; i < sz; i += 1) {
			_db.deleteTaskBySyncId(_sync._tasks.get(i).getSyncId());
		}
		
	}

	/**
	 * Reads server tasks page by page from getTasks(start) into _sync._tasks and merges each page;
	 * a failed page returns at once, and nothing queued is sent. After all pages, queued and
	 * locally edited synced tasks go to the server in one editTasks call.
	 */
	private void mergeTasks() {
		ArrayList<Task> tasksToEdit = new ArrayList<Task>();
		int start = 0;
		while (true) {
			String result = _sync.getTasks(_db, start);
			if (_sync.succeeded(result)) {
				int sz = _sync._tasks.size();
				for (int i = 0; i < sz; i += 1) {
					Task task;
					Task remoteTask = _sync._tasks.get(i);
					// algorithm:
					//     is task in local database
					//		no, link it to a matching unsynced local task or add it.
					//		yes, if dirty resolve per the conflict setting, otherwise take the remote values
					task = _db.fetchTaskBySyncId(remoteTask.getSyncId());
					if (task == null) {
						boolean handled = false;
						// Single quotes are doubled to make an SQL literal, so a subject of it's
						// done becomes 'it''s done'.
						String where = "(`subject`='" + String.valueOf(remoteTask.getSubject()).replace("'", "''") + "')";
						ArrayList<Task> tasks = _db.fetchTasks(where);
						int tsz = tasks.size();
						for (int t = 0; t < tsz; t += 1) {
							Task ltask = tasks.get(t);
							// Only a never-synced local task with the same subject that
							// Task.equals accepts is linked; the first such match wins.
							if (ltask.getSyncId() == -1 && ltask.equals(remoteTask)) {
								handled = true;
								ltask.setSyncId(remoteTask.getSyncId());
								_db.saveTask(ltask);
								_db.clearDirty("tasks", "id", ltask.getId());
								AlarmService.addReminder(_db.getDBContext(), ltask);
								break;
							}
						}
						// A completed server task with no local match is not imported.
						if (!handled && !remoteTask.getComplete()) {
							int taskId = _db.saveTask(remoteTask);
							_db.clearDirty("tasks", "id", taskId);
							AlarmService.addReminder(_db.getDBContext(), remoteTask);
						}
						continue;
					}
					if (task.isDirty()) {
						if (_resolve == SERVER_OVERWRITES) {
							task.setSyncId(remoteTask.getSyncId());
							task.setSubject(remoteTask.getSubject());
							task.setTags(remoteTask.getTags());
							task.setContext(remoteTask.getContext());
							task.setProject(remoteTask.getProject());
							task.setStart(remoteTask.getStart());
							task.setDue(remoteTask.getDue());
							task.setReminder(remoteTask.getReminder());
							task.setComplete(remoteTask.getComplete());
							task.setCompletedOn(remoteTask.getCompletedOn());
							task.setPriority(remoteTask.getPriority());
							task.setNotes(remoteTask.getNotes());
							task.setStar(remoteTask.getStar());
							task.setRepeat(remoteTask.getRepeat());
							task.setRepeated(remoteTask.getRepeated());
							task.setToday(remoteTask.getToday());
							task.setParent(remoteTask.getParent());
	
							// handleRepeat is given the completion state just copied from the
							// server.
							task.handleRepeat(task.getComplete());
							_db.saveTask(task);
							_db.clearDirty("tasks", "id", task.getId());
							AlarmService.addReminder(_db.getDBContext(), task);
						}
						else if (_resolve == PHONE_OVERWRITES) {
							tasksToEdit.add(task);
						}
					}
					else {
						task.setSyncId(remoteTask.getSyncId());
						task.setSubject(remoteTask.getSubject());
						task.setTags(remoteTask.getTags());
						task.setContext(remoteTask.getContext());
						task.setProject(remoteTask.getProject());
						task.setStart(remoteTask.getStart());
						task.setDue(remoteTask.getDue());
						task.setReminder(remoteTask.getReminder());
						task.setComplete(remoteTask.getComplete());
						task.setCompletedOn(remoteTask.getCompletedOn());
						task.setPriority(remoteTask.getPriority());
						task.setNotes(remoteTask.getNotes());
						task.setStar(remoteTask.getStar());
						task.setRepeat(remoteTask.getRepeat());
						task.setRepeated(remoteTask.getRepeated());
						task.setToday(remoteTask.getToday());
						task.setParent(remoteTask.getParent());
	
						task.handleRepeat(task.getComplete());
						_db.saveTask(task);
	
						_db.clearDirty("tasks", "id", task.getId());
						AlarmService.addReminder(_db.getDBContext(), task);
					}
				}
				// sz is the page size, so it only reaches 0 when getTasks returned no tasks.
				start += sz;
				if (sz <= 0) {
					break;
				}
			}
			else {
				Log.d(TAG, result);
				// Returning here also skips sending local edits this run.
				return;
			}
		}
		// Local edits to synced tasks are sent with add=false, only after every page has been
		// merged. A task the merge already queued is not queued twice.
		String where = "(`dirty`=1) AND (`deleted`=0) AND (`syncid`<>-1)" +
						" ORDER BY `id` ASC";
		ArrayList<Task> tasks = _db.fetchTasks(where);
		int sz = tasks.size();
		for (int i = 0; i < sz; i += 1) {
			Task task = tasks.get(i);
			boolean queued = false;
			for (int j = 0; j < tasksToEdit.size(); j += 1)
				queued |= tasksToEdit.get(j).getId() == task.getId();
			if (!queued)
				tasksToEdit.add(task);
		}
		// add=false marks these as edits of tasks that already exist on the server, unlike
		// pushNewTasks.
		String result = _sync.editTasks(_db, tasksToEdit, false, true);
		if (!_sync.succeeded(result)) {
			Log.d(TAG, result);
		}
	}
	
	/**
	 * Runs after mergeTasks, so tasks linked there have a sync id and are not picked up as new.
	 */
	private void pushNewTasks() {
	    ArrayList<Task> tasks = getNewTasks();
		String result = _sync.editTasks(_db, tasks, true, true);
		if (!_sync.succeeded(result)) {
			Log.d(TAG, result);
		}
	}

	/**
	 * New means never synced, changed locally and not deleted.
	 */
	ArrayList<Context> getNewContexts() {
		String query = "(`syncid`=-1)" +
				" AND (`dirty`=1)" +
				" AND (`deleted`=0)";
		ArrayList<Context> contexts = _db.fetchContexts(query);
		return contexts;
	}
	
	ArrayList<Project> getNewProjects() {
		String query = "(`syncid`=-1)" +
				" AND (`dirty`=1)" +
				" AND (`deleted`=0)";
		ArrayList<Project> projects = _db.fetchProjects(query);
		return projects;
	}

	ArrayList<Task> getNewTasks() {
		// push parent tasks first!
	    String query = String.format("(`%s`=-1) AND (`%s`=1) and (`%s`=0) and (`%s`=0) and (`%s`=-1)", 
	    		"syncid", "dirty", "deleted", "complete", "parent");
	    ArrayList<Task> tasks = _db.fetchTasks(query);
	    query = String.format("(`%s`=-1) AND (`%s`=1) and (`%s`=0) and (`%s`=0) and (`%s`<>-1)", 
	    		"syncid", "dirty", "deleted", "complete", "parent");
	    ArrayList<Task> childTasks = _db.fetchTasks(query);
	    tasks.addAll(childTasks);
		return tasks;
	}
	
	/**
	 * With no network nothing happens, not even rescheduling. _resolve defaults to
	 * SERVER_OVERWRITES, and a stored value that is not a number throws before the try block.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (isConnected(this)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			_resolve = Integer.parseInt(prefs.getString(SYNC_RESOLVE, "0"));
			_db = new Database(this);
			switch (getServiceId(this)) {
			case TOODLEDO:
				_sync = new SyncToodleDo(this);
				break;
			default:
				_sync = null;
				break;
			}
			if (_sync != null) {
				_syncing = true;
				startNotify();
				try {
					// Deletes run before each merge so rows deleted locally are gone before server
					// lists are compared, and merges run before pushes so a local item matched by
					// name is linked, not sent again.
					if (_sync.start(this)) {
						deleteContexts();
						mergeContexts();
						pushNewContexts();
						deleteProjects();
						mergeProjects();
						pushNewProjects();
						deleteTasks();
						mergeTasks();
						pushNewTasks();
						_sync.finish(_db);
						// The completed time is stored only when every step got through without an
						// exception.
						editor.putLong(SYNC_COMPLETED, new Date().getTime());
						editor.commit();
						stopNotifySyncError();
					}
					else {
						notifySyncError(_sync.getError());
					}
				}
				catch (Exception e) {
					// An UnknownHostException, which can come with no network reachable, gives no
					// error notification.
					if (!(e instanceof UnknownHostException)) {
						notifySyncError(e.toString());
					}
				}
				// Runs after success, failure or a caught exception, so the ongoing notice and
				// _syncing are always reset.
				stopNotify();
				_syncing = false;
				if (_onComplete != null) {
					_onComplete.sendComplete();
				}
			}
			_db.close();
			// The repeating schedule is re-armed after every connected run, even when no
			// Synchronizer was built.
			scheduleSync(this);
			stopSelf();
		}
	}
	
    /**
     * Ongoing notice with id 10000; FLAG_NO_CLEAR keeps it from being swiped away until stopNotify
     * cancels it.
     */
    private void startNotify() {
    	NotificationManager nmgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	Notification notify = new Notification(android.R.drawable.stat_notify_sync,
    			getString(R.string.SyncNotify), System.currentTimeMillis());
		Intent intent = new Intent();
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
    	notify.setLatestEventInfo(this, getText(R.string.SyncNotify), "", pi);
    	notify.flags = Notification.FLAG_NO_CLEAR;
    	nmgr.notify(10000, notify);
    }

    /**
     * Errors passed in as exception text are matched by substring, so unknown-host failures stay
     * silent here too.
     */
    private void notifySyncError(String error) {
    	// ignore unknown host errors
    	if (error.indexOf("java.net.UnknownHostException") != -1) {
        	return;
    	}
    	NotificationManager nmgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	Notification notify = new Notification(android.R.drawable.stat_notify_error,
    			getString(R.string.syncerror), System.currentTimeMillis());
		Intent intent = new Intent();
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
    	notify.setLatestEventInfo(this, getText(R.string.syncerror), error, pi);
    	// The error notice blinks a red light, 300 ms on and 1000 ms off, and defaults of 0 turn
    	// off the default sound and vibration.
    	notify.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL |
    			Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;
    	notify.ledARGB = Color.RED;
    	notify.ledOffMS = 1000;
    	notify.ledOnMS = 300;
    	notify.defaults = 0;
    	nmgr.notify(10001, notify);
    }
    
    /**
     * Called after a full sync so an earlier error notice is removed.
     */
    private void stopNotifySyncError() {
    	NotificationManager nmgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	nmgr.cancel(10001);
    }

    private void stopNotify() {
    	NotificationManager nmgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	nmgr.cancel(10000);
    }
	
}
