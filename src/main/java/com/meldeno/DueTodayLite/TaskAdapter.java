/*
 * Turns one view of the to-do data (inbox, today, a context, a project, next, future, completed,
 * all, starred, a date or overdue) into list rows, with the view chosen by _method and its
 * argument by _param. fetchTasks loads tasks through the matching retrieve helper and adds their
 * open subtasks. filterTasks then merges them into _tasks, dropping repeated ids and applying any
 * tag or context filter; child projects are loaded only for the project view. After sorting,
 * fetchTasks rebuilds parallel arrays of names, due labels, counts, contexts and tags that getView
 * binds into recycled rows through Wrapper. Row listeners toggle completion, mark rows for
 * deletion or open the project editor, and toggleEditMode enters delete mode or applies the marks
 * when leaving it.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Positions run projects first, then tasks: position p below _projects.size() is _projects.get(p),
 * and any other p is _tasks.get(p - _projects.size()). _dueInfo, _contexts, _tags and _toDelete
 * are indexed by that full position, _taskProjects by task index, and _counts and _overdue by
 * project index. For example, with 2 projects and 3 tasks, position 3 is task 1, which is
 * _taskProjects[1] but _dueInfo[3].
 */
public class TaskAdapter extends ViewAdapter
{
    
    /**
     * View codes passed to the constructor as method and stored in _method. They select the
     * retrieve helper in fetchTasks and also form the suffix of the Sort_ preference key.
     * BYOVERDUE stands apart from the run 0 to 9 and is handled like the others in the switch.
     */
    public static final int BYINBOX = 0;
    public static final int BYTODAY = 1;
    public static final int BYCONTEXT = 2;
    public static final int BYPROJECT = 3;
    public static final int BYNEXT = 4;
    public static final int BYFUTURE = 5;
    public static final int BYCOMPLETED = 6;
    public static final int BYALL = 7;
    public static final int BYSTARRED = 8;
    public static final int BYDATE = 9;
    public static final int BYOVERDUE = 100;
    
    // Sort orders stored in the "Sort_<view>" preference
    public static final int SORT_P_D_S = 0; 
    /**
     * Letters map to the sort keys used in fetchTasks: P is Task.BYPRIORITY, D is Task.BYDUE and
     * S is Task.BYSUBJECT. For example, SORT_D_P_S gives keys BYDUE, BYPRIORITY, BYSUBJECT.
     */
    public static final int SORT_P_S_D = 1;
    public static final int SORT_D_P_S = 2;
    public static final int SORT_D_S_P = 3;
    public static final int SORT_S_P_D = 4;
    public static final int SORT_S_D_P = 5;
    
    /**
     * One of the BY view codes; fixed for the life of the adapter because no setter changes it.
     */
    private int _method;
    private Activity _context;
    /**
     * True while rows show the delete face of their flipper. getView, onMore and openItem all read
     * it, and toggleEditMode is the only place that flips it.
     */
    private boolean _delMode;
    private ArrayList<Project> _projects;
    private ArrayList<Task> _tasks;
    /**
     * Name of each task's project, indexed by task index and filled after sorting. An entry is
     * null when fetchProject finds nothing, and taskView then hides the project label.
     */
    private String[] _taskProjects;
    /**
     * Delete marks by adapter position. The array exists only between entering and leaving delete
     * mode, and toggleEditMode sets it back to null after applying the marks.
     */
    private boolean[] _toDelete;
    /**
     * Open and overdue item counts for each project row, filled by updateCounts from the Database;
     * projectView prints them and hides a badge whose count is zero.
     */
    private int[] _counts;
    private int[] _overdue;
    private int _param; // Context, project or date, depending on the method
    /**
     * Context name and id for each adapter position, or null when the item's context is not found.
     * getView reads the name and getContexts reads the id.
     */
    private ContextInfo[] _contexts;
    /**
     * Raw comma-separated tag id string for each adapter position, kept unparsed until getTags
     * needs it.
     */
    private String[] _tags;
    private Project _project; // for dialog callback
    /**
     * Label text plus overdue and today flags for each adapter position, built by updateDueInfo
     * and applied to a row by updateDueDate.
     */
    private DueInfo[] _dueInfo;
    /**
     * Indexed by task priority, so only 0 to 3 map to an icon; taskView checks that range before
     * indexing.
     */
    private int[] _priorities = { R.drawable.priority_low, R.drawable.priority_normal, R.drawable.priority_high, R.drawable.priority_top };
    /**
     * Null means no filter on that axis. setFilter turns an empty list into null, so an empty list
     * never reaches the matching code.
     */
    private ArrayList<Integer> _tagfilter;
    private ArrayList<Integer> _contextFilter;
    /**
     * Either ANY_OF or ALL_OF; it is read only while at least one of the two filters is non-null.
     */
    private int _filterMethod;
    /**
     * Layout resource for new rows, reread from preferences on every fetchTasks; convertView rows
     * keep the layout they were inflated with.
     */
    private int _view;
    /**
     * Both flags are recomputed in fetchTasks and only read in taskView, so a preference change
     * shows after the next refresh.
     */
    private boolean _stars;
    private boolean _priority;
    
    /**
     * Preference key; when it is missing the default true selects task_item.
     */
    private static final String CHECKS_LEFT = "ChecksLeft";
    
    /**
     * ANY_OF keeps an item that has at least one filtered tag or whose context is in the context
     * filter. ALL_OF needs every filtered tag, and a context equal to each id in the context
     * filter.
     */
    public static final int ANY_OF = 0;
    public static final int ALL_OF = 1;
    
    /**
     * Values returned by getItemType, split at _projects.size() like every other position lookup.
     */
    public static final int TYPE_PROJECT = 0;
    public static final int TYPE_TASK = 1;
    
    /**
     * Handles the completion checkbox of a row. Its tag is the adapter position set in getView. A
     * task row toggles and saves the task and updates the row in place, or reloads the whole list
     * when handleRepeat hands back a second task. A project row toggles directly when it is
     * already complete or has no open items, and otherwise asks first whether to complete its
     * children too.
     */
    private View.OnClickListener onComplete = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Tasks occupy positions first to last - 1. For example, 2 projects and 5 tasks give
            // first 2 and last 7, so position 4 is _tasks.get(2).
            int first = _projects.size();
            int last = _tasks.size() + first;
            
            int position = (Integer)view.getTag();
            // The checkbox sits two levels below the row root, whose tag is the Wrapper set in
            // getView; the ListView is one level further up.
            Wrapper wrapper = (Wrapper)((View)view.getParent().getParent()).getTag();
            Database db = new Database(_context);
            ListView list = (ListView)view.getParent().getParent().getParent();
            Task completed;
            if (position >= first)
            {
                Task task = _tasks.get(position - first);
                // It toggles rather than sets, so the same click both completes an open task and
                // reopens a completed one.
                task.setComplete(!task.getComplete());
                // Runs after the toggle. A non-null result is a further task that is saved as
                // well, and the list is then reloaded, since rows may have been added or changed.
                completed = task.handleRepeat(true);
                db.saveTask(task);
                if (completed != null)
                {
                    db.saveTask(completed);
                    refresh();
                }
                else
                {
                    // updateComplete reads the checkbox, not the task. A CheckBox toggles itself
                    // before its click listener runs, so the box already matches the new state
                    // here.
                    wrapper.updateComplete();
                    // A reopened task shows its due label again, because updateComplete hid the
                    // due view while the row was complete.
                    if (!task.getComplete())
                        updateDueDate(position, wrapper.getDue());
                }
                db.checkLastObject(task.getProject());
                
                if (task.getComplete())
                {
                    // Complete sub-tasks also
                    wrapper.getSubject().setPaintFlags(wrapper.getSubject().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    // Walks the rows that follow while they are children of this task, so it
                    // relies on subtasks being listed directly after their parent. It stops at the
                    // first position with no child view; child views count from the first visible
                    // row. setChecked keeps the box in step. The
                    // recursive call toggles the child's saved state and cascades to that child's
                    // own children.
                    for (int i = position + 1; i < last && _tasks.get(i - first).getParent() == task.getId(); ++i)
                    {
                        View v = list.getChildAt(i - list.getFirstVisiblePosition());
                        if (v == null)
                            break;
                        Wrapper w = (Wrapper)v.getTag();
                        w.getComplete().setChecked(true);
                        onComplete.onClick(w.getComplete());
                    }
                }
                else
                    wrapper.getSubject().setPaintFlags(wrapper.getSubject().getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
            else
            {
                Project project = _projects.get(position);
                // No prompt is needed to reopen a completed project, or to complete a project
                // whose open-item count is zero or less; that count is the same one shown on the
                // project row.
                if (project.getComplete() || db.getProjectCount(project.getId()) <= 0)
                {
                    project.setComplete(!project.getComplete());
                    db.saveProject(project);
                    wrapper.updateComplete();
                    // Reopening restores the due label. Completing instead passes the parent
                    // project to checkLastObject, the same call a task completion makes with its
                    // own project.
                    if (!project.getComplete())
                        updateDueDate(position, wrapper.getDue());
                    else
                        db.checkLastObject(project.getParent());
                }
                else
                {
                    // Ask what to do about child tasks
                    AlertDialog.Builder bld = new AlertDialog.Builder(_context);
                    // The dialog answers after this listener has returned and closed its Database,
                    // so the project travels in a field and the Yes handler opens its own
                    // Database.
                    _project = project;
                    bld.setMessage(R.string.CompleteProjectPrompt);
                    bld.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // A fresh Database, because the outer db is closed at the end of
                            // onClick, before the user can answer.
                            Database db = new Database(_context);
                            _project.setComplete(true);
                        
                            db.saveProject(_project);
                            if (_project.getComplete())
                            {
                                // completeProject acts on the project's children in the store.
                                // updateCounts and notifyDataSetChanged then refresh the badges
                                // without a full reload, because the listed items stay the same.
                                db.completeProject(_project.getId());
                                updateCounts(db);
                                notifyDataSetChanged();
                            }
                            db.checkLastObject(_project.getParent());
                            db.close();
                        }
                    });
                    bld.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // No leaves the stored project alone, but the checkbox already flipped
                            // on click. Invalidating makes the list rebind every row from the
                            // data, which puts the box back.
                            notifyDataSetInvalidated();
                        }
                    });
                    AlertDialog dlg = bld.create();
                    dlg.show();
                }
            }

            // Closes only this listener's Database; the dialog callback, if one was shown, opens
            // and closes its own.
            db.close();
        }
    };
    
    /**
     * Flips the delete mark for the row and swaps its icon. It relies on delete mode being on,
     * because _toDelete exists only then and the delete icon is on the face shown in that mode.
     */
    private View.OnClickListener onDelete = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The tag holds the adapter position, which indexes _toDelete directly for projects
            // and tasks alike.
            Integer position = (Integer)view.getTag();
            View v = (View)view.getParent().getParent();
            Wrapper wrapper = (Wrapper)v.getTag();
            _toDelete[position] = !_toDelete[position];
            wrapper.getDelete().setImageResource(!_toDelete[position] ? R.drawable.no_delete : R.drawable.to_delete);
        }
    };
    
    /**
     * Opens the project editor for a project row, doing nothing in delete mode. Only project rows
     * show this icon, so the tag indexes _projects directly. Request code EDITPROJECT identifies the
     * result to the calling activity.
     */
    private View.OnClickListener onMore = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (!_delMode)
            {
                Integer position = (Integer)view.getTag();
                Project project = _projects.get(position);
                Intent i = new Intent(_context, ProjectEdit.class);
                i.putExtra("id", project.getId());
                _context.startActivityForResult(i, DueToday.EDITPROJECT);
            }
        }
    };
    
    /**
     * Loads everything at once with no tag or context filter; setFilter applies filters later.
     * param is read by the context, project and date views.
     */
    public TaskAdapter(Activity context, int method, int param)
    {
        _context = context;
        _method = method;
        _delMode = false;
        _param = param;
        _tagfilter = null;
        _contextFilter = null;
        
        fetchTasks();
    }

    /**
     * Same value as getMethod, used as the suffix of the Sort_ preference key; the context view,
     * for example, reads Sort_2.
     */
    public int getSortView()
    {
        return _method;
    }
    
    /**
     * Empty lists count as no filter, so an empty tag list with a non-empty context list filters
     * by context alone. The list reloads at once with the new filter.
     */
    public void setFilter(ArrayList<Integer> tags, ArrayList<Integer> contexts, int method)
    {
        if (tags != null && tags.size() == 0)
            _tagfilter = null;
        else
            _tagfilter = tags;
        if (contexts != null && contexts.size() == 0)
            _contextFilter = null;
        else
            _contextFilter = contexts;
        _filterMethod = method;
        refresh();
    }
    
    public ArrayList<Integer> getTagFilter()
    {
        return _tagfilter;
    }
    
    public ArrayList<Integer> getContextFilter()
    {
        return _contextFilter;
    }
    
    /**
     * Splits a comma-separated id string and skips empty pieces, so ",3,,7," gives [3, 7]. A
     * non-numeric piece makes Integer.valueOf throw NumberFormatException.
     */
    private ArrayList<Integer> parseTags(String tags)
    {
        String[] items = tags.split(",");
        ArrayList<Integer> result = new ArrayList<Integer>();
        int len = items.length;
        for (int i = 0; i < len; ++i)
        {
            if (items[i].length() > 0)
                result.add(Integer.valueOf(items[i]));
        }
        return result;
    }
    
    /**
     * Union of tag ids over every listed project and task, in first-seen order; for example "1,2"
     * and "2,5" give [1, 2, 5]. contains makes this quadratic in the number of distinct tags.
     */
    public ArrayList<Integer> getTags()
    {
        ArrayList<Integer> result = new ArrayList<Integer>();
        int size = _tags.length;
        for (int i = 0; i < size; ++i)
        {
            ArrayList<Integer> tags = parseTags(_tags[i]);
            int count = tags.size();
            for (int j = 0; j < count; ++j)
            {
                if (!result.contains(tags.get(j)))
                    result.add(tags.get(j));
            }
        }
        return result;
    }
    
    /**
     * Distinct context ids of the listed items in position order, skipping items whose context
     * lookup returned null.
     */
    public ArrayList<Integer> getContexts()
    {
        ArrayList<Integer> result = new ArrayList<Integer>();
        int size = _contexts.length;
        for (int i = 0; i < size; ++i)
        {
            if (_contexts[i] != null && !result.contains(_contexts[i].id))
                result.add(_contexts[i].id);
        }
        return result;
    }
    
    public int getMethod()
    {
        return _method;
    }
    
    public int getParam()
    {
        return _param;
    }
    
    /**
     * Rebuilds every array before notifying, so getView never sees a mix of old and new data.
     */
    @Override
    public void refresh()
    {
        fetchTasks();
        notifyDataSetChanged();
    }
    
    /**
     * Switches delete mode and flips each visible row. Entering clears all marks. Leaving deletes
     * marked tasks at once, and deletes marked projects at once unless they still have open items,
     * in which case each one gets its own Yes/No dialog. Returns the new mode.
     */
    public boolean toggleEditMode(ListView list)
    {
        int pSize = _projects.size();
        int length = pSize + _tasks.size();
        Animation nextIn = null; 
        Animation nextOut = null;
        Database db = new Database(_context);
        
        // Build.VERSION.SDK is the API level as a string. At level 3 or below the animations stay
        // null, so the flippers change face without animating.
        if (Integer.parseInt(Build.VERSION.SDK) > 3)
        {
            // The animations are picked from the mode being left: entering delete mode uses the
            // prev pair and leaving it uses the next pair.
            nextIn = AnimationUtils.loadAnimation(_context, !_delMode ? R.anim.prevview_in : R.anim.nextview_in);
            nextOut = AnimationUtils.loadAnimation(_context, !_delMode ? R.anim.prevview_out : R.anim.nextview_out);
        }

        // Flipped before the row loop, so the loop resets delete icons only when entering delete
        // mode.
        _delMode = !_delMode;
        // getChildAt returns null outside the visible child views; those positions are skipped.
        for (int i = 0; i < length; ++i)
        {
            View view = list.getChildAt(i - list.getFirstVisiblePosition());
            if (view == null)
                continue;
            
            Wrapper wrapper = (Wrapper)view.getTag();
            if (_delMode)
                wrapper.getDelete().setImageResource(R.drawable.no_delete);
            wrapper.getFlipper().setOutAnimation(nextOut);
            wrapper.getFlipper().setInAnimation(nextIn);
            // Each flipper has two faces that getView pins as child 0 for normal mode and child 1
            // for delete mode; showNext moves to the other one.
            wrapper.getFlipper().showNext();
        }
        
        if (_delMode)
        {
            // Sized to the full adapter count, because getView and onDelete index it by adapter
            // position; Java already fills it with false.
            _toDelete = new boolean[length];
            
            for (int i = 0; i < length; ++i)
                _toDelete[i] = false;
        }
        else
        {
            // Set when something was removed at once, so the list reloads once after all marks are
            // processed instead of once per item.
            boolean deleted = false;
        
            for (int i = 0; i < length; ++i)
            {
                if (_toDelete[i])
                {
                    if (i < pSize)
                    {
                        final Project project = _projects.get(i);
                        boolean delete = true;
                        // A project that still counts open items is not deleted here. Its dialog's
                        // Yes deletes it later and reloads the list on its own, so it does not set
                        // deleted.
                        if (db.getProjectCount(project.getId()) > 0)
                        {
                            delete = false;
                            AlertDialog.Builder bld = new AlertDialog.Builder(_context);
                            // DelProjectPrompt is a format string that takes the project name.
                            bld.setMessage(String.format(_context.getString(R.string.DelProjectPrompt), project.getName()));
                            bld.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Database db = new Database(_context);
                                    // By the time Yes is pressed this method has closed db, so the
                                    // handler opens its own Database.
                                    db.deleteProject(project.getId(), false);
                                    db.close();
                                    
                                    refresh();
                                }
                            });
                            bld.setNegativeButton(R.string.no, null);
                            AlertDialog dlg = bld.create();
                            dlg.show();
                        }
                        if (delete)
                        {
                            db.deleteProject(project.getId(), false);
                            deleted = true;
                        }
                    }
                    else
                    {
                        // Task positions start after the projects, so the mark index is shifted
                        // back by pSize.
                        db.deleteTask(_tasks.get(i - pSize).getId(), false);
                        deleted = true;
                    }
                }
            }
            
            // Clears the marks so a later entry into delete mode starts from a new array.
            _toDelete = null;
            if (deleted)
            {
                // Something was deleted; do a full reload
                refresh();
            }
        }
        
        db.close();
        return _delMode;
    }
    
    /**
     * The query string is a WHERE-style condition on backticked columns that Database.fetchTasks
     * applies; this one selects every open, undeleted task.
     */
    public static ArrayList<Task> retrieveAllTasks(Database db)
    {
        String query = "(`complete`=0) AND (`deleted`=0)";
        ArrayList<Task> result = db.fetchTasks(query);
        
        return result;
    }
    
    public static ArrayList<Task> retrieveInboxTasks(Database db)
    {
        // Inbox tasks are open, undeleted tasks with no project, no today flag, no due date and no
        // parent task; -1 marks no project and no parent.
        String query = "(`project`=-1) AND (`today`=0) AND (`complete`=0) AND (`deleted`=0) AND (`due`=0) AND (`parent`=-1)";
        ArrayList<Task> result = db.fetchTasks(query);

        return result;
    }
    
    /**
     * Gathers ids from two Database calls into one list and then loads each task by id. An id
     * given by both calls would be fetched twice, and filterTasks drops the repeat later.
     */
    public static ArrayList<Task> retrieveTodayTasks(Database db)
    {
        ArrayList<Task> result = new ArrayList<Task>();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        
        db.getTodayGoodCount(ids);
        db.findTodayOverdue(ids, -1);
        
        int size = ids.size();
        for (int i = 0; i < size; ++i)
            result.add(db.fetchTask(ids.get(i)));
        
        return result;
    }
    
    public static ArrayList<Task> retrieveContextTasks(Database db, int context)
    {
        String query = "(`context`=" + Integer.toString(context) + ") AND (`complete`=0) AND (`deleted`=0)";
        ArrayList<Task> result = db.fetchTasks(query);
        
        return result;
    }
    
    /**
     * Inbox and today tasks, plus the first three tasks of each project by priority, due date and
     * subject. Project ids start with the rows of fetchProjectCursor(-1), and each project's
     * children from fetchProjects are appended while the loop runs, so the bound projects.size()
     * grows and the tree is walked breadth-first.
     */
    public static ArrayList<Task> retrieveNextTasks(Database db, boolean sortTop)
    {
        ArrayList<Task> result = new ArrayList<Task>();
        ArrayList<Integer> projects = new ArrayList<Integer>();
        
        ArrayList<Task> temp = retrieveInboxTasks(db);
        result.addAll(temp);
        temp = retrieveTodayTasks(db);
        result.addAll(temp);
        
        Cursor c = db.fetchProjectCursor(-1);
        if (c != null)
        {
            // Each cursor row contributes its id column to the list of projects to visit.
            c.moveToFirst();
            do
            {
                Integer id = c.getInt(c.getColumnIndexOrThrow("id"));
                projects.add(id);
            } while (c.moveToNext());
            c.close();
        }
        
        for (int i = 0; i < projects.size(); ++i)
        {
            int project = projects.get(i);
            temp = retrieveProjectTasks(db, project, false);
            
            // Task's static sort settings are set before each sort. The keys match SORT_P_D_S.
            Task.today = DateTime.Today().decode();
            Task.SortDB = db;
            Task.SortFirst = Task.BYPRIORITY;
            Task.SortSecond = Task.BYDUE;
            Task.SortThird = Task.BYSUBJECT;
            Task.SortFloatTop = sortTop;
            
            // Take the first three tasks of each project
            Collections.sort(temp);
            // The sort runs before taking, so the three added are the top three of the project by
            // priority, then due, then subject.
            for (int j = 0; j < 3 && j < temp.size(); ++j)
                result.add(temp.get(j));
            
            // Appending child ids here queues them for later turns of this same loop.
            ArrayList<Project> p = db.fetchProjects(project);
            for (int j = 0; j < p.size(); ++j)
                projects.add(p.get(j).getId());
        }

        return result;
    }
    
    /**
     * Open, undeleted tasks that start after now, or that have no start (0) and are due after now,
     * returned in start order from the query.
     */
    public static ArrayList<Task> retrieveFutureTasks(Database db)
    {
        // Truncates the current value to int and then formats it as a double, so a value of
        // 734567.8 becomes the text "734567.0" inside the query.
        String now = Double.toString((int)DateTime.Now().getValue());
        String query = String.format("((`%s`>%s) or ((`%s`=0) and (`%s`>%s))) and (`%s`=0) and (`%s`=0)", "start", now, "start", "due", now, "complete", "deleted");
        ArrayList<Task> tasks = db.fetchTasksByOrder(query, "start");

        return tasks;
    }
    
    /**
     * Project -1 means no project and gives an empty list without querying. With completed false,
     * only open tasks of the project are returned.
     */
    public static ArrayList<Task> retrieveProjectTasks(Database db, int project, boolean completed)
    {
        ArrayList<Task> list;
        if (project != -1)
        {
            String query = String.format("(`%s`=%d) and (`%s`=0)", "project", project, "deleted");
            if (!completed)
                query += String.format(" AND (`%s`=0)", "complete");
            list = db.fetchTasks(query);
        }
        else
            list = new ArrayList<Task>();

        return list;
    }
    
    /**
     * Every completed, undeleted task; updateDueInfo gives these rows empty labels in this view.
     */
    private ArrayList<Task> retrieveCompleted(Database db)
    {
        String query = "(`complete`=1) AND (`deleted`=0)";
        ArrayList<Task> result = db.fetchTasks(query);

        return result;        
    }
    
    /**
     * Only the overdue ids from findTodayOverdue, each loaded with its own fetchTask call.
     */
    private ArrayList<Task> retrieveOverdue(Database db)
    {
        ArrayList<Integer> items = new ArrayList<Integer>();
        ArrayList<Task> result = new ArrayList<Task>();
        // Find the overdue tasks
        db.findTodayOverdue(items, -1);
        
        int count = items.size();
        for (int i = 0; i < count; ++i)
            result.add(db.fetchTask(items.get(i)));
        
        return result;
    }
    
    /**
     * Open, undeleted tasks with the star flag set.
     */
    public static ArrayList<Task> retrieveStarred(Database db)
    {
        String query = "(`complete`=0) AND (`deleted`=0) AND (`star`=1)";
        ArrayList<Task> result = db.fetchTasks(query);
        
        return result;
    }
    
    /**
     * Tasks that start or are due on the given day, plus the today-flagged tasks when that day is
     * today. A task matching both queries is added twice, and filterTasks keeps only the first
     * copy.
     */
    public static ArrayList<Task> retrieveDated(Database db, int date)
    {
        DateTime dt = new DateTime(date);
        // Compares the whole value with DateTime.Today(), so the date must equal today exactly to
        // pull in the today-flagged tasks.
        boolean containsToday = dt.getValue() == DateTime.Today().getValue();
        ArrayList<Task> tasks = new ArrayList<Task>();
        ArrayList<Task> temp = new ArrayList<Task>();
        int value = (int)dt.getValue();
        
        if (containsToday)
        {
            String query = String.format("(`%s`=1) and (`%s`=0) and (`%s`=0)", "today", "complete", "deleted");
            temp = db.fetchTasks(query);
            tasks.addAll(temp);
        }
        
        String query = String.format("((`%s`=%d) or (`%s`=%d)) and (`%s`=0) and (`%s`=0)", "start", value, "due", value, "complete", "deleted");
        temp = db.fetchTasks(query);
        tasks.addAll(temp);
        
        return tasks;
    }
    
    /**
     * Appends tasks from the given list to _tasks in input order, skipping any id already present.
     * That way a subtask that collectSubtasks fetched twice, or a task found by two queries, shows
     * up once. Each duplicate check is a linear scan of _tasks, so the merge is quadratic in the
     * number of tasks.
     */
    private void filterTasks(ArrayList<Task> tasks)
    {
        int size = tasks.size();
        
        if (_tagfilter != null || _contextFilter != null)
        {
            if (_filterMethod == ANY_OF)
            {
                for (int i = 0; i < size; ++i)
                {
                    Task t = tasks.get(i);
                    boolean added = false;
                    // A task with no tags skips the tag test and can still qualify through its
                    // context below.
                    if (_tagfilter != null && t.getTags().size() > 0)
                    {
                        for (int j = 0; j < _tagfilter.size(); ++j)
                        {
                            if (t.getTags().contains(Integer.valueOf(_tagfilter.get(j))))
                            {
                                boolean found = false;
                                for (int k = 0; k < _tasks.size(); ++k)
                                {
                                    if (_tasks.get(k).getId() == t.getId())
                                    {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found)
                                    _tasks.add(t);
                                added = true;
                                break;
                            }
                        }
                    }
                    // Checked only when no tag matched, so a task that qualifies both ways is
                    // still considered for adding only once.
                    if (!added && _contextFilter != null && _contextFilter.contains(Integer.valueOf(t.getContext())))
                    {
                        boolean found = false;
                        for (int j = 0; j < _tasks.size(); ++j)
                        {
                            if (_tasks.get(j).getId() == t.getId())
                            {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            _tasks.add(t);
                    }
                }
            }
            else
            {
                for (int i = 0; i < size; ++i)
                {
                    boolean good = true;
                    Task t = tasks.get(i);
                    // Under ALL_OF, a task with no tags fails as soon as any tag is requested.
                    if (_tagfilter != null)
                    {
                        for (int j = 0; j < _tagfilter.size(); ++j)
                        {
                            if (!t.getTags().contains(Integer.valueOf(_tagfilter.get(j))))
                            {
                                good = false;
                                break;
                            }
                        }
                    }
                    if (_contextFilter != null && good)
                    {
                        for (int j = 0; j < _contextFilter.size(); ++j)
                        {
                            // Unboxes each Integer and compares it with the task's context, so
                            // every listed id must equal that one context; the list [4, 4] passes
                            // a task in context 4, while [4, 5] passes none.
                            if (t.getContext() != _contextFilter.get(j))
                            {
                                good = false;
                                break;
                            }
                        }
                    }
                    // A task that survived both tests is added unless its id is already in _tasks.
                    if (good)
                    {
                        boolean found = false;
                        for (int j = 0; j < _tasks.size(); ++j)
                        {
                            if (_tasks.get(j).getId() == t.getId())
                            {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            _tasks.add(t);
                    }
                }
            }
        }
        else
        {
            // Just check for dups
            for (int i = 0; i < size; ++i)
            {
                // Same id check as in the filtered branches; the first copy of an id wins.
                boolean found = false;
                for (int j = 0; j < _tasks.size(); ++j)
                {
                    if (_tasks.get(j).getId() == tasks.get(i).getId())
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    _tasks.add(tasks.get(i));
            }            
        }
    }
    
    /**
     * Appends the open, undeleted children of each task to the same list. size is captured before
     * the loop, so children of the original tasks are fetched but their own children are not.
     * Children land after all original tasks, and the later sort decides where they appear.
     */
    public static void collectSubtasks(Database db, ArrayList<Task> tasks)
    {
        int size = tasks.size();
        for (int i = 0; i < size; ++i)
        {
            Task task = tasks.get(i);
            // Builds the parent condition from the task id; open and undeleted are required, as in
            // the other open-task queries.
            String query = "(`parent`=" + Integer.toString(task.getId()) + ") AND (`complete`=0) AND (`deleted`=0)";
            ArrayList<Task> temp = db.fetchTasks(query);
            tasks.addAll(temp);
        }
    }
    
    /**
     * Rebuilds all adapter state from the Database and preferences. Every array is recreated here,
     * in an order that keeps the position indexing in step: lists first, then sort, then the
     * derived arrays. The Database opened here is also handed to Task for sorting and is closed at
     * the end.
     */
    private void fetchTasks()
    {
        Database db = new Database(_context);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        if (prefs.getBoolean(CHECKS_LEFT, true))
            _view = R.layout.task_item;
        else
            _view = R.layout.task_item_right;
        // Stars show only when DueToday.isLite reports false; taskView also requires the task's
        // star flag.
        _stars = !DueToday.isLite(_context);
        _priority = !prefs.getBoolean("hidePriority", false);
        // Passed to Task.SortFloatTop for both the next view and the main sort.
        boolean sortTop = prefs.getBoolean("sortFloatingTop", false);
        // Only the project view passes this on, to include completed tasks of that project.
        boolean completed = prefs.getBoolean("showCompleted", false);
        
        ArrayList<Task> temp;
        
        _tasks = new ArrayList<Task>();
        _projects = new ArrayList<Project>();
        
        
        switch (_method)
        {
            case BYINBOX:
                temp = retrieveInboxTasks(db);
                break;
            case BYTODAY:
                temp = retrieveTodayTasks(db);
                break;
            case BYNEXT:
                temp = retrieveNextTasks(db, sortTop);
                break;
            case BYFUTURE:
                temp = retrieveFutureTasks(db);
                break;
            case BYCONTEXT:
                temp = retrieveContextTasks(db, _param);
                break;
            case BYPROJECT:
                temp = retrieveProjectTasks(db, _param, completed);
                break;
            case BYCOMPLETED:
                temp = retrieveCompleted(db);
                break;
            case BYALL:
                temp = retrieveAllTasks(db);
                break;
            case BYSTARRED:
                temp = retrieveStarred(db);
                break;
            case BYDATE:
                temp = retrieveDated(db, _param);
                break;
            case BYOVERDUE:
                temp = retrieveOverdue(db);
                break;
            default:
                temp = null;
                break;
        }
        
        // Subtasks are gathered before filtering so they pass through the same duplicate and
        // filter checks as their parents.
        collectSubtasks(db, temp);
        filterTasks(temp);

        // Only the project view lists projects, namely the children of _param; every other view
        // keeps _projects empty, so all positions are tasks.
        if (_method == BYPROJECT)
            _projects = db.fetchProjects(_param);

        // Apply the tag/context filters to the projects too
        if (_tagfilter != null || _contextFilter != null)
        {
            // Copies and clears so matching projects are re-added in their original order, by the
            // same ANY_OF or ALL_OF rules used for tasks.
            ArrayList<Project> projects = new ArrayList<Project>();
            projects.addAll(_projects);
            _projects.clear();
            if (_filterMethod == ANY_OF)
            {
                for (int i = 0; i < projects.size(); ++i)
                {
                    Project p = projects.get(i);
                    boolean added = false;
                    if (_tagfilter != null && p.getTags().size() > 0)
                    {
                        for (int j = 0; j < _tagfilter.size(); ++j)
                        {
                            if (p.getTags().contains(Integer.valueOf(_tagfilter.get(j))))
                            {
                                _projects.add(p);
                                added = true;
                                break;
                            }
                        }
                    }
                    if (!added && _contextFilter != null && _contextFilter.contains(Integer.valueOf(p.getContext())))
                        _projects.add(p);
                }
            }
            else
            {
                for (int i = 0; i < projects.size(); ++i)
                {
                    boolean good = true;
                    Project p = projects.get(i);
                    if (_tagfilter != null && _tagfilter.size() > 0)
                    {
                        for (int j = 0; j < _tagfilter.size(); ++j)
                        {
                            if (!p.getTags().contains(Integer.valueOf(_tagfilter.get(j))))
                            {
                                good = false;
                                break;
                            }
                        }
                    }
                    if (_contextFilter != null && good)
                    {
                        for (int j = 0; j < _contextFilter.size(); ++j)
                        {
                            if (p.getContext() != _contextFilter.get(j))
                            {
                                good = false;
                                break;
                            }
                        }
                    }
                    if (good)
                        _projects.add(p);
                }
            }
        }
        
        // BYFUTURE keeps the order from its query. BYNEXT uses fixed keys BYPROJECT, BYPRIORITY,
        // BYDUE. Every other view reads its sort order from "Sort_<method>", defaulting to
        // SORT_P_D_S.
        if (_method != BYFUTURE)
        {        
            if (_method != BYNEXT)
            {
                // The default SORT_P_D_S also covers unknown stored values through the default
                // case. The context view, for example, reads Sort_2.
                int method = prefs.getInt("Sort_" + Integer.toString(getSortView()), SORT_P_D_S);
                
                switch (method)
                {
                case SORT_P_S_D:
                    Task.SortFirst = Task.BYPRIORITY;
                    Task.SortSecond = Task.BYSUBJECT;
                    Task.SortThird = Task.BYDUE;
                    break;
                case SORT_D_P_S:
                    Task.SortFirst = Task.BYDUE;
                    Task.SortSecond = Task.BYPRIORITY;
                    Task.SortThird = Task.BYSUBJECT;
                    break;
                case SORT_D_S_P:
                    Task.SortFirst = Task.BYDUE;
                    Task.SortSecond = Task.BYSUBJECT;
                    Task.SortThird = Task.BYPRIORITY;
                    break;
                case SORT_S_P_D:
                    Task.SortFirst = Task.BYSUBJECT;
                    Task.SortSecond = Task.BYPRIORITY;
                    Task.SortThird = Task.BYDUE;
                    break;
                case SORT_S_D_P:
                    Task.SortFirst = Task.BYSUBJECT;
                    Task.SortSecond = Task.BYDUE;
                    Task.SortThird = Task.BYPRIORITY;
                    break;
                case SORT_P_D_S:
                default:
                    Task.SortFirst = Task.BYPRIORITY;
                    Task.SortSecond = Task.BYDUE;
                    Task.SortThird = Task.BYSUBJECT;
                    break;
                }
            }
            else
            {
                Task.SortFirst = Task.BYPROJECT;
                Task.SortSecond = Task.BYPRIORITY;
                Task.SortThird = Task.BYDUE;
            }
            
            // These static fields feed every Task comparison, so they are set just before
            // Collections.sort. SortDB is this method's Database, which is closed at the end, so
            // it only holds an open Database for this sort.
            Task.today = DateTime.Today().decode();
            Task.SortDB = db;
            Task.SortFloatTop = sortTop;
        
            Collections.sort(_tasks);
        }
        
        // Filled after sorting so that index i names the project of the sorted task i.
        _taskProjects = new String[_tasks.size()];
        int size = _tasks.size();
        for (int i = 0; i < size; ++i)
        {
            Project p = db.fetchProject(_tasks.get(i).getProject());
            
            if (p != null)
                _taskProjects[i] = p.getName();
            else
                _taskProjects[i] = null;
        }
        
        // Projects use their own natural order, which the Sort_ preference does not touch.
        Collections.sort(_projects);
        // Each of these reads the final, sorted _projects and _tasks. updateContextsAndTags sizes
        // its arrays with getCount, so it has to run after both lists are complete.
        updateDueInfo(db);
        updateCounts(db);
        updateContextsAndTags(db);
        
        db.close();
    }
    
    /**
     * Builds a label for every position. An item counts as overdue when its own due date is before
     * today's midnight, or when an ancestor project or an earlier-listed parent task has such a
     * date; in that case the ancestor's date is the one shown. The branches below then choose
     * among the overdue text, today text, a date or nothing.
     */
    private void updateDueInfo(Database db)
    {
        // needs to determine what gets shown for each item
        // also determines if the item is overdue (either directly or via an ancestor)
        Date st = null;
        int pSize = _projects.size();
        int length = pSize + _tasks.size();
        Calendar c = Calendar.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        // ShowDue false swaps the date for the words Overdue or Today where they apply; ShowStart
        // prefixes the start date as a range.
        boolean showDue = prefs.getBoolean("ShowDue", false);
        boolean showStart = prefs.getBoolean("ShowStart", false);
        DateFormat format = new SimpleDateFormat("MMM d");
        // Midnight today in local time. On the 5th, anything due on the 4th is before now, and a
        // date on the 5th at midnight equals now.
        Date d = new Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DATE));
        long now = d.getTime();
        
        _dueInfo = new DueInfo[length];
        
        for (int i = 0; i < length; ++i)
        {
            _dueInfo[i] = new DueInfo();
            _dueInfo[i].today = false;
            _dueInfo[i].overdue = false;
            
            // The completed view shows no due labels at all; the flags stay false.
            if (_method == BYCOMPLETED)
            {
                _dueInfo[i].text = "";
                continue;
            }
            
            Date dt;
            boolean complete;
            boolean dueToday;
            Project parent;
            
            if (i < pSize)
            {
                Project p = _projects.get(i);
                dt = p.getDue();
                complete = p.getComplete();
                // Projects are never treated as flagged for today; only a due date before midnight
                // makes them overdue.
                dueToday = false;
                parent = db.fetchProject(p.getParent());
                if (dt != null && dt.getTime() < now)
                    _dueInfo[i].overdue = true;
            }
            else
            {
                Task t = _tasks.get(i - pSize);
                dt = t.getDue();
                st = t.getStart();
                complete = t.getComplete();
                parent = db.fetchProject(t.getProject());
                // True for an open task that is flagged today or whose due date is before today's
                // midnight.
                dueToday = t.getToday() && !t.getComplete();
                if (!dueToday && t.getDue() != null && t.getDue().getTime() < now)
                    dueToday = !t.getComplete();
                if (dt != null && dt.getTime() < now)
                    _dueInfo[i].overdue = true;
            }
            
            // Walks up the project chain until an overdue ancestor is found or no parent remains;
            // each step costs a fetchProject call.
            while (!_dueInfo[i].overdue && parent != null)
            {
                d = parent.getDue();
                if (d != null)
                {
                    _dueInfo[i].overdue = d.getTime() < now;
                    if (_dueInfo[i].overdue)
                    {
                        dt = d;
                        // The start date is cleared so the label shows the ancestor's date alone
                        // rather than this task's start joined to it.
                        st = null;
                    }
                }
                parent = db.fetchProject(parent.getParent());
            }

            // i > pSize skips the first task position. That task has no earlier task that could be
            // its parent.
            if (i > pSize && !_dueInfo[i].overdue && _tasks.get(i - pSize).getParent() != -1)
            {
                // Subtask: check the due date of a parent task listed earlier
                int id = _tasks.get(i - pSize).getParent();
                d = null;
                // Only tasks listed before this one are searched, so a parent that sorted below
                // its subtask is not consulted.
                for (int j = 0; j < (i - pSize); ++j)
                {
                    if (_tasks.get(j).getId() == id)
                    {
                        d = _tasks.get(j).getDue();
                        break;
                    }
                }
                if (d != null)
                {
                    _dueInfo[i].overdue = d.getTime() < now;
                    if (_dueInfo[i].overdue)
                        dt = d;
                }
            }
            
            // Taken by any overdue item or any open item with a date. An open task due today with
            // ShowDue off is not overdue, its date equals now, and so it gets the Today text with
            // the today flag set.
            if (_dueInfo[i].overdue || (!complete && dt != null))
            {
                String text;
                if (dt != null)
                {
                    text = format.format(dt);
                    if (showStart && st != null)
                        text = format.format(st) + "-" + text;
                }
                else
                    text = _context.getString(R.string.Overdue);
                
                // With ShowDue off an overdue item just says Overdue; with ShowDue on it keeps the
                // date text, and updateDueDate styles it as overdue.
                if (_dueInfo[i].overdue && !showDue)
                {
                    _dueInfo[i].text = _context.getString(R.string.Overdue);
                }
                else if (dt.getTime() == now)
                {
                    _dueInfo[i].today = true;
                    if (!showDue)
                        _dueInfo[i].text = _context.getString(R.string.Today);
                    else
                        _dueInfo[i].text = text;
                }
                else
                {
                    _dueInfo[i].text = text;
                }
            }
            else
            {
                // Open dated items took the branch above, so dueToday is true here only for an
                // open, today-flagged task with no due date. It shows Today, or its start range
                // when ShowDue is on, except in the today view.
                boolean show = _method != BYTODAY && dueToday;
                if (!show)
                {
                    _dueInfo[i].text = "";
                    _dueInfo[i].overdue = false;
                }
                else
                {
                    // Show today if that is selected
                    if (!showDue)
                    {
                        _dueInfo[i].text = _context.getText(R.string.Today);
                    }
                    else
                    {
                        _dueInfo[i].text = "";
                        if (showStart && st != null)
                            _dueInfo[i].text = format.format(st) + "-";
                        if (dt != null)
                            _dueInfo[i].text = _dueInfo[i].text + format.format(dt);
                    }
                    _dueInfo[i].overdue = false;
                    _dueInfo[i].today = true;
                }
            }
            // With ShowDue off, an item that is neither overdue nor today shows only its due date,
            // which drops the start range. Start on the 1st and due on the 9th becomes just the
            // due date. Completed items with a due date get their date here too.
            if (!_dueInfo[i].overdue && !_dueInfo[i].today && !showDue && dt != null)
                _dueInfo[i].text = format.format(dt);
        }
    }
    
    /**
     * One pair of Database counts per project row, indexed by project index; onComplete's Yes
     * handler calls it again after completing a project.
     */
    private void updateCounts(Database db)
    {
        _counts = new int[_projects.size()];
        _overdue = new int[_projects.size()];
        
        for (int i = 0; i < _projects.size(); ++i)
        {
            _counts[i] = db.getProjectCount(_projects.get(i).getId());
            _overdue[i] = db.getProjectOverdueCount(_projects.get(i).getId());
        }
    }
    
    /**
     * Arrays are sized by getCount, so this must run after _projects and _tasks are final.
     * Projects fill the first pSize slots and tasks the rest.
     */
    private void updateContextsAndTags(Database db)
    {
        int count = getCount();
        int pSize = _projects.size();
        int tSize = _tasks.size();
        
        _contexts = new ContextInfo[count];
        _tags = new String[count];
        
        for (int i = 0; i < pSize; ++i)
        {
            // Context here is the type returned by db.fetchContext, not android.content.Context,
            // which this file does not import.
            Context cxt = db.fetchContext(_projects.get(i).getContext());
            
            if (cxt == null)
            {
                _contexts[i] = null;
            }
            else
            {
                _contexts[i] = new ContextInfo();
                _contexts[i].name = cxt.getName();
                _contexts[i].id = cxt.getId();
            }
            _tags[i] = _projects.get(i).getTagStr();
        }
        for (int i = 0; i < tSize; ++i)
        {
            Context cxt = db.fetchContext(_tasks.get(i).getContext());
            
            if (cxt == null)
            {
                _contexts[i + pSize] = null;
            }
            else
            {
                _contexts[i + pSize] = new ContextInfo();
                _contexts[i + pSize].name = cxt.getName();
                _contexts[i + pSize].id = cxt.getId();            
            }
            _tags[i + pSize] = _tasks.get(i).getTagStr();
        }
    }

    /**
     * Projects plus tasks; the project part is non-empty only in the project view.
     */
    @Override
    public int getCount()
    {
        return _projects.size() + _tasks.size();
    }

    @Override
    public Object getItem(int position)
    {
        return position < _projects.size() ? _projects.get(position) : _tasks.get(position - _projects.size());
    }
    
    /**
     * Splits at the same boundary as getItem, so callers can tell projects from tasks, whose ids
     * may coincide.
     */
    public int getItemType(int position)
    {
        return position < _projects.size() ? TYPE_PROJECT : TYPE_TASK;
    }

    /**
     * Returns the stored id of the project or task; a project and a task can share the same
     * number.
     */
    @Override
    public long getItemId(int position)
    {
        return position < _projects.size() ? _projects.get(position).getId() : _tasks.get(position - _projects.size()).getId(); 
    }
    
    /**
     * position is an adapter position, not a task index. An empty label hides the view, and
     * otherwise the style follows overdue first, then today, then normal.
     */
    private void updateDueDate(int position, TextView due)
    {
        int length = _dueInfo[position].text.length();
        if (length == 0)
        {
            due.setVisibility(View.GONE);
            due.setText("");
            return;
        }
        due.setVisibility(View.VISIBLE);
        due.setText(_dueInfo[position].text);
        if (_dueInfo[position].overdue)
            due.setTextAppearance(_context, R.style.Overdue);
        else if (_dueInfo[position].today)
            // This is for today -> which might be an earlier date
            due.setTextAppearance(_context, R.style.DueToday);
        else
            due.setTextAppearance(_context, R.style.NormalDue);
    }
    
    /**
     * position is both the project index and the adapter position, because projects come first.
     */
    private void projectView(View view, Wrapper wrapper, int position)
    {
        Project project = _projects.get(position);
        
        // Hide the subtask padding
        wrapper.getPadding().setVisibility(View.GONE);
        wrapper.getComplete().setChecked(project.getComplete());
        wrapper.getSubject().setText(project.getName());
        // The count texts are set before updateComplete, which parses them back to decide what to
        // show.
        wrapper.getOverdue().setText(Integer.toString(_overdue[position]));
        wrapper.getCount().setText(Integer.toString(_counts[position]));
        updateDueDate(position, wrapper.getDue());
        wrapper.updateComplete();
        // When both badges are shown, the paired backgrounds are used; otherwise each badge gets
        // its single form.
        if (_counts[position] != 0 && _overdue[position] != 0)
        {
            wrapper.getOverdue().setBackgroundResource(R.drawable.counter_overdue2);
            wrapper.getCount().setBackgroundResource(R.drawable.count2);
        }
        else
        {
            wrapper.getOverdue().setBackgroundResource(R.drawable.count_overdue);
            wrapper.getCount().setBackgroundResource(R.drawable.count);            
        }
        // These lines run after updateComplete, so the counts alone decide the final visibility of
        // the badges.
        wrapper.getCount().setVisibility(_counts[position] != 0 ? View.VISIBLE : View.GONE);
        wrapper.getOverdue().setVisibility(_overdue[position] != 0 ? View.VISIBLE : View.GONE);
        // set more display
        wrapper.getMore().setVisibility(View.VISIBLE);
        // hide the task-only icons
        wrapper.getProject().setVisibility(View.GONE);
        wrapper.getRepeat().setVisibility(View.GONE);
        wrapper.getNotes().setVisibility(View.GONE);
        wrapper.getReminder().setVisibility(View.GONE);
        wrapper.getPriority().setVisibility(View.GONE);
        wrapper.getStar().setVisibility(View.GONE);
        wrapper.getCalendar().setVisibility(View.GONE);
        // Update tag icon
        if (project.getTags().size() > 0)
            wrapper.getTag().setVisibility(View.VISIBLE);
        else
            wrapper.getTag().setVisibility(View.GONE);
    }

    /**
     * position is a task index; taskView adds _projects.size() wherever it needs the adapter
     * position.
     */
    private void taskView(View view, Wrapper wrapper, int position)
    {
        Task task = _tasks.get(position);
        boolean hasParent = false;
        
        if (task.getParent() != -1)
        {
            int parent = task.getParent();
            
            // Scans back over the run of siblings directly above. With a parent at 4 and siblings
            // at 5 and 6, row 6 passes 5 because it has the same parent and then finds the match
            // at 4. A row with a different parent stops the scan, so the indent shows only under
            // the parent's own block.
            for (int i = position - 1; i >= 0; --i)
            {
                if (_tasks.get(i).getId() == parent)
                {
                    hasParent = true;
                    break;
                }
                if (_tasks.get(i).getParent() != parent)
                    break;
            }
        }
        wrapper.getPadding().setVisibility(!hasParent ? View.GONE : View.VISIBLE);
        wrapper.getComplete().setChecked(task.getComplete());
        wrapper.getSubject().setText(task.getSubject());
        if (task.getComplete())
            wrapper.getSubject().setPaintFlags(wrapper.getSubject().getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        else
            wrapper.getSubject().setPaintFlags(wrapper.getSubject().getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        if (_taskProjects[position] != null)
        {
            wrapper.getProject().setText(_taskProjects[position]);
            wrapper.getProject().setVisibility(View.VISIBLE);
        }
        else
            wrapper.getProject().setVisibility(View.GONE);
        // Converted back to the adapter position, which indexes _dueInfo.
        updateDueDate(position + _projects.size(), wrapper.getDue()); 
        // Runs after updateDueDate, so a completed task's due view ends up hidden again.
        wrapper.updateComplete();
        wrapper.getMore().setVisibility(View.GONE);
        // Handle counts
        wrapper.getOverdue().setVisibility(View.GONE);
        wrapper.getCount().setVisibility(View.GONE);
        wrapper.getPriority().setVisibility(View.VISIBLE);
        // Repeat icon
        if (task.getRepeat().repeat)
            wrapper.getRepeat().setVisibility(View.VISIBLE);
        else
            wrapper.getRepeat().setVisibility(View.GONE);
        // Tags
        if (task.getTags().size() > 0)
            wrapper.getTag().setVisibility(View.VISIBLE);
        else
            wrapper.getTag().setVisibility(View.GONE);
        // Notes
        if (task.getNotes().length() > 0)
            wrapper.getNotes().setVisibility(View.VISIBLE);
        else
            wrapper.getNotes().setVisibility(View.GONE);
        // Reminder
        if (task.getReminder() != null)
            wrapper.getReminder().setVisibility(View.VISIBLE);
        else
            wrapper.getReminder().setVisibility(View.GONE);
        // Priority
        if (task.getPriority() < _priorities.length && task.getPriority() >= 0)
            wrapper.getPriority().setImageResource(_priorities[task.getPriority()]);
        else
            // blank image
            wrapper.getPriority().setImageResource(-1); 
        // hide the priority image if prefs say so
        wrapper.getPriority().setVisibility(_priority ? View.VISIBLE : View.GONE);
        // hide star if it isn't set or in the free version
        wrapper.getStar().setVisibility(_stars && task.getStar() ? View.VISIBLE : View.GONE);
        // hide calendar link if it isn't set
        wrapper.getCalendar().setVisibility(task.getCalendarId() <= 0 ? View.GONE : View.VISIBLE);
    }
    
    /**
     * Listeners are wired only when a row is inflated, but every bind refreshes the position tags,
     * the delete icon and the flipper face, because recycled rows move between positions and
     * modes.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int pSize = _projects.size();

        Integer p = position; // Avoid double conversion in the listeners
        Wrapper wrapper;
        if (convertView == null)
        {
            convertView = _context.getLayoutInflater().inflate(_view, null);
            wrapper = new Wrapper(convertView);
            convertView.setTag(wrapper);
 
            wrapper.getComplete().setOnClickListener(onComplete);
            wrapper.getDelete().setOnClickListener(onDelete);
            wrapper.getMore().setOnClickListener(onMore);
        }
        else
            wrapper = (Wrapper)convertView.getTag();
        // The listeners read the position from these tags, so they must be updated on every bind
        // and not only at inflation.
        wrapper.getComplete().setTag(p);
        wrapper.getDelete().setTag(p);
        wrapper.getMore().setTag(p);
        
        if (_delMode)
            wrapper.getDelete().setImageResource(_toDelete[position] ? R.drawable.to_delete : R.drawable.no_delete);
        // Recycled and newly inflated rows take the face of the current mode.
        if (wrapper.getFlipper().getDisplayedChild() != (_delMode ? 1 : 0))
            wrapper.getFlipper().setDisplayedChild(_delMode ? 1 : 0);
        
        // Projects and tasks share one layout; each view method hides the controls the other kind
        // uses.
        if (position < pSize)
            projectView(convertView, wrapper, position);
        else
            taskView(convertView, wrapper, position - pSize);
        
        // Context label, common to projects and tasks
        if (_contexts[position] == null)
            wrapper.getContext().setVisibility(View.GONE);
        else
        {
            wrapper.getContext().setVisibility(View.VISIBLE);
            wrapper.getContext().setText(_contexts[position].name);
        }
        
        return convertView;
    }
    
    /**
     * Context name and id for one position; getView shows the name and getContexts collects the
     * id.
     */
    private class ContextInfo
    {
        public int id;
        public String name;
    }
    
    /**
     * text may be empty, which hides the due view. When both flags are set, overdue styling wins
     * in updateDueDate.
     */
    private class DueInfo
    {
        public CharSequence text;
        public boolean overdue;
        public boolean today;
    }
    
    /**
     * Caches each child view of a row on first use, so findViewById runs once per view per row; a
     * null field means not looked up yet.
     */
    private class Wrapper
    {
        private View _base;
        private View _padding;
        private ViewFlipper _flipper;
        private CheckBox _complete;
        private TextView _subject;
        private TextView _due;
        private ImageView _delete;
        private TextView _count;
        private TextView _overdue;
        private ImageView _more;
        private TextView _project;
        private ImageView _repeat;
        private ImageView _tag;
        private ImageView _notes;
        private ImageView _reminder;
        private TextView _context;
        private ImageView _priority;
        private ImageView _star;
        private ImageView _callink;
        
        Wrapper(View base)
        {
            _padding = _flipper = null;
            _complete = null; 
            _subject = null; 
            _due = null; 
            _delete = null; 
            _count = null; 
            _overdue = null; 
            _more = null;
            _base = base;
            _project = null;
            _repeat = null;
            _tag = null;
            _notes = null;
            _reminder = null;
            _context = null;
            _priority = null;
            _star = null;
            _callink = null;
        }
        
        public View getPadding()
        {
            if (_padding == null)
                _padding = _base.findViewById(R.id.padding);
            return _padding;
        }
        
        public ViewFlipper getFlipper()
        {
            if (_flipper == null)
                _flipper = (ViewFlipper)_base.findViewById(R.id.flipper);
            return _flipper;
        }

        public CheckBox getComplete()
        {
            if (_complete == null)
                _complete = (CheckBox)_base.findViewById(R.id.cbxComplete);
            return _complete;
        }
        
        /**
         * Styles a row from its checkbox. A checked row gets the complete background and hides its
         * due label and counts. An unchecked row clears the background and shows each count whose
         * text parses above zero, so the count texts must already hold integers.
         */
        public void updateComplete()
        {
            if (getComplete().isChecked())
            {
                _base.setBackgroundResource(R.drawable.complete_selector);
                getDue().setVisibility(View.GONE);
                // Guards a layout with no count view; the overdue view is assumed to be there
                // whenever the count view is.
                if (getCount() != null)
                {
                    getCount().setVisibility(View.GONE);
                    getOverdue().setVisibility(View.GONE);
                }
            }
            else
            {
                _base.setBackgroundDrawable(null);
                if (getCount() != null)
                {
                    if (Integer.parseInt(getCount().getText().toString()) > 0)
                        getCount().setVisibility(View.VISIBLE);
                    if (Integer.parseInt(getOverdue().getText().toString()) > 0)
                        getOverdue().setVisibility(View.VISIBLE);
                }
            }
        }
        
        public TextView getSubject()
        {
            if (_subject == null)
                _subject = (TextView)_base.findViewById(R.id.txtSubject);
            return _subject;
        }
        
        public TextView getDue()
        {
            if (_due == null)
                _due = (TextView)_base.findViewById(R.id.txtDue);
            return _due;
        }
        
        public ImageView getDelete()
        {
            if (_delete == null)
                _delete = (ImageView)_base.findViewById(R.id.imgDelete);
            return _delete;
        }
        
        public TextView getCount()
        {
            if (_count == null)
                _count = (TextView)_base.findViewById(R.id.txtCount);
            return _count;
        }
        
        public TextView getOverdue()
        {
            if (_overdue == null)
                _overdue = (TextView)_base.findViewById(R.id.txtOverdue);
            return _overdue;
        }
        
        public ImageView getMore()
        {
            if (_more == null)
                _more = (ImageView)_base.findViewById(R.id.more);
            return _more;
        }
     
        public TextView getProject()
        {
            if (_project == null)
                _project = (TextView)_base.findViewById(R.id.txtProject);
            return _project;
        }
        
        public ImageView getRepeat()
        {
            if (_repeat == null)
                _repeat = (ImageView)_base.findViewById(R.id.repeat);
            return _repeat;
        }
        
        public ImageView getTag()
        {
            if (_tag == null)
                _tag = (ImageView)_base.findViewById(R.id.tag);
            return _tag;
        }
        
        public ImageView getNotes()
        {
            if (_notes == null)
                _notes = (ImageView)_base.findViewById(R.id.notes);
            return _notes;
        }
        
        public ImageView getReminder()
        {
            if (_reminder == null)
                _reminder = (ImageView)_base.findViewById(R.id.reminder);
            return _reminder;
        }
        
        public TextView getContext()
        {
            if (_context == null)
                _context = (TextView)_base.findViewById(R.id.context);
            return _context;
        }
        
        public ImageView getPriority()
        {
            if (_priority == null)
                _priority = (ImageView)_base.findViewById(R.id.priority);
            return _priority;
        }
        
        public ImageView getStar()
        {
            if (_star == null)
                _star = (ImageView)_base.findViewById(R.id.star);
            return _star;
        }
        
        public ImageView getCalendar()
        {
            if (_callink == null)
                _callink = (ImageView)_base.findViewById(R.id.callink);
            return _callink;
        }
    }

    /**
     * Fills the extras for a new item with defaults from the current view: the context, the
     * project with its context, due date and tags, today's time, or the star flag.
     */
    public void setDefaults(Intent i)
    {
        if (_method == BYCONTEXT)
        {
            // Setup context for default context add
            i.putExtra("context", _param);
        }
        else if (_method == BYPROJECT)
        {
            Database db = new Database(_context);
            Project project = db.fetchProject(_param);
            
            // Setup project, context and due date for default task add; -1 is no project
            i.putExtra("project", _param);
            if (project != null)
            {
                i.putExtra("context", project.getContext());
                // A due of 0 means the project has no due date; otherwise the due extra is in
                // milliseconds.
                if (project.getDue() == null)
                    i.putExtra("due", 0);
                else
                    i.putExtra("due", project.getDue().getTime());
                i.putExtra("tags", project.getTagStr());
            }
            db.close();
        }
        else if (_method == BYTODAY)
        {
            // Current time in milliseconds, in the same unit as the project case above.
            i.putExtra("due", (new Date()).getTime());
        }
        else if (_method == BYSTARRED)
        {
            // in the starred view, new tasks are starred by default
            i.putExtra("star", true);
        }
    }
    
    /**
     * Callback that receives the id of the project or task a row stands for.
     */
    public static abstract class OpenItem
    {
        public abstract void openTask(int id);
        public abstract void openProject(int id);
    }
    
    /**
     * Ignored in delete mode, so tapping a row then does not open it. Otherwise the position picks
     * the project or task whose id is passed on.
     */
    public void openItem(int position, OpenItem open)
    {
        if (!_delMode)
        {
            if (position < _projects.size())
            {
                Project project = _projects.get(position);
                open.openProject(project.getId());
            }
            else
            {
                Task task = _tasks.get(position - _projects.size());
                open.openTask(task.getId());
            }
        }
    }

    /**
     * Lets the caller track the mode that toggleEditMode last returned.
     */
    public boolean isDelMode()
    {
        return _delMode;
    }
}
