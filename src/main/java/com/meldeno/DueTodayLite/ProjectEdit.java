package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;

import java.util.ArrayList;
import java.util.Date;

/**
 * Edits a project's name, parent, context, due date, tags and pinned flag. Returns RESULT_OK only
 * after a save.
 */
public class ProjectEdit extends Activity {
  
  private EditText            _edtSubject;
  private ProjectEditAdapter  _adapter;
  private ProjectSelector     _projects;
  private ContextAdapter      _contexts;
  private TagAdapter          _tags;
  private Project             _project;
  private boolean             _saveBack = false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    super.onCreate(savedInstanceState);
    
    // See if the license for the pro version has been validated
    DueToday.checkLicense(this);
      
    // Test mode for the lite ads (just to be safe...)
    if (DueToday.isLite(this))
      AdManager.setTestDevices( new String[] {
        "emulator",             // Android emulator
      });

    // Set up the screen layout
    setContentView(R.layout.edit_task);
    
    _edtSubject = (EditText) findViewById(R.id.edtSubject);
    _edtSubject.setHint(R.string.ProjectName);
    ImageButton btnSave = (ImageButton) findViewById(R.id.btnOK);
    
    // Access the parameters passed in or restored from a saved instance
    Database db = new Database(this);
    
    // On first start the values come from the intent. After recreation they come from the saved
    // bundle.
    if (savedInstanceState == null) {
      // Get the project id to be modified
      Bundle bundle = getIntent().getExtras();
      int id = -1;
      int parent = -1;
      int context = -1;
      long due = 0;
      String tags = "";
      
      // Without extras the defaults stay -1, -1, 0 and "", which gives a new project with no
      // parent, context, due date or tags.
      if (bundle != null) {
        // Pull intent values, if bundle is available
        id = bundle.getInt("id");
        parent = bundle.getInt("parent");
        due = bundle.getLong("due");
        context = bundle.getInt("context");
        tags = bundle.getString("tags");
      }
      
      // If adding a new project, set defaults
      if (id == -1) {
        _project = new Project();
        _project.setParent(parent);
        _project.setContext(context);
        // Due is passed as epoch milliseconds, and 0 means no due date.
        if (due == 0)
          _project.setDue(null);
        else
          _project.setDue(new Date(due));
        _project.parseTag(tags);
      }
      else {
        _project = db.fetchProject(id);
        
        // Shift focus so the edit field isn't put up at start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      }
    }
    else {
      // Restore the project for editing, including all data
      int id = savedInstanceState.getInt("Id");
      // Id -1 restores an unsaved project. Otherwise the row is reloaded and then overwritten by
      // the saved edits below.
      if (id == -1)
        _project = new Project();
      else _project = db.fetchProject(id);
      
      // The name was saved from the edit field, so text typed but not yet saved survives
      // recreation.
      _project.setName(savedInstanceState.getString("Name"));
      _project.setParent(savedInstanceState.getInt("Parent"));
      _project.setContext(savedInstanceState.getInt("Context"));
      
      long due = savedInstanceState.getLong("Due");
      if (due == 0)
        _project.setDue(null);
      else
        _project.setDue(new Date(due));
      
      _project.parseTag(savedInstanceState.getString("Tags"));
      _project.setPinned(savedInstanceState.getBoolean("Pinned"));
    }
    
    // Handle clicking the OK button
    btnSave.setOnClickListener(saveClick);
    
    // Handle "save with back" saving the edits and setting "done" with the back button
    if (prefs.getBoolean("SaveWithBack", false)) {
      // With SaveWithBack on, OK leaves without saving and Back saves (see onKeyDown).
      btnSave.setImageResource(R.drawable.edit);
      _saveBack = true;
    }
      
    // Bind the array adapter to the list in the screen
    // so that it displays all the editable properties
    // of the current project
    _edtSubject.setText(_project.getName());
    // The adapter holds this same Project, so setter calls followed by a notify show up in the
    // rows.
    _adapter = new ProjectEditAdapter(this, _project);
    ListView list = (ListView) findViewById(R.id.lvwEdit);    
    list.setAdapter(_adapter);
    list.setOnItemClickListener(onEditClick);
    
    // Assign the projects selection list to the projects dialog
    _projects = new ProjectSelector(this, _project.getId());
    
    // Assign the contexts selection list to the contexts dialog
    _contexts = new ContextAdapter(this, true);
    
    // Assign the tags selection list to the tags dialog
    _tags = new TagAdapter(this, TagAdapter.SELECTOR);
    
    ImageButton btnVoice = (ImageButton) findViewById(R.id.btnVoice);
    if (!DueToday.speechAvailable(this))
      btnVoice.setVisibility(View.GONE);
    else
      btnVoice.setOnClickListener(onVoice);
                  
    // Closed once loading ends. saveProject opens a new connection.
    db.close();
  }
    
  /**
   * Save the project if its name is supplied and close the edit screen
   * Displays a "toast" if there is no project name yet.
   */
  private void saveProject() {
    // An empty name shows a prompt and leaves the editor open.
    if (_edtSubject.getText().length() > 0) {
      Database db = new Database(this);
      
      // Save the changes, store the project, and set the parent result
      // and then finish
      _project.setName(_edtSubject.getText().toString());
      db.saveProject(_project);
      setResult(RESULT_OK);
      
      db.close();
      finish();
    }
    else {
      // Display a prompt if there is no project name
      Toast toast = Toast.makeText(this, R.string.ProjectPrompt, 2000);
      toast.show();
    }    
  }
  
  /**
   * Request codes passed to onActivityResult: 100 for voice and 1 for the due picker. The tag
   * manager uses 0, which falls to the final branch there.
   */
  public static final int VOICE_RECOGNITION = 100;
  
  public static final String CHECK_LICENSE = "checkit";
  // Request code for the due date picker
  public static final int SETDUE_RESULT = 1;
  
  // Voice recognition for the project name
  private View.OnClickListener onVoice = 
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
          intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
          RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
          intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.ProjectName));
          // Only the best match is requested.
          intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
          startActivityForResult(intent, VOICE_RECOGNITION);
        }
      };
  
  // Set the parent project
  private DialogInterface.OnClickListener onProjectClick = 
    new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dlg , int item) {
        // Maps the tapped position to a project id through the selector.
        _project.setParent((int)_projects.getItemId(item));
        
        // Update all views to reflect the project selected
        _adapter.notifyDataSetChanged();
        dlg.dismiss();
      }
    };
  
  // Set the context
  private DialogInterface.OnClickListener onContextClick = 
    new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dlg , int item) {
        _project.setContext((int)_contexts.getItemId(item));
        
        // Update all views to reflect the context selected
        _adapter.notifyDataSetChanged();
        dlg.dismiss();
      }
    };
    
  // Open the tag manager from the tag list
  private AdapterView.OnItemClickListener onTagClick =
    new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Only the row whose id is MANAGE opens the tag manager. Its result comes back with
        // request code 0.
        if (id == TagAdapter.MANAGE) {
          Intent intent = new Intent(ProjectEdit.this, ManageTags.class);
          startActivityForResult(intent, 0);
        }
      }
    };
    
  private DialogInterface.OnClickListener onTagSave =
    new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Builds a new list of checked tag ids in list order and replaces the project's list.
        // Cancel leaves the tags unchanged.
        ArrayList<Integer> tags = new ArrayList<Integer>();
        for (int n = 0; n < _tags.getCount(); n++)
          if (_tags.getSelected(n))
            tags.add((int)_tags.getItemId(n));        
        _project.setTags(tags);
        _adapter.notifyDataSetChanged();
      }
    };
  
  /**
   * Action handler for the list item clicks in the
   * project property edit area
   */
  private AdapterView.OnItemClickListener onEditClick = 
    new AdapterView.OnItemClickListener() {    
      @Override
      public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
        // Set the specific property based on which item they clicked
        if (position == ProjectEditAdapter.PARENT)
          selectProject();
        else if (position == ProjectEditAdapter.CONTEXT)
          selectContext();
        else if (position == ProjectEditAdapter.DUE)
          setDueDate();
        else if (position == ProjectEditAdapter.TAGS)
          selectTags();
        else if (position == ProjectEditAdapter.PINNED) {
          // Pinned has no dialog. A tap flips it, and the list is redrawn.
          _project.setPinned(_project.getPinned() == false);
          _adapter.notifyDataSetInvalidated();
        }
      }
    };
  
  // Click on OK button
  private View.OnClickListener saveClick = 
    new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!_saveBack)
          saveProject();
        else {
          setResult(RESULT_CANCELED);
          finish();
        }
      }            
    };
  
  private void setDueDate() {
    Intent intent = new Intent(this, CalendarPicker.class);
    Date due = _project.getDue();
    // 0 tells the picker there is no initial date. With HIDE_NODATE false the no-date choice stays
    // available, and it returns 0.
    long inittime = 0;
    if (due != null)
      inittime = due.getTime();
    intent.putExtra(CalendarPicker.DATE_SET, inittime);
    intent.putExtra(CalendarPicker.HIDE_NODATE, false);
    startActivityForResult(intent, SETDUE_RESULT);  
  }
  
  private void selectProject() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    
    builder.setTitle(R.string.SelectProject);
    
    // Fill in array adapter attached to the project list
    builder.setAdapter(_projects, onProjectClick);
    
    // Display the list of projects allowing the parent to be selected
    AlertDialog dlg = builder.create();
    dlg.show();
  }
  
  private void selectTags() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    
    builder.setTitle(R.string.SelectTags);
    builder.setAdapter(_tags, null);
    // Checks the project's current tags before the dialog shows.
    _tags.updateSelected(_project.getTags(), null);
    builder.setPositiveButton("Save", onTagSave);
    builder.setNegativeButton("Cancel", null);
        
    // Display the list of tags allowing the tag to be selected or manage tags invoked
    AlertDialog dlg = builder.create();    
    // Set after create() because the adapter was given no listener, so row taps reach onTagClick.
    dlg.getListView().setOnItemClickListener(onTagClick);
    dlg.show();
  }
  
  private void selectContext() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    
    builder.setTitle(R.string.SelectContext);
    
    // Fill in array adapter attached to the context list
    builder.setAdapter(_contexts, onContextClick);
      
    // Display the list of contexts allowing the context to be selected
    AlertDialog dlg = builder.create();
    dlg.show();
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Save off the current project state
    outState.putInt("Id", _project.getId());
    // Taken from the field, not the project, so unsaved typing is kept.
    outState.putString("Name", _edtSubject.getText().toString());
    outState.putInt("Parent", _project.getParent());
    outState.putInt("Context", _project.getContext());
    
    // Set due date as long value or 0 if none set
    Date due = _project.getDue();
    // 0 stands for no due date, matching the restore in onCreate.
    if (due == null)
      outState.putLong("Due", 0L);
    else
      outState.putLong("Due", due.getTime());
    
    outState.putString("Tags", _project.getTagStr());
    outState.putBoolean("Pinned", _project.getPinned());
    
    super.onSaveInstanceState(outState);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == VOICE_RECOGNITION) {
      if (resultCode == RESULT_OK) {
        ArrayList<String> matches = data.getStringArrayListExtra(
          RecognizerIntent.EXTRA_RESULTS);
        if (matches.size() > 0)
          _edtSubject.setText(matches.get(0));
      }
    }
    else if (requestCode == SETDUE_RESULT) {
      if (resultCode == RESULT_OK) {
        Bundle bundle = data.getExtras();
        long result = bundle.getLong(CalendarPicker.DATE_RESULT);
        // A result of 0 from the picker clears the due date.
        if (result == 0)
          _project.setDue(null);
        else
          _project.setDue(new Date(result));
        _adapter.notifyDataSetInvalidated();
      }
    }
    else if (requestCode == 11235) {
      // Result code 0 is RESULT_CANCELED, and it closes the editor.
      if (resultCode == 0)
        finish();
    }
    else _tags.refresh();    
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;
    // Only the first Back event saves. With an empty name Back acts normally and leaves without
    // saving.
    if (_saveBack && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      if (_edtSubject.getText().length() > 0) {
        saveProject();
        result = true;
      }
    }
    if (!result)
      result = super.onKeyDown(keyCode, event);
    return result;
  }  
}
