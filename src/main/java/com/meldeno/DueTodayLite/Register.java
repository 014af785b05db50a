/*
 * Shows the device IMEI and the days left in the trial, and lets the user enter a numeric license
 * code. A code is accepted only when it parses as an int equal to Licensing.generateKey of the
 * IMEI. An accepted code is stored in the default SharedPreferences under LICENSE, and the
 * activity then finishes with RESULT_OK. On start, a stored code that still matches locks the
 * field and the button and shows the licensed text.
 */
package com.meldeno.DueTodayLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class Register extends Activity
{
	public static final String LICENSE = "License";
	public static final int REQUEST_CODE = 11235;

	String _imei;
	EditText _code;
	Licensing _license;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get current license code
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to empty, which fails Integer.parseInt below and leaves the form unlicensed.
		String code = settings.getString(LICENSE, "");
		
		setContentView(R.layout.registration);
		
		// Get controls
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		TextView imei = (TextView)findViewById(R.id.imei);
		TextView period = (TextView)findViewById(R.id.days);
		Button register = (Button)findViewById(R.id.register);
		_code = (EditText)findViewById(R.id.code);
		
		_license = new Licensing(this, "dt");
		
		// Get IMEI
		_imei = tm.getDeviceId();
		// getDeviceId may return null; setting it to "" keeps the equals checks below from
		// throwing.
		if (TextUtils.isEmpty(_imei)) _imei = "";
		if (_imei.equals("")) register.setEnabled(false);
		if (_imei.equals("000000000000000")) register.setEnabled(false);
		
		// Update days left on trial
		String periodText = String.format(getString(R.string.trialdays), 
											_license.daysLeft(this));
		
		// Display IMEI and days left in trial period
		imei.setText("IMEI: " + _imei);
		period.setText(periodText);
		
		// Check code
		try
		{
			// The stored code is checked against the current IMEI on each launch, so a code saved
			// for another IMEI does not unlock the form. A non-numeric code falls into the empty
			// catch.
			if(_license.generateKey(_imei) == Integer.parseInt(code))
			{
				_code.setText(code);
				_code.setEnabled(false);
				register.setEnabled(false);
				period.setText(R.string.licensed);
			}
		}
		catch(NumberFormatException e)
		{}

		// Register button
		register.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				String code = _code.getText().toString();

				try
				{
					// Non-numeric input, including an empty field, raises NumberFormatException
					// and shows the same error as a wrong number.
					if(_license.generateKey(_imei) == Integer.parseInt(code))
					{
						saveCode(code);
					} else displayError();
				}
				catch(NumberFormatException e)
				{
					displayError();
				}
			}
	    });
	}

	private void saveCode(String code)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LICENSE, code);
		// commit writes synchronously, so the code is stored before the caller receives RESULT_OK.
		editor.commit();
		setResult(RESULT_OK);
		finish();
	}
	
	private void displayError()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.invalidcode);
		alert.setTitle(android.R.string.dialog_alert_title);
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setPositiveButton(android.R.string.yes, null);
		alert.create().show();
	}
}
