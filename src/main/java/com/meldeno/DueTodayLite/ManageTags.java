/*
 * Lists the stored tags through a TagAdapter in MANAGE mode and lets the user add or rename tags
 * in a text dialog. The new button and list clicks both lead into editTag. editTag loads or
 * creates a Tag in the shared _tag field, and the dialog's Save callback later writes that tag
 * back and refreshes the adapter. The edit-mode button toggles the adapter and disables the new
 * button while edit mode is on. List clicks test that same button, so renaming is blocked in edit
 * mode.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

public class ManageTags extends Activity {

  private ListView          _lvwItems;
  private TagAdapter        _adapter;   
  /**
   * The tag held by the open dialog. editTag sets it and the Save callback reads it later, so Save
   * writes whichever tag was loaded last.
   */
  private Tag               _tag;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.tag_manage);    
    
    _adapter = new TagAdapter(this, TagAdapter.MANAGE);
    
    _lvwItems = (ListView) findViewById(R.id.lvwItems);    
    _lvwItems.setAdapter(_adapter);
    
    // Add new tag
    ImageButton btn = (ImageButton) findViewById(R.id.btnNew);
    btn.setOnClickListener(onNew);
    
    // "edit mode" toggle
    btn = (ImageButton) findViewById(R.id.btnEdit);
    btn.setOnClickListener(onEdit);
    
    // Handle list clicks
    _lvwItems.setOnItemClickListener(onItemClick);
  }

  private AdapterView.OnItemClickListener onItemClick = 
    new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent , View v , int position , long id) {
        ImageButton btn = (ImageButton) findViewById(R.id.btnNew);
        // The new button is disabled only while edit mode is on, so its enabled state serves as
        // the "not in edit mode" test.
        if (btn.isEnabled()) {     
          editTag((int) id);
        }
      }      
  };
  
  private View.OnClickListener onNew =
    new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editTag(-1);
      }
    };
  
  private View.OnClickListener onEdit = 
    new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ImageButton btn = (ImageButton) findViewById(R.id.btnNew);
        // A true result disables the new button and shows its greyed image; false enables it and
        // restores the normal image.
        if (_adapter.toggleEditMode(_lvwItems)) {
          btn.setEnabled(false);
          btn.setImageResource(R.drawable.disabled_new_item);
        }
        else {
          btn.setEnabled(true);
          btn.setImageResource(R.drawable.new_item);
        }          
      }      
    };
  
  private void editTag(int id) {
    AlertDialog.Builder   bld = new AlertDialog.Builder(this);
    final EditText        text = new EditText(this);
    final Database        db = new Database(this);      // Database access
    
    bld.setTitle(R.string.TagTitle);
    bld.setView(text);
    
    // An id of -1 starts a new, empty tag; any other id is fetched from the database.
    if (id == -1)
      _tag = new Tag();
    else _tag = db.fetchTag(id);
    text.setHint(R.string.TagName);
    text.setText(_tag.getName());
    
    // The connection is closed once the tag is loaded. The Save callback runs later, when the user
    // taps Save, so it opens its own Database.
    db.close();
    
    // Button handlers
    bld.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog , int which) {
        Database db = new Database(ManageTags.this);
        _tag.setName(text.getText().toString());
        db.saveTag(_tag);
        db.close();
        _adapter.refresh();
      }
    });
    bld.setNegativeButton(R.string.Cancel, null);
    AlertDialog dlg = bld.create();
    dlg.show();
  }
    
}
