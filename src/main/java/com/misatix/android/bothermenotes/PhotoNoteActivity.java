package com.misatix.android.bothermenotes;

import android.app.Activity;

/**
 * Places the photo of a photo note and edits its text (extra "EXTRA_ID").
 * 
 * Skeleton: not implemented yet.
 */
public class PhotoNoteActivity extends Activity {
	// TODO skeleton
}
