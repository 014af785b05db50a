/*
 * Holds one static list, replaced by each call.
 */
package com.admob.android.ads;

/**
 * Stand-in for the ad service's AdManager, which cannot be had here. The app only registers test
 * devices with it; this keeps the list and shows no ads.
 */
public class AdManager {
	private static String[] testDevices = new String[0];

	public static void setTestDevices(String[] devices) {
		testDevices = devices;
	}
}
