/*
 * Deletes the signed-in chat account on the server once the user confirms, then closes the
 * connection and clears the stored number, password and chat identity. The work runs in an
 * AsyncTask handed to App.startAsyncTask, so it stays off the UI thread. The local data is cleared
 * even when the server deletion fails.
 */
package com.misatix.android.bothermenotes;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.iqregister.AccountManager;

/**
 * Settings entry "unregister_phonenumber": after a confirmation the chat account is deleted on
 * the server, the connection closed and the number and chat identity forgotten.
 */
public class XMPPUnregisterPhonenumberPref extends DialogPreference {

	public XMPPUnregisterPhonenumberPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The preference stores no value of its own; it only starts an action.
		setPersistent(false);
		setDialogMessage(R.string.unregisterPhonenumberMessage);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Cancel or dismiss gives false, and nothing is changed.
		if (!positiveResult) {
			return;
		}
		App.startAsyncTask(new AsyncTask<Void, Long, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				XMPPTCPConnection c = App.XMPPGlobals.getXMPPConnection();
				if (c != null && c.isAuthenticated()) {
					try {
						AccountManager accountManager = AccountManager.getInstance(c);
						// Smack's AccountManager refuses account deletion over a connection
						// without TLS unless this is switched on.
						accountManager.sensitiveOperationOverInsecureConnection(true);
						accountManager.deleteAccount();
					} catch (Exception e) {
						XMPPTransfer.writeToLogFile("XMPPUnregisterPhonenumberPref: " + e + "\n");
					}
				}
				XMPPTransfer.CloseConnection();
				String phonenumber = XMPPPhonenumber.ReadPhonenumber();
				// The number is kept under XmppPhoneNrOld only when one is stored, so an empty one
				// never overwrites the kept value.
				if (!phonenumber.equals("")) {
					XMPPTransfer.putSharedPreferencesString("XmppPhoneNrOld", phonenumber);
				}
				XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", "");
				XMPPTransfer.putSharedPreferencesString("XmppPhoneNrPW", "");
				XMPPTransfer.putSharedPreferencesString("SMSVerPhoneNr", "");
				App.XMPPGlobals.setMyXmppUserid("");
				App.XMPPGlobals.setMyXmppPW("");
				App.XMPPGlobals.setMyXmppJid("");
				// Sets the text the settings summary shows.
				App.XMPPGlobals.setPhonenumberForSettingsSummary("deleted");
				return true;
			}
		});
	}
}
