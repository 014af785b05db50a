/*
 * On any broadcast it delivers, reschedules sync through Sync.scheduleSync and then starts
 * AlarmService, ignoring the intent's contents.
 */
package com.meldeno.DueTodayLite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderBoot extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Schedule sync
		Sync.scheduleSync(context);

		// Start alarm service
		Intent startServiceIntent = new Intent(context, AlarmService.class);
		context.startService(startServiceIntent);
	}
}
