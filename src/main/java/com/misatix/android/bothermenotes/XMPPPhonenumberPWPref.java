/*
 * Lets the user change the password of a test number, shown in visible form. On OK, a new password
 * of at least four characters is changed on the chat server in a background task. Only after that
 * is it stored in the preference and the XMPP globals. The field is then reset to the stored
 * value, and a failure shows a toast.
 */
package com.misatix.android.bothermenotes;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.Toast;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.iqregister.AccountManager;

/**
 * Settings entry "phonenumber_pw": the password of a "555" test number (pref XmppPhoneNrPW),
 * which is also the password of its chat account. A new one is set on the chat server first.
 */
public class XMPPPhonenumberPWPref extends EditTextPreference {

	public XMPPPhonenumberPWPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPersistent(false);
		setText(XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW"));
		getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		final String pw = getText();
		// Rejected input (cancel, under four characters, unchanged) puts the stored password back
		// in the field; e.g. "abc" is refused.
		if (!positiveResult || pw == null || pw.length() < 4 || pw.equals(XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW"))) {
			setText(XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW"));
			return;
		}
		App.startAsyncTask(new AsyncTask<Void, Long, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				XMPPTCPConnection c = App.XMPPGlobals.getXMPPConnection();
				if (c == null || !c.isAuthenticated()) {
					return false;
				}
				try {
					AccountManager accountManager = AccountManager.getInstance(c);
					// The connection is built without TLS, so Smack refuses the password change
					// unless this allows it.
					accountManager.sensitiveOperationOverInsecureConnection(true);
					accountManager.changePassword(pw);
				} catch (Exception e) {
					XMPPTransfer.writeToLogFile("XMPPPhonenumberPWPref: " + e + "\n");
					return false;
				}
				// Stored only after the server accepted it, so the local and server passwords stay
				// equal.
				XMPPTransfer.putSharedPreferencesString("XmppPhoneNrPW", pw);
				App.XMPPGlobals.setMyXmppPW(pw);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean changed) {
				setText(XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW"));
				if (!changed) {
					Toast.makeText(App.getContext(), R.string.network_problem_retry, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
