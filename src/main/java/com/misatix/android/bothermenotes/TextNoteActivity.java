package com.misatix.android.bothermenotes;

import android.app.Activity;

/**
 * The text editor of a note (extra "EXTRA_ID").
 * 
 * Skeleton: not implemented yet.
 */
public class TextNoteActivity extends Activity {
	// TODO skeleton
}
