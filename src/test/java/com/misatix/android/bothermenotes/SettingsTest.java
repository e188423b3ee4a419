/*
 * Drives SettingsActivity under Robolectric: phone-number registration by SMS code or by a chosen
 * password, the chat name, unregistering, the profile picture, the direct-communication switch,
 * notifications, and moving notes to a removable volume. Tests reach screens through a few
 * helpers. startSettings builds and records each controller, click taps a preference's list row,
 * and ok presses a dialog's positive button. waitFor polls while idling the main looper, so work
 * finished on other threads becomes visible. The app keeps its state in statics, so setUp resets
 * those fields before each test, and tearDown closes every recorded screen and both chat
 * connections.
 */
package com.misatix.android.bothermenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.auth.api.credentials.HintPickerActivity;

/** The settings screen: the chat account on the chat server of this machine, picture, storage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Last digits of the nanosecond clock, at most nine (1234567891234 gives "567891234"). They
	 * are appended to numbers, passwords and names so each run's accounts differ from those of
	 * earlier runs.
	 */
	private final String mRun = Long.toString(System.nanoTime() % 1000000000L);
	/**
	 * Every controller a test starts, in start order. tearDown shuts them all, and the rotation
	 * test recreates the first one.
	 */
	private final List<ActivityController<?>> mControllers = new ArrayList<>();
	/**
	 * The latest connection opened by loginPlain, disconnected in tearDown.
	 */
	private XMPPTCPConnection mPlain;

	@Before
	public void setUp() {
		// the app's static state lives on from test to test
		App.mUseDirectCommunication = true;
		// The SMS tests assert that this flag goes from set to cleared, so it must start cleared.
		App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = false;
		App.XMPPGlobals.setLine1Number("");
		App.XMPPGlobals.setDefaultPhonenumber("");
		App.XMPPGlobals.setDefaultPhonenumber2("");
		App.XMPPGlobals.setPhonenumberForSettingsSummary("");
		// Dropping the remembered alert and password keeps a dialog or password left by the former
		// test out of this one.
		XMPPPhonenumber.mAlert = null;
		XMPPPhonenumber.authorizationPWFromUser1 = null;
	}

	@After
	public void tearDown() throws Exception {
		// Each screen is paused before stop and destroy so a settings screen's polling thread ends
		// first. A controller that can't take these steps throws; that is ignored so the remaining
		// screens and connections are still closed.
		for (ActivityController<?> c : mControllers)
			try {
				pause(c);
				c.stop().destroy();
			} catch (RuntimeException e) {
			}
		// Closes the app's own chat connection; the one from loginPlain is separate and closed
		// below.
		XMPPTransfer.CloseConnection();
		if (mPlain != null)
			mPlain.disconnect();
	}

	/* pauses a screen; a settings screen's polling thread makes one more pass, which must not read the next test's values */
	static void pause(ActivityController<?> c) throws InterruptedException {
		c.pause();
		// Waits at most 50 × 50 ms = 2.5 s for the activity's mUpdateSettingsThread field to
		// become null. For any other activity the loop ends at once.
		for (int i = 0; i < 50 && c.get() instanceof SettingsActivity && ReflectionHelpers.getField(c.get(), "mUpdateSettingsThread") != null; i++)
			Thread.sleep(50);
	}

	private static void idle() {
		// The main looper runs posted work only when idled, so dialogs, toasts and results show up
		// only after this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 passes of 100 ms, about 20 s. Each pass idles the main looper so work posted
		// back from background threads runs, and the final assertTrue fails the test if the
		// condition never held.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(condition.call());
	}

	private SettingsActivity startSettings() {
		// setup() takes the activity through create, start, resume and visible; the controller is
		// recorded for tearDown.
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		mControllers.add(c);
		return c.get();
	}

	/* a click on the preference's row in the settings list */
	static void click(SettingsActivity a, String key) {
		// The adapter item is matched by identity with this preference object, and its row is
		// clicked through the ListView so the preference's own click handling runs as for a tap. A
		// key that is not in the list fails the test.
		Preference p = a.findPreference(key);
		ListView list = a.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == p) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		fail(key + " not in the list");
	}

	private static List<EditText> editTexts(View v, List<EditText> found) {
		// Depth-first in child order, so index 0 is the first EditText of the layout; tests rely
		// on that for the number field and the first password field.
		if (v instanceof EditText)
			found.add((EditText) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				editTexts(((ViewGroup) v).getChildAt(i), found);
		return found;
	}

	private static List<EditText> editTexts(Dialog d) {
		// Searches the dialog's whole window, including the views the dialog builder added around
		// its content.
		return editTexts(d.getWindow().getDecorView(), new ArrayList<EditText>());
	}

	private static void ok(Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idled so the button's listener, and whatever it posts, finishes before the test reads
		// any state.
		idle();
	}

	/* the own account as a plain Smack client sees it */
	private XMPPTCPConnection loginPlain(String userid, String pw) throws Exception {
		// A connection apart from the app's own, so the test sees what the server holds for the
		// account.
		XMPPTCPConnection c = new XMPPTCPConnection(ChatTest.plainConfiguration().setResource("test").build());
		c.connect();
		try {
			// On a failed login the connection is closed before rethrowing, so a refused login, as
			// the unregister test expects, leaves nothing open and mPlain unchanged.
			c.login(userid, pw);
		} catch (Exception e) {
			c.disconnect();
			throw e;
		}
		// Only the latest connection is kept for tearDown; a test that logs in twice disconnects
		// the first one itself.
		mPlain = c;
		return c;
	}

	/* an account set up as a finished registration leaves it */
	private String registered(String number) throws Exception {
		// The chat user id is the md5 of the number's bytes, the same derivation the registration
		// tests check the app against.
		String userid = XMPPPhonenumber.md5(number.getBytes());
		XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", number);
		App.XMPPGlobals.setMyXmppUserid(userid);
		// The password that later logins in the tests use.
		App.XMPPGlobals.setMyXmppPW("pw" + mRun);
		// Starts the chat connection with these values, then blocks until it reports connected.
		XMPPTransfer.SyncContactsAndStartXmpp(false);
		waitFor(() -> App.XMPPGlobals.xmppIsConnected());
		return userid;
	}

	/* the hint picker (the Play services stand-in) answers as the system delivers its result */
	private void answerHintPicker(SettingsActivity a) {
		// Clicking the number entry started the picker, and its intent is taken from the
		// application's queue of started activities.
		Intent picker = shadowOf(mApp).getNextStartedActivity();
		assertEquals(HintPickerActivity.class.getName(), picker.getComponent().getClassName());
		// The picker is only created, which is enough for it to set its result. That result goes
		// to SettingsActivity's onActivityResult under request code 24603.
		HintPickerActivity h = Robolectric.buildActivity(HintPickerActivity.class, picker).create().get();
		shadowOf(a).callOnActivityResult(24603, shadowOf(h).getResultCode(), shadowOf(h).getResultIntent());
		idle();
	}

	/* new settings with a number typed into the number dialog (the device has no number to offer) */
	private void enterNumber(String number) {
		SettingsActivity a = startSettings();
		click(a, "enter_phonenumber");
		answerHintPicker(a);
		// The number dialog is the latest one shown after the picker's result, and its first
		// EditText takes the number.
		Dialog numberDialog = ShadowDialog.getLatestDialog();
		editTexts(numberDialog).get(0).setText(number);
		// After OK, the next dialog depends on the number: a code dialog for +49 numbers, a
		// password dialog for numbers starting with 555, as the tests below show.
		ok(numberDialog);
	}

	@Test
	public void settingsOpenFromTheMenuOfTheNoteList() {
		// The note list is the entry screen; on a first start with no registered number it starts
		// SettingsActivity by itself.
		ActivityController<NoteManagerActivity> list = Robolectric.buildActivity(NoteManagerActivity.class).setup();
		mControllers.add(list);
		// the first start without a number asks for one there
		Intent ask;
		// Started intents are drained until one names SettingsActivity; the others, including
		// implicit ones with no component, are skipped.
		do
			ask = shadowOf(mApp).getNextStartedActivity();
		while (ask.getComponent() == null || !ask.getComponent().getClassName().equals(SettingsActivity.class.getName()));
		// The enterPhoneNumber extra makes the new settings screen open the number prompt at once,
		// which the dialog check below confirms.
		assertTrue(ask.getBooleanExtra("enterPhoneNumber", false));
		mControllers.add(Robolectric.buildActivity(SettingsActivity.class, ask).setup());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		assertTrue(shadowOf(list.get()).clickMenuItem(R.id.menu_settings));
		// The menu starts settings for a result, so the intent is in the activity's
		// started-for-result list, not in the application's queue.
		Intent settings = shadowOf(list.get()).getNextStartedActivityForResult().intent;
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
		mControllers.add(c);
		// Without a number, the entry shows its prompt text as its summary.
		assertEquals(mApp.getString(R.string.enterPhonenumberSummary), c.get().findPreference("enter_phonenumber").getSummary());
	}

	@Test
	public void phoneNumberRegistersWithTheCodeOfAnSms() throws Exception {
		String number = "+4917" + mRun;
		// The TelephonyManager shadow supplies the SIM number that the picker then offers.
		TelephonyManager tm = (TelephonyManager) mApp.getSystemService(TelephonyManager.class);
		shadowOf(tm).setLine1Number(number);
		SettingsActivity a = startSettings();

		// no number known yet: the hint picker offers the SIM's number, the number dialog shows it
		click(a, "enter_phonenumber");
		answerHintPicker(a);
		Dialog numberDialog = ShadowDialog.getLatestDialog();
		// The number the picker offered is prefilled in the dialog's first field.
		assertEquals(number, editTexts(numberDialog).get(0).getText().toString());
		ok(numberDialog);

		// an SMS with a code goes to the number, and the code arrives back
		assertTrue(App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning);
		SmsManager sms = SmsManager.getDefault();
		assertEquals(number, shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
		// The code is the first run of six digits in the sent text.
		Matcher code = Pattern.compile("\\d{6}").matcher(shadowOf(sms).getLastSentTextMessageParams().getText());
		assertTrue(code.find());
		// Builds the reply SMS from the same number, carrying the code, as a submit PDU.
		SmsMessage.SubmitPdu pdu = SmsMessage.getSubmitPdu(null, number, "Code " + code.group(), false);
		// getSubmitPdu leaves the service-centre address out of encodedMessage, while a received
		// 3gpp PDU starts with that address's length byte. Copying from index 1 leaves byte 0 as
		// zero, which is an empty address.
		byte[] bytes = new byte[pdu.encodedMessage.length + 1];	// no service centre
		System.arraycopy(pdu.encodedMessage, 0, bytes, 1, pdu.encodedMessage.length);
		mApp.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] {bytes}).putExtra("format", "3gpp"));
		// The SMS receiver's work runs on the main looper.
		idle();

		// the number is saved with the chat identity, and the app logs in to its new account
		assertEquals(number, XMPPPhonenumber.ReadPhonenumber());
		// The flag is cleared once the code matched.
		assertFalse(App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning);
		String userid = XMPPPhonenumber.md5(number.getBytes());
		assertEquals(userid, App.XMPPGlobals.getMyXmppUserid());
		// The saved chat address is the user id followed by the server's domain.
		assertEquals(userid + "@localhost", XMPPTransfer.getSharedPreferencesString("MyXmppJid1"));
		waitFor(() -> App.XMPPGlobals.xmppIsConnected());
		// A second login with the stored password shows that the account exists on the server.
		assertTrue(loginPlain(userid, App.XMPPGlobals.getMyXmppPW()).isAuthenticated());

		// the settings show the number
		waitFor(() -> a.isFinishing());
		// The finishing screen started a fresh SettingsActivity, which is read from the
		// application's queue.
		Intent restart = shadowOf(mApp).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
		SettingsActivity b = startSettings();
		// The summary now holds the number, and unregistering is offered.
		assertEquals(number, b.findPreference("enter_phonenumber").getSummary());
		assertTrue(b.findPreference("unregister_phonenumber").isEnabled());
	}

	@Test
	public void typedCodeMustBeTheOneSentBySms() throws Exception {
		// A +49 number takes the SMS-code path.
		String number = "+4916" + mRun;
		enterNumber(number);
		Matcher m = Pattern.compile("\\d{6}").matcher(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertTrue(m.find());
		String code = m.group();

		// a wrong code is refused and asked again
		Dialog codeDialog = ShadowDialog.getLatestDialog();
		// Any six digits other than the real code: 123456, or 654321 when the code happens to be
		// 123456.
		editTexts(codeDialog).get(0).setText(code.equals("123456") ? "654321" : "123456");
		ok(codeDialog);
		// The refusal is a toast: nothing is saved and verification stays running, so a new code
		// dialog is now the latest.
		assertEquals(mApp.getString(R.string.wrongAuthcode), ShadowToast.getTextOfLatestToast());
		assertEquals("", XMPPPhonenumber.ReadPhonenumber());
		assertTrue(App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning);

		// the right one registers the number
		codeDialog = ShadowDialog.getLatestDialog();
		editTexts(codeDialog).get(0).setText(code);
		ok(codeDialog);
		assertEquals(number, XMPPPhonenumber.ReadPhonenumber());
		waitFor(() -> App.XMPPGlobals.xmppIsConnected());
	}

	@Test
	public void passwordDialogOfATestNumberOutlivesARotation() throws Exception {
		// A number starting with 555 sends no SMS and asks for a password instead.
		String number = "555" + mRun;
		enterNumber(number);
		// Only the first field is filled before the rotation.
		editTexts(ShadowDialog.getLatestDialog()).get(0).setText("pw" + mRun);

		// recreate() destroys and rebuilds the first recorded screen as a configuration change
		// does. The password dialog must come back with its typed text.
		mControllers.get(0).recreate();
		idle();
		AlertDialog pwDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(pwDialog.isShowing());
		List<EditText> pw = editTexts(pwDialog);
		assertEquals("pw" + mRun, pw.get(0).getText().toString());
		// The second field is the repeat; equal values let OK go through.
		pw.get(1).setText("pw" + mRun);
		ok(pwDialog);
		assertEquals(number, XMPPPhonenumber.ReadPhonenumber());
		waitFor(() -> App.XMPPGlobals.xmppIsConnected());
	}

	@Test
	public void testNumberRegistersWithItsPasswordWhichCanBeChanged() throws Exception {
		String number = "555" + mRun;
		enterNumber(number);

		// no SMS: the password is chosen, typed twice
		AlertDialog pwDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<EditText> pw = editTexts(pwDialog);
		pw.get(0).setText("secret" + mRun);
		pw.get(1).setText("secreT" + mRun);
		// Fields that differ only in the case of one letter keep the positive button disabled.
		assertFalse(pwDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		pw.get(1).setText("secret" + mRun);
		ok(pwDialog);
		// No SMS went out for this number.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		// the password is the account's
		String userid = XMPPPhonenumber.md5(number.getBytes());
		waitFor(() -> App.XMPPGlobals.xmppIsConnected());
		assertEquals(number, XMPPPhonenumber.ReadPhonenumber());
		assertEquals("secret" + mRun, XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW"));
		// This login is closed at once, because mPlain only keeps the latest one.
		loginPlain(userid, "secret" + mRun).disconnect();

		// the password entry of the settings changes it on the server
		SettingsActivity b = startSettings();
		assertTrue(b.findPreference("phonenumber_pw").isEnabled());
		// The password entry opens a dialog whose first field takes the new password.
		click(b, "phonenumber_pw");
		Dialog change = ShadowDialog.getLatestDialog();
		editTexts(change).get(0).setText("new" + mRun);
		ok(change);
		// The change happens off the main thread. The test waits until the stored password is the
		// new one, then checks that the server accepts it.
		waitFor(() -> XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW").equals("new" + mRun));
		assertTrue(loginPlain(userid, "new" + mRun).isAuthenticated());
	}

	@Test
	public void chatNameIsSavedAndPublished() throws Exception {
		String userid = registered("+4930" + mRun);
		SettingsActivity a = startSettings();
		click(a, "enter_name");
		Dialog d = ShadowDialog.getLatestDialog();
		// With mRun "42", "Anna <42>" is saved and shown as "Anna 42": the angle brackets are
		// dropped and the rest is kept.
		editTexts(d).get(0).setText("Anna <" + mRun + ">");
		ok(d);

		String name = "Anna " + mRun;
		assertEquals(name, XMPPTransfer.getSharedPreferencesString("MyXmppName"));
		assertEquals(name, a.findPreference("enter_name").getSummary());
		XMPPTCPConnection c = loginPlain(userid, "pw" + mRun);
		// The name is published as the vCard nickname and read through a separate login.
		// Publishing is asynchronous, hence the wait.
		waitFor(() -> name.equals(VCardManager.getInstanceFor(c).loadVCard().getNickName()));
	}

	@Test
	public void unregisterDeletesTheAccount() throws Exception {
		String userid = registered("+4940" + mRun);
		// Captured before unregistering so it can be checked as disconnected afterwards.
		XMPPTCPConnection appConnection = App.XMPPGlobals.getXMPPConnection();
		SettingsActivity a = startSettings();
		assertTrue(a.findPreference("unregister_phonenumber").isEnabled());
		click(a, "unregister_phonenumber");
		// OK on the confirmation dialog.
		ok(ShadowDialog.getLatestDialog());

		waitFor(() -> XMPPPhonenumber.ReadPhonenumber().equals("") && "".equals(App.XMPPGlobals.getMyXmppUserid()));
		assertFalse(appConnection.isConnected());
		assertEquals("", App.XMPPGlobals.getMyXmppUserid());
		// The former number is kept under XmppPhoneNrOld.
		assertEquals("+4940" + mRun, XMPPTransfer.getSharedPreferencesString("XmppPhoneNrOld"));
		// Only a SASL failure counts as the account being gone; any other exception fails the
		// test.
		try {
			loginPlain(userid, "pw" + mRun);
			fail("the account is still there");
		} catch (SASLErrorException e) {
		}
		// the settings start over without a number
		waitFor(() -> a.isFinishing());
		// After the restart, the unregister entry is disabled.
		assertFalse(startSettings().findPreference("unregister_phonenumber").isEnabled());
	}

	/* the device's media store: each new entry is a file in the cache */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, so entries outlive a test; the gallery step adds its own picked entry with id
		 * 99.
		 */
		static final Map<Uri, String> sFiles = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The id is the entry count before this insert plus one, and the file index is the
			// count before the put. The first insert gives id 1 and media0.jpg in the cache
			// directory.
			Uri entry = ContentUris.withAppendedId(uri, sFiles.size() + 1);
			sFiles.put(entry, new File(getContext().getCacheDir(), "media" + sFiles.size() + ".jpg").getPath());
			return entry;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row with the DATA column holding the path, whatever projection or selection is
			// asked for. An unknown uri gives a null path.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {sFiles.get(uri)});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Nothing is ever removed, so the map keeps every entry it was given.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void writeJpeg(String path, int width, int height, int color) throws Exception {
		// A single-colour bitmap of the given size, written as JPEG at quality 95.
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		OutputStream os = new FileOutputStream(path);
		bm.compress(Bitmap.CompressFormat.JPEG, 95, os);
		os.close();
	}

	/* the saved picture: a square JPEG that is also the avatar of the account */
	private void checkProfilePicture(XMPPTCPConnection c) throws Exception {
		String name = XMPPTransfer.getSharedPreferencesString("ProfileImage");
		assertTrue(name.matches("me_\\d+\\.jpg"));
		// Pictures live in a bothermenotes folder on the storage that DataAdapter reports as best.
		File f = new File(DataAdapter.getBestSdcard() + File.separator + "bothermenotes", name);
		Bitmap bm = BitmapFactory.decodeFile(f.getPath());
		// Landscape and portrait sources both end up square.
		assertEquals(bm.getWidth(), bm.getHeight());
		byte[] jpeg = Files.readAllBytes(f.toPath());
		// FF D8 is the JPEG start-of-image marker.
		assertEquals((byte) 0xff, jpeg[0]);
		assertEquals((byte) 0xd8, jpeg[1]);
		// The vCard avatar is uploaded asynchronously and must equal the saved file byte for byte.
		waitFor(() -> java.util.Arrays.equals(jpeg, VCardManager.getInstanceFor(c).loadVCard().getAvatar()));
	}

	@Test
	public void profilePictureFromCameraAndFromGalleryIsSavedSquareAndSent() throws Exception {
		String userid = registered("+4950" + mRun);
		XMPPTCPConnection plain = loginPlain(userid, "pw" + mRun);
		// Installs the provider under MediaStore's authority, so the app's media inserts and
		// queries go to sFiles.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Granted up front so no permission request comes between the picture menu and the camera.
		shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		SettingsActivity a = startSettings();

		// camera: it writes a landscape photo into the media store entry the app made for it
		click(a, "profile_pic");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		idle();
		// Item 0 of the picture menu started the camera for a result, with EXTRA_OUTPUT set to the
		// entry the app inserted.
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// 400 × 250, wider than tall, written into that entry's file as a camera would.
		writeJpeg(MediaStoreProvider.sFiles.get(output), 400, 250, Color.RED);
		// RESULT_OK with no data, as a camera that wrote to EXTRA_OUTPUT returns.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		checkProfilePicture(plain);
		assertTrue(((CheckBoxPreference) a.findPreference("profile_pic")).isChecked());

		// gallery: a portrait picture is picked
		Uri picked = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99);
		// A picked image with id 99 and its own file, 250 × 400, taller than wide.
		MediaStoreProvider.sFiles.put(picked, new File(mApp.getCacheDir(), "gallery.jpg").getPath());
		writeJpeg(MediaStoreProvider.sFiles.get(picked), 250, 400, Color.BLUE);
		click(a, "profile_pic");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		idle();
		// Item 1 of the menu starts ACTION_PICK; the result's data is the picked entry's uri.
		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		idle();
		checkProfilePicture(plain);
		// Only one me_ file remains, so the gallery picture replaced the camera one.
		assertEquals(1, new File(DataAdapter.getBestSdcard(), "bothermenotes").list((d, n) -> n.startsWith("me_")).length);
	}

	@Test
	public void directCommunicationSwitchesOffAndOnAgain() throws Exception {
		registered("+4960" + mRun);
		XMPPTCPConnection connection = App.XMPPGlobals.getXMPPConnection();
		// a related app is installed: the settings get a switch, and that app answers questions
		PackageInfo other = new PackageInfo();
		other.packageName = "com.misatix.android.lovenotes";
		shadowOf(mApp.getPackageManager()).installPackage(other);
		ResolveInfo answering = new ResolveInfo();
		answering.activityInfo = new ActivityInfo();
		answering.activityInfo.packageName = other.packageName;
		answering.activityInfo.name = other.packageName + ".Answer";
		// The resolve entry matches an intent with this action addressed to that package.
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent("com.misatix.android.ACTION_REQUEST_SHARED_PREFERENCES").setPackage(other.packageName), answering);
		SettingsActivity a = startSettings();
		CheckBoxPreference enabled = (CheckBoxPreference) a.findPreference("enableDirectCommunication");
		assertTrue(enabled.isChecked());

		// off: the connection is closed
		click(a, "enableDirectCommunication");
		// The click toggles the box at once; closing the connection follows on another thread.
		assertFalse(enabled.isChecked());
		waitFor(() -> !connection.isConnected());
		assertNull(App.XMPPGlobals.getXMPPConnection());
		assertFalse(App.mUseDirectCommunication);
		assertFalse(a.findPreference("enter_phonenumber").isEnabled());
		// The off state is also recorded in the shared MisaTix preferences as NOSAPPSXMPPDisabled.
		assertTrue(XMPPTransfer.readMisaTixSharedPreferences("NOSAPPSXMPPDisabled"));

		// on: the related app is asked twice; it has no direct chat on, so the app starts over in
		// a new process with it on
		click(a, "enableDirectCommunication");
		// Two requests were started for a result, each naming in REQUESTED_FILE the file it asks
		// the other app for.
		assertEquals("NOSAPPSXMPPStarted", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("REQUESTED_FILE"));
		assertEquals("NOSAPPSXMPPEnabled", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("REQUESTED_FILE"));
		// Both answers come back cancelled under request code 3127; the first one does not yet
		// lead to an exit.
		shadowOf(a).callOnActivityResult(3127, Activity.RESULT_CANCELED, null);
		// System.exit would end the test JVM, so this security manager turns exit into a
		// SecurityException that carries the status. checkPermission allows everything else,
		// including removing the manager later.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			shadowOf(a).callOnActivityResult(3127, Activity.RESULT_CANCELED, null);
			fail("no new start");
		} catch (SecurityException e) {
			// The app exits with status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in finally so later tests run without it.
			System.setSecurityManager(null);
		}
		Intent start = shadowOf(mApp).getNextStartedActivity();
		// The start queued before the exit names NewFeatureActivity.
		assertEquals(NewFeatureActivity.class.getName(), start.getComponent().getClassName());
		// The flags are swapped: enabled is set and disabled is cleared.
		assertTrue(XMPPTransfer.readMisaTixSharedPreferences("NOSAPPSXMPPEnabled"));
		assertFalse(XMPPTransfer.readMisaTixSharedPreferences("NOSAPPSXMPPDisabled"));
	}

	@Test
	public void notificationsAreRebuiltWhenNoLongerDisabled() {
		SettingsActivity a = startSettings();
		// Two clicks tick the box, then untick it.
		click(a, "disableNotifications");
		click(a, "disableNotifications");
		// unticked: UpdateService is asked to show the notifications again
		Intent update;
		// Started services are drained until the ACTION_UPDATE one; others the screen started are
		// skipped.
		do
			update = shadowOf(mApp).getNextStartedService();
		while (update != null && !"ACTION_UPDATE".equals(update.getAction()));
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
	}

	@Test
	public void notesMoveToTheSdCardAndBack() throws Exception {
		// The removable volume's root is a directory in the cache.
		File sd = new File(mApp.getCacheDir(), "sdcard");
		sd.mkdirs();
		StorageManager sm = mApp.getSystemService(StorageManager.class);
		// Added as a mounted, removable volume of the current user, so the storage manager lists
		// it.
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", sd, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
				.setIsRemovable(true).build());
		// Size figures for that path, so free-space queries on it report room.
		ShadowStatFs.registerStats(sd, 100000, 100000, 100000);
		// a note with a drawing, pinned on top, the wallpaper and on a widget; and a plain note
		DataAdapter da = new DataAdapter();
		da.open(false);
		DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, 1, 2, 0);
		note.setHasDrawing(true);
		long id = da.createBotherMeNote(note);
		// The drawing file gets known text so each copy can be compared after each move.
		OutputStream os = da.openDrawingFileOutput(id);
		os.write(("drawing " + mRun).getBytes());
		os.close();
		long plain = da.createBotherMeNote(new DataAdapter.BotherMeNoteInfo(0, 1, 2, 0));
		da.close();
		new NoteIdList(mApp).addId(id);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		// The widget's preference key is "widget" plus its id; it and wallpaperId point at the
		// drawing note.
		int widget = shadowOf(AppWidgetManager.getInstance(mApp)).createWidget(AppWidget.class, R.layout.widget);
		prefs.edit().putLong("wallpaperId", id).putLong("widget" + widget, id).apply();
		SettingsActivity a = startSettings();

		// The first pass moves to the SD card and the second moves back. A move gives notes new
		// ids, so every reference to the note must follow.
		for (boolean toSd : new boolean[] {true, false}) {
			Preference storeOnSd = a.findPreference("storeDataOnSD");
			assertTrue(storeOnSd.isEnabled());
			click(a, "storeDataOnSD");
			// The entry is disabled while a move runs, and being enabled again marks the end.
			waitFor(() -> storeOnSd.isEnabled());
			assertEquals(toSd, ((CheckBoxPreference) storeOnSd).isChecked());

			da = new DataAdapter();
			// The data path shows where the database now lives.
			assertEquals(toSd, da.getDataPath().startsWith(sd.getPath()));
			da.open(false);
			Cursor c = da.fetchAllBotherMeNotes();
			assertEquals(2, c.getCount());
			long newId = -1;
			// The drawing note is found by its flag, since its id changed.
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				DataAdapter.BotherMeNoteInfo n = DataAdapter.createBotherMeNoteInfoFromCursor(c);
				if (n.hasDrawing())
					newId = n.getId();
			}
			c.close();
			assertEquals("drawing " + mRun, new String(Files.readAllBytes(da.getFileStreamPath(DataAdapter.getDrawingFileName(newId)).toPath())));
			da.close();
			// Pin list, wallpaper and widget preferences all now hold the new id.
			assertTrue(new NoteIdList(mApp).containsId(newId));
			assertEquals(newId, prefs.getLong("wallpaperId", 0));
			assertEquals(newId, prefs.getLong("widget" + widget, 0));
			// the old database is gone
			assertEquals(toSd, !mApp.getDatabasePath("data.db").exists());
		}
	}
}
