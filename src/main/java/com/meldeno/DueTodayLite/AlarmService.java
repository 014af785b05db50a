/*
 * Schedules task reminders through AlarmManager and posts the reminder notification. Each task has
 * one reminder alarm and one snooze alarm, each a broadcast PendingIntent to AlarmReceiver whose
 * action ends in the task id. Building the same intent again yields a matching PendingIntent,
 * which is how the remove methods cancel the alarms. When started, the service re-registers the
 * reminders of pending tasks, runs the repeat handling, schedules the daily ParseRepeats
 * broadcast, optionally sets up the overdue receiver, and then stops itself.
 */
package com.meldeno.DueTodayLite;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Date;

public class AlarmService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
 
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startid) {
    	Config        config=new Config(this);
    	// dt is the time from encodeTime(0,0,0,0) plus the current DateTime value cast to int; it
    	// is the first trigger time of the daily repeat broadcast.
    	DateTime      dt=DateTime.encodeTime(0,0,0,0);
    	
    	dt.setValue(dt.getValue()+(int)DateTime.Now().getValue());
    	
    	super.onStart(intent, startid);
    	
        // addReminder cancels any existing alarm first, so repeated starts of the service do not
        // duplicate alarms.
        updateReminders(this);
        
        RepeatSetup.handleRepeats(this);
        addRepeated(this, "ParseRepeats", RepeatSetup.class, dt);
        
        if (config._useOverdue) OverdueReceiver.setup(this);
        
        stopSelf();
    }
    
	public static void updateReminders(android.content.Context context) {
		Database db=new Database(context);
		// Selects tasks that are not complete, not deleted and have a reminder value above zero.
		String   s=String.format("(`%s`=0) and (`%s`>0) and (`%s`=0)", 
				                 "complete",
				                 "reminder",
				                 "deleted");
		ArrayList<Task> list=db.fetchTasks(s);
		int     i, l=list.size();
		
		for (i=0; i<l; i++) {
			addReminder(context, list.get(i));
		}
		
		db.close();
	}

	/**
	 * The intent must match the one from addRepeated in component and action and use request code
	 * 0, or nothing is cancelled.
	 */
	public static void removeRepeated(android.content.Context context, String id, Class<?> c) {
    	Intent intent = new Intent(context, c);
    	intent.setAction(id);
    	AlarmManager am=(AlarmManager)context.getSystemService(android.content.Context.ALARM_SERVICE);
    	PendingIntent pi = PendingIntent.getBroadcast(context, 
    			                                      0,
    			                                      intent,
    			                                      0);
    	am.cancel(pi);
    }
    
    public static void addRepeated(android.content.Context context, String id, Class<?> c, DateTime time) {
    	DateTime now=DateTime.Now();
    	
    	Intent intent = new Intent(context, c);
    	intent.setAction(id);
    	AlarmManager am=(AlarmManager)context.getSystemService(android.content.Context.ALARM_SERVICE);
    	PendingIntent pi = PendingIntent.getBroadcast(context, 
    			                                      0,
    			                                      intent,
    			                                      0);
    	// Cancelling first replaces any earlier schedule for this id instead of adding a second
    	// one.
    	am.cancel(pi);
    	
    	if (now.getValue()<time.getValue()) {
    		am.setRepeating(AlarmManager.RTC_WAKEUP, 
			        		time.decode().getTime(), 
    					    AlarmManager.INTERVAL_DAY, 
    					    pi);
    	} else {
    		// A time already past first fires one day later. For 08:00 with now at 09:00, the
    		// first broadcast is at 08:00 tomorrow and then daily.
    		am.setRepeating(AlarmManager.RTC_WAKEUP, 
			        		time.decode().getTime()+AlarmManager.INTERVAL_DAY, 
			        		AlarmManager.INTERVAL_DAY, 
					        pi);
    	}
    }
	
	private static PendingIntent createIntent(android.content.Context context, Task task) {
		Intent        intent;
		
		intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra(AlarmReceiver.TASKID, task.getId());
		intent.setAction(AlarmReceiver.ACTION_TASK+Integer.toString(task.getId()));
		
		// Every task shares request code 0. The action carrying the task id keeps different tasks'
		// PendingIntents apart, because extras are not compared.
		return PendingIntent.getBroadcast(context,0,intent, 0);		
	}

	private static PendingIntent createSnoozeIntent(android.content.Context context, Task task) {
		Intent        intent;
		
		intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra(AlarmReceiver.TASKID, task.getId());
		intent.setAction(AlarmReceiver.ACTION_SNOOZE+Integer.toString(task.getId()));
		
		return PendingIntent.getBroadcast(context,0,intent, 0);		
	}

	public static void addReminder(android.content.Context context, Task task) {
		long          now=(new Date()).getTime();
		AlarmManager  am=(AlarmManager)context.getSystemService(android.content.Context.ALARM_SERVICE);
		
		// The earlier alarm is cleared even when no new one is set. A completed task, or one whose
		// reminder is past or unset, ends up with no alarm.
		removeReminder(context, task);
		if ((!task.getComplete())&&(task.getReminder()!=null)&&(task.getReminder().getTime()>now)) {
			PendingIntent pi=createIntent(context, task);
			am.set(AlarmManager.RTC_WAKEUP, task.getReminder().getTime(), pi);
		}
	}

	public static void addSnoozeReminder(android.content.Context context, Task task, double minutes) {
		AlarmManager  am=(AlarmManager)context.getSystemService(android.content.Context.ALARM_SERVICE);
		// Converts minutes to milliseconds, so 5 minutes gives 300000. The delay counts from now,
		// not from the task's reminder time.
		int           mins=(int)(minutes*60000.0);
		
		removeSnoozeReminder(context, task);
		PendingIntent pi=createSnoozeIntent(context, task);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+mins, pi);
	}

	public static void removeReminder(android.content.Context context, Task task) {
		if (task!=null) {
			AlarmManager  am=(AlarmManager)context.getSystemService(android.content.Context.ALARM_SERVICE);
			PendingIntent pi=createIntent(context, task);
			
			am.cancel(pi);
			// Cancelling the PendingIntent itself as well makes the next createIntent call create
			// a new one instead of reusing this one.
			pi.cancel();
		}
	}

	public static void removeSnoozeReminder(android.content.Context context, Task task) {
		if (task!=null) {
			AlarmManager  am=(AlarmManager)context.getSystemService(android.content.Context.ALARM_SERVICE);
			PendingIntent pi=createSnoozeIntent(context, task);
			
			am.cancel(pi);
			pi.cancel();
		}
	}

	public static void createNotification(android.content.Context context, Task task) {
		String             text=task.getSubject();
		NotificationManager nm=(NotificationManager)context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Notification       notify=new Notification(R.drawable.notify_icon, text, 
				                                   System.currentTimeMillis());
		Config             config=new Config(context);
		PendingIntent      p;
		Intent             intent = new Intent(context,TaskSummary.class);
		// Pattern in milliseconds: wait 500, vibrate 750, pause 500, vibrate 750.
		long[]             vibrate={500, 750, 500, 750};
		
		intent.putExtra("id", task.getId());
		intent.putExtra("Notifier", true);
		intent.putExtra("Snooze", true);
		intent.setAction(AlarmReceiver.ACTION_TASK+Integer.toString(task.getId()));
		// The task-specific action keeps each task's tap intent distinct. Tapping opens
		// TaskSummary for the task with the Notifier and Snooze flags set.
		p=PendingIntent.getActivity(context, 1, intent, 0 );
		
		notify.setLatestEventInfo(context, text, context.getText(R.string.Reminder), p);
    	notify.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
    	notify.ledARGB = config._led;
    	notify.ledOffMS = 1000;
    	notify.ledOnMS = 300;
    	notify.defaults=0;
    	
    	if (config._vibrate) {
        	notify.vibrate=vibrate;
    	}
    	
    	notify.sound = Uri.parse(config._alertSound);
    	
    	// The task id is the notification id, so a new reminder for the same task replaces the one
    	// still shown.
    	nm.notify(task.getId(), notify);
	}
}
