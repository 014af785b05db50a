/*
 * Builds the settings screen from the preference XML and wires listeners that write chosen values
 * to the default SharedPreferences and act on them. It also reports the chosen sync service back
 * to the calling activity. onCreate reads the last-sync timestamp, inflates the preferences, hides
 * Lite-only entries and attaches the click and change handlers. It then calls enableSyncSettings
 * so the sync fields match the stored service. Later changes go through onSyncChange, which
 * re-runs enableSyncSettings and replaces the activity result; picking a sync time reschedules
 * syncing; and the reset prompt clears sync data and the stored completion time.
 */
package com.meldeno.DueTodayLite;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditPreferences extends PreferenceActivity {
	Preference _fullSync;
	ListPreference _syncService;
	ListPreference _syncResolve;
	ListPreference _syncTime;
	CheckBoxPreference _syncChange;
	CheckBoxPreference _showDue;
	CheckBoxPreference _showStart;
	EditTextPreference _syncName;
	EditTextPreference _syncPass;
	/**
	 * Extra key in the result intent. It holds the newly picked service name, or an empty string
	 * when the service is unchanged or the first entry of R.array.SyncServices was chosen.
	 */
	public static final String SYNC_SERVICE = "SyncService";
	public static final String SYNC_TIME_CHANGED = "SyncTimeChanged";
	/**
	 * Service value saved when onCreate ran. onSyncChange compares every new choice against it, so
	 * switching away and then back again yields an empty extra.
	 */
	String _prevService;
	
	/**
	 * Stores the picked overdue time as two ints and commits them before OverdueReceiver.setup
	 * runs. Setup is called only while UseOverdue is on, and that flag counts as on when it has
	 * never been stored.
	 */
	private TimePickerDialog.OnTimeSetListener onSetOverdue = new TimePickerDialog.OnTimeSetListener() {
		  	public void onTimeSet(TimePicker view, int hour, int minute) {
				SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(EditPreferences.this);
				SharedPreferences.Editor editor = spf.edit();	  
		  		editor.putInt("OverdueHour", hour);
		  		editor.putInt("OverdueMinute", minute);
				editor.commit();
				if (spf.getBoolean("UseOverdue", true)) {
					OverdueReceiver.setup(EditPreferences.this);
				}
		   	}
		};
		
		/**
		 * Runs before the ListPreference stores newValue, so it refreshes the sync fields and
		 * replaces the activity result. Example: the stored service is B and the user picks C, so
		 * the extra is C; picking B again gives an empty extra, and so does picking the first
		 * array entry. Returning true lets the value be saved.
		 */
		private Preference.OnPreferenceChangeListener onSyncChange = new Preference.OnPreferenceChangeListener() {
		    public boolean onPreferenceChange(Preference pref, Object newValue) {
		    	enableSyncSettings((String)newValue);
		    	Intent set = new Intent();
		    	if (!_prevService.equals(newValue)) {
		    		String[] names = getResources().getStringArray(R.array.SyncServices);
		    		if (names[0].equals(newValue)) { 
		    			set.putExtra(SYNC_SERVICE, "");
		    		} else {
		    			set.putExtra(SYNC_SERVICE, (String)newValue);
		    		}
		    	} else {
		    		set.putExtra(SYNC_SERVICE, "");	
		    	}
		    	setResult(RESULT_OK, set);
		    	return true;
		    }
		};

		/**
		 * Commits the time itself before calling Sync.scheduleSync. A change listener runs before
		 * the preference persists newValue, so without this the stored value would still be the
		 * old one during scheduling.
		 */
		private Preference.OnPreferenceChangeListener onSyncTimeChange = new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				String time = (String)newValue;
				SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(EditPreferences.this);
				SharedPreferences.Editor editor = spf.edit();
				pref.setSummary(time);
				editor.putString("SyncTime", (String)newValue);
				editor.commit();
				Sync.scheduleSync(EditPreferences.this);	
				return true;
			}
		};

		/**
		 * Returns false so the click is not marked handled; the confirmation dialog does the work.
		 */
		private Preference.OnPreferenceClickListener onPromptSyncReset = new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference pref) {
		    	promptSyncReset();
		    	return false;
		    }
		};

		
    @Override
    protected void onCreate(Bundle savedInstanceState) { 
		// Read before super.onCreate. Zero means no sync has completed, and it is shown as Never.
		SharedPreferences spfEarly = PreferenceManager.getDefaultSharedPreferences(this);
		long sync = spfEarly.getLong("SyncCompleted", 0);
    	
    	// Nine titles for the home-page list. Their positions map to the entry values -1 through 7
    	// built at the end of onCreate.
    	CharSequence[] pageTitles = {getString(R.string.home), 
				  getString(R.string.FolderAll), 
				  getString(R.string.FolderInbox),
				  getString(R.string.FolderToday),
				  getString(R.string.FolderNext),
				  getString(R.string.FolderFuture), 
				  getString(R.string.FolderProjects),
				  getString(R.string.FolderContexts),
				  getString(R.string.Complete)};
		
    	String syncLabel;
    	if (sync == 0) {
    		syncLabel = getString(R.string.Never);
    	} else {
    		Date date = new Date(sync);
    		// Gives a long-style date and a short-style time, joined by one space.
    		syncLabel = SimpleDateFormat.getDateInstance(DateFormat.LONG).format(date);
    		syncLabel += " " + SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    	}

    	super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);
        
        Preference overDue = findPreference("Overdue");
        CheckBoxPreference useOverDue = (CheckBoxPreference)findPreference("UseOverdue");
        _syncService = (ListPreference)findPreference("SyncService");
        _syncName = (EditTextPreference)findPreference("SyncUser");
        _syncPass = (EditTextPreference)findPreference("SyncPass");
        _syncResolve = (ListPreference)findPreference("SyncResolve");
        _syncTime = (ListPreference)findPreference("SyncTime");
        _syncChange = (CheckBoxPreference)findPreference("SyncChange");
        _fullSync = findPreference("FullSync");
        ListPreference firstPage = (ListPreference)findPreference("home");
        _showDue = (CheckBoxPreference)findPreference("ShowDue");
        _showStart = (CheckBoxPreference)findPreference("ShowStart");

        PreferenceScreen lists = (PreferenceScreen)findPreference("lists");
        // The Lite build drops two list toggles, matching FolderAdapter, which also forces those
        // lists off there, and greys out the whole overdue screen.
        if (DueToday.isLite(this)) {
        	lists.removePreference(findPreference("view9")); // starred
        	lists.removePreference(findPreference("view10")); // week
        	PreferenceScreen overdue = (PreferenceScreen)findPreference("overduescreen");
        	overdue.setEnabled(false);
        }

        Preference ver = findPreference("Version");
		// Any failure reading the package info is swallowed. The Version entry then keeps its XML
		// summary and stays enabled.
		try
		{
	 	 	PackageInfo info = getPackageManager().getPackageInfo( getPackageName(), 0);
	 	 	ver.setSummary(info.versionName);
	 	 	ver.setEnabled(false);
		}
		catch( Exception e ) {}
 
        // Opens a 12-hour time picker at the stored overdue time, defaulting to 8:00. The picked
        // time goes to onSetOverdue.
        overDue.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference pref) {
		    	SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(EditPreferences.this);
		    	int hour = spf.getInt("OverdueHour", 8);
		    	int min = spf.getInt("OverdueMinute", 0);
		    	TimePickerDialog dlg = new TimePickerDialog(EditPreferences.this, onSetOverdue, hour, min, false);
		    	dlg.show();
		    	return true;
		    }});

        // Turning the box on schedules the overdue receiver; turning it off removes its repeating
        // alarm.
        useOverDue.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    		public boolean onPreferenceChange(Preference pref, Object newValue) {
    			boolean flag = ((Boolean)newValue).booleanValue();
    			if (flag) {
    				OverdueReceiver.setup(EditPreferences.this);
    			} else {
    	    		AlarmService.removeRepeated(EditPreferences.this, OverdueReceiver.ACTION, OverdueReceiver.class);
    			}
    			return true;
    		}
        });
        
        PreferenceScreen website = (PreferenceScreen)findPreference("Website");
        website.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference pref) {
	        	Intent i = new Intent(Intent.ACTION_VIEW);
	        	i.setData(Uri.parse("http://www.vendor-site.example"));
	        	startActivity(i);
		    	return false;
		    }});

        PreferenceScreen email = (PreferenceScreen)findPreference("Email");
        email.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference pref) {
	            Intent i = new Intent(Intent.ACTION_SEND);
	            i.setType("text/plain");
	            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
	            i.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor-site.example"});
	            startActivity(Intent.createChooser(i, getText(R.string.EmailChoose)));
		    	return false;
		    }});
        
        Preference whatsnew = findPreference("whatsnew");
        whatsnew.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference pref) {
		    	new ChangeLog().show(EditPreferences.this);
		    	return false;
		    }});
        
        // Zeroes SyncCompleted before Sync.syncNow, so the sync starts with no recorded completion
        // time, the same state deleteSyncData leaves.
        _fullSync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference pref) {
		    	// reset sync time
				SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(EditPreferences.this);
				SharedPreferences.Editor editor = spf.edit();
				editor.putLong("SyncCompleted", 0);
				editor.commit();
				Sync.syncNow(EditPreferences.this);
		    	return false;
		    }});
        
        // ShowStart can only be edited while ShowDue is checked; the listener below keeps the two
        // in step.
        _showStart.setEnabled(_showDue.isChecked());
        
        _showDue.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    		public boolean onPreferenceChange(Preference pref, Object newValue) {
				_showStart.setEnabled((Boolean)newValue);
    			return true;
    		}
        });
        
        _syncService.setOnPreferenceChangeListener(onSyncChange);
        _syncTime.setOnPreferenceChangeListener(onSyncTimeChange);
        // The summary shows the raw stored value until onSyncTimeChange replaces it.
        _syncTime.setSummary(_syncTime.getValue());

        // Captured after the XML loads, so it is the saved service before any change in this
        // session.
        _prevService = _syncService.getValue();
        
        // enable/disable the controls and set summaries
        enableSyncSettings(_syncService.getValue());
        
        Preference sreset = findPreference("SyncReset");
        sreset.setOnPreferenceClickListener(onPromptSyncReset);
        
        findPreference("LastSyncTime").setSummary(syncLabel);
        findPreference("LastSyncTime").setEnabled(false);
        
        firstPage.setEntries(pageTitles);
        
        // init the entry values
        int entries = pageTitles.length;
        CharSequence[] values = new CharSequence[entries];
        // Each entry value is its index minus one. So the home title stores "-1", FolderAll "0"
        // and Complete "7".
        for (int i = 0; i < entries; i++) {
        	values[i] = Integer.toString(i - 1);
        }
        firstPage.setEntryValues(values);
        
        // Sets a plain OK result up front; onSyncChange later replaces it with one carrying
        // SYNC_SERVICE.
        setResult(RESULT_OK);
    }

    /**
     * Finds val's index in R.array.SyncServices. Index 0 disables the user, password, resolve,
     * time and change fields. A value not in the array leaves pos at -1 and is treated like a real
     * service, so everything stays enabled. Index 1 gives the user field the email title and other
     * services the user-name title. The dialog title always copies the field title.
     */
    private void enableSyncSettings(String val) {
    	int pos = -1;
    	// enable/disable the controls and set summaries
    	String[] items = getResources().getStringArray(R.array.SyncServices);
    	int num = items.length;
    	for (int i = 0; i < num; i++) {
    		if (val.equals(items[i])) {
    			pos = i;
    			break;
    		}
    	}
   		_syncName.setEnabled(pos != 0);
   		_syncPass.setEnabled(pos != 0);
   		_syncResolve.setEnabled(pos != 0);
   		_syncTime.setEnabled(pos != 0);
   		_syncChange.setEnabled(pos != 0);
   		if (pos != 0) {
   			_syncService.setSummary(getText(R.string.ServiceDesc) + "\n" + val);
   			if (pos == 1) {
   				_syncName.setTitle(getString(R.string.tdemail));
   			} else {
   				_syncName.setTitle(getString(R.string.uname));
   			}
   		} else {
   			_syncService.setSummary(R.string.ServiceDesc);		 					   			
   			_syncName.setTitle(getString(R.string.uname));
   		}
   		_syncName.setDialogTitle(_syncName.getTitle());
	}

    /**
     * Only Yes calls deleteSyncData; No just closes the dialog.
     */
    private void promptSyncReset() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);	  
    	builder.setTitle(R.string.Warning);
    	builder.setMessage(R.string.SyncResetPrompt);
    	builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    			  public void onClick(DialogInterface dialog, int which) { 
    				  deleteSyncData();
    			  }
    	   });
    	builder.setNegativeButton(R.string.no, null);
      
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    /**
     * Clears the database sync data and zeroes SyncCompleted, then shows Never. This matches what
     * onCreate displays when no sync has finished.
     */
    private void deleteSyncData() {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = spf.edit();
		Database db = new Database(this);
		db.clearSyncData();
		db.close();
		editor.putLong("SyncCompleted", 0);
		editor.commit();	
		findPreference("LastSyncTime").setSummary(R.string.Never);
    }
}
