/*
 * Lets the user edit the own chat name. The constructor loads the stored name into the field and
 * the summary. Closing the dialog with OK saves a cleaned, changed name, then a background task
 * loads the own vCard from the server, sets its nickname and saves it back.
 */
package com.misatix.android.bothermenotes;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Settings entry "enter_name": the user's own chat name (pref MyXmppName), shown as the summary
 * and published as the nickname of the own vCard.
 */
public class XMPPEnterNamePref extends EditTextPreference {

	public XMPPEnterNamePref(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Not persistent: the value lives in the XMPP preferences, which are read and written by
		// hand.
		setPersistent(false);
		String name = XMPPTransfer.getSharedPreferencesString("MyXmppName");
		setText(name);
		setSummary(name.equals("") ? context.getString(R.string.nameSummary) : name);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		final String name = XMPPTransfer.removeForbiddenChars(getText());
		// Cancel, a name that is empty after removing forbidden characters, or the name already
		// stored leaves everything as it is.
		if (!positiveResult || name.equals("") || name.equals(XMPPTransfer.getSharedPreferencesString("MyXmppName"))) {
			return;
		}
		XMPPTransfer.putSharedPreferencesString("MyXmppName", name);
		setSummary(name);
		App.startAsyncTask(new AsyncTask<Void, Long, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				XMPPTCPConnection c = App.XMPPGlobals.getXMPPConnection();
				// Without a logged-in connection only the local preference has changed.
				if (c == null || !c.isAuthenticated()) {
					return false;
				}
				try {
					VCardManager vCardManager = VCardManager.getInstanceFor(c);
					VCard vCard = vCardManager.loadVCard();
					vCard.setNickName(name);
					vCardManager.saveVCard(vCard);
					return true;
				} catch (Exception e) {
					XMPPTransfer.writeToLogFile("XMPPEnterNamePref: " + e + "\n");
					return false;
				}
			}
		});
	}
}
