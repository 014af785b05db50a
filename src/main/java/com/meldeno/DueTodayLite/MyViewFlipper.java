/*
 * A ViewFlipper with only the two standard constructors, so it can be created in code or inflated
 * from a layout.
 */
package com.meldeno.DueTodayLite;

import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The view flipper of the main screen. It swaps the two folder lists.
 */
public class MyViewFlipper extends ViewFlipper {
	public MyViewFlipper(android.content.Context context) {
		super(context);
	}

	/**
	 * The AttributeSet constructor is the one layout inflation calls; without it the view cannot
	 * be declared in XML.
	 */
	public MyViewFlipper(android.content.Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
