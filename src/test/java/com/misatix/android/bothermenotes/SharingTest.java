/*
 * Drives sharing of one note from NoteManagerActivity under Robolectric. The row's share icon
 * opens a menu whose items lead to a Facebook post, posts to picked friends, a Twitter post after
 * sign-in, a Bluetooth send to a second device and a system chooser; a separate menu item shares
 * the app itself. setUp stores a note with text and a rendered drawing. Each test taps through the
 * screens and passes results from finished activities back by hand. Results are checked in files
 * under StandInStore's directory, in pages and files from a web server, or on a Bluetooth endpoint
 * made from this app's own accept thread, joined to the sender by pump threads.
 */
package com.misatix.android.bothermenotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.StandInStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sharing a note (row share icon → SharingManager's menu) to Facebook, Facebook friends, Twitter,
 * another device over Bluetooth and other apps; sharing the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's own TLS for the Twitter post
public class SharingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by start(); null until a test starts the note list itself or through
	 * chooseFromShareMenuItem.
	 */
	private ActivityController<NoteManagerActivity> controller;
	private NoteManagerActivity activity;
	/**
	 * Id of the note setUp creates; the Bluetooth test expects the received copy at noteId + 1.
	 */
	private long noteId;
	/**
	 * Pump threads of the Bluetooth link, interrupted in tearDown.
	 */
	private final ArrayList<Thread> pumps = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		NoteManagerActivity.isPaused = true; // static: a former test's activity may have left it false
		// Clears any accept thread a former test's activity left in the static field.
		stopAcceptThread();
		DataAdapter da = new DataAdapter();
		da.open(false);
		long now = System.currentTimeMillis();
		// Starts now and ends 7 × 86 400 000 ms, one week, later.
		DataAdapter.BotherMeNoteInfo info = new DataAdapter.BotherMeNoteInfo(0, now, now + 7 * 86400000L, 0);
		info.setText("Buy milk");
		info.setHasDrawing(true);
		noteId = da.createBotherMeNote(info);
		// One default drawing path gives rendering something to draw; assertPoweredByImage later
		// reads the result image it writes.
		da.putPathsToDrawingFile(noteId, new ArrayList<>(Collections.singletonList(new DrawingHelpers.DrawingPath())));
		DrawingHelpers.renderAndSaveNoteAndPreview(app, da, da.fetchBotherMeNote(noteId));
		da.close();
	}

	@After
	public void tearDown() throws Exception {
		// Pumps are daemon threads; interrupting them asks them to stop.
		for (Thread t : pumps)
			t.interrupt();
		stopAcceptThread();
	}

	@Test
	public void shareNoteToFacebookWithComment() throws Exception {
		// Choosing the status item starts PostCommentActivity for a result, addressed to the
		// user's own wall rather than to Twitter, for this note.
		IntentForResult comment = chooseFromShareMenu(R.string.facebookStatus);
		assertEquals(PostCommentActivity.class.getName(), comment.intent.getComponent().getClassName());
		assertTrue(comment.intent.getBooleanExtra("EXTRA_TOSELF", false));
		assertFalse(comment.intent.getBooleanExtra("EXTRA_FOR_TWITTER", true));
		assertEquals(noteId, comment.intent.getLongExtra("EXTRA_ID", -1));

		// The comment screen's result is handed back to the note list, which then posts.
		returnResult(comment, writeFacebookComment(comment.intent, "Don't forget!"));
		waitFor(() -> new File(StandInStore.dir(), "post1.json").exists() && app.getString(R.string.posted).equals(ShadowToast.getTextOfLatestToast()));

		JSONObject post = new JSONObject(read(new File(StandInStore.dir(), "post1.json")));
		// The recipient is "me" and the caption is the typed comment; picture names the image file
		// stored beside the post.
		assertEquals("me", post.getString("to"));
		assertEquals("Don't forget!", post.getString("caption"));
		assertPoweredByImage(new File(StandInStore.dir(), post.getString("picture")));
	}

	@Test
	public void sendNoteToTwoPickedFacebookFriends() throws Exception {
		// Three friends are offered. Posts are numbered from 1 in the store directory, one file
		// per recipient.
		write(new File(StandInStore.dir(), "friends.json"), "{\"data\":[{\"id\":\"1001\",\"name\":\"Anna\"},"
				+ "{\"id\":\"1002\",\"name\":\"Ben\"},{\"id\":\"1003\",\"name\":\"Cleo\"}]}");
		IntentForResult comment = chooseFromShareMenu(R.string.shareFacebookFriends);
		assertFalse(comment.intent.getBooleanExtra("EXTRA_TOSELF", true));
		returnResult(comment, writeFacebookComment(comment.intent, "For you"));

		// After the comment, the note list starts the friend picker for a result.
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PickFriendsActivity.class.getName(), pick.intent.getComponent().getClassName());
		PickFriendsActivity picker = Robolectric.buildActivity(PickFriendsActivity.class, pick.intent).setup().get();
		final ListView list = picker.findViewById(R.id.friend_picker);
		// The friend list loads asynchronously; three child rows mean it is bound.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);
		assertEquals("Anna", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		// Rows 0 and 2 are ticked, Anna and Cleo (ids 1001 and 1003); Ben is left out.
		list.getChildAt(0).findViewById(R.id.use_contact).performClick();
		list.getChildAt(2).findViewById(R.id.use_contact).performClick();
		findButton(picker, app.getString(android.R.string.ok)).performClick();
		assertTrue(picker.isFinishing());
		returnResult(pick, picker);

		// post2.json exists and post3.json does not: exactly one post per picked friend.
		waitFor(() -> new File(StandInStore.dir(), "post2.json").exists() && app.getString(R.string.posted).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(StandInStore.dir(), "post3.json").exists());
		HashSet<String> to = new HashSet<>();
		for (int i = 1; i <= 2; i++) {
			JSONObject post = new JSONObject(read(new File(StandInStore.dir(), "post" + i + ".json")));
			to.add(post.getString("to"));
			assertEquals("For you", post.getString("caption"));
		}
		assertEquals(new HashSet<>(Arrays.asList("1001", "1003")), to);
	}

	@Test
	public void recycledFriendRowShowsItsOwnCheck() throws Exception {
		write(new File(StandInStore.dir(), "friends.json"), "{\"data\":[{\"id\":\"1001\",\"name\":\"Anna\"},{\"id\":\"1002\",\"name\":\"Ben\"}]}");
		// With user_friends granted, the picker is started on its own, outside any share flow.
		StandInStore.grant(Collections.singletonList("user_friends"));
		PickFriendsActivity picker = Robolectric.buildActivity(PickFriendsActivity.class).setup().get();
		final ListView list = picker.findViewById(R.id.friend_picker);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
		View row = list.getChildAt(0);
		row.findViewById(R.id.use_contact).performClick(); // Anna
		// scrolled: Anna's row view now shows Ben
		View recycled = list.getAdapter().getView(1, row, list);
		assertEquals("Ben", ((TextView) recycled.findViewById(R.id.name)).getText().toString());
		// Ben's check must not inherit Anna's ticked state.
		assertFalse(((CheckBox) recycled.findViewById(R.id.use_contact)).isChecked());
		findButton(picker, app.getString(android.R.string.ok)).performClick();
		// OK stores only the ticked friend, Anna, in the static selectedFacebookFriends list.
		assertEquals(1, SharingManager.selectedFacebookFriends.size());
		assertEquals("Anna", SharingManager.selectedFacebookFriends.get(0).getString("name"));
	}

	@Test
	public void postNoteToTwitter() throws Exception {
		// sign in: the browser opens the stand-in web server's sign-in page, whose link calls the app back
		chooseFromShareMenuItem(R.string.shareTwitter);
		// Not yet signed in, so sign-in opens a browser ACTION_VIEW intent, started for a result.
		Intent browser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://notes.example/sign-in-with-twitter.php", browser.getDataString());
		// The sign-in page is fetched over HTTP and searched for the first link with the app's
		// callback scheme.
		Matcher link = Pattern.compile("href=\"(bothermenotestwiauth:[^\"]+)\"").matcher(fetch(browser.getDataString()));
		assertTrue(link.find());
		// The href is HTML-escaped, so &amp; becomes & before the query parameters are read.
		Uri callback = Uri.parse(link.group(1).replace("&amp;", "&"));
		// The callback reaches the running note list as a new intent, the way a browser link would
		// deliver it.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, callback));
		// Handling the callback ends with the comment screen being started, which ends the wait.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertEquals(callback.getQueryParameter("oauth_token"), PreferenceManager.getDefaultSharedPreferences(app).getString("twitter_oauth_token", null));
		assertEquals(callback.getQueryParameter("oauth_token_secret"), PreferenceManager.getDefaultSharedPreferences(app).getString("twitter_oauth_secret", null));

		// comment and post
		IntentForResult comment = shadowOf(activity).getNextStartedActivityForResult();
		assertTrue(comment.intent.getBooleanExtra("EXTRA_FOR_TWITTER", false));
		assertEquals(noteId, comment.intent.getLongExtra("EXTRA_ID", -1));
		PostCommentActivity post = Robolectric.buildActivity(PostCommentActivity.class, comment.intent).setup().get();
		// A unique status text, so this run's tweet can be told apart from others in the same
		// folder.
		String status = "Tweet " + System.nanoTime();
		((EditText) post.findViewById(R.id.editTextField)).setText(status);
		findButton(post, app.getString(R.string.send)).performClick();
		returnResult(comment, post);
		waitFor(() -> app.getString(R.string.posted).equals(ShadowToast.getTextOfLatestToast()));
		File tweet = null;
		// The server reports its storage directory as the body of one page. Under it, tweets holds
		// one .txt per status and a .png with the same base name.
		for (File f : new File(fetch("https://notes.example/stand-in/store").trim(), "tweets").listFiles())
			if (f.getName().endsWith(".txt") && read(f).equals(status))
				tweet = f;
		assertNotNull(tweet);
		assertPoweredByImage(new File(tweet.getPath().replace(".txt", ".png")));

		// signed in: the next share goes straight to the comment, where one logs out
		chooseFromShareMenuItem(R.string.shareTwitter);
		// With tokens saved, the share starts the comment screen directly, with no browser.
		comment = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PostCommentActivity.class.getName(), comment.intent.getComponent().getClassName());
		post = Robolectric.buildActivity(PostCommentActivity.class, comment.intent).setup().get();
		Button logOut = post.findViewById(R.id.authButton);
		// On the comment screen the auth button logs out; after the click it is disabled and both
		// tokens are removed.
		assertTrue(logOut.isEnabled());
		logOut.performClick();
		assertFalse(logOut.isEnabled());
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("twitter_oauth_token", null));
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("twitter_oauth_secret", null));
	}

	@Test
	public void sendNoteOverBluetoothToAnotherDevice() throws Exception {
		// Newer platform levels require these permissions to list and connect devices.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// A single bonded device named "Other phone"; the share dialog lists bonded devices by
		// name.
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(other).setName("Other phone");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(other)));
		// The sent drawing's bytes, for comparison with the receiver's copy.
		byte[] drawing = Files.readAllBytes(new DataAdapter().getFileStreamPath(DataAdapter.getDrawingFileName(noteId)).toPath());

		// the other device: this app's accept thread, listening since onResume
		chooseFromShareMenuItem(R.string.shareBluetooth);
		AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Other phone", devices.getListView().getAdapter().getItem(0));
		// Picking the device starts the app's ConnectThread, whose socket senderSocket reads.
		shadowOf(devices).clickOnItem(0);
		BluetoothAcceptThread receiver = acceptThread();
		assertNotNull(receiver);
		// deviceConnected gives the server socket an incoming socket for the other device. The
		// pumps join that socket to the ConnectThread's socket so bytes flow both ways.
		connect(senderSocket(), shadowOf(receiver.mmServerSocket).deviceConnected(other));

		// Received means three things: the copy's drawing file at noteId + 1 has the sent length,
		// the list shows two notes, and the saved toast is the latest.
		waitFor(() -> new DataAdapter().getFileStreamPath(DataAdapter.getDrawingFileName(noteId + 1)).length() == drawing.length
				&& activity.getListAdapter().getCount() == 2
				&& app.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
		DataAdapter da = new DataAdapter();
		da.open(true);
		DataAdapter.BotherMeNoteInfo received = da.fetchBotherMeNote(noteId + 1);
		da.close();
		assertEquals("Buy milk", received.getText());
		assertTrue(received.hasDrawing());
		// The received copy belongs to no message group.
		assertNull(received.getMsgGroup());
		assertArrayEquals(drawing, Files.readAllBytes(da.getFileStreamPath(DataAdapter.getDrawingFileName(noteId + 1)).toPath()));
		// The pending note id to send is back to 0 once sending is done.
		assertEquals(0, SharingManager.mNoteIdToSend);
	}

	/** A re-pair that fails with no message says so instead of ending the app. */
	@Test
	public void failedRePairShowsAnError() throws Exception {
		// Started so the activity and its fields exist.
		start();
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		// unpairing needs the connect permission, not granted here
		shadowOf(other).setShouldThrowSecurityExceptions(true);
		// btDevice and askForBlueUnRePair are private fields of the activity, set and read by
		// reflection; running the runnable shows the re-pair question.
		ReflectionHelpers.setField(activity, "btDevice", other);
		((Runnable) ReflectionHelpers.getField(activity, "askForBlueUnRePair")).run();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The toast text begins with the error string; more text may follow it.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error)));
	}

	@Test
	public void bluetoothOffAndRefusedIsNotAskedAgain() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// With the adapter off, choosing Bluetooth first asks to enable it.
		chooseFromShareMenuItem(R.string.shareBluetooth);
		IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		// The enable request must be started under request code 1767.
		assertEquals(1767, enable.requestCode);
		shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		// After the refusal nothing else is started, and no note is left pending.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(0, SharingManager.mNoteIdToSend);
	}

	@Test
	public void shareNoteByEmail() throws Exception {
		chooseFromShareMenuItem(R.string.shareOtherApps);
		// The chooser may be started only after background work, hence the wait.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual ACTION_SEND intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals("Buy milk", send.getStringExtra(Intent.EXTRA_TEXT));
		// The receiving app can read the content uri only because of this grant flag.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The image is served by the app's FileProvider; the uri's last path segment is the file
		// name under filesDir.
		assertEquals("com.misatix.android.bothermenotes.fileprovider", uri.getAuthority());
		File shared = new File(app.getFilesDir(), uri.getLastPathSegment());
		assertPoweredByImage(shared);
	}

	@Test
	public void shareTheApp() throws Exception {
		start();
		// The app-sharing menu item sends plain text that holds the app's store page link.
		shadowOf(activity).clickMenuItem(R.id.menu_shareApp);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.misatix.android.bothermenotes"));
	}

	// ---- helpers

	private void start() {
		// Builds and resumes the note list, then lets its posted start-up work run.
		controller = Robolectric.buildActivity(NoteManagerActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// whatever the start opened on its own (both lists hold every start)
		while (shadowOf(activity).getNextStartedActivity() != null)
			;
		// With both queues drained, later getNext calls return only the starts that the test
		// itself causes.
		while (shadowOf(activity).getNextStartedActivityForResult() != null)
			;
	}

	/** Taps the share icon of the note's row and the menu item with this label. */
	private void chooseFromShareMenuItem(int label) {
		// Starts the note list on first use.
		if (activity == null)
			start();
		ListView list = activity.getListView();
		View row = null;
		// The row is found by its tag's note id; only rows that are currently laid out are list
		// children.
		for (int i = 0; i < list.getChildCount(); i++)
			if (((DataAdapter.BotherMeNoteInfo) list.getChildAt(i).getTag()).getId() == noteId)
				row = list.getChildAt(i);
		// The row's share icon opens the share menu as the latest dialog.
		row.findViewById(R.id.iconTwitFaceBlueMail).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		// Each item's view is built from the adapter and searched for an exact label match, then
		// that position is clicked.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			View item = items.getAdapter().getView(i, null, items);
			if (findText(item, app.getString(label))) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no menu item " + app.getString(label));
	}

	private IntentForResult chooseFromShareMenu(int label) {
		chooseFromShareMenuItem(label);
		// The chosen item started an activity for a result, and that request is returned.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Logs in on the comment screen, asks for publishing, writes and sends: its result. */
	private PostCommentActivity writeFacebookComment(Intent intent, String text) {
		// Built from the note list's started intent, so it gets the same extras.
		PostCommentActivity post = Robolectric.buildActivity(PostCommentActivity.class, intent).setup().get();
		((EditText) post.findViewById(R.id.editTextField)).setText(text);
		View send = post.findViewById(R.id.sendButton);
		send.performClick(); // not logged in: the login button's turn
		send.performClick(); // logged in to read: asks to publish
		// The third click sends; the screen sets its result and finishes.
		send.performClick();
		assertTrue(post.isFinishing());
		return post;
	}

	private void returnResult(IntentForResult started, Activity finished) {
		// Forwards the finished screen's result code and data to the note list's onActivityResult
		// for the matching request.
		shadowOf(activity).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button findButton(Activity a, String text) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches, ignoring case, any view whose text contains the string. The
		// first match is taken and must be a Button.
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return (Button) found.get(0);
	}

	private static boolean findText(View v, String text) {
		// Exact text match on a TextView, otherwise a depth-first search over the children.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (findText(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** The shared image: the note's result image with the 50-pixel "powered by" strip below. */
	private void assertPoweredByImage(File png) {
		Bitmap shared = BitmapFactory.decodeFile(png.getAbsolutePath());
		// The note's result image from the rendering done in setUp.
		Bitmap result = BitmapFactory.decodeFile(new DataAdapter().getFileStreamPath(DataAdapter.getResultFileName(noteId)).getAbsolutePath());
		assertNotNull(shared);
		assertEquals(result.getWidth(), shared.getWidth());
		// The shared image has the same width and is 50 pixels taller.
		assertEquals(result.getHeight() + 50, shared.getHeight());
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Deadline of 20 s. Each failed check idles the main looper and sleeps 10 ms; on timeout
		// the message shows the latest toast.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out; toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	// ---- Bluetooth: the two devices' sockets joined by two pumps

	private static BluetoothAcceptThread acceptThread() throws Exception {
		Field f = NoteManagerActivity.class.getDeclaredField("mAcceptThread");
		f.setAccessible(true);
		// The field is static, so it is read with a null instance.
		return (BluetoothAcceptThread) f.get(null);
	}

	private static void stopAcceptThread() throws Exception {
		BluetoothAcceptThread t = acceptThread();
		if (t != null)
			t.interrupt();
		Field f = NoteManagerActivity.class.getDeclaredField("mAcceptThread");
		f.setAccessible(true);
		// Cleared so a later test does not find this thread.
		f.set(null, null);
	}

	private static BluetoothSocket senderSocket() throws Exception {
		// The ConnectThread is found among all live threads and its socket read by reflection; the
		// search fails when none is running.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof NoteManagerActivity.ConnectThread) {
				Field f = NoteManagerActivity.ConnectThread.class.getDeclaredField("mmSocket");
				f.setAccessible(true);
				return (BluetoothSocket) f.get(t);
			}
		throw new AssertionError("no ConnectThread");
	}

	private void connect(BluetoothSocket a, BluetoothSocket b) {
		// What a writes feeds b's input, and what b writes feeds a's: two one-way pumps.
		pump(shadowOf(a).getOutputStreamSink(), shadowOf(b).getInputStreamFeeder());
		pump(shadowOf(b).getOutputStreamSink(), shadowOf(a).getInputStreamFeeder());
	}

	private void pump(final InputStream in, final OutputStream out) {
		Thread t = new Thread() {
			public void run() {
				// Copies chunks of up to 1024 bytes until end of stream, flushing each so the
				// reader sees it at once.
				byte[] buf = new byte[1024];
				try {
					for (int n; (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
						out.flush();
					}
				} catch (Exception e) {
					// one side closed
				}
			}
		};
		// A daemon thread, so a pump still blocked in read does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		pumps.add(t);
	}

	/** A page of the stand-in web server (.ci/servers starts it). */
	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The whole response body, decoded as UTF-8.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static void write(File f, String s) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(s.getBytes("UTF-8"));
		}
	}
}
