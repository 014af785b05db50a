/*
 * Runs the main screen of a task list app, which drills from a folder list into task lists,
 * project lists, context lists and a week of dates, and returns through Back or Home. Each open
 * view is described by a view code, a string parameter, an int parameter and a header, and the
 * view it replaces is pushed onto _viewStack as a ViewRecord. Row taps that open a list run on a
 * ViewThread, which changes this state under the activity lock; a Handler on the UI thread then
 * sets the header and flips between two ListViews, and updateView sets the buttons when the
 * animation ends. setView rebuilds an adapter from a ViewRecord, both on Back and when onCreate
 * restores what onSaveInstanceState wrote as numbered Bundle keys. Tasks and projects are edited
 * in child activities started for a result, and onActivityResult refreshes the list or applies
 * dates from a calendar picker.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

/**
 * @brief Due Today main application 
 *
 */
public class DueToday extends Activity
{
	/**
	 * One stacked view, in the form setView reads: a view code, a string tag ("Project", "lists",
	 * "Context", "completed", or null for a Database code in _paramInt) and the header text that
	 * was on screen.
	 */
	private class ViewRecord 
	{
		public int _view;
		public String _paramStr;
		public int _paramInt;
		public String _header;		
	}
	
	/**
	 * Runs the open step for a tapped row away from the UI thread, then tells the handler whether
	 * a new view was pushed, so the UI thread can animate or just hide the spinner.
	 */
	private class ViewThread extends Thread
	{
		private Handler handler;
		private int position;
		private long id;
				
		public ViewThread(Handler h, int p, long i)
		{
			handler = h;
			position = p;
			id = i;
		}
		
		public void run()
		{
			// The view state is changed under the activity's lock, so onSaveInstanceState never
			// reads it half changed.
			synchronized (DueToday.this)
			{
				// Stack depth before the open step; comparing it afterwards tells whether anything
				// was pushed.
				int levels = _viewStack.size();
				switch (_currentView)
				{
					case FOLDERVIEW:
						openFolder(position);
						break;
					case WEEKVIEW:
						openDate(position);
						break;
					case TASKVIEW:
						// A task-list row may be a task or a project: through the callback, a
						// project row pushes a project view, and a task row hides the spinner and
						// starts the task activity, so nothing is pushed and the handler gets 0.
						TaskAdapter adapter = (TaskAdapter)_currentAdapter;
						adapter.openItem(position, new TaskAdapter.OpenItem()
						{
							@Override
							public void openTask(int id)
							{
								_wait.setVisibility(View.GONE);
								DueToday.this.openTask(id);
							}
							@Override
							public void openProject(int id)
							{
								DueToday.this.openProject(id);
							}
						});
						break;
					case PROJECTVIEW:
						// Project rows are opened by their row id, which is the project id, not by
						// position as the other cases are.
						openProject((int)id);
						break;
					case CONTEXTVIEW:
						openContext(position);
				}
				// Sent in every case; 1 only when a new view was pushed, as openContext, openFolder and
				// openItem may open none.
				handler.sendEmptyMessage((_viewStack.size() > levels) ? 1 : 0);
			}
		}
	}
	/**
	 * Constants to identify menus
	 */
	private static final int MENU_SETTINGS = Menu.FIRST;
	/**
	 * Options menu ids. onPrepareOptionsMenu finds the sync item by its position in the menu, not
	 * by MENU_SYNC.
	 */
	private static final int MENU_TAGS = Menu.FIRST + 3;
	private static final int MENU_BACKUP = Menu.FIRST + 1;
	private static final int MENU_PURGE = Menu.FIRST + 2;
	private static final int MENU_REGISTER = Menu.FIRST + 4;
	private static final int MENU_SYNC = Menu.FIRST + 5;

	/**
	 * Menu id for edit
	 */
  private static final int MENU_EDIT = 100;
  /**
   * Context menu ids start at 100, apart from the options menu ids, and all are handled in
   * onContextItemSelected.
   */
  private static final int MENU_SUBTASK = MENU_EDIT + 1;
  private static final int MENU_STAR = MENU_EDIT + 2;
  private static final int MENU_START = MENU_EDIT + 3;
  private static final int MENU_DUE = MENU_EDIT + 4;
  private static final int MENU_CONTEXT = MENU_EDIT + 5;
  private static final int MENU_DELETE = MENU_EDIT + 6;
  
  /**
   * Views
   */
  private static final int FOLDERVIEW = 0;
  /**
   * View codes kept in _currentView and ViewRecord._view, and written to the Bundle, so their
   * values must not change between saving and restoring.
   */
  private static final int TASKVIEW = 1;
  private static final int PROJECTVIEW = 2;
  private static final int CONTEXTVIEW = 3;
  private static final int WEEKVIEW = 4;
  
  /**
   * @brief Parameters for creating views
   * 
   * Folders
   * Week
   * Projects
   * Tasks
   */
  private static final int ALL = 0;
  /**
   * Folder codes passed to createView. They come from the folder adapter's item ids, from the
   * mapped "home" preference or from the OPEN_VIEW extra, and differ from the Database codes that
   * are stored in _adapterInt.
   */
  private static final int INBOX = 1;
  private static final int TODAY = 2;
  private static final int WEEK = 3;
  private static final int NEXT = 4;
  private static final int FUTURE = 5;
  private static final int STARRED = 6;
  private static final int PROJECTS = 7;
  private static final int CONTEXTS = 8;
  private static final int COMPLETED = 9;

	/**
	 * Current view state
	 */
	private String _adapterStr = "";
	/**
	 * Together with _currentView and _header, these describe the visible list the same way a
	 * ViewRecord does, and they are copied into a record whenever a new view is pushed.
	 */
	private int _adapterInt = 0;
	/**
	 * Decides the type held by _currentAdapter: TaskAdapter for TASKVIEW and PROJECTVIEW,
	 * ContextAdapter for CONTEXTVIEW, WeekAdapter for WEEKVIEW and FolderAdapter otherwise. The
	 * casts throughout this class rely on that pairing.
	 */
	private int _currentView = FOLDERVIEW;
	/**
	 * Holds only the views below the current one. The current view is not on the stack, so the
	 * stack size is the number of Back presses left before the activity's own Back handling.
	 */
	private Stack<ViewRecord> _viewStack = new Stack<ViewRecord>();
	/**
	 * @brief Current adapter for displaying data
	 */
	private ViewAdapter _currentAdapter;
	
	/**
	 * @brief Array of tag fields to limit task selection
	 */
	private ArrayList<Integer> contextFilter = null;
	/**
	 * Filled only when onCreate restores a task view. setView applies them once and then sets both
	 * to null.
	 */
	private ArrayList<Integer> tagFilter = null;
	/**
	 * The filter mode last chosen in the tag dialog, written to the Bundle with every save.
	 */
	private int _filterMethod = TaskAdapter.ANY_OF;
	
	/**
	 * Settings
	 */
	public static final String PREF_SAVEBACK = "SaveWithBack";
	
	/**
	 * Request codes for child activities
	 */
	public static final int NEWTASK = 0;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. SETSTART and SETDUE
	 * are passed to TaskEdit's date helpers, which start the picker.
	 */
	public static final int EDITTASK = 1;
  public static final int NEWPROJECT = 2;
	public static final int EDITPROJECT = 3;
	public static final int BACKUPRESTORE = 4;
	public static final int SETTINGS = 5;
	public static final int SETSTART = 6;
	public static final int SETDUE = 7;

	/**
	 * @brief Intent value to control starting view
	 */
	public static final String OPEN_VIEW = "OpenView";
	/**
	 * OPEN_VIEW carries a folder code that is used as given, and SHOW_TODAY is a boolean that
	 * opens the overdue list.
	 */
	public static final String SHOW_TODAY = "ShowToday";
	
	/**
	 * Set by onCreateContextMenu for the pressed row. Both menu actions and the later SETSTART and
	 * SETDUE results read them, so they must still hold when the calendar picker returns.
	 */
	private long _contextId;
	private int _contextPosition;
	private String _header;
	/**
	 * Whichever of the two ListViews in the flipper is in front. The animation methods swap it, so
	 * it must not be cached elsewhere.
	 */
	private ListView _lvwFolders;
	private ProgressBar _wait;
	private ImageButton _sortBtn;
	
    /** Called when the activity is first created. */
	@Override 
    public void onCreate(Bundle savedInstanceState) 
    {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
       
    	/**
    	 * @brief Register the emulator as ad test device in the lite version
    	 */
    	if (isLite(this))
  			AdManager.setTestDevices(new String[] {"emulator",});
    	
    	
    	// Only calls isLite.
    	checkLicense(this);

    	SharedPreferences.Editor editor = prefs.edit();
      String versionName = "";

    	try
      {
        PackageInfo pinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        versionName = pinfo.versionName;
      }
      catch (Exception e) {}
      
    	// The change log is shown whenever the stored version name differs from the installed one,
    	// which includes the first run when nothing is stored. If the package lookup throws,
    	// versionName stays empty.
    	String version = prefs.getString("VERSION", "");
    	if (!version.equals(versionName))
    	{
    		editor.putString("VERSION", versionName);
    		editor.commit();
    		
    		ChangeLog cl = new ChangeLog();
    		cl.show(this);
    	}
           
    	_wait = (ProgressBar)findViewById(R.id.wait);
    	_sortBtn = (ImageButton)findViewById(R.id.btnSort);
    	// Starts as the folder list with the main header; it is replaced below by the restored
    	// view or by a requested starting view.
    	ViewRecord currentView = new ViewRecord();
    	currentView._view = FOLDERVIEW;
    	
      currentView._header = getString(R.string.MainHeader);
           
      _lvwFolders = (ListView)findViewById(R.id.lvwFolders);
      // Both lists in the flipper get context menus and click handling, because either one may be
      // in front.
      ListView lv = (ListView)findViewById(R.id.lvwFolders2);
      registerForContextMenu(_lvwFolders);
      registerForContextMenu(lv);
      
      /**
       * If returning - restore 
       */
      if (savedInstanceState != null)
      {
      	// Levels is the stack size at save time, and entries 0 to Levels exist, the last being the
      	// view that was current. For example, two stacked views give View0 to View2, so the loop
      	// runs three times and the pop leaves View2 as currentView.
      	int nLevels = savedInstanceState.getInt("Levels");
      	for (int i = 0; i < nLevels + 1; ++i)
      	{
      	  ViewRecord rec = new ViewRecord();
        	String name = String.format("View%d", i);
      		rec._view = savedInstanceState.getInt(name);
      		name = String.format("ParamInt%d", i);
      		rec._paramInt = savedInstanceState.getInt(name);
      		name = String.format("ParamStr%d", i);
      		rec._paramStr = savedInstanceState.getString(name);
      		name = String.format("Header%d", i);
      		rec._header = savedInstanceState.getString(name);
      	
      		_viewStack.push(rec);
      	}
      	currentView = _viewStack.pop(); 
      	// Filters are read back only for a task view, matching onSaveInstanceState, which writes
      	// them only then. tagFilter is made non-null even when the count is zero, so setView still
      	// passes it on.
      	if (currentView._view == TASKVIEW)
	    	{
	      	int count;
	      	count = savedInstanceState.getInt("TagCount");
	      	tagFilter = new ArrayList<Integer>();
	      	for (int i = 0; i < count; ++i)
	      	{
	      		String key = String.format("Tag%d", i);
	      		tagFilter.add(savedInstanceState.getInt(key));
	      	}
	      	count = savedInstanceState.getInt("ContextCount");
	      	contextFilter = new ArrayList<Integer>();
	      	for (int i = 0; i < count; ++i)
	      	{
	      		String key = String.format("Context%d", i);
	      		contextFilter.add(savedInstanceState.getInt(key));
	      	}
	      	_filterMethod = savedInstanceState.getInt("FilterMethod");
	    	}
      }
      else
      {   
      	/**
      	 * Start AlarmService
      	 */
      	Intent i = new Intent(this, AlarmService.class);
      	// The alarm service is started on a fresh start only, not when state is restored.
      	startService(i);
      	
      	/**
       * Check for a requested starting view
       */
      	Bundle bundle = this.getIntent().getExtras();
      	if ((bundle != null) && bundle.getBoolean(SHOW_TODAY))
      	{
      		// Sets the same state that openDate builds for row 0 (_paramInt OVERDUE, Overdue
      		// header), so setView rebuilds the overdue list.
      		currentView._view = TASKVIEW;
      		currentView._paramStr = null;
      		currentView._paramInt = Database.OVERDUE;
      		currentView._header = getString(R.string.Overdue);
      	}
      	else
      	{
      		// The "home" preference holds an index that the switch below maps to a folder code;
      		// for example "3" becomes NEXT and "4" becomes FUTURE. WEEK and STARRED cannot be
      		// chosen this way, and any other index keeps the folder list.
      		int open_view = Integer.parseInt(prefs.getString("home", "-1"));
      		if ((bundle != null) && bundle.containsKey(OPEN_VIEW))
        	{
        		// An OPEN_VIEW extra skips the mapping and is used directly as a folder code.
        		open_view = bundle.getInt(OPEN_VIEW);
        	}
      		else 
      		{
	        	switch (open_view)
	        	{
	        		case 0: open_view = ALL; break;
	        		case 1: open_view = INBOX; break;
	        		case 2: open_view = TODAY; break;
	        		case 3: open_view = NEXT; break;
	        		case 4: open_view = FUTURE; break;
	        		case 5: open_view = PROJECTS; break;
	        		case 6: open_view = CONTEXTS; break;
	        		case 7: open_view = COMPLETED; break;
	        		default: open_view = -1; break;
	        	}
      		}
        	if (open_view != -1)
        	{
        		// createView reads its database only in the default case. Its resulting state is
        		// copied into currentView so that setView rebuilds the same list.
        		createView(open_view, null);
        		currentView._view = _currentView;
        		currentView._paramStr = _adapterStr;
        		currentView._paramInt = _adapterInt;
        		currentView._header = _header;
        	}
      	}
      }
      // setView creates the adapter from the record, and only then can it be attached to the front
      // list.
      setView(currentView);
      _lvwFolders.setAdapter(_currentAdapter);
      _lvwFolders.setItemsCanFocus(false);
      // Runs once here with no animation, so the buttons suit the starting view before any
      // listener fires.
      updateView();
      
      _lvwFolders.setOnItemClickListener(onItemClicked);
      lv.setOnItemClickListener(onItemClicked);

      ImageButton btn = (ImageButton)findViewById(R.id.btnNew);
      btn.setOnClickListener(onNewClicked);
      btn = (ImageButton)findViewById(R.id.btnTags);
      btn.setOnClickListener(onTagsClicked);
      btn = (ImageButton)findViewById(R.id.btnEdit);
      btn.setOnClickListener(onEditClicked);
      btn = (ImageButton)findViewById(R.id.btnHome);
      btn.setOnClickListener(onHomeClicked);
      ImageView iv = (ImageView)findViewById(R.id.clearFilter);
      iv.setOnClickListener(onClearFilterClicked);
      
      /**
       * Sorting button opens the sort selection
       */
      _sortBtn.setOnClickListener(new View.OnClickListener()
      {
				public void onClick(View v)
				{
					displaySorting();
				}
      });
    }

	/**
	 * Moves forward to the view just set up: the list that was hidden becomes _lvwFolders, gets
	 * _currentAdapter, and the flipper slides it in. On these systems updateView then runs from
	 * onAnimComplete, once the incoming animation has ended.
	 */
	private void runNextViewAnimation()
	{
		/**
		 * Animate view flipper
		 */
		_wait.setVisibility(View.GONE);
		
		// Build.VERSION.SDK is the API level as a string; levels 3 and below take the plain path.
		if (Integer.parseInt(Build.VERSION.SDK) > 3)
		{
			MyViewFlipper vf = (MyViewFlipper)findViewById(R.id.vf);
			
			Animation animOut = AnimationUtils.loadAnimation(this, R.anim.nextview_out);
			Animation animIn = AnimationUtils.loadAnimation(this, R.anim.nextview_in);
			// Swaps to the other of the two lists, since the one on screen is about to slide out.
			if (_lvwFolders.getId() == R.id.lvwFolders)
				_lvwFolders = (ListView)findViewById(R.id.lvwFolders2);
			else
				_lvwFolders = (ListView)findViewById(R.id.lvwFolders);
			_lvwFolders.setAdapter(_currentAdapter);
			int nChild = _lvwFolders.getCount();
			for (int i = 0; i < nChild; ++i)
			{
				_lvwFolders.getChildAt(i);
			}
			
			animIn.setAnimationListener(onAnimComplete);
			vf.setOutAnimation(animOut);
			vf.setInAnimation(animIn);
			vf.showNext();
		}
		else
		{
			/**
			 * No animations for 1.5 
			 */
			_lvwFolders.setAdapter(_currentAdapter);
			updateView();
		}
	}
	
	/**
	 * Mirrors runNextViewAnimation with the backward animations and showPrevious, for Back and
	 * Home. It leaves the spinner as it is.
	 */
	private void runPrevViewAnimation()
	{
		if (Integer.parseInt(Build.VERSION.SDK) > 3)
		{
			/**
			 * Animate view flipper
			 */
			MyViewFlipper vf = (MyViewFlipper)findViewById(R.id.vf);
			
			Animation animOut = AnimationUtils.loadAnimation(this, R.anim.prevview_out);
			Animation animIn = AnimationUtils.loadAnimation(this, R.anim.prevview_in);
			if (_lvwFolders.getId() == R.id.lvwFolders)
				_lvwFolders = (ListView)findViewById(R.id.lvwFolders2);
			else
				_lvwFolders = (ListView)findViewById(R.id.lvwFolders);
			// The adapter must be on the incoming list before showPrevious, or the old list would
			// slide back in.
			_lvwFolders.setAdapter(_currentAdapter);
			int nChild = _lvwFolders.getCount();
			for (int i = 0; i < nChild; ++i)
			{
				_lvwFolders.getChildAt(i);
			}
			
			animIn.setAnimationListener(onAnimComplete);
			vf.setOutAnimation(animOut);
			vf.setInAnimation(animIn);
			vf.showPrevious();
		}
		else
		{
			/**
			 * No animations for 1.5 
			 */
			_lvwFolders.setAdapter(_currentAdapter);
			updateView();
		}
	}
	
	/**
	 * @brief Create a new task. 
	 * 
	 * Defaults are taken from the parent task if given, and from the current task list
	 * 
	 * @param parent This task's parent
	 * 
	 */
	private void newTask(int parent)
	{
  	// A parent of -1 means a top-level task with natural defaults; any other id is read from the
  	// database, and its project, context, dates, tags, today flag and star are passed on to the
  	// new task.
  	Intent i = new Intent(this, TaskEdit.class);

  	/**
  	 * Set parent defaults if available, else defaults are used to set natural values.
  	 */
  	Task pTask = null;
  	int project = -1;
  	int context = -1;
  	long start = 0;
  	long due = 0;
  	String tags = "";
  	boolean today = false;
  	boolean star = false;
  	
  	if (parent != -1)
  	{
  		Database db = new Database(this);
  		pTask = db.fetchTask(parent);
  		db.close();
  	}
  	
  	// If the parent cannot be fetched, the defaults from above are kept.
  	if (pTask != null)
  	{
  		project = pTask.getProject();
  		context = pTask.getContext();
  		if (pTask.getStart() != null)
  			start = pTask.getStart().getTime();
  		if (pTask.getDue() != null)
  			due = pTask.getDue().getTime();
  		tags = pTask.getTagStr();
  		today = pTask.getToday();
  		star = pTask.getStar();
  	}
  	
  	// An id of -1 tells the edit activity to create a task rather than load one.
  	i.putExtra("id", -1);
  	i.putExtra("project", project);
  	i.putExtra("context", context);
  	i.putExtra("start", start);
  	i.putExtra("due", due);
  	i.putExtra("tags", tags);
  	i.putExtra("today", today);
  	i.putExtra("parent", parent);
  	i.putExtra("star", star);
  	i.putExtra("checkit", false);
		
  	// The current task list adds its own defaults after the parent's and may override them.
  	if (_currentView == TASKVIEW)
  	{
  		TaskAdapter ta = (TaskAdapter)_currentAdapter;
  		ta.setDefaults(i);
  	}
  	startActivityForResult(i, NEWTASK);
	}
	
	/**
	 * Create a new project. If in a task list, set parent to the current project.
	 */
	private void newProject()
	{
		// Opens the project editor for a new project. In a task view the project whose id is in
		// _adapterInt becomes the parent, lending its context, due date and tags; onNewClicked
		// reaches this only in project task lists (BYPROJECT), where _adapterInt is a project id.
		Intent i = new Intent(this, ProjectEdit.class);

  	/**
  	 * Check for parent context or project
  	 */
    int parent = -1;
  	int context = -1;
  	long due = 0;
  	String tags = "";
  	if (_currentView == TASKVIEW)
  	{
  		Database db = new Database(this);
  		Project project = db.fetchProject(_adapterInt);
  		parent = project.getId();
  		context = project.getContext();
  		if (project.getDue() != null)
  			due = project.getDue().getTime();
  		tags = project.getTagStr();
  		db.close();
  	}
  	
  	i.putExtra("id", -1);
  	i.putExtra("parent", parent);
  	i.putExtra("context", context);
  	i.putExtra("due", due);
  	i.putExtra("tags", tags);
  	i.putExtra("checkit", false);
  	startActivityForResult(i, NEWPROJECT);
	}
	
	/**
	 * Sets _currentView, _adapterStr, _adapterInt, _currentAdapter and _header for a folder code
	 * but does not push the old view; callers must push first.
	 */
	private void createView(int nFolder, Database db)
	{
		switch (nFolder)
		{
		case ALL:
			/**
			 * all tasks
			 */
			_currentView = TASKVIEW;
			_adapterStr = null;
			_adapterInt = Database.ALL;
			_currentAdapter = new TaskAdapter(this, TaskAdapter.BYALL, -1);
			_header = getString(R.string.FolderAll);
			break;
		case INBOX:
			/**
			 * inbox
			 */
			_currentView = TASKVIEW;
			_adapterStr = null;
			_adapterInt = Database.INBOX;
			_currentAdapter = new TaskAdapter(this, TaskAdapter.BYINBOX, -1);
			_header = getString(R.string.FolderInbox);
			break;
		case TODAY:
			/**
			 * today
			 */
			_currentView = TASKVIEW;
			_adapterStr = null;
			_adapterInt = Database.TODAY;
			_currentAdapter = new TaskAdapter(this, TaskAdapter.BYTODAY, -1);
			_header = getString(R.string.FolderToday);
			break;
		case WEEK:
			_currentView = WEEKVIEW;
			_adapterStr = null;
			// The week list has no parameter, so 0 is stored.
			_adapterInt = 0;
			_currentAdapter = new WeekAdapter(this);
			_header = getString(R.string.FolderWeek);
			break;
		case NEXT:
			/** @brief
			 * Next tasks
			 */
			_currentView = TASKVIEW;
			_adapterStr = null;
			_adapterInt = Database.NEXT;
			_currentAdapter = new TaskAdapter(this, TaskAdapter.BYNEXT, -1);
			_header = getString(R.string.FolderNext);
			break;
		case FUTURE:
			/** @brief
			 * FutureTasks
			 */
			_currentView = TASKVIEW;
			_adapterStr = null;
			_adapterInt = Database.FUTURE;
			_currentAdapter = new TaskAdapter(this, TaskAdapter.BYFUTURE, -1);
			_header = getString(R.string.FolderFuture);
			break;
		case STARRED:
			/** @brief
			 * Starred tasks
			 */
			_currentView = TASKVIEW;
			_adapterStr = null;
			_adapterInt = Database.STARRED;
			_currentAdapter = new TaskAdapter(this, TaskAdapter.BYSTARRED, -1);
			_header = getString(R.string.FolderStarred);
			break;
		case PROJECTS:
			_currentView = PROJECTVIEW;
			_adapterStr = null;
			// -1 marks the top-level project list; updateView and onNewClicked test for it.
			_adapterInt = -1;
			_currentAdapter = new TaskAdapter(this, TaskAdapter.BYPROJECT, -1);
			_header = getString(R.string.FolderProjects);
			break;
    case CONTEXTS:
    	_currentView = CONTEXTVIEW;
      _adapterStr = null;
      _adapterInt = -1;
      _currentAdapter = new ContextAdapter(this, false);
      _header = getString(R.string.FolderContexts);

      break;
    case COMPLETED:
      /**
       * completed tasks
       */
      _currentView = TASKVIEW;
      // The "completed" tag is what lets setView rebuild BYCOMPLETED, since _adapterInt is not
      // used for this list.
      _adapterStr = "completed";
      _adapterInt = -1;
      _currentAdapter = new TaskAdapter(this, TaskAdapter.BYCOMPLETED, -1);
      _header = getString(R.string.Complete);
      break;
    default:		
    	/**
    	 * project task view
    	 */
    	Project p = db.fetchProject((int)_currentAdapter.getItemId(nFolder));
      if (p != null)
      {
      	_currentView = TASKVIEW;
      	// "lists" keeps the project id in _adapterInt, and setView rebuilds it as BYPROJECT, as it
      	// does for "Project".
      	_adapterStr = "lists";
      	_adapterInt = p.getId();
    		_currentAdapter = new TaskAdapter(this, TaskAdapter.BYPROJECT, p.getId());
    		_header = p.getName();
      }
    	break;
		}
  }  

	private void openFolder(int nPos)
	{
		Database db = null;
  	
  	// The folder adapter's item id is the folder code; rows with id -1 open nothing and push
  	// nothing.
  	int nFolder = (int)_currentAdapter.getItemId(nPos);
  	if (nFolder != -1)
  	{
  		ViewRecord record = new ViewRecord();
    	db = new Database(this);    
    	
    	record._view = _currentView;
    	record._paramStr = _adapterStr;
    	record._paramInt = _adapterInt;
    	// The header is read from the screen, not from _header, so the pushed record keeps exactly
    	// what the user saw.
    	record._header = ((TextView)findViewById(R.id.header)).getText().toString();
    	_viewStack.push(record);
    	
    	// The database is opened here because createView's default case needs it to fetch a
    	// project.
    	createView(nFolder, db);
    	db.close();
  	}
  }
	
	/**
	 * @brief Open week date.
	 * 
	 * @param nPos Position in week list
	 */
	private void openDate(int nPos)
	{
		// Row 0 of the week list opens overdue tasks; row n opens the day at today's DateTime
		// value plus n - 1. For example, row 1 uses today's value and row 3 adds 2.0 to it.
		WeekAdapter adapter = (WeekAdapter)_currentAdapter;
		ViewRecord record = new ViewRecord();
	  DateTime dt = new DateTime(DateTime.Today().getValue() + nPos - 1.0);
	  
		record._view = _currentView;
  	record._paramStr = _adapterStr;
  	record._paramInt = _adapterInt;
  	record._header = ((TextView)findViewById(R.id.header)).getText().toString();
  	_viewStack.push(record);
	  
	  if (nPos == 0)
	  {
	  	_currentView = TASKVIEW;
			_adapterStr = null;
			_adapterInt = Database.OVERDUE;
			_currentAdapter = new TaskAdapter(this, TaskAdapter.BYOVERDUE, -1);
			_header = getString(R.string.Overdue);
	  }
	  else
	  {
	  	_currentView = TASKVIEW;
			_adapterStr = null;
			// The date value is stored as an int in _adapterInt, and setView's default case
			// rebuilds a BYDATE list from it.
			_adapterInt = (int)dt.getValue();
			_currentAdapter = new TaskAdapter(this, TaskAdapter.BYDATE, _adapterInt);
			// The header comes from the week adapter's item text for that row.
			_header = (String)adapter.getItem(nPos);
	  }
	}
	
	/**
	 * Open a task in the summary or edit activity
	 * 
	 * @param nId
	 */
	private void openTask(int nId)
	{
		// The TaskSummary preference, true by default, chooses between the summary and the edit
		// activity. Both use EDITTASK, so the list refreshes when they return.
		Database db = new Database(this);
  	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
  	Intent i;
  	Task task = db.fetchTask(nId);

  	if (prefs.getBoolean("TaskSummary", true))
  	{
    	i = new Intent(this, TaskSummary.class);
  	}
  	else
  	{
    	i = new Intent(this, TaskEdit.class);
    	i.putExtra("checkit", false);
  	}
	  	
  	// fetchTask's result is used as it is, so nId must name an existing task.
  	i.putExtra("id", task.getId());
  	startActivityForResult(i, EDITTASK);
  	db.close();
	}
	
	/**
	 * Pushes the current view and switches to the tasks of project nId, tagged "Project" so
	 * setView can rebuild it.
	 */
	private void openProject(int nId)
	{
		Database db = new Database(this);
		Project project = db.fetchProject(nId);
		ViewRecord record;
		TextView header;
		

		record = new ViewRecord();
		header = (TextView)findViewById(R.id.header); 
	  		
    record._header = header.getText().toString();
    record._paramInt = _adapterInt;
    record._paramStr = _adapterStr;
    record._view = _currentView;
    
    _header = project.getName();
		_currentView = TASKVIEW;
		_adapterStr = "Project";
		_adapterInt = project.getId();
		_currentAdapter = new TaskAdapter(this, TaskAdapter.BYPROJECT, project.getId());
		db.close();
		
		// The record is pushed after the new state is set, and ViewThread's depth test sees it
		// either way.
		_viewStack.push(record);
	}
	
	private void openContext(int position)
	{
		// The New button is disabled while the context list is in edit mode (see onEditClicked),
		// so taps then open nothing.
		if (((ImageButton)findViewById(R.id.btnNew)).isEnabled())
		{
			// This Context is the app's own context type (with getName and getId), not
			// android.content.Context, which this class always writes in full.
			Context context = (Context)_currentAdapter.getItem(position);
			ViewRecord record;
			TextView header;
			
	
			record = new ViewRecord();
			header = (TextView)findViewById(R.id.header); 
		  		
	    record._header = header.getText().toString();
	    record._paramInt = _adapterInt;
	    record._paramStr = _adapterStr;
	    record._view = _currentView;
	    
	    _header = context.getName();
			_currentView = TASKVIEW;
			_adapterStr = "Context";
			_adapterInt = context.getId();
			_currentAdapter = new TaskAdapter(this, TaskAdapter.BYCONTEXT, _adapterInt);
			
			_viewStack.push(record);
		}
	}
	
	/**
	 * Rebuilds _currentAdapter from a record and copies its parameters and header into the current
	 * state. It neither pushes nor pops; callers handle the stack.
	 */
	private void setView(ViewRecord args)
	{
		/** 
		 * Hide filter LinearLayout
		 */
		LinearLayout ll = (LinearLayout)findViewById(R.id.filter);
		ll.setVisibility(View.GONE);
		
		_currentView = args._view;
		switch (_currentView)
		{
			case TASKVIEW:
				// A null or empty tag means _paramInt holds a Database code or a date.
				if ((args._paramStr == null) || (args._paramStr.length() == 0))
				{
					// These _paramInt codes must stay in step with the values createView and
					// openDate store in _adapterInt. For example, Database.ALL is set by ALL and
					// rebuilds TaskAdapter.BYALL, and Database.OVERDUE gives the overdue list. Any
					// other code is the date of a day that openDate opened.
					switch (args._paramInt)
					{
						case Database.ALL:
							_currentAdapter = new TaskAdapter(this, TaskAdapter.BYALL, -1);
							break;
						case Database.INBOX:
							_currentAdapter = new TaskAdapter(this, TaskAdapter.BYINBOX, -1);
							break;
						case Database.TODAY:
							_currentAdapter = new TaskAdapter(this, TaskAdapter.BYTODAY, -1);
							break;
						case Database.NEXT:
							_currentAdapter = new TaskAdapter(this, TaskAdapter.BYNEXT, -1);
							break;
						case Database.FUTURE:
							_currentAdapter = new TaskAdapter(this, TaskAdapter.BYFUTURE, -1);
							break;
						case Database.STARRED:
							_currentAdapter = new TaskAdapter(this, TaskAdapter.BYSTARRED, -1);
							break;
            default:
              _currentAdapter = new TaskAdapter(this, TaskAdapter.BYDATE, args._paramInt);
              break;
						case Database.OVERDUE:
							_currentAdapter = new TaskAdapter(this, TaskAdapter.BYOVERDUE, -1);
							break;
					}
				}
				else if (args._paramStr.compareTo("Project") == 0)
				{
					_currentAdapter = new TaskAdapter(this, TaskAdapter.BYPROJECT, args._paramInt);
				}
				else if (args._paramStr.compareTo("lists") == 0)
				{
					_currentAdapter = new TaskAdapter(this, TaskAdapter.BYPROJECT, args._paramInt);
				}
        else if (args._paramStr.compareTo("completed") == 0)
        {
          _currentAdapter = new TaskAdapter(this, TaskAdapter.BYCOMPLETED, -1);
        }
				else if (args._paramStr.compareTo("Context") == 0)
				{
					_currentAdapter = new TaskAdapter(this, TaskAdapter.BYCONTEXT, args._paramInt);
				}
				// Non-null only just after onCreate restored a task view. The filter panel is
				// shown only if either list has entries, and its icons follow what the adapter
				// accepted.
				if (tagFilter != null)
				{
					((TaskAdapter)_currentAdapter).setFilter(tagFilter, contextFilter, _filterMethod);
					if (((tagFilter != null) && (tagFilter.size() > 0)) || ((contextFilter != null) && (contextFilter.size() > 0)))
					{
						((ImageView)findViewById(R.id.tag_icon)).setVisibility((((TaskAdapter)_currentAdapter).getTagFilter() == null) ? View.GONE : View.VISIBLE);
						((ImageView)findViewById(R.id.context_icon)).setVisibility((((TaskAdapter)_currentAdapter).getContextFilter() == null) ? View.GONE : View.VISIBLE);
						ll = (LinearLayout)findViewById(R.id.filter);
						ll.setVisibility(View.VISIBLE);
					}
					contextFilter = null;
					tagFilter = null;
				}
				break;
			case PROJECTVIEW:
				// The project view is always rebuilt as the top-level project list, while
				// _adapterInt still takes the record's value below.
				_currentAdapter = new TaskAdapter(this, TaskAdapter.BYPROJECT, -1);
				break;
      case CONTEXTVIEW:
        _currentAdapter = new ContextAdapter(this, false);
        break;
			default:
				// FOLDERVIEW and any unknown code fall back to the folder list.
				_currentAdapter = new FolderAdapter(this);
				break;
			case WEEKVIEW:
				_currentAdapter = new WeekAdapter(this);
				break;
		}
		_adapterStr = args._paramStr;
		_adapterInt = args._paramInt;
		TextView header = (TextView)findViewById(R.id.header); 
  	header.setText(args._header);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean retval = true;
		
		// A repeat count of 0 means a held Back key unwinds one level, not several.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			// Ignored while a view is still opening on its thread.
			if (_wait.getVisibility() == View.VISIBLE)
				return true;
			if (!_viewStack.isEmpty())
			{
				// Popping and then setView restores the earlier list, and the backward animation
				// brings it in.
				ViewRecord record = _viewStack.pop();
			
				setView(record);
				runPrevViewAnimation();
			
				/**
				 * Hide filter LinearLayout
				 */
				findViewById(R.id.filter).setVisibility(View.GONE);
			}
			else
			{
				// With an empty stack, Back is left to the activity's default handling.
				retval = super.onKeyDown(keyCode, event);
			}
			
		}
		else
		{
			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}

	/**
	 * @brief Update action button states
	 */
	private void updateView()
	{
		// Sets the action buttons, the sort button and the filter panel to suit _currentView and
		// _currentAdapter. It runs after each view change.
		ImageButton btnNew = (ImageButton)findViewById(R.id.btnNew);
		ImageButton btnTags = (ImageButton)findViewById(R.id.btnTags);
		ImageButton btnEdit = (ImageButton)findViewById(R.id.btnEdit);
		boolean showTags;
		boolean showNew;
		boolean showEdit;
		
		showTags = ((_currentView == TASKVIEW) || (_currentView == PROJECTVIEW));
		showEdit = !((_currentView == FOLDERVIEW) || (_currentView == WEEKVIEW));
		// New is hidden in the week view and in the completed list (BYCOMPLETED). Tags
		// are shown only for task and project lists. Edit is hidden for the folder and week views.
		showNew = !((_currentView == WEEKVIEW) || ((_currentView == TASKVIEW) && (((TaskAdapter)_currentAdapter).getMethod() == TaskAdapter.BYCOMPLETED)));
		btnNew.setVisibility(showNew ? View.VISIBLE : View.INVISIBLE);
		btnTags.setVisibility(showTags ? View.VISIBLE : View.INVISIBLE);
		btnEdit.setVisibility(showEdit ? View.VISIBLE : View.INVISIBLE);
		
		// A newly built adapter is not in edit mode, so a New button left disabled by edit mode is
		// turned back on.
		if (!btnNew.isEnabled())
		{
			btnNew.setEnabled(true);
			btnNew.setImageResource(R.drawable.new_item);
		}
		
		// In task lists, sorting is hidden only in the Next and Future folder lists (_adapterStr
		// null, _adapterInt NEXT or FUTURE, as createView sets them). In the project view it is
		// shown only when _adapterInt is not -1.
		if (_currentView == TASKVIEW)
			_sortBtn.setVisibility(((_adapterStr != null) || ((_adapterInt != Database.FUTURE) && (_adapterInt != Database.NEXT))) ? View.VISIBLE : View.INVISIBLE);
		else
			_sortBtn.setVisibility(((_currentView == PROJECTVIEW) && (_adapterInt != -1)) ? View.VISIBLE : View.INVISIBLE);
		
		// The filter panel follows the adapter's filters, so a view reached through Back shows it
		// only if its adapter has one.
		if (_currentView == TASKVIEW)
		{
			if ((((TaskAdapter)_currentAdapter).getTagFilter() != null) || (((TaskAdapter)_currentAdapter).getContextFilter() != null))
			{
				/**
				 * Show filter LinearLayout
				 */
				LinearLayout ll = (LinearLayout)findViewById(R.id.filter);
				ll.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			LinearLayout ll = (LinearLayout)findViewById(R.id.filter);
			ll.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled child changes nothing, so nothing is refreshed.
		if (resultCode == RESULT_CANCELED)
		{
			if (requestCode == 11235)
				finish();
			return;
		}
		// Creating or editing tasks and projects can change any row, so the whole adapter is
		// reloaded.
		if ((requestCode == NEWTASK) || (requestCode == EDITTASK) || (requestCode == NEWPROJECT) || (requestCode == EDITPROJECT))
		{
			/**
			 * Not so efficient - always refresh the entire list. 
			 */
			_currentAdapter.refresh();
		}
		else if (requestCode == BACKUPRESTORE)
		{
			// After a restore, the folder list is rebuilt rather than refreshed.
			if (_currentView == FOLDERVIEW)
			{
				_currentAdapter = new FolderAdapter(this);
				_lvwFolders.setAdapter(_currentAdapter);
			}
			else
			{
				_currentAdapter.refresh();
			}
		}
		else if (requestCode == SETTINGS)
		{
			if (_currentView == TASKVIEW)
				_currentAdapter.refresh();
			/**
			 * Offer to sync when a sync service is set up
			 */
			if ((data != null) && Sync.isSetup(this) && (data.getStringExtra("SyncService").length() > 0))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.syncNow);
				builder.setNegativeButton(R.string.no, null);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Sync.syncNow(DueToday.this);
					}});
				AlertDialog dlg = builder.create();
				dlg.show();
			}
			/**
			 * Rebuild the folder list
			 */
			if (_currentView == FOLDERVIEW)
			{
				_currentAdapter = new FolderAdapter(this);
				_lvwFolders.setAdapter(_currentAdapter);
			}
		}
		else if (requestCode == SETSTART)
		{
			/**
			 * Get the date returned from CalendarView. 0 clears the dates 
			 */
			long result = data.getExtras().getLong(CalendarPicker.DATE_RESULT);
			
			Database db = new Database(this);
			Task task = db.fetchTask((int)_contextId);
			
			if (result == 0)
			{
				task.setStart(null);
				task.setDue(null);
			}
			else 
			{
				task.setStart(new Date(result));
				task.setToday(false);
				if (((task.getDue() != null) && (task.getDue().getTime() < result)) || 
						(task.getDue() == null))
					task.setDue(new Date(result));
			}
			db.saveTask(task);
			db.close();
			_currentAdapter.refresh();
		}
		else if (requestCode == SETDUE)
		{
			/**
			 * Get the date returned from CalendarView. 0 clears the dates 
			 */
			long result = data.getExtras().getLong(CalendarPicker.DATE_RESULT);
			
			Database db = new Database(this);
			Task task = db.fetchTask((int)_contextId);
			
			if (result == 0)
			{
				task.setStart(null);
				task.setDue(null);
			}
			else 
			{
				
				if ((task.getStart() != null) && (task.getStart().getTime() > result))
				{
					Toast.makeText(this, R.string.DueError, Toast.LENGTH_LONG).show();
				}
				else
				{
					task.setDue(new Date(result));
					task.setToday(false);
				}
			}
			db.saveTask(task);
			db.close();
			_currentAdapter.refresh();
		}
	}

	/**
	 * Asks for a context name in a dialog. A non-empty name is saved as a new context and the list
	 * refreshed; an empty one only shows a prompt.
	 */
	private void newContext()
	{
    AlertDialog.Builder bld = new AlertDialog.Builder(this);
		final EditText text = new EditText(this);
		
		text.setHint(R.string.ContextName);
		bld.setTitle(R.string.EditContext);
    bld.setView(text);
    
    bld.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener()
    {
			public void onClick(DialogInterface dlg, int button)
			{
				if (text.getText().length() > 0)
				{
					Database db = new Database(DueToday.this);
					Context c = new Context();
					
					c.setName(text.getText().toString());
					db.saveContext(c);
					db.close();
					_currentAdapter.refresh();
				}
				else
				{
		    	Toast toast = Toast.makeText(DueToday.this, R.string.ContextPrompt, 2000);
		    	toast.show();
				}
			}});
    bld.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
    {
			public void onClick(DialogInterface dlg, int button)
			{
				dlg.dismiss();
			}});

		AlertDialog dlg = bld.create();
		dlg.show();
	}
	
	/**
	 * The two-row list for the New dialog: row 0 is Task and row 1 is Project. displayNewMenu maps
	 * the clicked row in the same way.
	 */
	private class NewAdapter extends BaseAdapter
	{
		Activity _context;
		
		NewAdapter(Activity context)
		{
			_context = context;
		}
		
		@Override
		public int getCount() 
		{
			return 2;
		}

		@Override
		public Object getItem(int position) 
		{
			return position;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Rows are inflated only when no recycled view is given; both rows share one layout,
			// and only the text and icon differ.
			if (convertView == null)
	    	convertView = _context.getLayoutInflater().inflate(R.layout.new_menu, null);
	    TextView subject = (TextView)convertView.findViewById(R.id.name);
	    ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
	    
	    if (position == 0)
	    {
	    	subject.setText(R.string.Task);
	    	icon.setImageResource(R.drawable.task);
	    }
	    else
	    {
	    	subject.setText(R.string.Project);
	    	icon.setImageResource(R.drawable.projects);
	    }
			return convertView;
		}
	}
	
	/**
	 * Shown in project task lists, where New may create either a subtask-free task or a child
	 * project.
	 */
	private void displayNewMenu()
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		
		bld.setTitle(R.string.New);
    bld.setAdapter(new NewAdapter(this), new DialogInterface.OnClickListener()
    {
			public void onClick(DialogInterface dlg, int button)
			{
				if (button == 0)
					newTask(-1);
				else
					newProject();
			}
    });

		AlertDialog dlg = bld.create();
		dlg.show();
	}
	
	/**
	 * Synchronized on the activity, the same lock ViewThread takes, so the stack and current view
	 * are saved consistently. Stack entries go under indexes 0 to size - 1 and the current view
	 * under index size, the layout onCreate reads back.
	 */
	@Override
	protected synchronized void onSaveInstanceState(Bundle outState) 
	{
		outState.putInt("Levels", _viewStack.size());
		
		for (int i = 0, size = _viewStack.size(); i < size; ++i)
		{
	  	ViewRecord rec = _viewStack.get(i);
	  	
	  	String name = String.format("View%d", i);
    	outState.putInt(name, rec._view);
    	name = String.format("ParamInt%d", i);
    	outState.putInt(name, rec._paramInt);
    	name = String.format("ParamStr%d", i);
    	outState.putString(name, rec._paramStr);
    	name = String.format("Header%d", i);
    	outState.putString(name, rec._header);
		}
    	
    String name = String.format("View%d", _viewStack.size());
  	outState.putInt(name, _currentView);
  	name = String.format("ParamInt%d", _viewStack.size());
  	outState.putInt(name, _adapterInt);
  	name = String.format("ParamStr%d", _viewStack.size());
  	outState.putString(name, _adapterStr);
  	name = String.format("Header%d", _viewStack.size());
  	// The header is read from the screen, as openFolder does for pushed records.
  	outState.putString(name, ((TextView)findViewById(R.id.header)).getText().toString());
    outState.putInt("FilterMethod", _filterMethod);
  	/**
  	 * Save tag and context filter
  	 */
  	if (_currentView == TASKVIEW)
  	{
  		TaskAdapter adapter = (TaskAdapter)_currentAdapter;
  		ArrayList<Integer> contexts = adapter.getContextFilter();
  		ArrayList<Integer> tags = adapter.getTagFilter();
  		
  		outState.putInt("TagCount", (tags != null) ? tags.size() : 0);
    	outState.putInt("ContextCount", (contexts != null) ? contexts.size() : 0);
  		if (tags != null)
  		{
    		for (int i = 0, size = tags.size(); i < size; ++i)
    		{
    			String key = String.format("Tag%d", i);
    			outState.putInt(key, tags.get(i));
    		}
  		}
    	if (contexts != null)
    	{
    		for (int i = 0, size = contexts.size(); i < size; ++i)
    		{
    			String key = String.format("Context%d", i);
    			outState.putInt(key, contexts.get(i));
    		}
    	}
  	}
  	super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Items appear in the order added, so sync is always at index 1 whether or not the
		// register item is present.
		menu.add(0, MENU_TAGS, 0, R.string.ManageTags).setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, MENU_SYNC, 0, R.string.Sync).setIcon(android.R.drawable.ic_menu_rotate);
  	if (!isLite(this))
  	{
  		menu.add(0, MENU_REGISTER, 0, R.string.register);
  	}
    menu.add(0, MENU_BACKUP, 0, R.string.BackupRestore).setIcon(android.R.drawable.ic_menu_manage);
		menu.add(0, MENU_PURGE, 0, R.string.PurgeCompleted).setIcon(android.R.drawable.ic_menu_delete);
   	menu.add(0, MENU_SETTINGS, 0, R.string.Settings).setIcon(android.R.drawable.ic_menu_preferences);
   	
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem sync = menu.getItem(1);
		// The sync item is hidden each time the menu opens until sync is set up.
		sync.setVisible(Sync.isSetup(this));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
  	switch (item.getItemId()) 
    {
  		case MENU_REGISTER:
  		{
    		Intent i = new Intent(this, Register.class);
    		startActivity(i);
  			break;
  		}
    	case MENU_SETTINGS:
    	{
    		Intent i = new Intent(this, EditPreferences.class);
    		startActivityForResult(i, SETTINGS);
    		break;
    	}
    	case MENU_TAGS:
    	{
    		Intent i = new Intent(this, ManageTags.class);
    		startActivity(i);
    		break;
    	}
    	case MENU_BACKUP:
    	{
    		Intent i = new Intent(this, BackupRestore.class);
    		startActivityForResult(i, BACKUPRESTORE);
    		break;
    	}
    	case MENU_PURGE:
    	{
    		purgeDeleted();
    		break;
    	}
    	case MENU_SYNC:
    	{
    		Sync.syncNow(this);
    		break;
    	}
    }
    // Returns false whichever item was chosen.
    return false;
  }
	
	private void displaySorting()
	{
		// Sort order is kept per list kind under "Sort_<n>", where n is the adapter's sort view;
		// for example, sort view 3 uses "Sort_3". The stored choice is preselected, and picking
		// another saves it, reloads the list and closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final int sortView = ((TaskAdapter)_currentAdapter).getSortView();
		final int method = prefs.getInt("Sort_" + Integer.toString(sortView), 0);
		
		builder.setTitle(R.string.sorting);
		builder.setSingleChoiceItems(R.array.sortArray, method, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				SharedPreferences.Editor edit = prefs.edit(); 
				edit.putInt("Sort_" + Integer.toString(sortView), which);
				edit.commit();
				_currentAdapter.refresh();
				dialog.dismiss();				
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		
		builder.create().show();
	}
	
	/**
	 * @brief Check if speech recognition is available
	 * 
	 * @param context Context of the calling activity
	 * @return True if speech recognition is available
	 */
	static public boolean speechAvailable(android.content.Context context) 
	{
		// True when at least one installed activity answers the speech recognition intent.
		boolean retval = false;
	    final PackageManager pm = context.getPackageManager();
	    final Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
	    final List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
	    
	    if (activities.size() > 0) 
	    	retval = true;
	    return retval;
	}
	
	/**
	 * @brief Delete all completed tasks after confirmation
	 */
	private void purgeDeleted()
	{
    // Asks first; on Yes a DeleteThread removes completed tasks while a progress dialog is shown,
    // and its handler closes the dialog.
    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
    dlg.setTitle(R.string.Warning);
    dlg.setIcon(android.R.drawable.ic_dialog_alert);
  	dlg.setMessage(R.string.ConfirmPurge);
  	
  	dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
        final ProgressDialog pDlg = ProgressDialog.show(DueToday.this, "", DueToday.this.getText(R.string.PleaseWait), true);

        // The Handler is created in a dialog callback on the UI thread, so handleMessage runs
        // there and may touch the views.
        DeleteThread thread = new DeleteThread(DueToday.this, new Handler()
        {
    			public void handleMessage(Message msg)
    			{
    				/**
    				 * If in view that is being deleted - refresh the view. Otherwise, don't bother.
    				 */
    				if (_currentView == TASKVIEW)
    				  _currentAdapter.refresh();
    				pDlg.dismiss();
    			}
        });
        
        thread.start();
		}});
	
  	/**
  	 * Do nothing on cancel
  	 */
  	dlg.setNegativeButton(R.string.no, null);
		AlertDialog alert = dlg.create();
		alert.show();
	}
	
	/**
	 * Deletes every completed task not yet marked deleted, one by one through deleteTask with
	 * false, then sends one empty message so the UI can finish.
	 */
	private class DeleteThread extends Thread
  {
    private android.content.Context _context;
    private Handler _handler;
    
    public DeleteThread(android.content.Context cxt, Handler handler)
    {
    	_context = cxt;
    	_handler = handler;
    }
    
    public void run()
    {
      Database db = new Database(_context);
      
      /**
       * Select all completed tasks that are not deleted yet
       */
      String where = "(`complete`=1) AND " +
          		"(`deleted`=0)";
      ArrayList<Task> tasks = db.fetchTasks(where);
      for (int i = 0, size = tasks.size(); i < size; ++i)
      {
        Task task = tasks.get(i);
        db.deleteTask(task.getId(), false);
      }
    
      db.close();
      _handler.sendEmptyMessage(0);
    }
  }
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// The listeners are cleared while paused and set again in onResume, so their callbacks
		// touch the views only while the activity is in front.
		Sync.setListener(null);
    RepeatSetup.setListener(null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// When a sync ends, the folder list is rebuilt and task or context lists reloaded; project
		// and week lists are left as they are.
		Sync.setListener(new Sync.OnComplete()
		{
			public void onComplete() 
			{
				if (_currentView == FOLDERVIEW)
				{
					_currentAdapter = new FolderAdapter(DueToday.this);
					_lvwFolders.setAdapter(_currentAdapter);
				}
				else if ((_currentView == TASKVIEW) || (_currentView == CONTEXTVIEW))
				{
					_currentAdapter.refresh();
				}
			}});

    // A date change from RepeatSetup reloads whatever list is showing.
    RepeatSetup.setListener(new RepeatSetup.OnDateChange()
    {
			public void onDateChange() 
			{
				_currentAdapter.refresh();
			}});
	}

	static final private boolean CHECK_LICENSE = false;

	/**
	 * @brief License check
	 * 
	 * @param context
	 */
	static public void checkLicense(Activity context)
	{
		isLite(context);
	}
	
	/**
	 * Checks the package name without regard to case. Any package containing "lite", such as
	 * com.meldeno.DueTodayLite, counts as the lite build.
	 */
	static public boolean isLite(android.content.Context cxt)
  {
    String pkg = cxt.getPackageName().toLowerCase();
    return pkg.contains("lite");
  }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
    // A task is fetched only for a task row in a task or project list. The star, start, due and
    // context actions use it and are offered only for such rows.
    Task task = null;
    Database db = new Database(this);
    
    if ((_currentView == TASKVIEW) || (_currentView == PROJECTVIEW))
    {
      TaskAdapter adapter = (TaskAdapter)_currentAdapter;
      
      if (adapter.getItemType(_contextPosition) == TaskAdapter.TYPE_TASK)
        task = db.fetchTask((int)_contextId);
    }
  	switch (item.getItemId())
  	{
	  	case MENU_SUBTASK:
	    	newTask((int)_contextId);
	    	break;
	  	case MENU_STAR:
	  	{
	  	  task.setStar(!task.getStar());
	  	  db.saveTask(task);
	      _currentAdapter.refresh();
	  		break;
	  	}
      case MENU_DELETE:
      {
        // In a task list a row may be a project or a task, so the row type chooses which delete is
        // called.
        if (_currentView == TASKVIEW)
        {
          if (((TaskAdapter)_currentAdapter).getItemType(_contextPosition) == TaskAdapter.TYPE_PROJECT)
            db.deleteProject((int)_contextId, false);
          else
          {
            db.deleteTask((int)_contextId, false);
          }
          _currentAdapter.refresh();
        }
        else if (_currentView == PROJECTVIEW)
        {
          db.deleteProject((int)_contextId, false);
          _currentAdapter.refresh();
        }
        else if (_currentView == CONTEXTVIEW)
        {
          db.deleteContext((int)_contextId, false);
          _currentAdapter.refresh();
        }
      	break;
      }
      case MENU_START:
        // Starts the calendar picker with SETSTART; onActivityResult applies the date to the task
        // in _contextId.
        TaskEdit.setStartDate(this, task, SETSTART);
        break;
      case MENU_DUE:
        TaskEdit.setDueDate(this, task, SETDUE);
        break;
      case MENU_EDIT:
      {
      	// Contexts are renamed in a dialog here; its Save handler opens its own Database, because
      	// the one above is closed when this method returns.
      	if (_currentView == CONTEXTVIEW)
      	{
      		AlertDialog.Builder bld = new AlertDialog.Builder(this);
      		final EditText text = new EditText(this);
          
          final Context context = db.fetchContext((int)_contextId);
          text.setText(context.getName());
      		text.setHint(R.string.ContextName);
      		bld.setTitle(R.string.EditContext);
          bld.setView(text);
          
          bld.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener()
          {
      			public void onClick(DialogInterface dlg, int button)
      			{
      				if (text.getText().length() > 0)
      				{
      					Database db = new Database(DueToday.this);
      					
      					context.setName(text.getText().toString());
      					db.saveContext(context);
      					db.close();
      					_currentAdapter.refresh();
      					dlg.dismiss();
      				}
      				else
      				{
      		    	Toast toast = Toast.makeText(DueToday.this, R.string.ContextPrompt, 2000);
      		    	toast.show();
      				}
      			}});
          bld.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
          {
      			public void onClick(DialogInterface dlg, int button)
      			{
      				dlg.dismiss();
      			}});
      
      		AlertDialog dlg = bld.create();
      		dlg.show();
      	}
      	else if (((TaskAdapter)_currentAdapter).getItemType(_contextPosition) == TaskAdapter.TYPE_TASK)
        {
          Intent i = new Intent(this, TaskEdit.class);
          
          i.putExtra("id", (int)_contextId);
          i.putExtra("checkit", false);
          startActivityForResult(i, EDITTASK);
        }
        else
        {
          Intent i = new Intent(this, ProjectEdit.class); 
          
          i.putExtra("id", (int)_contextId);
          startActivityForResult(i, EDITPROJECT);
        }
        break;
      }
	  	case MENU_CONTEXT:
        // The dialog lists contexts, and the picked row's id becomes the task's context.
        final ContextAdapter contexts = new ContextAdapter(this, true);
   			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.SelectContext);
        builder.setAdapter(contexts, new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int which)
        	{
        	  Database db = new Database(DueToday.this);
            Task task = db.fetchTask((int)_contextId);
            task.setContext((int)contexts.getItemId(which));
            db.saveTask(task);
            db.close();
            _currentAdapter.refresh();
        	}});
   			AlertDialog dlg = builder.create();
   			dlg.show();
     	  break;
  	}
  	// Closed on every path, including when only a dialog was opened.
  	db.close();
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// Position and id are stored before the early return, and the menu actions use them later.
		_contextPosition = info.position;
		_contextId = _currentAdapter.getItemId(_contextPosition);
		// The folder view, the week view's days and the first row of the context list get no
		// actions.
		if ((_currentView == FOLDERVIEW) || (_currentView == WEEKVIEW) || ((_currentView == CONTEXTVIEW) && (_contextPosition == 0)))
			return;
	  menu.setHeaderTitle(R.string.actions);
	  menu.add(0, MENU_EDIT, 0, R.string.Edit);
	  if (_currentView == TASKVIEW)
	  {
			TaskAdapter adapter = (TaskAdapter)_currentAdapter;
			if (adapter.getItemType(_contextPosition) == TaskAdapter.TYPE_TASK)
			{
	      Task task = (Task)adapter.getItem(_contextPosition);
	      // Subtasks are offered only for top-level tasks (parent -1), so tasks nest one level
	      // deep.
	      if (!isLite(this) && (task.getParent() == -1))
	        menu.add(0, MENU_SUBTASK, 0, R.string.menu_subtask);
	      if (!isLite(this))
		      menu.add(0, MENU_STAR, 0, (task.getStar())? R.string.menu_nostar :R.string.menu_star);
        menu.add(0, MENU_START, 0, R.string.menu_start);
        menu.add(0, MENU_DUE, 0, R.string.menu_due);
        menu.add(0, MENU_CONTEXT, 0, R.string.menu_context);
			}
	  }
		// Every row that gets a menu can be edited and deleted.
		menu.add(0, MENU_DELETE, 0, R.string.Delete);
	  super.onCreateContextMenu(menu, v, menuInfo);
	}

  /**
   * Keeps the dialog so an item click handler can dismiss it.
   */
  private abstract class OnDlgItemClickListener implements AdapterView.OnItemClickListener
  {
  	AlertDialog _dlg;
  	
  	OnDlgItemClickListener(AlertDialog dlg)
  	{
  		_dlg = dlg;
  	}
  }
  
  /**
   * Click dispatching
   */
  private AdapterView.OnItemClickListener onItemClicked = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> p, View v, int position, final long id)
		{
      // Task rows in a task list open their editor at once; every other tap opens a view through
      // ViewThread.
      boolean openTask = false;
      // A tap while a view is still opening on its thread is ignored.
      if (_wait.getVisibility() == View.VISIBLE)
        return;
			/**
			 * Tasks are opened directly, everything else opens a new view
			 */
      if (_currentView == TASKVIEW)
      {
        Object item = _currentAdapter.getItem(position);
        // The row type is taken from the simple class name of the item, so only items of a class
        // named Task open directly.
        String type = item.getClass().getName().substring(item.getClass().getName().lastIndexOf('.')+1);
        if (type.compareTo("Task") == 0)
        {
        	// In delete mode a tap on a task does nothing.
        	if (((TaskAdapter)_currentAdapter).isDelMode())
        		return;
        	openTask = true;
        }
      }
      if (!openTask)
      {
      	_wait.setVisibility(View.VISIBLE);
      	ViewThread thread = new ViewThread(new Handler()
      	{
    			public void handleMessage(Message msg)
    			{
    				_wait.setVisibility(View.GONE);
    				// A 0 means no view was pushed, so only the spinner is hidden; a 1 shows the
    				// new header and slides in the new list.
    				if (msg.what == 0)
    					return;
    		  	((TextView)findViewById(R.id.header)).setText(_header);
    		  	runNextViewAnimation();
    			}
      	}, position, id);
      	thread.start();
  		}
      else
        openTask((int)id);
  
 		}};

	private View.OnClickListener onNewClicked = new View.OnClickListener()
	{
		// The folder list and ordinary task lists create a task; project task lists offer task or
		// project; the top project list creates a project; the context list creates a context.
		// Other views do nothing.
		public void onClick(View v)
		{
			boolean allow = true;
			
    	if ((_currentView == FOLDERVIEW) || (_currentView == TASKVIEW))
    	{
    		/**
    		 * In a project list offer a choice between task and project
    		 */
    		if ((_currentView == TASKVIEW) && 
    				(_currentAdapter instanceof TaskAdapter) && 
    				(((TaskAdapter)_currentAdapter).getMethod() == TaskAdapter.BYPROJECT))
    		{
    			allow = false;
    			displayNewMenu();
    		}
    		if (allow)
    			newTask(-1);
    	}
      else if ((_currentView == PROJECTVIEW) && (_adapterInt == -1))
      {
      	newProject();
      }
      else if (_currentView == CONTEXTVIEW)
      {
      	newContext();
      }
		}};

	private DialogInterface.OnClickListener onTagOK = new DialogInterface.OnClickListener()
	{
		// Selected rows are split into tag ids and context ids; an empty list becomes null,
		// meaning no filter of that kind. The button pressed sets the filter mode, and the panel
		// icons show which kinds are active.
		public void onClick(DialogInterface dialog, int which)
		{
			AlertDialog dlg = (AlertDialog)dialog;
			TagAdapter adapter = (TagAdapter)dlg.getListView().getAdapter();
			TaskAdapter tasks = (TaskAdapter)_currentAdapter;
			ArrayList<Integer> tags = new ArrayList<Integer>();
			ArrayList<Integer> contexts = new ArrayList<Integer>();
			
			for (int i = 0; i < adapter.getCount(); ++i)
			{
				if (adapter.getSelected(i))
				{
					if (adapter.isTag(i))
						tags.add((int)adapter.getItemId(i));
					else
						contexts.add((int)adapter.getItemId(i));
				}
			}
			
			if (tags.size() == 0)
				tags = null;
			if (contexts.size() == 0)
				contexts = null;
			
			// "Any of" (positive) stores ANY_OF, and "All of" (neutral) stores ALL_OF.
			_filterMethod = (which == DialogInterface.BUTTON_POSITIVE) ? TaskAdapter.ANY_OF : TaskAdapter.ALL_OF;
			((TaskAdapter)_currentAdapter).setFilter(tags, contexts, _filterMethod);

			if ((tasks.getTagFilter() != null) || (tasks.getContextFilter() != null))
			{
				/**
				 * Show filter LinearLayout
			 	 */
				((ImageView)findViewById(R.id.tag_icon)).setVisibility((tags == null) ? View.GONE : View.VISIBLE);
				((ImageView)findViewById(R.id.context_icon)).setVisibility((contexts == null) ? View.GONE : View.VISIBLE);
				
				LinearLayout ll = (LinearLayout)findViewById(R.id.filter);
				ll.setVisibility(View.VISIBLE);
			}
			else
				findViewById(R.id.filter).setVisibility(View.GONE);
		}};
		
	private View.OnClickListener onTagsClicked = new View.OnClickListener()
	{
		// Builds a filter dialog from the tags and contexts in the current task list, preselecting
		// the filters already set. Both buttons go to onTagOK.
		public void onClick(View v)
		{
   		AlertDialog.Builder builder = new AlertDialog.Builder(DueToday.this);
   		TagAdapter adapter = new TagAdapter(DueToday.this, TagAdapter.FILTER);
   		TaskAdapter tasks = (TaskAdapter)_currentAdapter;
   		
   		adapter.setTags(tasks.getTags(), tasks.getContexts());
   		
   		builder.setTitle(R.string.TagFilter);
   		builder.setAdapter(adapter, null);
			builder.setPositiveButton(R.string.anyof, onTagOK);
			builder.setNeutralButton(R.string.allof, onTagOK);
   		AlertDialog dlg = builder.create();

   		adapter.updateSelected(tasks.getTagFilter(), tasks.getContextFilter());
   		
   		dlg.getListView().setOnItemClickListener(new OnDlgItemClickListener(dlg)
   		{
	   		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	   		{
	   			/**
	   			 * Treat as cancel
	   			 */
	   			if (id == TagAdapter.NONE) 
	   			{
	   				/**
	   				 * Reset filters and hide filter panel
	   				 */
	   				((TaskAdapter)_currentAdapter).setFilter(null, null, TaskAdapter.ANY_OF);
	   				LinearLayout ll = (LinearLayout)findViewById(R.id.filter);
	   				ll.setVisibility(View.GONE);
	   				
	   				_dlg.dismiss();
	   				return;
	   			}
	   		}
   		});
   		dlg.show();
		}};

	private View.OnClickListener onEditClicked = new View.OnClickListener()
	{
		// Toggles edit mode on a task or context list. While on, New is disabled and grayed;
		// toggling off enables it again.
		public void onClick(View v)
		{
			ImageButton btn = (ImageButton)findViewById(R.id.btnNew);
			
    	if ((_currentView == TASKVIEW) || (_currentView == PROJECTVIEW))
			{
    		TaskAdapter adapter = (TaskAdapter)_currentAdapter;
    		if (adapter.toggleEditMode(_lvwFolders))
    		{
    			btn.setEnabled(false);
    			btn.setImageResource(R.drawable.disabled_new_item);
    		}
    		else 
    		{
    			btn.setEnabled(true);
    			btn.setImageResource(R.drawable.new_item);
    		}
			}
    	else if (_currentView == CONTEXTVIEW)
    	{
    		ContextAdapter adapter = (ContextAdapter)_currentAdapter;
        if (adapter.toggleEditMode(_lvwFolders))
        {
          btn.setEnabled(false);
          btn.setImageResource(R.drawable.disabled_new_item);
        }
        else
        {
          btn.setEnabled(true);
          btn.setImageResource(R.drawable.new_item);
        }
    	}
		}};
		
	private View.OnClickListener onHomeClicked = new View.OnClickListener()
	{
		// Drops the whole stack and returns to the folder list at once, with the backward
		// animation and no ViewThread.
		public void onClick(View v)
		{
			_viewStack.clear();
			_currentView = FOLDERVIEW;
			_currentAdapter = new FolderAdapter(DueToday.this);
      ((TextView)findViewById(R.id.header)).setText(R.string.MainHeader);
      runPrevViewAnimation();
		}};
		
	/**
	 * @brief Clicking on the filter clear icon removes the current filter
	 */
	private View.OnClickListener onClearFilterClicked = new View.OnClickListener()
	{
		// The filter panel is shown only in task views, so the adapter here is a TaskAdapter.
		public void onClick(View v)
		{
			((TaskAdapter)_currentAdapter).setFilter(null, null, TaskAdapter.ANY_OF);
			
			LinearLayout ll = (LinearLayout)findViewById(R.id.filter);
			ll.setVisibility(View.GONE);
		}};

		private Animation.AnimationListener onAnimComplete = new Animation.AnimationListener()
		{
			// Runs after the incoming animation ends, so the buttons match the view that has just
			// come in.
			public void onAnimationEnd(Animation animation) 
			{
				updateView();
			}
	
			public void onAnimationRepeat(Animation animation) {}
			
			public void onAnimationStart(Animation animation) {}
		};
		
}
