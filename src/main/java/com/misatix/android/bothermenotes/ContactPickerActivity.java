package com.misatix.android.bothermenotes;

import android.app.Activity;

/**
 * Picks a chat partner (or group) and returns it as the String[] extra "contact_data"; also
 * invites contacts who don't use the app yet.
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class ContactPickerActivity extends Activity {

	public static void InviteContact(Activity activity, String displayName, String phonenumber, String emails) {
		// TODO skeleton
	}

	public static void InviteContacts(Activity activity) {
		// TODO skeleton
	}
}
