/*
 * Keeps the app's local tasks, contexts (places or situations) and folders (stored as projects) in
 * step with a remote task service over HTTP. start() must run first: it looks up the user id, gets
 * or reuses a short-lived token, derives the session key and reads the server's last-edit stamps.
 * The caller then uses the get, add, edit and delete methods, and finish() runs last. Every
 * request goes through sendRequest or postRequest. The reply lands in the shared _requestObj or
 * _requestArray fields, which the caller reads at once, before the next request overwrites them.
 * Methods return an empty string on success and an error text otherwise, which succeeded() checks.
 */
package com.meldeno.DueTodayLite;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not thread-safe: each request overwrites the shared reply fields, so calls on one instance must
 * not overlap.
 */
public class SyncToodleDo extends Synchronizer
{
  /**
   * The service's base address, read from the SyncUrl setting, by default the public service.
   */
  public static final String SYNC_URL = "SyncUrl";
  /**
   * Set once in the constructor from the SyncUrl preference. Every endpoint path below is appended
   * to it, so a custom value must end with a slash.
   */
  private final String _url;
  /**
   * Sent as the appid parameter on every request that passes argument values.
   */
  private static final String APP_ID = "YOUR_APP_ID";
  /**
   * Never sent as is. It is only mixed into the MD5 signatures and the session key.
   */
  private static final String APP_TOKEN = "YOUR_APP_TOKEN";	
  /**
   * Preference key for the cached token. It is paired with the next key, which stores the time in
   * milliseconds when the token was saved.
   */
  private static final String SYNC_TOKEN = "ToodleDo Token";
  private static final String SYNC_TOKENTIME = "ToodleDo Token Time";
  /**
   * The four keys below store the server's last-edit stamps from the previous sync. getAccount
   * reads them and finish writes them back.
   */
  public static final String SYNC_FOLDER_TIME = "ToodleDoSyncFolders";
  public static final String SYNC_CONTEXT_TIME = "ToodleDoSyncContexts";
  public static final String SYNC_TASK_TIME = "ToodleDoSyncTasks";
  public static final String SYNC_DELTASK_TIME = "ToodleDoSyncDelTasks";

  /**
   * Tasks sent while their parent had no sync id yet. mapTask fills this list and finish resends
   * these tasks.
   */
  private ArrayList<Task> _children;
  /**
   * Session key built in start. Requests pass it as the key parameter.
   */
  private String _key;
  /**
   * Account id from the lookup. Stays empty until getId succeeds.
   */
  private String _id;
  private String _token;  
  /**
   * Result of the last request. At most one of this field and _requestObj is non-null, and both
   * are null after a failure.
   */
  private JSONArray _requestArray;
  private JSONObject _requestObj;
  /**
   * Zero means no usable cached token, and start then asks for a new one.
   */
  private long _tokenTime;
  /**
   * The four _syncX fields hold the stamps the server reports now. The matching _lastSyncX fields
   * hold the stamps stored from the previous sync. Where a pair is equal, that kind of data is not
   * fetched again.
   */
  private long _syncFolders;
  private long _syncContexts;
  private long _syncTasks;
  private long _syncDelTasks;
  private long _lastSync;
  private long _lastSyncFolders;
  private long _lastSyncContexts;
  private long _lastSyncTasks;
  private long _lastSyncDelTasks;
  private android.content.Context _context;

  /**
   * Reads the base address and last completion time, and reuses a cached token if it is fresh
   * enough. Never contacts the network.
   */
  SyncToodleDo(android.content.Context cxt)
  {
    super(cxt);

    SharedPreferences store;

    _context = cxt;
    store = PreferenceManager.getDefaultSharedPreferences(cxt);
    _url = store.getString(SYNC_URL, "https://api.toodledo.com/2/");
    _id = "";
    // The stored completion time is in milliseconds and is kept here in seconds.
    _lastSync = store.getLong("SyncCompleted", 0) / 1000;
    _tokenTime = store.getLong(SYNC_TOKENTIME, 0);
    if(_tokenTime != 0)
    {
      // A token is reused only if it was saved less than 14,400,000 ms (4 hours) ago. An older one
      // resets _tokenTime to 0, so start requests a new token.
      if(new Date().getTime() - _tokenTime < 4 * 60 * 60 * 1000)
        _token = store.getString(SYNC_TOKEN, "");
      else
        _tokenTime = 0;
    }
    _children = new ArrayList<Task>();
  }

  /**
   * Resolves the account id from the user name and password and saves it under the ToodleDoID
   * preference. Returns false, with _error set, when the reply has no userid.
   */
  private boolean getId()
  {
    boolean result = false;

    SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(_context);
    SharedPreferences.Editor editor = store.edit();
    // The signature is the lowercase hex MD5 of the user name followed by the app token.
    String sig = md5(_userName + APP_TOKEN);
    // Parameters are joined with semicolons rather than ampersands. Each request in this class
    // builds its query string the same way.
    String url = _url + "account/lookup.php?email=" + URLEncoder.encode(_userName) + ";pass=" + URLEncoder.encode(_password) + ";appid=" + APP_ID + ";sig=" + sig;

    sendRequest(url, null);

    // A null _requestObj means either a failed request (with _error already set) or an array
    // reply, and the method returns false in both cases.
    if(_requestObj != null)
    {
      try
      {
        if(_requestObj.has("userid"))
        {
          _id = _requestObj.getString("userid");
          editor.putString("ToodleDoID", _id);

          editor.commit();
          result = true;
        }
        else
          JSONError(_requestObj);
      }
      catch(Exception e)
      {
        _error = e.toString();
      }
    }


    return(result);
  }

  /**
   * Must run after _key is set. It loads the four server stamps and the four stored stamps, and
   * the later get methods compare each pair.
   */
  private boolean getAccount()
  {
    boolean result = false;
    SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(_context);

    sendRequest(_url + "account/get.php?key=" + _key, null);

    if(_requestObj != null)
    {
      try
      {
        // The stamps arrive as strings and are parsed as longs. A missing field raises
        // JSONException, which hands the whole reply to JSONError.
        _syncFolders = Long.parseLong(_requestObj.getString("lastedit_folder"));
        _syncContexts = Long.parseLong(_requestObj.getString("lastedit_context"));
        _syncTasks = Long.parseLong(_requestObj.getString("lastedit_task"));
        _syncDelTasks = Long.parseLong(_requestObj.getString("lastdelete_task"));

        _lastSyncFolders = store.getLong(SYNC_FOLDER_TIME, 0);
        _lastSyncContexts = store.getLong(SYNC_CONTEXT_TIME, 0);
        _lastSyncTasks = store.getLong(SYNC_TASK_TIME, 0);
        _lastSyncDelTasks = store.getLong(SYNC_DELTASK_TIME, 0);
        result = true;
      }
      catch(JSONException e)
      {
        JSONError(_requestObj);
      }
    }

    return(result);
  }

  /**
   * Copies the server's errorDesc and errorCode into the inherited error fields. If either field
   * is missing or the code is not a number, the exception text becomes _error.
   */
  private void JSONError(JSONObject obj)
  {
    try
    {
      _error = obj.getString("errorDesc");
      _errorCode = Integer.parseInt(obj.getString("errorCode"));
    }
    catch(Exception e)
    {
      _error = e.toString();
    }
  }

  /**
   * Sends args as a UTF-8 form-encoded POST body. Unlike sendRequest it adds no appid, userid or
   * key, so the caller must put the key in the URL.
   */
  private void postRequest(String url, ContentValues args)
  {
    List<NameValuePair> items = new ArrayList<NameValuePair>();
    DefaultHttpClient httpClient = new DefaultHttpClient();
    String key;
    String value;
    Iterator<Map.Entry<String, Object>> it;

    // Each value becomes a string through toString(), so a null value in args would raise
    // NullPointerException before any request is made.
    for (it = args.valueSet().iterator(); it.hasNext();)
    {
      Map.Entry<String, Object> entry = it.next();

      value = entry.getValue().toString();
      key = entry.getKey();

      items.add(new BasicNameValuePair(key, value));
    }

    HttpPost httpPost = new HttpPost(url);
    HttpResponse response;
    String r;

    try
    {
      httpPost.setEntity(new UrlEncodedFormEntity(items, "UTF-8"));
      response = httpClient.execute(httpPost);

      r = EntityUtils.toString(response.getEntity(), "UTF-8");
      // Reads the reply as an object first and falls back to an array. If neither parses, the
      // outer catch clears both fields and stores the error.
      try
      {
        _requestObj = new JSONObject(r);
        _requestArray = null;
      }
      catch(JSONException e)
      {
        _requestArray = new JSONArray(r);
        _requestObj = null;
      }
    }
    catch(Exception e)
    {
      _error = e.toString();
      _requestObj = null;
      _requestArray = null;
    }
  }

  /**
   * Performs a GET and leaves the parsed reply in _requestObj or _requestArray. When args is
   * non-null, the app id, user id and (once set) the session key are added to it, and every entry
   * is appended to the URL.
   */
  private void sendRequest(String url, ContentValues args)
  {
    DefaultHttpClient httpClient = new DefaultHttpClient();
    String key;
    String value;
    Iterator<Map.Entry<String, Object>> it;

    if(args != null)
    {
      // These puts change the caller's ContentValues, so an args object reused after the call
      // still carries the added entries.
      args.put("appid", APP_ID);
      args.put("userid", _id);
      if(_key != null && !_key.equals(""))
        args.put("key", _key);
      for (it = args.valueSet().iterator(); it.hasNext();)
      {
        Map.Entry<String, Object> entry = it.next();

        value = entry.getValue().toString();
        key = entry.getKey();
        // Each pair is prefixed with a semicolon. The URL passed in must therefore end where the
        // first pair can follow, as "?" does in callers such as contexts/get.php?.
        url = url + ";" + key + "=" + URLEncoder.encode(value);
      }
    }

    HttpGet httpGet = new HttpGet(url);
    HttpResponse response;
    String r;

    try
    {
      response = httpClient.execute(httpGet);

      r = EntityUtils.toString(response.getEntity(), "UTF-8");
      try
      {
        _requestObj = new JSONObject(r);
        _requestArray = null;
      }
      catch(JSONException e)
      {
        _requestArray = new JSONArray(r);
        _requestObj = null;
      }
    }
    catch(Exception e)
    {
      // Any network or parse failure leaves both reply fields null. Callers treat that as the
      // signal to return _error.
      _error = e.toString();
      _requestObj = null;
      _requestArray = null;
    }
  }
  
  /**
   * Returns the package's versionCode as a string, or an empty string if the package info cannot
   * be read.
   */
  private String getAppVersion(android.content.Context cxt)
  {
    String result = "";
    
    try
    {
      PackageInfo pi = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0);
      result = Integer.toString(pi.versionCode);
    }
    catch(Exception e)
    {
      
    }
    
    return(result);
  }

  /**
   * Runs the login sequence in order: account id, then token, then session key, then account
   * stamps. Returns true only when getAccount succeeds. Every later request depends on _key and
   * the stamps set here.
   */
  @Override
  public boolean start(android.content.Context cxt)
  {
    boolean result = false;
    ContentValues args = new ContentValues();
    SharedPreferences store;
    SharedPreferences.Editor editor;

    _context = cxt;
    // Skips the lookup when an id is already held, so only the first call pays for it.
    if(_id != "" || getId())
    {
      // A token is requested only when none was reused in the constructor. The new token and the
      // current time are then cached for the 4-hour reuse window.
      if(_tokenTime == 0 || _token.equals(""))
      {
        // The token request is signed with the MD5 of the account id followed by the app token.
        args.put("sig", md5(_id + APP_TOKEN));
        args.put("vers", getAppVersion(cxt));
        args.put("device", "android");
        args.put("os", "android");

        sendRequest(_url + "account/token.php?", args);
        if(_requestObj != null)
        {
          try
          {
	        _token = _requestObj.getString("token");
	        store = PreferenceManager.getDefaultSharedPreferences(cxt);
            editor = store.edit();
            editor.putString(SYNC_TOKEN, _token);
            // The save time is stored in milliseconds so the constructor can compare it directly
            // against new Date().getTime().
            editor.putLong(SYNC_TOKENTIME, new Date().getTime());
            editor.commit();
          }
          catch(JSONException e)
          {
            JSONError(_requestObj);
            return(result);
          }
        }
        else
          return(result);
      }


      // The session key is MD5(MD5(password) + app token + token), each hash as lowercase hex. A
      // new token therefore always yields a new key.
      _key = md5(md5(_password) + APP_TOKEN + _token);

      result = getAccount();
    }
    return(result);
  }

  /**
   * Ends a sync. It stores the server stamps so the next start can skip data that has not changed,
   * resolves parent links that were only known by sync id, and resends children whose parent
   * lacked a sync id when first sent.
   */
  @Override
  public void finish(Database db)
  {
    ArrayList<Task> tasks;
    Task task;
    Task parent;
    int i;
    int size;
    SharedPreferences store;
    SharedPreferences.Editor editor;

    // A parent below -1 is a negated server sync id stored by getTasks or parseTasks when the
    // parent task had not been downloaded yet, because -1 itself means no parent.
    tasks = db.fetchTasks("(`parent`<-1)");
    size = tasks.size();

    store = PreferenceManager.getDefaultSharedPreferences(db.getDBContext());
    editor = store.edit();
    // The stamps are saved before the parent fix-up, so they are stored even if a later step
    // throws.
    editor.putLong(SYNC_FOLDER_TIME, _syncFolders);
    editor.putLong(SYNC_CONTEXT_TIME, _syncContexts);
    editor.putLong(SYNC_TASK_TIME, _syncTasks);
    editor.putLong(SYNC_DELTASK_TIME, _syncDelTasks);
    editor.commit();

    for(i = 0; i < size; i++)
    {
      task = tasks.get(i);
      // Negating gives back the sync id. For example, parent -57 looks up the task with sync id
      // 57. If that task never arrived, the link is dropped to -1.
      parent = db.fetchTaskBySyncId(-task.getParent());
      if(parent != null)
        task.setParent(parent.getId());
      else
        task.setParent(-1);
      db.saveTask(task);
      db.clearDirty("tasks", "id", task.getId());
    }

    // The service sends 0 for no parent, and this loop turns it into the local -1.
    tasks = db.fetchTasks("(`parent`=0)");
    size = tasks.size();
    for(i = 0; i < size; i++)
    {
      task = tasks.get(i);
      task.setParent(-1);
      db.saveTask(task);
      db.clearDirty("tasks", "id", task.getId());
    }

    //resend the tasks whose parent had no sync id when they were mapped
    editTasks(db, _children, false, false);
  }

  /**
   * Parses an XML-style task listing by splitting on <task> and cutting each field out by its tag.
   * Fragments without <id> are skipped. A missing tag makes substring throw, because indexOf
   * returns -1 and the offsets no longer fit.
   */
  public ArrayList<Task> parseTasks(String result, Database db)
  {
    ArrayList<Task> tasks = new ArrayList<Task>();
    String[] list;
    int i;
    int size;
    int start;
    int end;
    int temp;
    long reminder;
    String value;
    String t;

    // The text before the first <task> has no <id> and is ignored by the check below.
    list = result.split("<task>");
    size = list.length;
    SimpleDateFormat dateParse = new SimpleDateFormat("yyyy-MM-dd");
    for(i = 0; i < size; i++)
    {
      value = list[i].trim();
      if(value.indexOf("<id>") != -1)
      {
        Task task = new Task();

        // Each added constant is the tag's length, so start points just past the opening tag. For
        // example, <id> is 4 characters.
        start = value.indexOf("<id>") + 4;
        end = value.indexOf("</id>", start);
        t = value.substring(start, end);
        task.setSyncId(Integer.parseInt(t));

        start = value.indexOf("<title>") + 7;
        end = value.indexOf("</title>", start);
        t = value.substring(start, end);
        // Undoes the four XML entities the listing uses, so the subject is stored as plain text.
        // The notes field below is treated the same way.
        t = t.replace("&amp;", "&");
        t = t.replace("&quot;", "\"");
        t = t.replace("&lt;", "<");
        t = t.replace("&gt;", ">");
        task.setSubject(t);

        start = value.indexOf("<tag>") + 5;
        end = value.indexOf("</tag>", start);
        // syncTags turns the incoming tag names or ids into local tag ids, creating any missing
        // tags, before the task parses them.
        task.parseTag(syncTags(value.substring(start, end), db));

        // The context is read from its id attribute. The 13 skips past <context id= and the
        // opening quote.
        start = value.indexOf("<context id=\"") + 13;
        end = value.indexOf("\"", start);
        temp = Integer.parseInt(value.substring(start, end));
        Context context = db.fetchContextBySyncId(temp);
        if(context != null)
          task.setContext(context.getId());

        start = value.indexOf("<folder>") + 8;
        end = value.indexOf("</folder>", start);
        temp = Integer.parseInt(value.substring(start, end));
        Project project = db.fetchProjectBySyncId(temp);
        if(project != null)
          task.setProject(project.getId());

        start = value.indexOf("<startdate>") + 11;
        end = value.indexOf("</startdate>", start);
        t = value.substring(start, end);
        if(t.length() > 0)
        {
          try
          {
            task.setStart(dateParse.parse(t));
          }
          catch (ParseException e)
          {

          }
        }

        // The duedate tag may carry attributes, so the value starts after the next closing bracket
        // rather than at a fixed offset.
        start = value.indexOf("<duedate") + 8;
        start = value.indexOf(">", start) + 1;
        end = value.indexOf("</duedate>", start);
        t = value.substring(start, end);
        if(t.length() > 0)
        {
          try
          {
            task.setDue(dateParse.parse(t));
          }
          catch (ParseException e)
          {

          }
        }

        // end > start holds only when a parent tag is present. A parent whose sync id is not yet
        // known locally is stored negated, for finish to resolve.
        start = value.indexOf("<parent>") + 8;
        end = value.indexOf("</parent>", start);
        task.setParent(-1);
        if(end > start)
        {
          t = value.substring(start, end);
          if(t.length() > 0 && Integer.valueOf(t) != 0)
          {
        	Task parent = db.fetchTaskBySyncId(Integer.valueOf(t));
        	if(parent != null)
              task.setParent(parent.getId());
        	else
        	  task.setParent(-Integer.valueOf(t));
          }
        }

        // The reminder is a count of minutes added to the due date. For example, 30 gives due +
        // 1,800,000 ms. It is ignored without a due date or when the value is 0 or less.
        start = value.indexOf("<reminder>") + 10;
        end = value.indexOf("</reminder>");
        t = value.substring(start, end);
        if(t.length() > 0 && task.getDue() != null)
        {
          temp = Integer.parseInt(t);
          if(temp > 0)
          {
            temp *= 60 * 1000;
            reminder = task.getDue().getTime() + temp;
            task.setReminder(new Date(reminder));
          }
        }

        start = value.indexOf("<completed>") + 11;
        end = value.indexOf("</completed>");
        t = value.substring(start, end);
        // Any non-empty completed value marks the task done. The value itself is not parsed.
        if(t.length() > 0)
          task.setComplete(true);

        start = value.indexOf("<priority>") + 10;
        end = value.indexOf("</priority>", start);
        t = value.substring(start, end);
        task.setPriority(Integer.parseInt(t));

        start = value.indexOf("<star>") + 6;
        end = value.indexOf("</star>", start);
        t = value.substring(start, end);
        task.setStar(Integer.parseInt(t) != 0);

        start = value.indexOf("<note>") + 6;
        end = value.indexOf("</note>", start);
        t = value.substring(start, end);
        t = t.replace("&amp;", "&");
        t = t.replace("&quot;", "\"");
        t = t.replace("&lt;", "<");
        t = t.replace("&gt;", ">");
        task.setNotes(t);

        tasks.add(task);
      }
    }

    return(tasks);
  }

  /**
   * Builds the folder fields for add and edit requests. Unlike mapContext, it always sends the
   * sync id, even when it is -1.
   */
  @Override
  public ContentValues mapProject(Project project)
  {
    ContentValues args = new ContentValues();

    args.put("name", project.getName());

    args.put("id", project.getSyncId());

    return(args);
  }

  @Override
  public ContentValues mapContext(Context context)
  {

    ContentValues args = new ContentValues();

    args.put("name", context.getName());

    // A context that was never uploaded has sync id -1 and is sent without an id.
    if(context.getSyncId() != -1)
      args.put("id", context.getSyncId());

    return(args);
  }

  /**
   * Rebuilds _contexts from the array left by the last request. Parsing stops silently at the
   * first malformed entry, keeping the entries read so far.
   */
  public void parseContexts()
  {
    JSONObject obj;
    int count;
    int i;

    _contexts = new ArrayList<Context> ();
    try
    {
      // If the last reply was an object, _requestArray is null and this line throws
      // NullPointerException, which the JSONException handler does not catch.
      count = _requestArray.length();
      for(i = 0; i < count; i++)
      {
        obj = _requestArray.getJSONObject(i);
        Context context = new Context();
        context.setSyncId(Integer.parseInt(obj.getString("id")));
        context.setName(obj.getString("name"));
        _contexts.add(context);
      }
    }
    catch(JSONException e)
    {

    }
  }

  /**
   * Same as parseContexts but for folders, filling _projects from the reply array.
   */
  public void parseProjects()
  {
    JSONObject obj;
    int count;
    int i;

    _projects = new ArrayList<Project> ();
    try
    {
      count = _requestArray.length();
      for(i = 0; i < count; i++)
      {
        obj = _requestArray.getJSONObject(i);
        Project project = new Project();
        project.setSyncId(Integer.parseInt(obj.getString("id")));
        project.setName(obj.getString("name"));
        _projects.add(project);
      }
    }
    catch(JSONException e)
    {

    }
  }

  /**
   * Parses an XML-style context list. Each <context id="N">name</context> becomes a Context with
   * sync id N and the text as its name.
   */
  public ArrayList<Context> parseContexts(String result)
  {
    ArrayList<Context> contexts;
    String[] list;
    int i;
    int size;
    int start;
    int end;
    String value;

    try
    {
      // URL-decoding is tried first. Text that is not valid percent-encoding is kept unchanged.
      result = URLDecoder.decode(result);
	}
    catch(IllegalArgumentException e)
    {

    }

    contexts = new ArrayList<Context>();

    list = result.split("<context ");
    size = list.length;
    for(i = 0; i < size; i++)
    {
      value = list[i].trim();
      if(value.indexOf("id=") != -1)
      {
        // Adding 4 skips id= and the opening quote, so the id runs up to the closing quote.
        start = value.indexOf("id=") + 4;
        end = value.indexOf("\"", start);
        String vId = value.substring(start, end);
        int id = Integer.parseInt(vId);

        // The name is the text between the first closing bracket and the next opening bracket.
        start = value.indexOf(">") + 1;
        end = value.indexOf("<", start);
        String name = value.substring(start, end);

        Context context = new Context();
        context.setName(name);
        context.setSyncId(id);

        contexts.add(context);
      }
    }

    return(contexts);
  }

  /**
   * Fills _contexts either from the local database or from the server. The server is asked only
   * when its context stamp differs from the one stored at the last sync.
   */
  private String getContexts()
  {
    ContentValues args = new ContentValues();
    String result = "";

    // Equal stamps mean nothing changed remotely, so the local non-deleted contexts serve as the
    // current list and no request is made.
    if(_syncContexts == _lastSyncContexts)
    {
      Database db = new Database(_context);
      _contexts = db.fetchContexts("(`deleted`=0)");
      db.close();
      return(result);
    }

    // The empty args object is still passed so that sendRequest adds the app id, user id and key.
    sendRequest(_url + "contexts/get.php?", args);

    // Three outcomes: no reply (returns _error), an object with errorCode (reported through
    // JSONError), or anything else, which is parsed as the context array.
    if(_requestObj == null && _requestArray == null)
      result = _error;
    else if(_requestObj != null && _requestObj.has("errorCode"))
    {
      JSONError(_requestObj);
      result = _error;
    }
    else
      parseContexts();

    return(result);
  }

  private String getProjects()
  {
    ContentValues args = new ContentValues();
    String result = "";

    if(_syncFolders == _lastSyncFolders)
    {
      Database db = new Database(_context);
      _projects = db.fetchProjects("(`deleted`=0)");
      db.close();
      return(result);
    }

    sendRequest(_url + "folders/get.php?", args);

    if(_requestObj == null && _requestArray == null)
      result = _error;
    else if(_requestObj != null && _requestObj.has("errorCode"))
    {
      JSONError(_requestObj);
      result = _error;
    }
    else
      parseProjects();

    return(result);
  }

  /**
   * Sends a context edit. Success means no errorCode in either an object reply or the first
   * element of an array reply.
   */
  private String editContext(ContentValues values)
  {
    String result = "";

    sendRequest(_url + "contexts/edit.php?", values);

    if(_requestObj == null && _requestArray == null)
      result = _error;
    else if(_requestObj != null && _requestObj.has("errorCode"))
    {
      JSONError(_requestObj);
      result = _error;
    }
    else
    {
      // An array reply is reduced to its first element so the single error check below covers both
      // reply shapes.
      if(_requestArray != null)
      {
        try
        {
          _requestObj = _requestArray.getJSONObject(0);
        }
        catch(JSONException e)
        {
          result = e.toString();
          return(result);
        }
      }

      if(_requestObj != null && _requestObj.has("errorCode"))
      {
        JSONError(_requestObj);
        result = _error;
      }
    }

    return(result);
  }

  private String editProject(ContentValues values)
  {
    String result = "";

    sendRequest(_url + "folders/edit.php?", values);

    if(_requestObj == null && _requestArray == null)
      result = _error;
    else if(_requestObj != null && _requestObj.has("errorCode"))
    {
      JSONError(_requestObj);
      result = _error;
    }
    else
    {
      if(_requestArray != null)
      {
        try
        {
          _requestObj = _requestArray.getJSONObject(0);
        }
        catch(JSONException e)
        {
          result = e.toString();
          return(result);
        }
      }

      if(_requestObj != null && _requestObj.has("errorCode"))
      {
        JSONError(_requestObj);
        result = _error;
      }
    }

    return(result);
  }

  /**
   * Uploads a new context. On success it stores the server-assigned id as the sync id and clears
   * the local dirty flag, so the context is not uploaded again.
   */
  @Override
  public String addContext(Database db, Context context)
  {
    String result = "";
    ContentValues values = mapContext(context);

    sendRequest(_url + "contexts/add.php?", values);

    if(_requestObj == null && _requestArray == null)
      result = _error;
    else if(_requestObj != null && _requestObj.has("errorCode"))
    {
      JSONError(_requestObj);
      result = _error;
    }
    else
    {
      if(_requestArray != null)
      {
        try
        {
          _requestObj = _requestArray.getJSONObject(0);
        }
        catch(JSONException e)
        {
          result = e.toString();
          return(result);
        }
      }
      // A reply without an id counts as failure, and the local record stays dirty.
      if(_requestObj.has("id"))
      {
        try
        {
          context.setSyncId(_requestObj.getInt("id"));
          db.saveContext(context);
          db.clearDirty("contexts", "id", context.getId());
        }
        catch(JSONException e)
        {
          result = e.toString();
        }
      }
      else
        result = "Could not modify context";
    }

    return(result);
  }

  /**
   * Same flow as addContext for folders: the returned id becomes the project's sync id and the
   * project is marked clean.
   */
  @Override
  public String addProject(Database db, Project project)
  {
    String result = "";
    ContentValues values = mapProject(project);

    sendRequest(_url + "folders/add.php?", values);

    if(_requestObj == null && _requestArray == null)
      result = _error;
    else if(_requestObj != null && _requestObj.has("errorCode"))
    {
      JSONError(_requestObj);
      result = _error;
    }
    else
    {
      if(_requestArray != null)
      {
        try
        {
          _requestObj = _requestArray.getJSONObject(0);
        }
        catch(JSONException e)
        {
          result = e.toString();
          return(result);
        }
      }
      if(_requestObj.has("id"))
      {
        try
        {
          project.setSyncId(_requestObj.getInt("id"));
          db.saveProject(project);
          db.clearDirty("projects", "id", project.getId());
        }
        catch(JSONException e)
        {
          result = e.toString();
        }
      }
      else
        result = "Could not modify project";
    }

    return(result);
  }

  /**
   * Succeeds only when the reply parses as a JSON object without errorCode.
   */
  private String deleteContext(ContentValues values)
  {
    String result = "";

    sendRequest(_url + "contexts/delete.php?", values);

    if(_requestObj == null)
      result = _error;
    else if(_requestObj.has("errorCode"))
    {
      JSONError(_requestObj);
      result = _error;
    }

    return(result);
  }

  private String deleteProject(ContentValues values)
  {
    String result = "";

    sendRequest(_url + "folders/delete.php?", values);

    if(_requestObj == null)
      result = _error;
    else if(_requestObj.has("errorCode"))
    {
      JSONError(_requestObj);
      result = _error;
    }

    return(result);
  }

  /**
   * Removes tasks from the server in batches of up to 10. Tasks never uploaded (sync id -1) are
   * deleted locally and removed from the list passed in, which changes the caller's list.
   */
  @Override
  public String deleteTasks(Database db, ArrayList<Task> tasks)
  {
    String result = "";
    String url;
    String list = "";
    Task task;
    int i;
    int pos = 0;
    int size;

    //first, delete any records that have not been synced to the server.
    for(i = 0; i < tasks.size(); )
    {
      task = tasks.get(i);
      if(task.getSyncId() == -1)
      {
        db.deleteTask(task.getId(), true);
        tasks.remove(i);
      }
      else
        i++;
    }
    // If every task was local-only, no request is needed.
    if(tasks.size() == 0)
      return(result);

    size = tasks.size();

    // A batch is sent when ten ids have gathered or the last task is reached. For 23 tasks this
    // happens at i = 9, 19 and 22, giving batches of 10, 10 and 3.
    for(i = 0; i < size; i++)
    {
      if(list.length() > 0)
        list += ",";
      list += Integer.toString(tasks.get(i).getSyncId());
      if(((i + 1) % 10) == 0 || (i + 1) == size)
      {
        // The ids go as a URL-encoded JSON array such as [12,15,40].
        url = _url + "tasks/delete.php?key=" + _key + ";" + "tasks=" + URLEncoder.encode("[" + list + "]");
        sendRequest(url, null);
        if(_requestArray == null && _requestObj == null)
        {
          result = _error;
          return(result);
        }
        else if(_requestObj != null && _requestObj.has("errorCode"))
        {
          JSONError(_requestObj);
          result = _error;
          return(result);
        }

        try
        {
          //on error 100, mark this batch of tasks as completed instead
          if(_requestArray != null && _requestArray.length() == 1 && _requestArray.getJSONObject(0).has("errorCode") && _requestArray.getJSONObject(0).getInt("errorCode") == 100)
          {
            // pos marks the first task of the current batch, so indexes pos through i rebuild
            // exactly the ids just sent, each marked completed.
            JSONArray l = new JSONArray();
            for(int j = pos; j <= i; j++)
            {
              task = tasks.get(j);
              JSONObject obj = new JSONObject();
              obj.put("id", task.getSyncId());
              obj.put("completed", 1);
              l.put(obj);
            }
            url = _url + "tasks/edit.php?key=" + _key + ";tasks=" + URLEncoder.encode(l.toString());
            sendRequest(url, null);
            if(_requestObj == null && _requestArray == null)
            {
              result = _error;
              return(result);
            }
            else if(_requestObj != null && _requestObj.has("errorCode"))
            {
              JSONError(_requestObj);
              result = _error;
              return(result);
            }
          }
  
          // The batch ends here: the id list is cleared and pos moves to the next task's index.
          list = "";
          pos = i + 1;
        }
        catch(JSONException e)
        {
          result = e.toString();
          return(result);          
        }
      }
    }

    return(result);
  }

  /**
   * Lists the sync ids the server reports as deleted since the last recorded deletion stamp,
   * leaving them in _tasks as bare Task objects holding only the id.
   */
  @Override
  public String getDeletedTasks()
  {
    String url;
    Task task;
    int i;
    int size;
    int offset;
    String result = "";

    JSONObject obj;

    // _tasks is reset before the stamp check, so an unchanged stamp leaves the caller an empty
    // list.
    _tasks = new ArrayList<Task>();
    if(_syncDelTasks == _lastSyncDelTasks)
      return(result);

    url = _url + "tasks/deleted.php";
    url += "?key=" + _key;
    // The after filter uses the deletion stamp stored at the end of the previous sync.
    url += ";after=" + Long.toString(_lastSyncDelTasks);

    sendRequest(url, null);

    if(_requestObj == null && _requestArray == null)
    {
      result = _error;
      return(result);
    }
    else if(_requestObj != null && _requestObj.has("errorCode"))
    {
      JSONError(_requestObj);
      result = _error;
      return(result);
    }

    // the array may start with a num object holding the number of
    // records returned, followed by the records themselves.
    try
    {
      size = _requestArray.length();

      offset = 0;
      // Reading element 0 of an empty array throws JSONException, and its text is returned as the
      // error.
      obj = _requestArray.getJSONObject(0);

      if(obj.has("num"))
      {
        if(obj.getInt("num") == 0)
          return(result);
        offset = 1;
      }
      
      for(i = offset; i < size; i++)
      {
        task = new Task();
        task.setSyncId(Integer.parseInt(_requestArray.getJSONObject(i).getString("id")));
        _tasks.add(task);
      }
    }
    catch(JSONException e)
    {
      result = e.toString();
    }

    return(result);
  }

  /**
   * Turns the service's seconds value into a Date by subtracting the default time zone's offset at
   * that instant. For example, 1,000,000 s with a +2 h offset (7,200,000 ms) gives 992,800,000 ms.
   */
  private Date toodleDoTimeToDate(long time)
  {
    TimeZone tz = TimeZone.getDefault();
    int zone;
    long local = time * 1000;

    // The offset is looked up at the time itself, so the result follows daylight-saving changes.
    zone = tz.getOffset(local);

    return new Date(local - zone);
  }

  /**
   * Reverse of toodleDoTimeToDate: adds the local zone offset and truncates to seconds. For
   * example, 992,800,000 ms with a +2 h offset gives 1,000,000.
   */
  long dateToToodleDoTime(Date dt)
  {
    TimeZone tz = TimeZone.getDefault();
    int zone;
    long result;

    zone = tz.getOffset(dt.getTime());
    result = (dt.getTime() + zone)/1000;

    return(result);
  }

  /**
   * Downloads the tasks changed since the last task stamp into _tasks, starting at record offset
   * start when it is positive. Local folder, context and parent links are resolved by sync id
   * while parsing.
   */
  @Override
  public String getTasks(Database db, int start)
  {
    String url;
    Task task;
    int i;
    int r;
    int size;
    int offset;
    JSONObject obj;
    String result = "";

    url = _url + "tasks/get.php?key=" + _key;
    url += ";";
    url += "modafter=" + Long.toString(_lastSyncTasks);
    url += ";";
    url += "fields=folder,star,priority,tag,context,parent,duedate,startdate,note,meta";
    // A positive start asks the server to skip that many records, which lets the caller page
    // through a large result.
    if(start > 0)
      url += ";start=" + Integer.toString(start);

    // Cleared before the stamp check, so no change on the server yields an empty list rather than
    // stale tasks.
    _tasks = new ArrayList<Task> ();

    if(_syncTasks == _lastSyncTasks)
      return(result);
    sendRequest(url, null);

    if(_requestObj == null && _requestArray == null)
    {
      result = _error;
      return(result);
    }
    else if(_requestObj != null && _requestObj.has("errorCode"))
    {
      JSONError(_requestObj);
      result = _error;
      return(result);
    }

    // the array may start with a num object holding the number of
    // records returned, followed by the records themselves.
    try
    {
      size = _requestArray.length();

      offset = 0;
      obj = _requestArray.getJSONObject(0);

      if(obj.has("num"))
      {
        if(obj.getInt("num") <= 0)
          return(result);
        offset = 1;
      }

      for(i = offset; i < size; i++)
      {
        obj = _requestArray.getJSONObject(i);

        Project project = db.fetchProjectBySyncId(obj.getInt("folder"));
        Context context = db.fetchContextBySyncId(obj.getInt("context"));
        Task parent = null;
        // A missing parent or parent 0 both become -1, meaning no parent.
        if(obj.has("parent"))
        {
          r = obj.getInt("parent");
          if(r == 0)
            r = -1;
        }
        else
          r = -1;

        if(r != -1)
          parent = db.fetchTaskBySyncId(r);
        long duedate = obj.getLong("duedate");
        long startdate = obj.getLong("startdate");

        task = new Task();

        task.setSyncId(Integer.parseInt(obj.getString("id")));
        task.setSubject(obj.getString("title"));
        // completed is a timestamp in seconds, and 0 means not done. For example, 1,700,000,000
        // becomes a Date of 1,700,000,000,000 ms.
        task.setComplete(obj.getLong("completed") != 0);
        if(task.getComplete())
          task.setCompletedOn(new Date(obj.getLong("completed") * 1000));

        if(project != null)
          task.setProject(project.getId());
        else
          task.setProject(-1);

        if(context != null)
          task.setContext(context.getId());
        else
          task.setContext(-1);

        task.setStar(obj.getInt("star") == 1);

        task.setPriority(obj.getInt("priority"));

        task.parseTag(syncTags(obj.getString("tag"), db));

        // A parent not yet present locally is stored as its negated sync id, which finish resolves
        // later.
        if(parent != null)
          task.setParent(parent.getId());
        else if(r != -1)
          task.setParent(-r);

        // Zero means no date. Any other value goes through the time zone conversion.
        if(duedate == 0)
        {
          task.setDue(null);
        }
        else
          task.setDue(toodleDoTimeToDate(duedate));

        if(startdate == 0)
        {
          task.setStart(null);
        }
        else
          task.setStart(toodleDoTimeToDate(startdate));

        task.setNotes(obj.getString("note"));

        // meta holds app-only fields in the layout mapTask writes: the today flag (T or F); then
        // "p", the parent id and ";", or F; then "rp", method, ";", interval, ";", then the
        // completion and repeated flags, or F; then T plus the reminder number, or F. Example:
        // Tp42;rp1;7;FTT12345.5.
        String meta = obj.getString("meta");
        if(meta != null && meta.length() > 0)
        {
          // The first character is the today flag, and pos 1 starts the parent part.
          task.setToday(meta.charAt(0) == 'T');
          int pos = 1;

          String temp;
          //the meta field may carry the parent's sync id
          if(meta.charAt(pos) == 'p')
          {
            temp = "";
            // Collects digits up to the semicolon. pos is left on the semicolon, and the pos++
            // below moves past it to the repeat part.
            for(pos++; meta.charAt(pos) != ';'; pos++)
              temp += meta.charAt(pos);
            if(parent == null)
            {
              parent = db.fetchTaskBySyncId(Integer.parseInt(temp));
              if(parent != null)
                task.setParent(parent.getId());
              else
                task.setParent(-Integer.parseInt(temp));
            }
          }
          // With no parent id the single F at pos 1 is skipped here, so the repeat part always
          // begins right after the parent part.
          pos++;
          // In the example, pos 5 and 6 hold "rp". The method 1 and interval 7 are read next, then
          // completion F at pos 11 and repeated T at pos 12.
          if(meta.charAt(pos) == 'r' && meta.charAt(pos + 1) == 'p')
          {
            Task.Repeat repeat = new Task.Repeat();
            pos += 2;
            temp = "";
            repeat.repeat = true;
            for(; meta.charAt(pos) != ';'; pos++)
              temp += meta.charAt(pos);
            repeat.method = Integer.parseInt(temp);
            temp = "";
            for(pos++; meta.charAt(pos) != ';'; pos++)
              temp += meta.charAt(pos);
            repeat.interval = Integer.parseInt(temp);
            // After the second number pos sits on its semicolon, so pre-increment reads the
            // completion flag that follows it.
            repeat.completion = meta.charAt(++pos) == 'T';
            task.setRepeat(repeat);
            pos++;
            if(pos < meta.length())
              task.setRepeated(meta.charAt(pos) == 'T');
          }

          // Moves past the last repeat flag, or past the single F of a non-repeating task, onto
          // the reminder part.
          pos++;

          //It is possible that the reminder can be absent/blank.
          if(pos < meta.length())
          {
            //reminder
            if(meta.charAt(pos) == 'T')
            {
              temp = "";
              // Only digits and dots are collected, so the number ends at the first other
              // character or at the end of meta.
              for(pos++; pos < meta.length() && (Character.isDigit(meta.charAt(pos)) || meta.charAt(pos) == '.'); pos++)
                temp += meta.charAt(pos);
              DateTime dt = new DateTime(Double.parseDouble(temp));
              task.setReminder(dt.decode());
            }
            else
              task.setReminder(null);
          }
        }

        _tasks.add(task);
      }
    }
    catch(JSONException e)
    {
      result = e.toString();
    }

    return(result);
  }

  /**
   * Builds the JSON object for one task in the form add and edit requests expect, including the
   * meta string that getTasks parses. Returns null if a put fails, with _error set. May save the
   * task or queue it in _children as a side effect.
   */
  private JSONObject mapTask(Database db, Task task, boolean saveChild)
  {
    JSONObject obj = new JSONObject();
    JSONObject result = null;
    Project project;
    Context context;
    Task parent;
    Date dt;

    project = db.fetchProject(task.getProject());
    context = db.fetchContext(task.getContext());
    parent = db.fetchTask(task.getParent());

    try
    {
      // A task never uploaded has no id field, which is how an add request differs from an edit.
      if(task.getSyncId() != -1)
        obj.put("id", task.getSyncId());
      obj.put("title", task.getSubject());
      if(task.getComplete())
      {
        // A completed task without a completion time is stamped now and saved, so the server and
        // local copy get the same time.
        if(task.getCompletedOn() == null)
        {
          dt = new Date();
          task.setCompletedOn(dt);
          // The save marks the task dirty. If it was clean before, the flag is cleared again so
          // the new stamp alone does not trigger another upload.
          boolean dirty = task.isDirty();
          db.saveTask(task);
          if(!dirty)
            db.clearDirty("tasks", "id", task.getId());
        }
        else
          dt = task.getCompletedOn();
        obj.put("completed", dt.getTime()/1000);
      }
      obj.put("folder", (project != null) ? project.getSyncId():0);
      obj.put("context", (context != null) ? context.getSyncId():0);
      obj.put("star", (task.getStar()) ? 1:0);
      obj.put("priority", task.getPriority());
      obj.put("tag", createTagStr(task.getTags(), db));
      // A parent that has no sync id yet is sent as 0. meta below then records no parent, and the
      // task is queued so finish can resend it once the parent has an id.
      obj.put("parent", (parent != null) ? ((parent.getSyncId() == -1) ? 0:parent.getSyncId()):0);
      obj.put("duedate", (task.getDue() != null) ? dateToToodleDoTime(task.getDue()):0);
      obj.put("startdate", (task.getStart() != null) ? dateToToodleDoTime(task.getStart()):0);
      obj.put("note", task.getNotes());
      obj.put("reschedule", 1);

      String meta;

      // Each part of meta is written in the fixed order that getTasks reads: today, parent,
      // repeat, reminder.
      meta = task.getToday() ? "T":"F";
      if(parent != null)
      {
        if(parent.getSyncId() != -1)
          meta += "p" + Integer.toString(parent.getSyncId()) + ";";
        else
        {
          // With saveChild false (as in finish's resend) the task is not queued again, which keeps
          // the resend from looping.
          meta += "F";
          if(saveChild)
            _children.add(task);
        }
      }
      else
        meta += "F";

      // A repeat without its repeat flag set is written the same way as no repeat, a single F.
      Task.Repeat repeat = task.getRepeat();
      if(repeat != null && repeat.repeat)
      {
        meta += "rp" + Integer.toString(repeat.method) + ";";
        meta += Integer.toString(repeat.interval) + ";";
        meta += (repeat.completion) ? "T":"F";
        meta += (task.getRepeated()) ? "T":"F";
      }
      else
        meta += "F";

      // The reminder is written as the double value of DateTime.encode, which getTasks reads back
      // through DateTime.decode.
      if(task.getReminder() != null)
      {
        meta += "T";
        meta += Double.toString(DateTime.encode(task.getReminder()).getValue());

      }
      else
        meta += "F";
      obj.put("meta", meta);

      return(obj);
    }
    catch(JSONException e)
    {
      _error = e.toString();
    }

    return(result);
  }

  /**
   * Sends tasks in batches of up to 10 JSON objects as a POST form field, using add.php when add
   * is true and edit.php otherwise. Reply entries are matched to tasks by position to store new
   * sync ids and clear dirty flags.
   */
  @Override
  public String editTasks(Database db, ArrayList<Task> tasks, boolean add, boolean saveChild)
  {
    Task task;
    JSONObject obj;
    JSONArray list;
    String url;
    String result = "";
    int i;
    int pos;
    int size;

    size = tasks.size();
    url = _url + "tasks/";
    url += (add) ? "add.php":"edit.php";
    url += "?key=" + _key;
    pos = 0;
    list = new JSONArray();
    for(i = 0; i < size; i++)
    {
      task = tasks.get(i);
      obj = mapTask(db, task, saveChild);
      if(obj == null)
        return(_error);

      list.put(obj);
      // A batch goes out every tenth object or at the last task. For 12 tasks that is after i = 9
      // and i = 11.
      if(list.length() % 10 == 0 || (i + 1) == size)
      {
        ContentValues values = new ContentValues();
        values.put("tasks", list.toString());
        postRequest(url, values);

        if(_requestObj == null && _requestArray == null)
          return(_error);

        if(_requestObj != null && _requestObj.has("errorCode"))
        {
          JSONError(_requestObj);
          result = _error;
          return(result);
        }

        // pos starts at the batch's first task index, so reply entry j belongs to tasks[pos]. Only
        // tasks without a sync id take the returned id, but every matched task is marked clean.
        for(int j = 0; j < _requestArray.length(); j++, pos++)
        {
          task = tasks.get(pos);
          try
          {
            if(task.getSyncId() == -1)
            {
              task.setSyncId(_requestArray.getJSONObject(j).getInt("id"));
              db.saveTask(task);
            }
            db.clearDirty("tasks", "id", task.getId());
          }
          catch(JSONException e)
          {
            result = "Could not update task";
            return(result);
          }
        }
        // Resets pos to the next batch's first index, so a reply with fewer entries than the batch
        // does not shift later matches.
        pos = i + 1;
        list = new JSONArray();
      }
    }

    return(result);
  }

  /**
   * Returns the lowercase hex MD5 of s, two digits per byte, so 32 characters. Returns an empty
   * string if MD5 is unavailable.
   */
  private String md5(final String s)
  {
    String result = "";

    try
    {
      MessageDigest mDigest = MessageDigest.getInstance("MD5");
      String hex;

      // getBytes uses the platform's default charset, so non-ASCII input hashes to whatever bytes
      // that charset gives.
      mDigest.update(s.getBytes());
      byte[] d = mDigest.digest();

      StringBuffer hash = new StringBuffer();

      for (int i = 0; i < d.length; i++)
      {
        // Masking with 0xFF keeps negative bytes positive, and single digits get a leading zero.
        // For example, byte -1 gives ff and byte 10 gives 0a.
        hex = Integer.toHexString(0xFF & d[i]);
        if (hex.length() == 1)
          hex = "0" + hex;
        hash.append(hex);
      }

      result = hash.toString();
    }
    catch (NoSuchAlgorithmException e)
    {

    }

    return(result);
  }

  /**
   * Routes the inherited query codes to the matching private request. A code not listed leaves the
   * result empty, which succeeded reports as success.
   */
  @Override
  public String sendQuery(int query, ContentValues values)
  {
    String result = "";

    switch(query)
    {
      case(DELETE_CONTEXT):
      {
        result = deleteContext(values);
        break;
      }

      case(DELETE_PROJECT):
      {
        result = deleteProject(values);
        break;
      }

      case(EDIT_CONTEXT):
      {
        result = editContext(values);
        break;
      }

      case(EDIT_PROJECT):
      {
        result = editProject(values);
        break;
      }

      case(GET_CONTEXTS):
      {
        result = getContexts();
        break;
      }

      case(GET_PROJECTS):
      {
        result = getProjects();
        break;
      }
    }

    return(result);
  }

  /**
   * Every String-returning method here uses an empty string for success and error text for
   * failure.
   */
  @Override
  public boolean succeeded(String result)
  {
    return(result.length() == 0);
  }

  /**
   * Joins the names of the task's tag ids with commas for upload. Ids with no stored tag are
   * skipped without leaving an empty slot.
   */
  private String createTagStr(ArrayList<Integer> tags, Database db)
  {
    int i;
    int size;
    String result = new String();

    size = tags.size();
    for(i = 0; i < size; i++)
    {
      Tag tag = db.fetchTag(tags.get(i));
      if(tag != null)
      {
        if(result.length() > 0)
          result += ",";
        result += tag.getName();
      }
    }

    return(result);
  }

  /**
   * Maps a comma-separated tag list from the server to a comma-separated list of local tag ids.
   * Numeric entries are looked up as ids, other entries by name, and a tag found by neither is
   * created. For example, "work, 7" gives the id of the work tag followed by 7 if tag 7 exists.
   */
  private String syncTags(String value, Database db)
  {
    Tag tag;
    int tagId;
    String[] tags;
    String result = new String();
    int size;    

    tags = value.split(",");
    size = tags.length;
    for(int i = 0; i < size; i++)
    {
      tags[i] = tags[i].trim();
      if(tags[i].length() > 0)
      {
        try
        {
           // A numeric entry that matches no stored id falls to the creation step below, which
           // makes a new tag named with that number.
           tagId = Integer.parseInt(tags[i]);
           tag = db.fetchTag(tagId);
        }
        catch (NumberFormatException e)
        {
          tag = db.fetchTagByName(tags[i]);
        }
        // saveTag's return value is used as the new tag's id and fetched back, so the returned
        // list always holds stored ids.
        if(tag == null)
        {
          tag = new Tag();
          tag.setName(tags[i]);
          tag = db.fetchTag(db.saveTag(tag));
        }
        if(result.length() > 0)
          result += ",";
        result += Integer.toString(tag.getId());
      }
    }

    return(result);
  }
}
