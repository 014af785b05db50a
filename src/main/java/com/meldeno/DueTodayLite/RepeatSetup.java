/*
 * On broadcast, creates the next occurrences of repeating tasks, then notifies one static
 * listener. handleRepeats loads tasks with repeat=1 and repeated=0, and for each one whose
 * handleRepeat returns a new task, saves both tasks.
 */
package com.meldeno.DueTodayLite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class RepeatSetup extends BroadcastReceiver
{
	public static final String ACTION = "ParseRepeats";
	private static OnDateChange onDateChange = null;

	public static abstract class OnDateChange
	{
		/**
		 * Created with the listener, so it binds to that thread's looper; onDateChange then runs
		 * there even though sendDateChange is called from onReceive.
		 */
		private Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
				onDateChange();
			}
		};

		public void sendDateChange() { handler.sendEmptyMessage(0); }

		public abstract void onDateChange();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		handleRepeats(context);
		if(onDateChange != null)
			onDateChange.sendDateChange();
	}

	public static void handleRepeats(Context context)
	{
		// Open database
		Database database = new Database(context);

		// Get repeating tasks that have not been repeated yet
		ArrayList<Task> tasks =
				database.fetchTasks("(`repeat`=1) AND (`repeated`=0)");
		for(int i = 0; i < tasks.size(); i++)
		{
			Task task = tasks.get(i).handleRepeat(false);
			if(task != null)
			{
				// Saving the original first persists whatever handleRepeat changed on it.
				database.saveTask(tasks.get(i));
				database.saveTask(task);
			}
		}

		// Close database
		database.close();
	}
	
	/**
	 * Only one listener is kept: a new call replaces the previous one, and null stops
	 * notifications.
	 */
	public static void setListener(OnDateChange listener)
	{
		onDateChange = listener;
	}
}
