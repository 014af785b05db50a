package com.meldeno.DueTodayLite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public class OverdueReceiver extends BroadcastReceiver {

  // Intent action for the overdue notification
  public static String ACTION = "OverdueReminder";
  
  @Override
  public void onReceive(Context context , Intent intent) {
    // Don't show overdues when running on the lite version
    if (!DueToday.isLite(context)) {
      Database db = new Database(context);
      ArrayList<Integer> ids = new ArrayList<Integer>();
      db.findTodayOverdue(ids, -1);
    
      // If there are overdues, send a notification to the notification bar
      if (ids.size() > 0)
        addNotification(context, ids.size());
    
      db.close();
    }
  }
  
  // Show a notification with the number of overdue tasks listed
  private void addNotification(Context context, int count) {
    
    NotificationManager manager = 
      (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notify =
      new Notification(R.drawable.notify_icon, context.getText(R.string.Overdue), System.currentTimeMillis());
    
    // Load preferences for the notification
    Config config = new Config(context);
    
    // Assign the notification intent for "today"
    Intent intent = new Intent(context, DueToday.class);
    // Tapping the notification opens DueToday with this action and ShowToday set.
    intent.setAction(ACTION);
    intent.putExtra("ShowToday" , true);
    PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
    notify.setLatestEventInfo(context, context.getText(R.string.app_name), "Overdue Tasks", pending);
    
    // Assign the notification(s)
    notify.flags = Notification.FLAG_SHOW_LIGHTS|Notification.FLAG_AUTO_CANCEL;
    notify.ledARGB = config._overdueLed;
    // The LED blinks 300 ms on and 1000 ms off, in the configured colour.
    notify.ledOffMS = 1000;
    notify.ledOnMS = 300;
      
    // No system defaults, so only the configured sound, vibration and lights apply.
    notify.defaults = 0;
    
    // Shows the overdue count on the notification.
    notify.number = count;
    if (config._overdueVibe)
      notify.vibrate = new long[] {500,750,500,750};
    notify.sound = Uri.parse(config._overdueSound); 
    
    // The id of -1 always overwrites the previous notification
    manager.notify(-1, notify);
  }
  
  // Register the alarm for overdue reminders
  public static void setup(Context context) {
    Config config = new Config(context);
    
    DateTime dt = DateTime.encodeTime(config._overdueHour, config._overdueMinute, 0, 0);
    dt.setValue(dt.getValue() + (int)DateTime.Now().getValue());
    // A repeating alarm under ACTION brings this receiver back at the configured time.
    AlarmService.addRepeated(context, ACTION, OverdueReceiver.class, dt);
  }        
}
