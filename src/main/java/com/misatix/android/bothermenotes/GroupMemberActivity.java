package com.misatix.android.bothermenotes;

import android.app.Activity;

/**
 * Picks and edits the members of the group "groupId".
 * 
 * Skeleton: not implemented yet.
 */
public class GroupMemberActivity extends Activity {
	// TODO skeleton
}
