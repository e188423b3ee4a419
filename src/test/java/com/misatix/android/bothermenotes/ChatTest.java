/*
 * Drives end-to-end chat scenarios against the chat server named in the app's resources. The app
 * logs in as one account, while a second account runs on a plain Smack connection in the same
 * process. When that connection gets the app's receive path, both sides write into the one app
 * database. A note sent by the app is then filed under the receiver's id, and its arrival under
 * the sender's id, so each test checks both copies. waitFor polls such database conditions while
 * running the main looper, and tearDown closes the app's connection and every plain one.
 */
package com.misatix.android.bothermenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.misatix.android.bothermenotes.DataAdapter.BotherMeNoteInfo;

/**
 * Direct chat between two accounts on the chat server of this machine: the app's account and a
 * second one on a plain connection (with the app's receive path where it receives notes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
	/**
	 * Every plain connection opened by otherAccount, disconnected in tearDown; JUnit builds a new
	 * instance for each test method, so the list starts empty each time.
	 */
	private final List<XMPPTCPConnection> mOthers = new ArrayList<XMPPTCPConnection>();
	/**
	 * Up to nine digits taken from the clock and appended to both phone numbers and the group id,
	 * so accounts that earlier runs created on the server are not created again, which would fail.
	 */
	private final String mRun = Long.toString(System.nanoTime() % 1000000000L);
	/**
	 * The two numbers differ only in their prefix; for example run 123456789 gives +4930123456789
	 * and +4940123456789.
	 */
	private final String mNumberA = "+4930" + mRun, mNumberB = "+4940" + mRun;
	/**
	 * Account local parts are the md5 of the number's bytes, the same derivation appAccount and
	 * otherAccount use, so these ids name exactly the accounts the tests log in with.
	 */
	private final String mUserA = XMPPPhonenumber.md5(mNumberA.getBytes()), mUserB = XMPPPhonenumber.md5(mNumberB.getBytes());

	@Before
	public void setUp() throws Exception {
		// Reuses the chat screen tests' setup, so both test classes start from the same app state.
		new ChatScreensTest().setUp();
	}

	@After
	public void tearDown() {
		// Closes the app's own connection as well as each plain one.
		XMPPTransfer.CloseConnection();
		for (XMPPTCPConnection c : mOthers)
			c.disconnect();
	}

	/**
	 * Polls up to 300 times with 100 ms sleeps, about 30 seconds, idling the main looper each
	 * round so that work the app posted there runs. If the condition still fails, the final assert
	 * fails the test. Conditions are called once more after the loop, so they must only read
	 * state.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/* whether the resend queue still holds a message of that note (other tests' threads may leave theirs) */
	static boolean queued(String noteIdent) {
		// Reads under the same lock the app's sending code uses for the queue, since other threads
		// change the list while this runs.
		synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
			for (XMPPTransfer.XMPPMessageToSend m : App.XMPPGlobals.mXMPPMessagesToSend)
				if (noteIdent.equals(m.noteIdent))
					return true;
		}
		return false;
	}

	/* the app logs in with this account (created at the first login) */
	private void appAccount(String number, String name) throws Exception {
		// Drops any earlier login before the stored identity is replaced, so the new start logs in
		// with these values.
		XMPPTransfer.CloseConnection();
		XMPPTransfer.putSharedPreferencesString("MyXmppName", name);
		XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", number);
		// Userid and password follow the same rule as otherAccount: md5 of the number, and "pw"
		// plus the number. This lets the roles swap, because an account one side created can later
		// be logged into by the other.
		App.XMPPGlobals.setMyXmppUserid(XMPPPhonenumber.md5(number.getBytes()));
		App.XMPPGlobals.setMyXmppPW("pw" + number);
		XMPPTransfer.SyncContactsAndStartXmpp(false);
		waitFor(() -> App.XMPPGlobals.xmppIsConnected());
	}

	/* a plain Smack client's way to the app's chat server */
	static XMPPTCPConnectionConfiguration.Builder plainConfiguration() throws Exception {
		// Domain, host and port come from the app's own resources, so the plain client reaches the
		// same server as the app; with security disabled the traffic is unencrypted.
		Application app = RuntimeEnvironment.getApplication();
		return XMPPTCPConnectionConfiguration.builder()
				.setXmppDomain(app.getString(R.string.xmpp_domain))
				.setHostAddress(InetAddress.getByName(app.getString(R.string.xmpp_host)))
				.setPort(app.getResources().getInteger(R.integer.xmpp_port))
				.setSecurityMode(SecurityMode.disabled);
	}

	/* the other account on a plain connection; with the app's receive path or not */
	private XMPPTCPConnection otherAccount(String number, boolean create, boolean appReceives) throws Exception {
		XMPPTCPConnection c = new XMPPTCPConnection(plainConfiguration().build());
		c.connect();
		String userid = XMPPPhonenumber.md5(number.getBytes());
		if (create) {
			AccountManager am = AccountManager.getInstance(c);
			// Smack refuses account creation over an unencrypted connection unless this is set,
			// and plainConfiguration disables security.
			am.sensitiveOperationOverInsecureConnection(true);
			// The password follows the shared rule, so later logins with create false, or by the
			// app itself, succeed.
			am.createAccount(Localpart.from(userid), "pw" + number);
		}
		// The app's incoming listener is attached before login, so messages the server held for an
		// offline account and delivers at login are already caught; the offline test relies on
		// this.
		if (appReceives)
			XMPPTransfer.addIncomingListener(c);
		c.login(userid, "pw" + number);
		mOthers.add(c);
		return c;
	}

	private static BotherMeNoteInfo ownNote(String text) {
		long now = System.currentTimeMillis();
		// Created now and expiring seven days later (7 × 86,400,000 ms).
		BotherMeNoteInfo note = new BotherMeNoteInfo(0, now, now + 7L * 86400000L, 0);
		note.setText(text);
		DataAdapter da = new DataAdapter();
		da.open(false);
		da.createBotherMeNote(note);
		da.close();
		return note;
	}

	private static List<Intent> startedServices() {
		// Idles first so that services started from posted main-thread work are recorded; the loop
		// then drains Robolectric's queue of started services, so a second call returns only later
		// ones.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> services = new ArrayList<Intent>();
		Application app = RuntimeEnvironment.getApplication();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			services.add(i);
		return services;
	}

	@Test
	public void noteFromTheListArrivesAndTheSenderSeesItWasSeen() throws Exception {
		// Alice is the app; Bob is a new account on a plain connection with the app's receive
		// path, so whatever reaches Bob is stored in the same database under Alice's id.
		appAccount(mNumberA, "Alice");
		otherAccount(mNumberB, true, true);
		ChatScreensTest.addContact(mUserB, "Bob", mNumberB, true);
		ownNote("hello Bob");

		// the list's send button: a contact is picked, a copy goes to Bob
		NoteManagerActivity list = ChatScreensTest.startNoteList();
		// The note to send is handed over through the static SharingManager.mNoteIdToSend before
		// the picker starts; it is the one note ownNote just created.
		SharingManager.mNoteIdToSend = ChatScreensTest.notesOf(null).get(0).getId();
		list.StartContactPickerAndSendNote();
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, pick).setup().get();
		// Picks the first contact row; Bob is the only contact added.
		picker.getListView().performItemClick(null, 0, 0);
		// Hands the picker's result back to the list under the request code its result handler
		// takes for this send.
		list.onActivityResult(1779, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The sender's copy is filed under the receiver's id.
		final BotherMeNoteInfo sent = ChatScreensTest.notesOf(mUserB).get(0);

		// it arrives: stored as new, announced with a notification and an alert
		waitFor(() -> ChatScreensTest.notesOf(mUserA).size() == 1);
		final BotherMeNoteInfo received = ChatScreensTest.notesOf(mUserA).get(0);
		assertEquals("hello Bob", received.getText());
		// A freshly received note carries send state 6 here.
		assertEquals(6, received.getSendState());
		Intent notification = null, alert = null;
		// Only intents for the received note count: the notification service is recognised by its
		// class, the alert by the EXTRA_INCOMING_NOTE flag.
		for (Intent i : startedServices()) {
			if (i.getLongExtra("EXTRA_ID", -1) != received.getId())
				continue;
			if (NotificationServiceNew.class.getName().equals(i.getComponent().getClassName()))
				notification = i;
			else if (i.getBooleanExtra("EXTRA_INCOMING_NOTE", false))
				alert = i;
		}
		assertTrue(notification != null);
		// The intent from alertFrom is kept to open the NoteAlert screen after the roles swap.
		Intent alertActivity = ChatScreensTest.alertFrom(alert);
		// the sender's copy knows it was delivered
		waitFor(() -> ChatScreensTest.notesOf(mUserB).get(0).getSendState() == 2);

		// Bob's side: the app is Bob now, Alice on the other connection
		for (XMPPTCPConnection c : mOthers)
			c.disconnect();
		// Logs into the account otherAccount created earlier, which works because both use the
		// same password rule.
		appAccount(mNumberB, "Bob");
		// Alice's account already exists from the app's first login, so create is false.
		otherAccount(mNumberA, false, true);
		NoteAlert noteAlert = Robolectric.buildActivity(NoteAlert.class, alertActivity).setup().get();
		assertEquals("Alice", ((TextView) noteAlert.findViewById(R.id.fromSender)).getText().toString());
		// Pressing seen is expected to move Alice's sent copy (under Bob's id) to state 3, and
		// Bob's received copy (under Alice's id) to state 0.
		noteAlert.findViewById(R.id.seenButton).performClick();
		waitFor(() -> ChatScreensTest.notesOf(mUserB).get(0).getSendState() == 3);
		assertEquals(0, ChatScreensTest.notesOf(mUserA).get(0).getSendState());

		// Alice's chat with Bob shows it as seen
		ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", mUserB)).setup().get();
		ListView notes = chat.findViewById(R.id.chatList);
		TextView info = notes.getAdapter().getView(0, null, notes).findViewById(R.id.chatNoteInfo);
		// The row's info text ends with the label at index 3 of sendStates, the same state the
		// sent copy reached.
		assertTrue(info.getText().toString().endsWith(chat.getResources().getStringArray(R.array.sendStates)[3]));
		// The row shows the very note Alice sent, compared by ident.
		assertEquals(sent.getIdent(), ((BotherMeNoteInfo) notes.getAdapter().getItem(0)).getIdent());
	}

	@Test
	public void noteToAnOfflineContactArrivesWhenTheyComeOnline() throws Exception {
		appAccount(mNumberA, "Alice");
		// Creates Bob's account and disconnects at once, so Bob exists on the server but is
		// offline and has no receive path.
		otherAccount(mNumberB, true, false).disconnect();
		ChatScreensTest.addContact(mUserB, "Bob", mNumberB, true);
		ownNote("while you were away");

		// sent from the chat with Bob, who is offline
		ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", mUserB)).setup().get();
		// The send button opens a dialog of own notes; item 0 is the note from ownNote.
		chat.findViewById(R.id.sendButton).performClick();
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The sent copy is stored and shown in the chat at once, even though Bob is offline.
		assertEquals(1, ChatScreensTest.notesOf(mUserB).size());
		assertEquals(1, ((ListView) chat.findViewById(R.id.chatList)).getAdapter().getCount());
		// Two seconds give the app time to try the send; finding nothing received afterwards shows
		// the note was held back.
		Thread.sleep(2000);
		assertEquals(0, ChatScreensTest.notesOf(mUserA).size());

		// Bob comes online and gets it; Alice's copy is delivered and leaves the queue
		otherAccount(mNumberB, false, true);
		waitFor(() -> ChatScreensTest.notesOf(mUserA).size() == 1);
		assertEquals("while you were away", ChatScreensTest.notesOf(mUserA).get(0).getText());
		waitFor(() -> ChatScreensTest.notesOf(mUserB).get(0).getSendState() == 2);
		// The ident is read again on each poll; the wait ends once the resend queue no longer
		// holds a message for this note.
		waitFor(() -> !queued(ChatScreensTest.notesOf(mUserB).get(0).getIdent()));
	}

	/* the group commands an account receives: command and text, once each */
	private static void collectGroupCommands(XMPPTCPConnection c, final List<String> commands) {
		// Idents already counted, kept across all listener calls on this connection.
		final List<String> idents = new ArrayList<String>();
		// Runs on Smack's threads, so commands is changed only under its own lock.
		c.addAsyncStanzaListener((Stanza stanza) -> {
			String body = ((Message) stanza).getBody();
			// Only bodies with the six-character "#BMN1#" prefix are parsed; others are ignored.
			if (body == null || !body.startsWith("#BMN1#"))
				return;
			// The rest of the body is Base64 of UTF strings in DataInputStream format: kind,
			// ident, one skipped field, command, text. The list receives "command:text", for
			// example "nameChanged:Team".
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.decode(body.substring(6), Base64.NO_WRAP)));
			try {
				if (!in.readUTF().equals("group"))
					return;
				String ident = in.readUTF();
				in.readUTF();
				String command = in.readUTF() + ":" + in.readUTF();
				synchronized (commands) {
					// A message that arrives again under the same ident is not counted twice, so
					// the size waits count distinct commands.
					if (!idents.contains(ident)) {
						idents.add(ident);
						commands.add(command);
					}
				}
			} catch (java.io.IOException e) {
			}
		}, StanzaTypeFilter.MESSAGE);
	}

	@Test
	public void groupAndItsSettingsReachTheMembers() throws Exception {
		appAccount(mNumberA, "Alice");
		final List<String> commands = new ArrayList<String>();
		// Bob's plain connection only records group commands; it has no receive path.
		collectGroupCommands(otherAccount(mNumberB, true, false), commands);
		ChatScreensTest.addContact(mUserB, "Bob", mNumberB, true);
		// The group id is the md5 of "group" plus the run suffix, so it is fresh each run.
		final String groupId = XMPPPhonenumber.md5(("group" + mRun).getBytes());
		// Registers the group "Team" as a contact row directly in the app's database.
		XMPPTransfer.addXMPPContactToDB(new XMPPTransfer.XMPPContact(null, null, groupId, "Team", null, "android", "", false, "", "", "", true, 0));

		// Bob becomes a member and is told
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupMemberActivity.class).putExtra("groupId", groupId).putExtra("selectMembers", false);
		GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, intent).setup().get();
		ListView list = members.getListView();
		((android.widget.CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.use_contact)).setChecked(true);
		// Ticking the first row and pressing done makes Bob a member; the first command he gets is
		// nameChanged with the group's current name.
		members.findViewById(R.id.membersDone).performClick();
		waitFor(() -> commands.size() == 1);
		assertEquals("nameChanged:Team", commands.get(0));

		// the settings: a new name (without forbidden characters) goes to Bob
		intent = new Intent(RuntimeEnvironment.getApplication(), GroupPreferencesActivity.class).putExtra("groupId", groupId);
		GroupPreferencesActivity prefs = Robolectric.buildActivity(GroupPreferencesActivity.class, intent).setup().get();
		((android.widget.EditText) prefs.findViewById(R.id.groupName)).setText("Team #2");
		// The back key leaves the settings and saves them; '#' is removed from "Team #2", so Bob
		// is told "Team 2".
		prefs.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		waitFor(() -> commands.size() == 2);
		assertEquals("nameChanged:Team 2", commands.get(1));

		// hiding the send options hides them in the group's chat
		prefs = Robolectric.buildActivity(GroupPreferencesActivity.class, intent).setup().get();
		((android.widget.CheckBox) prefs.findViewById(R.id.hideSendOptions)).setChecked(true);
		// The chat opens while this settings screen is still open and unsaved, so hiding applies
		// as soon as the box is checked.
		ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", groupId)).setup().get();
		assertEquals(android.view.View.GONE, chat.findViewById(R.id.sendButton).getVisibility());

		// a private group keeps its name to itself
		((android.widget.CheckBox) prefs.findViewById(R.id.keepPrivate)).setChecked(true);
		((android.widget.EditText) prefs.findViewById(R.id.groupName)).setText("Secret");
		// The private group's local name becomes "Secret" (field 2 of its contact row), but no
		// command follows; if one were sent, the third command would be nameChanged:Secret and the
		// picture check below would fail.
		prefs.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals("Secret", XMPPTransfer.getStringFromContactDBbyUserid(groupId, 2));

		// the group's picture
		prefs = Robolectric.buildActivity(GroupPreferencesActivity.class, intent).setup().get();
		// Starts the picture choice, then the bitmap is handed in directly instead of coming from
		// a picker.
		prefs.onProfilePic(null);
		android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(120, 96, android.graphics.Bitmap.Config.ARGB_8888);
		prefs.handleNewProfileImage(picture);
		waitFor(() -> commands.size() == 3);
		// The picture command carries empty text.
		assertEquals("image:", commands.get(2));

		// leaving
		prefs.onLeaveGroup(null);
		waitFor(() -> commands.size() == 4);
		// Leaving sends the leaving member's id, here Alice's, as the command with empty text.
		assertEquals(mUserA + ":", commands.get(3));
	}
}
