package com.misatix.android.bothermenotes;

import android.app.Activity;

/**
 * Takes a selfie before a protected received note is shown, or asks a chat partner for one.
 * 
 * Skeleton: not implemented yet.
 */
public class SelfieCheckActivity extends Activity {
	// TODO skeleton
}
