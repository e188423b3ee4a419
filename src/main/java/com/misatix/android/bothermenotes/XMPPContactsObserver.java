package com.misatix.android.bothermenotes;

import android.database.ContentObserver;

/**
 * Watches the system contacts and keeps the XMPP contact database in step with them.
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class XMPPContactsObserver extends ContentObserver {

	public XMPPContactsObserver() {
		super(null);
		// TODO skeleton
	}

	public static void tryUpdate() {
		// TODO skeleton
	}
}
