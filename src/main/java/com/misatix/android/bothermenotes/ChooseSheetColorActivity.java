package com.misatix.android.bothermenotes;

import android.app.Activity;

/**
 * Chooses the colour of a note's sheet (extras "EXTRA_ID", "EXTRA_HUE", "EXTRA_SOLID_COLORS",
 * "EXTRA_TARGET_SATURATION").
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class ChooseSheetColorActivity extends Activity {

	/**
	 * (hue in degrees, saturation 0-255, value 0-255, alpha 0-255) to an ARGB colour.
	 */
	public static int getColorFromHSV(int hue, int saturation, int value, int alpha) {
		// TODO skeleton
		return 0;
	}
}
