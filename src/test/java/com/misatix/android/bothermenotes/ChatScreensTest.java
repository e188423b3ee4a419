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
	static final String BOB = "b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0";
	static final String CAROL = "ca201ca201ca201ca201ca201ca201ca";

	@Before
	public void setUp() throws Exception {
		// state that outlives a test: App keeps the contacts database of the first test, the list its pause flag
		android.database.sqlite.SQLiteDatabase contacts = App.getContactsDatabaseHelper().getWritableDatabase();
		contacts.delete("contacts", null, null);
		contacts.delete("groupmembers", null, null);
		NoteManagerActivity.isPaused = true;
		App.mUseDirectCommunication = true;
		ChatViewActivity.showSavedMessageAfterNoteCopy = false;
	}

	static void addContact(String userid, String name, String phone, boolean registered) {
		XMPPTransfer.XMPPContact c = new XMPPTransfer.XMPPContact("", phone, userid, name, null, "", "", false, "", "", "", false, 0);
		c.registered = registered;
		XMPPTransfer.addXMPPContactToDB(c);
	}

	/* a note of a chat: received from the partner, or sent to it */
	static BotherMeNoteInfo chatNote(String partner, String text, boolean received, long time) {
		BotherMeNoteInfo note = new BotherMeNoteInfo(0, time, time + 7L * 86400000L, 0);
		note.setText(text);
		note.setMsgGroup(partner);
		note.setSentTime(time);
		if (received) {
			note.setMsgFrom(partner);
			note.setReceiveTime(time);
			note.setSendState(6);
		} else
			note.setSendState(1);
		DataAdapter da = new DataAdapter();
		da.open(false);
		da.createBotherMeNote(note);
		da.close();
		return note;
	}

	static NoteManagerActivity startNoteList() {
		NoteManagerActivity a = Robolectric.buildActivity(NoteManagerActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(a).clearNextStartedActivities();
		return a;
	}

	static View drawerRow(NoteManagerActivity a, int position) {
		ListView drawer = a.findViewById(R.id.left_drawer);
		return drawer.getAdapter().getView(position, null, drawer);
	}

	static void clickDrawer(NoteManagerActivity a, int position) {
		ListView drawer = a.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawerRow(a, position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void longClickDrawer(NoteManagerActivity a, int position) {
		ListView drawer = a.findViewById(R.id.left_drawer);
		drawer.getOnItemLongClickListener().onItemLongClick(drawer, drawerRow(a, position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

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
		assertEquals(BOB, PreferenceManager.getDefaultSharedPreferences(a).getString("currentChatWith", null));
	}

	@Test
	public void chatWithPinOpensOnlyWithIt() {
		addContact(BOB, "Bob", "+4930111", true);
		XMPPTransfer.updateXMPPContactInDBbyUserid(BOB, "1234", 15);
		chatNote(BOB, "hi", true, 1000);
		NoteManagerActivity a = startNoteList();
		clickDrawer(a, 3);
		AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(pinDialog).getView();
		input.setText("9999");
		clickOk(pinDialog);
		assertEquals(a.getString(R.string.wrongPINRetry), ShadowToast.getTextOfLatestToast());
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
		drawerRow(a, 3).findViewById(R.id.chatAccess).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("4321");
		clickOk(dialog);
		assertEquals("4321", XMPPTransfer.getStringFromContactDBbyUserid(BOB, 15));

		// changing needs the old PIN
		drawerRow(a, 3).findViewById(R.id.chatAccess).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(1)).setText("5678");
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) fields.getChildAt(0)).setText("4321");
		clickOk(dialog);
		assertEquals("5678", XMPPTransfer.getStringFromContactDBbyUserid(BOB, 15));
	}

	/* runs NotificationService with the intent it was started with: its receiver starts the alert */
	static Intent alertFrom(Intent serviceIntent) {
		Robolectric.buildService(NotificationService.class, serviceIntent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		Intent alert = shadowOf(app).getNextStartedActivity();
		// the hold-off after an alert ends
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		return alert;
	}

	@Test
	public void chatViewShowsTheChatAndOpensItsNotes() {
		addContact(BOB, "Bob", "+4930111", true);
		chatNote(BOB, "second", false, 2000);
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
		chat.pause();
		NoteAlert noteAlert = Robolectric.buildActivity(NoteAlert.class, alert).setup().get();
		noteAlert.findViewById(R.id.copyButton).performClick();

		DataAdapter da = new DataAdapter();
		da.open(true);
		BotherMeNoteInfo copy = da.getLastBotherMeNote();
		da.close();
		assertTrue(copy.getId() != received.getId());
		assertEquals("keep me", copy.getText());
		assertNull(copy.getMsgGroup());
		assertEquals(0, copy.getReceiveTime());
		// back in the chat, "saved" is shown once
		chat.resume();
		assertEquals(chat.get().getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		assertFalse(ChatViewActivity.showSavedMessageAfterNoteCopy);
	}

	@Test
	public void chatPartnerIsBlockedUnblockedAndAddedToContacts() {
		addContact(BOB, "Bob", "+4930111", true);
		addContact(CAROL, "Carol", "+4930222", true);
		chatNote(CAROL, "new", true, 2000);
		chatNote(BOB, "old", true, 1000);
		NoteManagerActivity a = startNoteList();
		// Bob's row (the chat with the older note) has the chat menu
		longClickDrawer(a, 4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(XMPPTransfer.getBoolFromContactDBbyUserid(BOB, 10));
		ListView drawer = a.findViewById(R.id.left_drawer);
		assertTrue(((ChatGroup) drawer.getAdapter().getItem(4)).partnerBlocked);

		longClickDrawer(a, 4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(XMPPTransfer.getBoolFromContactDBbyUserid(BOB, 10));

		// not among the phone's contacts yet: offered to add
		longClickDrawer(a, 4);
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
		chatNote(BOB, "older", false, 500);
		NoteManagerActivity a = startNoteList();
		longClickDrawer(a, 4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		clickOk(ShadowAlertDialog.getLatestAlertDialog());

		ListView drawer = a.findViewById(R.id.left_drawer);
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
		assertEquals("Carol", contactData[1]);

		NoteManagerActivity a = startNoteList();
		a.onActivityResult(1904, android.app.Activity.RESULT_OK, new Intent().putExtra("contact_data", contactData));
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:+4930222", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains(a.getString(R.string.nosapp_website_url)));
	}

	@Test
	public void firebaseTokenIsStored() {
		Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-123");
		Robolectric.buildService(MyFirebaseMessagingService.class, token).create().startCommand(0, 1);
		assertEquals("tok-123", XMPPTransfer.getSharedPreferencesString("firebaseToken"));
	}
}
