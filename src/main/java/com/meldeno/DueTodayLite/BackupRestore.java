/*
 * Lets the user write the rows of the tasks, projects, contexts and tags tables to backup.txt in a
 * folder named after the app on external storage, and rebuild those tables from that file. The
 * button listeners ask for confirmation where needed, then createProgress shows a spinner and
 * starts BackgroundThread, which runs backup or restore off the UI thread. The thread sends one
 * Message carrying a text under MESSAGE to a Handler made on the UI thread, which closes the
 * spinner and shows that text as a toast. Each row is one line of the form <Task name="value"
 * .../>, written by export and read back by parse.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class BackupRestore extends Activity {
  /**
   * Stored in Message.what by BackgroundThread; the handler shows the MESSAGE text the same way
   * whichever code arrives.
   */
  private final static int BACKUP_COMPLETE   = 0;
  private final static int RESTORE_COMPLETE  = 1;
  private final static int ERROR             = 2;
  /**
   * Bundle key for the text the handler shows as a toast, whether a done message or an exception's
   * text.
   */
  private final static String MESSAGE        = "msg";

  /**
   * Spinner shown while a job runs; set by createProgress and dismissed by the handler when the
   * thread reports back.
   */
  private ProgressDialog _pDlg;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
 
    setContentView(R.layout.backup);

    Button backup = (Button) findViewById(R.id.backup);
    backup.setOnClickListener(onBackup);

    Button restore = (Button) findViewById(R.id.restore);
    restore.setOnClickListener(onRestore);
  }
  
  /**
   * Builds the same path backup writes to; if a backup already exists it asks before overwriting,
   * otherwise it starts the backup at once. A failure to resolve the path is shown as a toast.
   */
  private OnClickListener onBackup = new OnClickListener()
  {
      public void onClick(View v) {
        try {
            File root = Environment.getExternalStorageDirectory();
            String filename = root.getCanonicalPath();
            filename += "/" + getString(R.string.app_name) + "/backup.txt";
            File file = new File(filename);
            if (file.exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BackupRestore.this);
                builder.setMessage(R.string.BackupWarning);
                builder.setTitle(R.string.Warning);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                
                builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int whichButton) {
                            createProgress(true);
                        }
                    });

                builder.setNegativeButton(R.string.no,null);
                builder.show();
            }
            else
                createProgress(true);
            }
            catch (Exception e) {
              Toast.makeText(BackupRestore.this,e.toString(),Toast.LENGTH_LONG).show();
            }
      }
  };
  
  /**
   * Restore always asks first, because the current data is dropped and replaced with the file's
   * contents.
   */
  private OnClickListener onRestore = new OnClickListener()
  {
      public void onClick(View v) {
          AlertDialog.Builder builder = new AlertDialog.Builder(BackupRestore.this);
          builder.setMessage(R.string.ConfirmRestore);
          builder.setTitle(R.string.Warning);
          builder.setIcon(android.R.drawable.ic_dialog_alert);
          
          builder.setPositiveButton(R.string.yes,
              new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dlg, int whichButton) {
                      createProgress(false);
                  }
              });
  
          builder.setNegativeButton(R.string.no,null);
          builder.show();
      }
  };

  /**
   * Must run on the UI thread: the Handler is created here and binds to the calling thread's
   * looper, so handleMessage runs there and may dismiss the dialog and show a toast. backup true
   * runs backup(), false runs restore().
   */
  private void createProgress(boolean backup) {
    _pDlg = ProgressDialog.show(BackupRestore.this, "", getText(R.string.PleaseWait), true); 
      
    // Launch background thread 
    Handler h = new Handler() { 
       public void handleMessage(Message msg) { 
        _pDlg.dismiss();            
         Bundle b = msg.getData();
         String m = b.getString(MESSAGE);
         Toast.makeText(BackupRestore.this,m,Toast.LENGTH_LONG).show();
         setResult(RESULT_OK); 
       } 
    }; 
    
    BackgroundThread thread = new BackgroundThread(h,backup); 
    thread.start(); 
  }
  
  /**
   *  Background thread that runs the backup or restore
   */
  class BackgroundThread extends Thread { 
	  boolean    _backup;
    private Handler _handler; 
 
    // Constructor 
    public BackgroundThread(Handler h, boolean backup) { 
      _handler = h;
      _backup = backup;
    } 
 
    // Main entry point for thread 
    public void run() { 
      // On success and on an exception alike a message is sent, so the spinner is dismissed either
      // way; on failure the exception's text becomes the toast.
      try {
    	  String msg;
    	  if (_backup)
    		  msg = backup();
    	  else
    		  msg = restore();
          Message m = _handler.obtainMessage();        
          Bundle b = new Bundle();
          m.what = _backup ? BACKUP_COMPLETE : RESTORE_COMPLETE;
          b.putString(MESSAGE,msg);
          m.setData(b);
          _handler.sendMessage(m);
      }
      catch (Exception e) {
          Message m = _handler.obtainMessage();        
          Bundle b = new Bundle();
          m.what = ERROR;
          b.putString(MESSAGE,e.toString());
          m.setData(b);
          _handler.sendMessage(m);
      }
    } 
  } 
  
  /**
   * Refuses to run when the card is removed or unmounted, then recreates backup.txt empty and
   * writes the tables through export in a fixed order: tasks, projects, contexts, tags. The
   * database and writer are closed even if an export throws. Returns the done text with the file
   * path filled in.
   */
  private String backup() throws Exception {
    String status = Environment.getExternalStorageState();
    File root = Environment.getExternalStorageDirectory();

    if (status.equals(Environment.MEDIA_REMOVED) || status.equals(Environment.MEDIA_UNMOUNTED))
        throw new Exception(getString(R.string.MountCard));
    
    String filename = root.getCanonicalPath();
    filename += "/" + getString(R.string.app_name) + "/backup.txt";
    File file = new File(filename);
    // mkdirs on the file's own path makes the app folder and, when no backup exists yet, an empty
    // directory named backup.txt; the delete below removes that directory or the old file so
    // createNewFile can make a fresh file.
    file.mkdirs();
    if (file.exists())
        file.delete();
    file.createNewFile();
    BufferedWriter writer = new BufferedWriter(new FileWriter(file));
    
    Database db = new Database(BackupRestore.this);

    try {
        export(writer,"Task",db.getCursor("tasks",Database.taskFields)); 
        export(writer,"Project",db.getCursor("projects",Database.projectFields)); 
        export(writer,"Context",db.getCursor("contexts",Database.contextFields));
        export(writer,"Tag",db.getCursor("tags",Database.tagFields));
    }
    finally {
        db.close();
        writer.close();
    }
    
    return String.format(getString(R.string.BackupDone),filename);
  }
  
  /**
   * Checks the card, finds backup.txt, then reads it line by line; each non-empty line is
   * dispatched by its leading tag to parse and inserted into the matching table. The reader and
   * database are closed whatever happens.
   */
  private String restore() throws Exception {
      String status = Environment.getExternalStorageState();
      String sdcard = Environment.getExternalStorageDirectory().getCanonicalPath();

      if (status.equals(Environment.MEDIA_REMOVED) || status.equals(Environment.MEDIA_UNMOUNTED))
          throw new Exception(getString(R.string.MountCard));

      // If a folder named TaskPro exists and the app-named folder does not, it is renamed so a
      // backup.txt inside it is found at the path below.
      File oldDir = new File(sdcard + "/TaskPro");
      File newDir = new File(sdcard + "/" + getString(R.string.app_name));
      if (oldDir.exists() && !newDir.exists())
        oldDir.renameTo(newDir);
      String filename = sdcard;
      filename += "/" + getString(R.string.app_name) + "/backup.txt";
      File file = new File(filename);
      if (!file.exists())
          throw new Exception(String.format(getString(R.string.BackupNotFound), filename));

      BufferedReader reader = new BufferedReader(new FileReader(file));
      
      Database db = new Database(BackupRestore.this);
      // Existing data is dropped in the transaction that reads the file, so if reading or parsing
      // fails, the database is left as it was.
      db.beginTransaction();
      db.drop();
      
      try {
         String line;
          
         while ((line = reader.readLine()) != null)
         {
             if (line.length() > 0)
             {
                 ArrayList<String> fields = new ArrayList<String>();
                 ArrayList<String> values = new ArrayList<String>();

                 // The substring ends match the tag lengths: "<Task" is 5 chars and substring(6)
                 // also drops the space after it; "<Project" and "<Context" are 8 and "<Tag" is 4.
                 // A Task line cannot match "<Tag" since its first four chars are "<Tas".
                 if (line.substring(0,5).equals("<Task")) {
                    parse(line.substring(6),fields,values);
                    db.insert("tasks",fields,values);
                 }
                 else if (line.substring(0,8).equals("<Project")) {
	                 parse(line.substring(9),fields,values);
	                 db.insert("projects",fields,values);
                 }
                 else if (line.substring(0,8).equals("<Context")) {
                    parse(line.substring(9),fields,values);
                    db.insert("contexts",fields,values);
                 }
                 else if (line.substring(0,4).equals("<Tag")) {
                     parse(line.substring(5),fields,values);
                     db.insert("tags",fields,values);
                 }
             }
         }
         db.setTransactionSuccessful();
      }
      finally {
          db.endTransaction();
          db.close();
          reader.close();
      }
              
      return getString(R.string.RestoreDone);
    }
    
    /**
     * Writes one line per cursor row: "<" plus itemName, then name="value" for each column in
     * cursor order, then "/>". Values are URL-encoded so quotes, spaces and line breaks cannot
     * split a line or end a value early; for example say hi "x" becomes say+hi+%22x%22. A null
     * cursor writes nothing; a non-null one, even empty, is closed here.
     */
    private void export(BufferedWriter writer, String itemName, Cursor c) throws IOException {
        if (c != null) {
            if (c.getCount() > 0) {
            int count = c.getColumnCount();
            // Needed because the do/while reads the current row before the first moveToNext.
            c.moveToFirst();
            do {
               String s =  "<" + itemName;
               
               for (int i = 0; i < count; i++) {
                   String name =  c.getColumnName(i);
                   // A null column makes encode throw, and the catch leaves the value empty. Nulls
                   // therefore come back from restore as empty strings. Decimal columns are written
                   // with all their digits, as getString keeps only six.
                   String value = "";
                   
                   try {
                      value = URLEncoder.encode((c.getType(i) == Cursor.FIELD_TYPE_FLOAT) ? Double.toString(c.getDouble(i)) : c.getString(i),"UTF-8");
                   }
                   catch (Exception e) {
                   }
                   s += " " + name + "=\"" + value + "\"";
               }
               s += "/>\n";
               writer.write(s);
            }
            while (c.moveToNext());
         }
         c.close();
        }
    }
    
    /**
     * Reads the attributes after the tag, such as id="3" name="Home"/>, appending each name to
     * fields and its URL-decoded value to values at the same index, skipping spaces before each
     * attribute. On reaching "/>" it adds dirty and deleted with value 0 unless the line had them,
     * so the example gives fields [id, name, dirty, deleted] and values [3, Home, 0, 0]. It also
     * stops when a name is followed by a space instead of = or a value does not open with a quote.
     */
    private void parse(String line, ArrayList<String> fields, ArrayList<String> values) throws UnsupportedEncodingException 
    {
        int i = 0;
        int len = line.length();
        boolean gotDirty = false;
        boolean gotDeleted = false;
                
        while (i < len) {
            while (line.charAt(i)==' ')    // skip leading spaces
                i++;	
            if (line.substring(i,i+2).equals("/>"))
            {
                if (!gotDirty) {
                    fields.add("dirty");
                    values.add("0");
                }
                if (!gotDeleted) {
                    fields.add("deleted");
                    values.add("0");
                }
                return;    
            }
            // A stray bracket or slash where a name should start ends parsing with the fields read
            // so far, and dirty and deleted are not added in that case.
            if (line.charAt(i)=='>')    // no field name?
                return;
            if (line.charAt(i)=='<')	// no field name?
                return;
            if (line.charAt(i)=='/')	// no field name?
                return;
            
            // get field name
            String name = "";
            while (line.charAt(i)!='=' && line.charAt(i)!=' ') {
                name = name + line.charAt(i);
                i++;
            }
            if (line.charAt(i)==' ')    // no field value?
                return;   
            i++;
            if (line.charAt(i)!='"')   // improper format
                return;
            i++;
            String value = "";
            while (line.charAt(i)!='"') {
                value = value + line.charAt(i);
                i++;
            }
            i++;    // skip over terminating quote

            // Reverses export's URLEncoder step, so %22 and + become a quote and a space again.
            value = URLDecoder.decode(value,"UTF-8");

            // Have valid value and field name            	
            fields.add(name);
            values.add(value);  
            if (name.equals("dirty"))
                gotDirty = true;
            else if (name.equals("deleted"))
                gotDeleted = true;
        }
    }
}
