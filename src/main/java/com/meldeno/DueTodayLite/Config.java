/*
 * Reads the app's notification, reminder and overdue settings from the default shared preferences
 * once, in the constructor, into public fields that callers read directly. Each value has a
 * default when absent, and colours and numbers stored as text fall back to fixed values when they
 * fail to parse.
 */
package com.meldeno.DueTodayLite;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class Config
{
    public static final String VIBRATE  = "Vibrate";
    public static final String ALERT    = "Alert";
    public static final String LED      = "LED Color";

    public static final String REMINDER = "SetReminder";
    public static final String HOUR     = "ReminderHour";
    
    public static final String USEOVERDUE    = "UseOverdue";
    public static final String OVERDUEHOUR   = "OverdueHour";
    public static final String OVERDUEMIN    = "OverdueMinute";
    public static final String OVERDUECOLOR  = "Overdue Color";
    public static final String OVERDUEVIBE   = "Overdue Vibrate";
    public static final String OVERDUEALERT  = "OverdueAlert";
    public static final String SNOOZETIME    = "SnoozeTime";
    
    public static final String HIDE_PRIORITIES = "hidePriority";
    
    public boolean _vibrate;
    public String  _alertSound;
    public int     _led;

    public boolean _setReminder;
    public int     _defReminderHour;
   
    public boolean _useOverdue;
    public int     _overdueHour;
    public int     _overdueMinute;
    public String  _overdueSound;
    public int     _overdueLed;
    public boolean _overdueVibe;
    public int     _snoozeTime;
    
    /**
     * Takes android.content.Context by its full name because this package has its own Context
     * class.
     */
    public Config(android.content.Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        _vibrate = prefs.getBoolean(VIBRATE,false);
        _alertSound = prefs.getString(ALERT,Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        try {
        	// An unparsable colour string gives green, although the default when unset is blue.
        	_led = Color.parseColor(prefs.getString(LED,"blue"));
        }
        catch (Exception e) {
        	_led = Color.GREEN;
        }

        _setReminder = prefs.getBoolean(REMINDER,true);
        try {
            // The hour is stored as text; if it is not a plain number its leading digits are used,
            // so "8 AM" gives 8. With no leading digit the hour becomes 0 and "0" is written back,
            // so later reads parse directly.
            _defReminderHour = Integer.parseInt(prefs.getString(HOUR,"8"));
        }
        catch (NumberFormatException e) {
            String data = prefs.getString(HOUR,"8");
            String h = "";
            int len = data.length();
            for (int i = 0; i < len; i++) {
                if (data.charAt(i) >= '0' && data.charAt(i) <= '9')
                    h += data.charAt(i);
                else
                    break;
            }
            if (h.length() > 0)
                _defReminderHour = Integer.parseInt(h);
            else {
                SharedPreferences.Editor editor = prefs.edit();
                _defReminderHour = 0;
                editor.putString(HOUR,Integer.toString(_defReminderHour));
                editor.commit();
            }
        }
        
        _useOverdue    = prefs.getBoolean(USEOVERDUE,true);
        // The overdue time is stored as ints, unlike the reminder hour, which is text.
        _overdueHour   = prefs.getInt(OVERDUEHOUR,8);
        _overdueMinute = prefs.getInt(OVERDUEMIN,0);
        _overdueSound  = prefs.getString(OVERDUEALERT,Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        try {
        	_overdueLed = Color.parseColor(prefs.getString(OVERDUECOLOR,"red"));
        }
        catch (Exception e) {
        	_overdueLed = Color.RED;
        }
        
        _overdueVibe = prefs.getBoolean(OVERDUEVIBE,false);
        try {
            // Stored as text; anything that does not parse as an integer gives 10.
            _snoozeTime = Integer.parseInt(prefs.getString(SNOOZETIME,"10"));
        }
        catch (NumberFormatException e) {
        	_snoozeTime = 10;
        }
    }
}
