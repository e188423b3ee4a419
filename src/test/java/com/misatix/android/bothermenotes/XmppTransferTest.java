/*
 * Runs the app's XMPP transfer against a chat server on localhost. The app's own account logs in
 * through XMPPTransfer, and a second account on a plain Smack connection with the app's incoming
 * listener plays the other phone. Account names are MD5 hex digests of phone numbers, and each run
 * builds its numbers from nanoTime so accounts do not collide with earlier runs on the same
 * server. SystemContacts serves the phone contacts the sync reads. Sending, answering and storing
 * happen on other threads, so checks poll with waitFor, and tearDown closes both connections.
 */
package com.misatix.android.bothermenotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.misatix.android.bothermenotes.DataAdapter.BotherMeNoteInfo;

/** Notes between two accounts through the chat server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class XmppTransferTest {
	/**
	 * Kept in a field so tearDown disconnects it even when a test fails.
	 */
	private XMPPTCPConnection mReceiver;

	@After
	public void tearDown() {
		XMPPTransfer.CloseConnection();
		if (mReceiver != null)
			mReceiver.disconnect();
	}

	/**
	 * Polls up to 200 times, 100 ms apart (about 20 seconds), then asserts once more so a timeout
	 * fails the test.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}

	/* a second account on a plain connection, with the app's receive path */
	private XMPPTCPConnection connectReceiver(String userid, String pw) throws Exception {
		// Connects, creates the account with creation allowed over the unencrypted connection,
		// registers the app's listener, then logs in, in that order.
		XMPPTCPConnection c = new XMPPTCPConnection(ChatTest.plainConfiguration().build());
		c.connect();
		AccountManager am = AccountManager.getInstance(c);
		am.sensitiveOperationOverInsecureConnection(true);
		am.createAccount(Localpart.from(userid), pw);
		XMPPTransfer.addIncomingListener(c);
		c.login(userid, pw);
		// as every account of the app does when it logs in
		VCardManager.getInstanceFor(c).saveVCard(new VCard());
		return c;
	}

	private static String md5(byte[] data) throws Exception {
		// The digest is read as a positive number, and %032x pads to 32 hex digits, so leading
		// zero bytes are kept.
		return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(data)));
	}

	/** The system contacts: one row per number (number, name). */
	public static class SystemContacts extends ContentProvider {
		/**
		 * Each row is {number, name}; tests set it before the app queries the provider.
		 */
		static String[][] sRows = {};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Columns follow the requested projection: number, display name, a raw contact id of
			// row index plus one (1, 2, …), null for any other column; selection, arguments and
			// order are ignored.
			MatrixCursor c = new MatrixCursor(projection);
			for (int i = 0; i < sRows.length; i++) {
				Object[] row = new Object[projection.length];
				for (int k = 0; k < projection.length; k++)
					row[k] = projection[k].equals(Phone.NUMBER) ? sRows[i][0] : projection[k].equals(Phone.DISPLAY_NAME) ? sRows[i][1]
							: projection[k].equals(Phone.RAW_CONTACT_ID) ? Long.valueOf(i + 1) : null;
				c.addRow(row);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/* the app's own account logs in (created on the first login) */
	private static void loginAs(String number, String userid, String pw) throws Exception {
		// The number, user id and password are stored before the sync starts, then the wait lasts
		// until the connection is up.
		XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", number);
		App.XMPPGlobals.setMyXmppUserid(userid);
		App.XMPPGlobals.setMyXmppPW(pw);
		XMPPTransfer.SyncContactsAndStartXmpp(false);
		waitFor(() -> App.XMPPGlobals.xmppIsConnected());
	}

	@Test
	public void contactsWithAnAccountAreFoundAtTheServer() throws Exception {
		// The last nine digits of nanoTime; for 123456789, numberA is +491234567895, and the final
		// digits keep the three numbers apart.
		String run = Long.toString(System.nanoTime() % 1000000000L);
		String numberA = "+49" + run + "5", numberB = "+49" + run + "6", numberC = "+49" + run + "7";
		// Bob's account exists before A logs in, so the server can find it during A's contact
		// sync.
		mReceiver = connectReceiver(md5(numberB.getBytes()), "pwB" + run);
		SystemContacts.sRows = new String[][] {{numberB, "Bob"}, {numberC, "Carl"}};
		// Registered under the contacts authority, so the app's contact queries reach
		// SystemContacts.
		Robolectric.setupContentProvider(SystemContacts.class, ContactsContract.AUTHORITY);
		App.SystemContactsInsertedInXMPPContactsDB = false;
		// Counted before login, so only the increase is checked against whatever earlier runs
		// left.
		int registered = XMPPTransfer.getNumberOfRegisteredContacts();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

		loginAs(numberA, md5(numberA.getBytes()), "pw" + run);
		waitFor(() -> App.XMPPGlobals.getPhonenumbersSent().containsAll(Arrays.asList(numberB, numberC)));

		// Bob has an account, Carl has none
		assertEquals(registered + 1, XMPPTransfer.getNumberOfRegisteredContacts());
		// Column 1 holds the user id found for a number, empty when the number has none; column 2
		// holds the name.
		String userB = XMPPTransfer.getStringFromContactDBbyPhonenumber(numberB, 1);
		assertEquals(md5(numberB.getBytes()), userB);
		assertEquals("Bob", XMPPTransfer.getStringFromContactDBbyUserid(userB, 2));
		assertEquals("", XMPPTransfer.getStringFromContactDBbyPhonenumber(numberC, 1));
		// Bob is in the roster, asked for his presence
		assertTrue(Roster.getInstanceFor(App.XMPPGlobals.getXMPPConnection()).getEntry(JidCreate.entityBareFrom(userB + "@localhost")) != null);
	}

	/* the sent copies or the received copies of a note */
	private static List<BotherMeNoteInfo> notes(String ident, boolean received) {
		// Scans every note; a copy counts as received when its receive time is not zero.
		DataAdapter da = new DataAdapter();
		da.open(true);
		Cursor c = da.fetchAllBotherMeNotes();
		List<BotherMeNoteInfo> found = new ArrayList<BotherMeNoteInfo>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			BotherMeNoteInfo n = DataAdapter.createBotherMeNoteInfoFromCursor(c);
			if (ident.equals(n.getIdent()) && (n.getReceiveTime() != 0) == received)
				found.add(n);
		}
		c.close();
		da.close();
		return found;
	}

	@Test
	public void noteSentWithSendNoteArrivesAtAnotherAccount() throws Exception {
		String run = Long.toString(System.nanoTime() % 1000000000L);
		String numberA = "+49" + run + "3", numberB = "+49" + run + "4";
		final String userA = md5(numberA.getBytes()), userB = md5(numberB.getBytes());

		loginAs(numberA, userA, "pw" + run);
		assertEquals(userA + "@localhost", App.XMPPGlobals.getMyXmppJid());
		mReceiver = connectReceiver(userB, "pwB" + run);
		// the resend pass that follows a login is over
		waitFor(() -> !App.XMPPGlobals.sendUnsentMessagesNow);

		// a note with a drawing, as NoteManagerActivity.SendNoteViaXmpp hands it over
		byte[] drawing = ("drawing " + run).getBytes();
		DataAdapter da = new DataAdapter();
		da.open(false);
		long now = System.currentTimeMillis();
		// Valid for seven days: 7 * 24 * 3600 * 1000 = 604800000 ms, computed as long because of
		// 7L.
		BotherMeNoteInfo note = new BotherMeNoteInfo(0, now, now + 7L * 24 * 3600 * 1000, 1);
		final String ident = md5(("note" + run).getBytes());
		note.setIdent(ident);
		note.setHasDrawing(true);
		// The note is created first because the drawing file is keyed by its id; the messaging
		// fields are then stored with an update.
		long id = da.createBotherMeNote(note);
		OutputStream os = da.openDrawingFileOutput(id);
		os.write(drawing);
		os.close();
		note.setMsgGroup(userB);
		note.setMsgTo(userB);
		note.setSendState(4);
		da.updateBotherMeNote(note);
		da.close();
		new XMPPTransfer(numberA, false).SendNote(note, userB);

		// the receiver has it: from A, unseen, with its drawing
		waitFor(() -> notes(ident, true).size() == 1);
		BotherMeNoteInfo received = notes(ident, true).get(0);
		assertEquals(6, received.getSendState());
		assertEquals(userA, received.getMsgFrom());
		assertEquals(userA, received.getMsgGroup());
		assertEquals(userA + "@localhost", received.getMsgSenderJid());
		da = new DataAdapter();
		InputStream is = da.openDrawingFileInput(received.getId());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Copied byte by byte until read returns -1.
		for (int b; (b = is.read()) != -1; )
			bytes.write(b);
		is.close();
		assertArrayEquals(drawing, bytes.toByteArray());

		// the receiver's answer marks the sent copy as received and empties the queue
		waitFor(() -> notes(ident, false).get(0).getSendState() == 2);
		assertFalse(ChatTest.queued(ident));

		// the note is announced
		shadowOf(Looper.getMainLooper()).idle();
		// Started services come out in start order: NotificationServiceNew for the received note,
		// then the alert.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NotificationServiceNew.class.getName(), service.getComponent().getClassName());
		assertEquals(received.getId(), service.getLongExtra("EXTRA_ID", -1));
		service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.misatix.android.bothermenotes.ACTION_ALERT", service.getAction());
		assertTrue(service.getBooleanExtra("EXTRA_INCOMING_NOTE", false));

		// sent again (as the resend queue does): answered, but stored once
		new XMPPTransfer(numberA, false).SendNote(note, userB);
		// Waits until the resent note leaves the queue, then checks that no second received copy
		// was stored.
		waitFor(() -> !ChatTest.queued(ident));
		assertEquals(1, notes(ident, true).size());
	}
}
