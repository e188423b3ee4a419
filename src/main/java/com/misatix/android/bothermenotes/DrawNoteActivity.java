package com.misatix.android.bothermenotes;

import android.app.Activity;

/**
 * The drawing editor of a note (extra "EXTRA_ID").
 * 
 * Skeleton: not implemented yet.
 */
public class DrawNoteActivity extends Activity {
	// TODO skeleton
}
