/*
 * Opens the registration screen with a fixed device id and checks the text it shows. The screen
 * must display the IMEI line and a full trial on a fresh install. It must answer each malformed
 * code with the invalid-code dialog and stay open.
 */
package com.meldeno.DueTodayLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	@Test
	public void showsDeviceAndTrialAndRefusesWrongCodes() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Reading the device id needs the phone-state permission, which the shadow application
		// grants here.
		shadowOf(Ui.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager)Ui.app().getSystemService(android.content.Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		Register r = Robolectric.buildActivity(Register.class).setup().get();
		assertEquals("IMEI: 356938035643809", ((TextView)r.findViewById(R.id.imei)).getText().toString());
		// A fresh install shows 14 trial days left.
		assertEquals("Trial days left: 14", ((TextView)r.findViewById(R.id.days)).getText().toString());
		// An empty code, one with letters and a one-digit code must all be refused.
		for (String code : new String[] {"", "12ab", "1"}) {
			((EditText)r.findViewById(R.id.code)).setText(code);
			r.findViewById(R.id.register).performClick();
			AlertDialog d = Ui.dialog();
			assertEquals(Ui.app().getString(R.string.invalidcode), shadowOf(d).getMessage());
			d.dismiss();
		}
		// Rejected codes never close the screen.
		assertFalse(r.isFinishing());
	}
}
