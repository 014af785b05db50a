/*
 * Receives the app's alarm broadcasts. A reminder or snooze action, which ends in the task id,
 * posts a notification when the task is still incomplete and then cancels that task's reminder
 * alarm. The two sync actions start Sync.syncNow instead. A Database is opened for every broadcast
 * and closed at the end.
 */
package com.meldeno.DueTodayLite;

import android.content.BroadcastReceiver;
import android.content.Intent;

public class AlarmReceiver  extends BroadcastReceiver {
    public static final String ACTION_PROJECT = "due today project";
    public static final String ACTION_TASK =    "due today task";
    public static final String ACTION_SNOOZE =  "due today task snooze";

    public static final String TASKID =         "TaskId";
    public static final String COLOR =          "Color";
    public static final String ALERT =          "Alert";
    public static final String VIBRATE =        "Vibrate";
    public static final String NOTIFIER =       "Notifier";

    @Override
    public void onReceive(android.content.Context context, Intent intent) {
        // The sync alarms carry no task id.
        int id=intent.getIntExtra(TASKID, -1);
        
        Database db=new Database(context);

        String iAction=intent.getAction();
        // These are built exactly as AlarmService builds them, so task 42 matches "due today
        // task42" or "due today task snooze42".
        String action=ACTION_TASK+Integer.toString(id);
        String snooze=ACTION_SNOOZE+Integer.toString(id);
        
        if ((iAction.compareTo(action)==0)||(iAction.compareTo(snooze)==0)) {
        	Task task=db.fetchTask(id);
        	if (task!=null) {
            	if (!task.getComplete()) AlarmService.createNotification(context, task);
            	AlarmService.removeReminder(context, task);
            }
        } else if ((intent.getAction().equals("SyncService")) ||
        		   (intent.getAction().equals("TaskPro-SyncSchedule"))) {
        	Sync.syncNow(context);
        }
        db.close();
    }

}
