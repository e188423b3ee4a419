package com.misatix.android.bothermenotes;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

/**
 * Watches the system contacts; a change made outside the app is taken into the contacts
 * database the next time tryUpdate() runs (NoteManagerActivity.onResume). Registers itself.
 */
public class XMPPContactsObserver extends ContentObserver {

	public XMPPContactsObserver() {
		super(new Handler(Looper.getMainLooper()));
		try {
			App.getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
		} catch (Exception e) {
			Log.d("XMPPContactsObserver", "XMPPContactsObserver(): " + e);
		}
	}

	@Override
	public void onChange(boolean selfChange) {
		// changes the app made itself are skipped once
		if (App.XMPPGlobals.mContactsSelfChanged) {
			App.XMPPGlobals.mContactsSelfChanged = false;
			return;
		}
		App.mLastExternSystemContactChange = System.currentTimeMillis();
	}

	/* syncs the contacts when they changed since they were last read */
	public static void tryUpdate() {
		if (App.mLastExternSystemContactChange > App.mLastSystemContactFindStart) {
			XMPPTransfer.writeToLogFile("XMPPContactsObserver tryUpdate: contacts changed\n");
			XMPPTransfer.SyncContacts(false, false);
		}
	}
}
