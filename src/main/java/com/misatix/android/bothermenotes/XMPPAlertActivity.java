package com.misatix.android.bothermenotes;

import android.app.Activity;

/**
 * Shows an alert or a toast of the direct chat from any context.
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class XMPPAlertActivity extends Activity {

	public static void ShowAlert(String message) {
		// TODO skeleton
	}

	public static void ShowToast(String message) {
		// TODO skeleton
	}
}
