/*
 * Tracks a trial period using a marker file in the data folder on external storage plus a
 * preference flag. The constructor and every isExpired call run constructPath. The first time, it
 * writes today's DateTime value to the file and sets the flag; if the file is already there, it
 * only sets the flag. isExpired compares today against that stored start, and daysLeft relies on
 * isExpired to fill _days. generateKey turns a device id string into a 16-bit number.
 */
package com.meldeno.DueTodayLite;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Licensing {
	private boolean _created;
	/**
	 * Preference key for the flag. Once it is true, a missing file counts as expired.
	 */
	private final String TRIAL_CREATION = "doview";
	private File _file;
	private int _days;
	private String _ext;
	
	public Licensing(Context cxt, String ext) {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(cxt);
		_created = spf.getBoolean(TRIAL_CREATION, false);
		_file = null;
		_ext = ext;
		constructPath(cxt);
	}

	/**
	 * Works only while _file is null. If storage is not mounted or an IO error occurs, _file stays
	 * null and later calls try again.
	 */
	private void constructPath(Context cxt) {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(cxt);
		SharedPreferences.Editor editor = spf.edit();
		if (_file == null) {
			File path = Environment.getExternalStorageDirectory();
			boolean mk = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				
			if (mk) {		
				try {		
					String dataPath = path.getCanonicalPath() + "/data";
					_file = new File(dataPath);
					_file.mkdir();
					_file = new File(dataPath + "/.lrs" + _ext);
					// Writes the start value only when neither the flag nor the file exists. If
					// the file is already present, the flag alone is set.
					if (!_created && !_file.exists()) {
						DateTime dt = DateTime.Today();
						_file.createNewFile();
						BufferedWriter stream = new BufferedWriter(new FileWriter(_file));
						stream.write(Double.toString(dt.getValue()));
						stream.close();
						_created = true;
						editor.putBoolean(TRIAL_CREATION, true);
						editor.commit();
					} else if (_file.exists() && !_created) {
						editor.putBoolean(TRIAL_CREATION, true);
						editor.commit();						
						_created = true;
					}
				} catch (IOException e) {
					_file = null;
				}
			} else {
				_file = null;
			}
		}
	}
	
	/**
	 * Example: stored start 100.0 and today 110.0 give _days = 4. Today 114.0 still passes with 0
	 * days left, and 115.0 is expired.
	 */
	public boolean isExpired(Context cxt) {
		final double TRIAL_DAYS = 14.0;
		double dateCreated = 0;
		double today = DateTime.Today().getValue();
		boolean expired = false;
		
		constructPath(cxt);
		
		if (_file != null && _file.exists()) {
			try {
				BufferedReader stream = new BufferedReader(new FileReader(_file));
				dateCreated = Double.parseDouble(stream.readLine());
				stream.close();
			} catch (IOException e) {
			}
			// The stored start is overwritten with "0.0" and expired is returned; a write failure
			// is ignored.
			if (today < dateCreated) {
				// clock is backwards
				try {
					BufferedWriter writer = new BufferedWriter(new FileWriter(_file));
					writer.write("0.0");
					writer.close();
				} catch (Exception e) {}
				expired = true;
			} else if (today > dateCreated + TRIAL_DAYS) {
				expired = true;
			} else {
				_days = (int)(dateCreated + TRIAL_DAYS - today);
			}
		} else if (_created) { // no if not created, yes if file isn't there (tampering)
			expired = true;
		}
		return expired;
	}

	/**
	 * When no file exists and the flag is unset, isExpired returns false and _days keeps its
	 * earlier value, which starts at 0.
	 */
	public int daysLeft(Context cxt) {
		int days = 0;
		if (isExpired(cxt)) {
			days = 0;
		} else {
			days = _days;
		}
		return days;
	}
	
	/**
	 * Ids longer than ten characters keep only their first and last five. Each upper-cased
	 * character adds a term weighted by its position, and the sum is masked to its low 16 bits.
	 */
	public int generateKey(String deviceID) {
		int key = 0;
		
		if (deviceID.length() > 10) {
			// keep only the first and last five characters
			String begin = deviceID.substring(0, 5);
			String end = deviceID.substring(deviceID.length() - 5);
			deviceID = begin + end;
		} 
		
		deviceID = deviceID.toUpperCase();
		int ilength = deviceID.length();
		for (int i = 0; i < ilength; i++) {
			key += (deviceID.charAt(i) * 300) - 3600 + ((3 * i) * deviceID.charAt(i)) / 2 - (i * 18);		
		}
		
		return 0xffff & key; 	
	}
}
