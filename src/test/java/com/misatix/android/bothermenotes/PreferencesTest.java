package com.misatix.android.bothermenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The two preference storages of the XMPP part and App's move of keys into the new one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PreferencesTest.UpdatedApp.class)
public class PreferencesTest {

	/** The app as found after an update: values still in the old storage. */
	public static class UpdatedApp extends App {
		@Override
		protected void attachBaseContext(Context base) {
			super.attachBaseContext(base);
			base.getSharedPreferences("shared_preferences_xmpp", MODE_PRIVATE).edit()
				.putString("MyXmppName", "Ann").putBoolean("AutoInvited", true).putLong("NumSaveButtonClick", 7).commit();
			base.getSharedPreferences("shared_preferences_nosappsxmpp", MODE_PRIVATE).edit()
				.putString("MyXmppName", "older").putString("myXmppUserid", "0123456789abcdef0123456789abcdef")
				.putStringSet("XMPPPhonenumbersSent", new HashSet<String>(Arrays.asList("+4930123456", ""))).commit();
		}
	}

	@Test
	public void appMovesOldPreferencesIntoTheNewStorage() {
		// moved: the old value wins and is blanked in the old storage
		assertEquals("Ann", XMPPTransfer.getSharedPreferencesString("MyXmppName"));
		assertEquals("", XMPPTransfer.getSharedPreferencesString("MyXmppName", false));
		assertTrue(XMPPTransfer.getSharedPreferencesBoolean("AutoInvited"));
		assertFalse(XMPPTransfer.getSharedPreferencesBoolean("AutoInvited", false));
		assertEquals(7, XMPPTransfer.getSharedPreferencesLong("NumSaveButtonClick"));
		assertEquals(0, XMPPTransfer.getSharedPreferencesLong("NumSaveButtonClick", false));
		// read from the new storage at start: own userid and the numbers already asked for
		assertEquals("0123456789abcdef0123456789abcdef", App.XMPPGlobals.getMyXmppUserid());
		assertTrue(App.XMPPGlobals.getPhonenumbersSent().contains("+4930123456"));
		assertFalse(App.XMPPGlobals.getPhonenumbersSent().contains(""));
		// a missing key reads as ""
		assertEquals("", XMPPTransfer.getSharedPreferencesString("XmppPhoneNr"));
	}
}
