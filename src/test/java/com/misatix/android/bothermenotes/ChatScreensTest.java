/*
 * Tests the chat screens by seeding the database and driving activities and services directly,
 * idling the main looper after each action so that dialogs, toasts and started intents can be
 * checked. setUp empties the contacts, group members and messages tables and resets static flags
 * before every test. addContact and chatNote seed contacts and chat notes. startNoteList builds
 * the note list and clears what it started on its own. The drawer helpers build a row from the
 * adapter and pass it to the list's click or long-click handling. alertFrom runs
 * NotificationService to find the activity an alert opens, takePicture answers a camera request,
 * and notesOf reads stored notes back for one chat or for the own notes.
 */
package com.misatix.android.bothermenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.misatix.android.bothermenotes.DataAdapter.BotherMeNoteInfo;

/** The chat screens on this device: drawer, chat view, PIN, picker, invitations, groups. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatScreensTest {
	/**
	 * Two 32-character userids, the same length the group test asserts for a newly created group
	 * id.
	 */
	static final String BOB = "b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0";
	static final String CAROL = "ca201ca201ca201ca201ca201ca201ca";

	@Before
	public void setUp() throws Exception {
		// state that outlives a test: App keeps the contacts database of the first test, the list its pause flag
		android.database.sqlite.SQLiteDatabase contacts = App.getContactsDatabaseHelper().getWritableDatabase();
		contacts.delete("contacts", null, null);
		contacts.delete("groupmembers", null, null);
		contacts.delete("messages", null, null);
		// This runs after the messages table is emptied, so whatever it reads from that table
		// holds nothing from an earlier test.
		XMPPTransfer.XMPPGetAllMessagesToSendFromDB();
		NoteManagerActivity.isPaused = true;
		// These statics otherwise keep the values an earlier test left, for example a pending
		// "saved" toast from the note copy test.
		App.mUseDirectCommunication = true;
		ChatViewActivity.showSavedMessageAfterNoteCopy = false;
	}

	static void addContact(String userid, String name, String phone, boolean registered) {
		XMPPTransfer.XMPPContact c = new XMPPTransfer.XMPPContact("", phone, userid, name, null, "", "", false, "", "", "", false, 0);
		// The registered flag decides what the picker offers: a registered contact gets a chat, an
		// unregistered one (Carol in the picker test) an SMS invitation.
		c.registered = registered;
		XMPPTransfer.addXMPPContactToDB(c);
	}

	/* a note of a chat: received from the partner, or sent to it */
	static BotherMeNoteInfo chatNote(String partner, String text, boolean received, long time) {
		// The third argument is time plus seven days in milliseconds: for time 1000 it is 1000 +
		// 604800000 = 604801000.
		BotherMeNoteInfo note = new BotherMeNoteInfo(0, time, time + 7L * 86400000L, 0);
		note.setText(text);
		// The partner as message group puts the note into that chat; notesOf and the chat list
		// select notes by this value.
		note.setMsgGroup(partner);
		note.setSentTime(time);
		// Only received notes get the partner as sender and a receive time; both kinds get a send
		// state, 6 or 1.
		if (received) {
			note.setMsgFrom(partner);
			note.setReceiveTime(time);
			note.setSendState(6);
		} else
			note.setSendState(1);
		DataAdapter da = new DataAdapter();
		da.open(false);
		// Callers later compare the returned note's getId() with ids carried in intents and with
		// ids of copies.
		da.createBotherMeNote(note);
		da.close();
		return note;
	}

	static NoteManagerActivity startNoteList() {
		NoteManagerActivity a = Robolectric.buildActivity(NoteManagerActivity.class).setup().get();
		// Idling lets the list finish starting up; clearing then drops activities it started by
		// itself, so a test's getNextStartedActivity sees only what its own clicks start.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(a).clearNextStartedActivities();
		return a;
	}

	static View drawerRow(NoteManagerActivity a, int position) {
		ListView drawer = a.findViewById(R.id.left_drawer);
		// The row is built fresh from the adapter, so it can be clicked whether or not the
		// ListView has laid out its children yet.
		return drawer.getAdapter().getView(position, null, drawer);
	}

	static void clickDrawer(NoteManagerActivity a, int position) {
		ListView drawer = a.findViewById(R.id.left_drawer);
		// The position doubles as the row id, since the click handling shown here takes either.
		drawer.performItemClick(drawerRow(a, position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void longClickDrawer(NoteManagerActivity a, int position) {
		ListView drawer = a.findViewById(R.id.left_drawer);
		// The registered long-click listener is called directly with the built row, the same way a
		// long press reaches it.
		drawer.getOnItemLongClickListener().onItemLongClick(drawer, drawerRow(a, position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The drawer always begins with three fixed entries (new message, selfie check, notes), so the
	 * first chat sits at position 3.
	 */
	@Test
	public void drawerListsChatsAndOpensOne() {
		addContact(BOB, "Bob", "+4930111", true);
		addContact(CAROL, "Carol", "+4930222", true);
		chatNote(BOB, "old", true, 1000);
		chatNote(CAROL, "new", false, 2000);
		NoteManagerActivity a = startNoteList();
		ListView drawer = a.findViewById(R.id.left_drawer);
		// new message, selfie check, notes, then the chats, the most recent first
		assertEquals(5, drawer.getAdapter().getCount());
		assertEquals("Carol", ((ChatGroup) drawer.getAdapter().getItem(3)).displayName);
		assertEquals("Bob", ((ChatGroup) drawer.getAdapter().getItem(4)).displayName);

		clickDrawer(a, 4);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatViewActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(BOB, chat.getStringExtra("EXTRA_CHAT_WITH"));
		// Opening a chat also remembers it in the default preferences; the chat view test checks
		// that leaving clears it.
		assertEquals(BOB, PreferenceManager.getDefaultSharedPreferences(a).getString("currentChatWith", null));
	}

	@Test
	public void chatWithPinOpensOnlyWithIt() {
		addContact(BOB, "Bob", "+4930111", true);
		// Column 15 holds the chat PIN; the padlock test reads the same column back after setting
		// it.
		XMPPTransfer.updateXMPPContactInDBbyUserid(BOB, "1234", 15);
		chatNote(BOB, "hi", true, 1000);
		NoteManagerActivity a = startNoteList();
		// Bob's is the only chat, so it is at position 3 and asks for the PIN first.
		clickDrawer(a, 3);
		AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
		// For a single PIN the dialog's custom view is the input field itself.
		EditText input = (EditText) shadowOf(pinDialog).getView();
		input.setText("9999");
		clickOk(pinDialog);
		assertEquals(a.getString(R.string.wrongPINRetry), ShadowToast.getTextOfLatestToast());
		// A wrong PIN only shows a toast and opens no chat; clicking again shows a new dialog.
		assertNull(shadowOf(a).getNextStartedActivity());

		clickDrawer(a, 3);
		pinDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(pinDialog).getView()).setText("1234");
		clickOk(pinDialog);
		assertEquals(BOB, shadowOf(a).getNextStartedActivity().getStringExtra("EXTRA_CHAT_WITH"));
	}

	@Test
	public void padlockSetsAndChangesThePin() {
		addContact(BOB, "Bob", "+4930111", true);
		chatNote(BOB, "hi", true, 1000);
		NoteManagerActivity a = startNoteList();
		// The padlock is a button inside the row, not a row click, so it is clicked on the built
		// row view.
		drawerRow(a, 3).findViewById(R.id.chatAccess).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("4321");
		clickOk(dialog);
		assertEquals("4321", XMPPTransfer.getStringFromContactDBbyUserid(BOB, 15));

		// changing needs the old PIN
		drawerRow(a, 3).findViewById(R.id.chatAccess).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Once a PIN exists the dialog holds two fields, the old PIN at child 0 and the new one at
		// child 1; OK stays disabled until the old PIN is entered, as the next asserts show.
		LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(1)).setText("5678");
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) fields.getChildAt(0)).setText("4321");
		clickOk(dialog);
		assertEquals("5678", XMPPTransfer.getStringFromContactDBbyUserid(BOB, 15));
	}

	/* runs NotificationService with the intent it was started with: its receiver starts the alert */
	static Intent alertFrom(Intent serviceIntent) {
		// create() followed by startCommand with flags 0 and start id 1 delivers the intent as a
		// first start would.
		Robolectric.buildService(NotificationService.class, serviceIntent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		// The service starts the alert through the application context, so it is looked for on the
		// application's shadow, not on an activity's.
		Intent alert = shadowOf(app).getNextStartedActivity();
		// the hold-off after an alert ends
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		return alert;
	}

	@Test
	public void chatViewShowsTheChatAndOpensItsNotes() {
		addContact(BOB, "Bob", "+4930111", true);
		chatNote(BOB, "second", false, 2000);
		// "first" is stored after "second" but with the earlier time 1000 and still comes first,
		// so the chat list orders by time; Carol's note is left out, giving 2 items.
		BotherMeNoteInfo first = chatNote(BOB, "first", true, 1000);
		chatNote(CAROL, "other chat", true, 1500);
		ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", BOB)).setup().get();
		assertEquals("ChatViewActivity", App.getCurrentActivity());
		assertTrue(ChatViewActivity.isActive);
		assertTrue(App.getChatViewActivityStarted());
		assertEquals("Bob", chat.getTitle().toString());
		ListView notes = chat.findViewById(R.id.chatList);
		assertEquals(2, notes.getAdapter().getCount());
		assertEquals("first", ((BotherMeNoteInfo) notes.getAdapter().getItem(0)).getText());

		// a tap shows the note in NoteAlert's chat view
		notes.performItemClick(null, 0, first.getId());
		// A tap does not open the note directly: it starts NotificationService with the alert
		// action.
		Intent service = shadowOf(chat).getNextStartedService();
		assertEquals("com.misatix.android.bothermenotes.ACTION_ALERT", service.getAction());
		Intent alert = alertFrom(service);
		assertEquals(NoteAlert.class.getName(), alert.getComponent().getClassName());
		assertEquals(first.getId(), alert.getLongExtra("EXTRA_ID", -1));
		assertTrue(alert.getBooleanExtra("EXTRA_IS_FROM_CHAT", false));
		assertTrue(alert.getBooleanExtra("EXTRA_INCOMING_NOTE", false));

		// leaving the chat returns to the list and forgets the chat
		chat.onBackPressed();
		assertTrue(chat.isFinishing());
		assertEquals(NoteManagerActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		// Leaving the chat clears the chat remembered when the drawer opened it.
		assertNull(PreferenceManager.getDefaultSharedPreferences(chat).getString("currentChatWith", null));
	}

	@Test
	public void receivedNoteIsCopiedIntoTheOwnNotes() {
		addContact(BOB, "Bob", "+4930111", true);
		BotherMeNoteInfo received = chatNote(BOB, "keep me", true, 1000);
		org.robolectric.android.controller.ActivityController<ChatViewActivity> chat = Robolectric.buildActivity(ChatViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", BOB)).setup();
		((ListView) chat.get().findViewById(R.id.chatList)).performItemClick(null, 0, received.getId());
		Intent alert = alertFrom(shadowOf(chat.get()).getNextStartedService());
		// The chat is paused before NoteAlert opens, so its later resume is the one that shows the
		// "saved" toast.
		chat.pause();
		NoteAlert noteAlert = Robolectric.buildActivity(NoteAlert.class, alert).setup().get();
		noteAlert.findViewById(R.id.copyButton).performClick();

		DataAdapter da = new DataAdapter();
		da.open(true);
		// The copy is the last note stored, a new one with its own id; the null group and zero
		// receive time make it one of the own notes rather than part of Bob's chat.
		BotherMeNoteInfo copy = da.getLastBotherMeNote();
		da.close();
		assertTrue(copy.getId() != received.getId());
		assertEquals("keep me", copy.getText());
		assertNull(copy.getMsgGroup());
		assertEquals(0, copy.getReceiveTime());
		// back in the chat, "saved" is shown once
		chat.resume();
		assertEquals(chat.get().getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		// The flag is cleared on resume, so the toast appears once and not on every later resume.
		assertFalse(ChatViewActivity.showSavedMessageAfterNoteCopy);
	}

	@Test
	public void chatPartnerIsBlockedUnblockedAndAddedToContacts() {
		addContact(BOB, "Bob", "+4930111", true);
		addContact(CAROL, "Carol", "+4930222", true);
		// Carol's newer note puts her chat at position 3 and Bob's at 4.
		chatNote(CAROL, "new", true, 2000);
		chatNote(BOB, "old", true, 1000);
		NoteManagerActivity a = startNoteList();
		// Bob's row (the chat with the older note) has the chat menu
		longClickDrawer(a, 4);
		// Item 1 of the chat menu toggles the block; column 10 holds the flag, and the drawer row
		// shows it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(XMPPTransfer.getBoolFromContactDBbyUserid(BOB, 10));
		ListView drawer = a.findViewById(R.id.left_drawer);
		assertTrue(((ChatGroup) drawer.getAdapter().getItem(4)).partnerBlocked);

		longClickDrawer(a, 4);
		// The same item on a blocked partner unblocks, so column 10 goes back to false.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(XMPPTransfer.getBoolFromContactDBbyUserid(BOB, 10));

		// not among the phone's contacts yet: offered to add
		longClickDrawer(a, 4);
		// Item 2 offers an insert-or-edit of a phone contact, filled from the phone and name given
		// to addContact.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent insert = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, insert.getAction());
		assertEquals("+4930111", insert.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));
		assertEquals("Bob", insert.getStringExtra(android.provider.ContactsContract.Intents.Insert.NAME));
	}

	@Test
	public void chatIsDeleted() {
		addContact(BOB, "Bob", "+4930111", true);
		addContact(CAROL, "Carol", "+4930222", true);
		chatNote(CAROL, "new", true, 2000);
		chatNote(BOB, "old", true, 1000);
		// Bob now has two notes; after deletion only Carol's single note remains, so every note of
		// the chat goes, sent ones included.
		chatNote(BOB, "older", false, 500);
		NoteManagerActivity a = startNoteList();
		longClickDrawer(a, 4);
		// Item 0 asks for confirmation first, and the note deletion happens only on OK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		clickOk(ShadowAlertDialog.getLatestAlertDialog());

		ListView drawer = a.findViewById(R.id.left_drawer);
		// Three fixed entries plus Carol's chat.
		assertEquals(4, drawer.getAdapter().getCount());
		assertEquals("Carol", ((ChatGroup) drawer.getAdapter().getItem(3)).displayName);
		DataAdapter da = new DataAdapter();
		da.open(true);
		assertEquals(1, da.fetchAllBotherMeNotes().getCount());
		da.close();
	}

	@Test
	public void contactWithoutAccountIsInvitedFromThePicker() {
		addContact(BOB, "Bob", "+4930111", true);
		addContact(CAROL, "Carol", "+4930222", false);
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), ContactPickerActivity.class).putExtra("allow_groups", true);
		ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, pick).setup().get();
		ListView list = picker.getListView();
		// Bob to chat with, Carol to invite, another phone contact
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		String[] contactData = shadowOf(picker).getResultIntent().getStringArrayExtra("contact_data");
		// Index 1 of the returned array is the name given to addContact.
		assertEquals("Carol", contactData[1]);

		NoteManagerActivity a = startNoteList();
		// Request code 1904 is the picker's result, the same code the new message test uses; for
		// an unregistered contact it starts an SMS to her phone whose text includes the app's
		// website.
		a.onActivityResult(1904, android.app.Activity.RESULT_OK, new Intent().putExtra("contact_data", contactData));
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:+4930222", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains(a.getString(R.string.nosapp_website_url)));
	}

	@Test
	public void firebaseTokenIsStored() {
		// The NEW_TOKEN action with a token extra reaches the messaging service as a new token
		// would; it is stored under the firebaseToken preference.
		Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-123");
		Robolectric.buildService(MyFirebaseMessagingService.class, token).create().startCommand(0, 1);
		assertEquals("tok-123", XMPPTransfer.getSharedPreferencesString("firebaseToken"));
	}

	/* the own account as registration leaves it */
	static void register(String number) {
		XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", number);
		// The own userid is the md5 of the number's bytes, set together with the stored number and
		// a password so that screens needing an account work.
		App.XMPPGlobals.setMyXmppUserid(XMPPPhonenumber.md5(number.getBytes()));
		App.XMPPGlobals.setMyXmppPW("pw");
	}

	@Test
	public void newMessageGoesToThePickedContact() {
		register("+4930999");
		addContact(BOB, "Bob", "+4930111", true);
		// This entry appears in the picker as Family between Bob and the other phone contact.
		XMPPTransfer.addXMPPContactToDB(new XMPPTransfer.XMPPContact(null, null, CAROL, "Family", null, "android", "", false, "", "", "", true, 0));
		NoteManagerActivity a = startNoteList();
		clickDrawer(a, 0);
		// The picker is started for a result, so it is taken from the for-result list rather than
		// the plain one.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ContactPickerActivity.class.getName(), pick.getComponent().getClassName());
		ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, pick).setup().get();
		// Bob, the group, another phone contact
		assertEquals(3, picker.getListView().getAdapter().getCount());
		// For this row the adapter item is the plain name string.
		assertEquals("Family", picker.getListView().getAdapter().getItem(1));
		picker.getListView().performItemClick(null, 0, 0);
		a.onActivityResult(1904, android.app.Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatViewActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(BOB, chat.getStringExtra("EXTRA_CHAT_WITH"));
	}

	@Test
	public void newGroupGetsMembersWhoAreTold() {
		register("+4930999");
		addContact(BOB, "Bob", "+4930111", true);
		addContact(CAROL, "Carol", "+4930222", true);
		NoteManagerActivity a = startNoteList();
		// long press on "new message": new group, with the proposed name
		longClickDrawer(a, 0);
		// Item 1 of the long-press menu on "new message" creates a group; OK accepts the proposed
		// name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		Intent members = shadowOf(a).getNextStartedActivityForResult().intent;
		String groupId = members.getStringExtra("groupId");
		// The new group gets a 32-character id and a contact row with column 19 set and the name
		// in column 2, the proposed name ending in 1.
		assertEquals(32, groupId.length());
		assertTrue(XMPPTransfer.getBoolFromContactDBbyUserid(groupId, 19));
		assertEquals(a.getString(R.string.livingGroup) + "1", XMPPTransfer.getStringFromContactDBbyUserid(groupId, 2));

		GroupMemberActivity chooser = Robolectric.buildActivity(GroupMemberActivity.class, members).setup().get();
		ListView list = chooser.getListView();
		// Both registered contacts are offered; row 0 is the one checked, and it turns out to be
		// Bob.
		assertEquals(2, list.getAdapter().getCount());
		((android.widget.CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.use_contact)).setChecked(true);
		chooser.findViewById(R.id.membersDone).performClick();
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// The group's members are read back through a fresh XMPPTransfer for the registered
		// number.
		XMPPTransfer.GroupMember[] stored = new XMPPTransfer("+4930999", false).getChatGroupUsers(groupId);
		assertEquals(1, stored.length);
		assertEquals(BOB, stored[0].userid);
		// Bob is told (queued while there is no connection)
		boolean told = false;
		// A message counts as telling Bob when its jid is his userid at localhost.
		for (XMPPTransfer.XMPPMessageToSend m : App.XMPPGlobals.mXMPPMessagesToSend)
			told |= m.jid.equals(BOB + "@localhost");
		assertTrue(told);

		// the group's chat opens, with its settings
		a.onActivityResult(1906, android.app.Activity.RESULT_OK, null);
		Intent chatIntent = shadowOf(a).getNextStartedActivity();
		assertEquals(groupId, chatIntent.getStringExtra("EXTRA_CHAT_WITH"));
		ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class, chatIntent).setup().get();
		// In a group chat the settings menu opens the group preferences for that group id.
		shadowOf(chat).clickMenuItem(R.string.settings);
		Intent settings = shadowOf(chat).getNextStartedActivity();
		assertEquals(GroupPreferencesActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(groupId, settings.getStringExtra("groupId"));
	}

	/* the camera answers with a picture */
	static void takePicture(android.app.Activity activity) {
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// A 40 by 30 bitmap filled with one color stands in for the camera's thumbnail in the data
		// extra.
		android.graphics.Bitmap selfie = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		selfie.eraseColor(0xff336699);
		shadowOf(activity).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent().putExtra("data", selfie));
		// This waits at most 300 rounds of 50 ms, about 15 seconds, for the activity to finish;
		// the sleep lets work off the main thread progress between idles.
		for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(50); } catch (InterruptedException e) { }
		}
		assertTrue(activity.isFinishing());
	}

	static java.util.List<BotherMeNoteInfo> notesOf(String chat) {
		java.util.List<BotherMeNoteInfo> notes = new java.util.ArrayList<BotherMeNoteInfo>();
		DataAdapter da = new DataAdapter();
		da.open(true);
		android.database.Cursor c = da.fetchAllBotherMeNotes();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			BotherMeNoteInfo n = DataAdapter.createBotherMeNoteInfoFromCursor(c);
			// A null chat selects the own notes, those without a group; otherwise notes match
			// their group by equals, which also avoids calling a method on a null group.
			if (chat == null ? n.getMsgGroup() == null : chat.equals(n.getMsgGroup()))
				notes.add(n);
		}
		c.close();
		da.close();
		return notes;
	}

	@Test
	public void selfieCheckIsSentAndAnswered() {
		register("+4930999");
		addContact(BOB, "Bob", "+4930111", true);
		// The camera permission is granted so the activity goes on to request a capture.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		// asking Bob: the own selfie goes to him with the check set
		SelfieCheckActivity ask = Robolectric.buildActivity(SelfieCheckActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelfieCheckActivity.class).putExtra("EXTRA_CHAT_WITH", BOB)).setup().get();
		takePicture(ask);
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(ask).getResultCode());
		java.util.List<BotherMeNoteInfo> sent = notesOf(BOB);
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).hasSelfieCheckSet());
		assertTrue(sent.get(0).hasPhoto());
		// The selfie is only sent to Bob and leaves no own note.
		assertEquals(0, notesOf(null).size());

		// Bob's check arrives here: it shows only after a selfie went back
		BotherMeNoteInfo check = chatNote(BOB, "", true, 3000);
		// The check flag is set on the stored note through an update, after it was created as a
		// plain received note.
		check.setSelfieCheck(true);
		DataAdapter da = new DataAdapter();
		da.open(false);
		da.updateBotherMeNote(check);
		da.close();
		Intent alert = alertFrom(new Intent("com.misatix.android.bothermenotes.ACTION_ALERT", null, RuntimeEnvironment.getApplication(), NotificationService.class)
				.putExtra("EXTRA_ID", check.getId()).putExtra("EXTRA_INCOMING_NOTE", true));
		// An incoming note with a selfie check opens SelfieCheckActivity instead of NoteAlert.
		assertEquals(SelfieCheckActivity.class.getName(), alert.getComponent().getClassName());
		SelfieCheckActivity answer = Robolectric.buildActivity(SelfieCheckActivity.class, alert).setup().get();
		takePicture(answer);
		// Only after the answer selfie is taken is the check itself shown in NoteAlert.
		Intent shown = shadowOf(answer).getNextStartedActivity();
		assertEquals(NoteAlert.class.getName(), shown.getComponent().getClassName());
		assertEquals(check.getId(), shown.getLongExtra("EXTRA_ID", -1));
		assertTrue(shown.getBooleanExtra("EXTRA_INCOMING_NOTE", false));
		// the answer is a selfie without a check of its own; the check is passed
		sent = notesOf(BOB);
		// Bob's chat now holds the first selfie, the received check and the answer; in the list's
		// order the answer is at 2 and the check, now passed, at 1.
		assertEquals(3, sent.size());
		assertFalse(sent.get(2).hasSelfieCheckSet());
		assertTrue(sent.get(2).hasPhoto());
		assertFalse(sent.get(1).hasSelfieCheckSet());
	}

	@Test
	public void selfieCheckFromTheDrawerOpensTheChatWhenDone() {
		register("+4930999");
		NoteManagerActivity a = startNoteList();
		// Request code 1785 returns the picked partner and starts the selfie check for him.
		a.onActivityResult(1785, android.app.Activity.RESULT_OK, new Intent().putExtra("contact_data", new String[] {BOB}));
		// started for its result in this task, and the list waits for it
		org.robolectric.shadows.ShadowActivity.IntentForResult selfie = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SelfieCheckActivity.class.getName(), selfie.intent.getComponent().getClassName());
		assertEquals(1784, selfie.requestCode);
		// The selfie check runs under request code 1784 without FLAG_ACTIVITY_NEW_TASK, and the
		// list stays open.
		assertEquals(0, selfie.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertFalse(a.isFinishing());
		// A successful 1784 result opens the chat with the partner.
		a.onActivityResult(1784, android.app.Activity.RESULT_OK, null);
		assertEquals(BOB, shadowOf(a).getNextStartedActivity().getStringExtra("EXTRA_CHAT_WITH"));
	}
}
