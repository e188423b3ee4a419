/*
 * Drives NoteManagerActivity under Robolectric the way a user would, and checks what each action
 * leaves behind: the note database, the preview files, the pinned-id list, the default
 * preferences, and the services and activities it starts. Each test begins with resetList, which
 * clears the activity's static fields and makes background tasks run on the calling thread. As a
 * result, once idle() drains the main looper, all the work of a click is done. Helpers create
 * notes through DataAdapter, lay out the ListView to find a note's row, click views and dialog
 * entries by their string, and drain the queue of started services.
 */
package com.misatix.android.bothermenotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.misatix.android.bothermenotes.DataAdapter.BotherMeNoteInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The note list's jobs, tried as a user tries them from NoteManagerActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteListTest {

	/** The list's static state back as in a new process; background tasks run at once. */
	static void resetList() {
		// Static fields outlive a single activity instance and a single test, so each one is set
		// back before every test; otherwise ids, flags or pending states from an earlier test
		// would change what the list shows.
		NoteManagerActivity.isPaused = true;
		NoteManagerActivity.askForBugMeId = 0;
		ReflectionHelpers.setStaticField(NoteManagerActivity.class, "alwaysOnTopIds", null);
		ReflectionHelpers.setStaticField(NoteManagerActivity.class, "openSubrowId", -1L);
		ReflectionHelpers.setStaticField(NoteManagerActivity.class, "idOfNoteToAddImageTo", -1L);
		ReflectionHelpers.setStaticField(NoteManagerActivity.class, "exportIsPossible", false);
		ReflectionHelpers.setStaticField(NoteManagerActivity.class, "thereAreImportables", false);
		// With this executor, each AsyncTask body runs synchronously inside execute(), so a test
		// only needs to idle the main looper to see its results.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** A note made as the app makes them, with its text. */
	static long addNote(String text) {
		// The same timestamp is used for both the creation time and the base of the second time,
		// so the two stay exactly one week apart: 7 * 86400000 ms = 604800000 ms.
		long now = System.currentTimeMillis();
		DataAdapter.BotherMeNoteInfo info = new DataAdapter.BotherMeNoteInfo(0, now, now + 7 * 86400000L, 0);
		info.setText(text);
		DataAdapter da = new DataAdapter();
		da.open(false);
		// The new row's id is returned; a test compares it with the tag of each list row and with
		// intent extras.
		long id = da.createBotherMeNote(info);
		da.close();
		return id;
	}

	/**
	 * A 300x200 photo on shared storage that the media store (a provider for "media") lists, as
	 * the gallery and the camera leave it.
	 */
	static String imageFile() throws Exception {
		// The file is written under the app's chosen external storage directory, so that a path
		// read back from the media store points to a real, decodable PNG.
		File file = new File(DataAdapter.getBestSdcard(), "photo.png");
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The path has to be stored before the provider is registered, because query() returns
		// whatever the static field holds at the time of the call.
		MediaProvider.path = file.getPath();
		// "media" is the authority that MediaStore URIs use, so any MediaStore query or insert the
		// activity makes is answered by MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		return file.getPath();
	}

	/**
	 * Media store replacement: every query, whatever its URI, projection or selection, yields the
	 * same single row, whose DATA column holds the path that imageFile stored.
	 */
	public static class MediaProvider extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * All arguments are ignored; if path is still null, the one row holds null.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		/**
		 * Each insert answers with the given URI plus "/8", so a caller gets a content URI for the
		 * new item without any storage taking place.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, "8");
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		/**
		 * Delete and update change nothing and report zero affected rows.
		 */
		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static void idle() {
		// Runs every task queued on the paused main looper, including the posted results of
		// background work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static NoteManagerActivity startList() {
		// setup() takes the activity through create, start and resume (post-create and visible
		// included) before the queued work is drained.
		NoteManagerActivity list = Robolectric.buildActivity(NoteManagerActivity.class).setup().get();
		idle();
		return list;
	}

	/** Clicks the view showing the string. */
	static void click(android.app.Activity activity, int stringId) {
		View v = withText(activity.getWindow().getDecorView(), activity.getString(stringId));
		assertNotNull(activity.getString(stringId), v);
		v.performClick();
		idle();
	}

	/** The list row of the note, laid out. */
	static View row(NoteManagerActivity list, long id) {
		ListView lv = list.getListView();
		// A ListView creates child views only when it is laid out. A 320x2000 box is tall enough
		// for the few rows these tests add, and row() searches only the children that the layout
		// created.
		lv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 320, 2000);
		idle();
		// Each child's tag is cast to BotherMeNoteInfo, so a row with a different tag would throw.
		// If no laid-out row carries the id, the method returns null.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (((DataAdapter.BotherMeNoteInfo) lv.getChildAt(i).getTag()).getId() == id)
				return lv.getChildAt(i);
		return null;
	}

	/** Chooses the entry with the text in the menu dialog shown last. */
	static void choose(int stringId) {
		// The latest alert dialog is expected to be the long-press menu, with its items built as
		// IconContextMenuItem entries.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		String text = RuntimeEnvironment.getApplication().getString(stringId);
		for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++)
			if (text.contentEquals(((IconContextMenu.IconContextMenuItem) shadowOf(menu).getAdapter().getItem(i)).text)) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		fail("no menu entry " + text);
	}

	static View withText(View v, String text) {
		// Depth-first search in child order, returning the first TextView whose whole text equals
		// the string exactly; a button's label is found the same way, since Button extends
		// TextView.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Before
	public void setUp() {
		resetList();
	}

	/** The next started service with the action, or null. */
	static Intent nextService(String action) {
		// Each call consumes queued service starts up to and including the first one with a
		// matching action, dropping the others. It returns null once the queue is empty, and a
		// later call sees only what remains after that point.
		Intent service;
		// A service intent with no action never matches, because action.equals(null) is false.
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& !action.equals(service.getAction()));
		return service;
	}

	/**
	 * Called just before the action under test, so that services the activity started during its
	 * own startup cannot satisfy a later nextService check.
	 */
	static void clearServices() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
	}

	static boolean pinned(long id) {
		// A new NoteIdList is created on every check, so the answer reflects what the list stored
		// rather than state kept in a reused object.
		return new NoteIdList(RuntimeEnvironment.getApplication()).containsId(id);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void showsTheNotes() throws Exception {
		ActivityController<NoteManagerActivity> controller = Robolectric.buildActivity(NoteManagerActivity.class).setup();
		idle();
		NoteManagerActivity list = controller.get();
		// With no notes in the database, the list shows its example note.
		assertEquals(View.VISIBLE, list.findViewById(R.id.examplenote).getVisibility());

		long plain = addNote("plain");
		long withAlarm = addNote("buy milk :) [emo_heart]");
		BotherMeNoteInfo note = TextNoteActivity.fetchNote(withAlarm);
		note.setAlarmType(1);
		note.setAlarmTime(System.currentTimeMillis() + 3600000L);
		DataAdapter da = new DataAdapter();
		da.open(false);
		da.updateBotherMeNote(note);
		da.close();
		new NoteIdList(list).addId(withAlarm);
		// The notes were written after the activity started, so a pause and resume is what makes
		// the list load them.
		controller.pause().resume();
		idle();

		assertEquals(View.GONE, list.findViewById(R.id.examplenote).getVisibility());
		assertEquals(2, list.getListView().getCount());
		View row = row(list, withAlarm);
		// The emoticon ":)" and the bracketed tag are both expected to show as this one character
		// in the row text.
		String smile = new String(Character.toChars(9786));
		assertEquals("buy milk " + smile + " " + smile, ((TextView) row.findViewById(R.id.noteManagerRowText)).getText().toString());
		// The row date is expected to be exactly DateUtils' rendering of the creation time with
		// these flags: abbreviated, numeric date, weekday and time.
		assertEquals(DateUtils.formatDateTime(list, note.getCreationTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE
				| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME),
				((TextView) row.findViewById(R.id.noteManagerRowDate)).getText().toString());
		// A note is pinned because its id is in NoteIdList; it has an alarm because its alarm type
		// was set to 1 with a time one hour ahead.
		assertEquals(View.VISIBLE, row.findViewById(R.id.pin).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.alarmclock).getVisibility());
		// A plain note's markers are expected to be INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, row(list, plain).findViewById(R.id.pin).getVisibility());
		assertEquals(View.INVISIBLE, row(list, plain).findViewById(R.id.alarmclock).getVisibility());
		// the preview was rendered and stored for the next time
		assertTrue(((ImageView) row.findViewById(R.id.noteManagerRowImage)).getDrawable() instanceof BitmapDrawable);
		assertTrue(da.getFileStreamPath(DataAdapter.getPreviewFileName(withAlarm)).exists());
	}

	@Test
	public void tapOpensTheEditor() throws Exception {
		// The three notes cover text, an empty string and null text. The last two are the cases
		// that choose the drawing editor.
		long text = addNote("call mum");
		long empty = addNote("");
		long none = addNote(null);
		NoteManagerActivity list = startList();
		list.getListView().performItemClick(row(list, text), 0, text);
		ShadowActivity.IntentForResult editor = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(TextNoteActivity.class.getName(), editor.intent.getComponent().getClassName());
		// The editor receives the note id under "EXTRA_ID" and is started for a result with
		// request code 0.
		assertEquals(text, editor.intent.getLongExtra("EXTRA_ID", -1));
		assertEquals(0, editor.requestCode);
		// notes without text (or with a drawing) open in the drawing editor
		list.getListView().performItemClick(row(list, empty), 1, empty);
		editor = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(DrawNoteActivity.class.getName(), editor.intent.getComponent().getClassName());
		assertEquals(empty, editor.intent.getLongExtra("EXTRA_ID", -1));
		// so do notes with no text at all
		list.getListView().performItemClick(row(list, none), 2, none);
		assertEquals(none, shadowOf(list).getNextStartedActivityForResult().intent.getLongExtra("EXTRA_ID", -1));
	}

	@Test
	public void buttonBarAndLongPressMenu() throws Exception {
		long first = addNote("first");
		long second = addNote("second");
		NoteManagerActivity list = startList();
		// the first row's button bar is open
		assertEquals(8, row(list, first).findViewById(R.id.iconDelete).getPaddingBottom());
		assertEquals(0, row(list, second).findViewById(R.id.iconDelete).getPaddingBottom());
		// Opening the second row's bar closes the first one, so at most one bar is open at a time.
		row(list, second).findViewById(R.id.toggleSubRow).performClick();
		assertEquals(0, row(list, first).findViewById(R.id.iconDelete).getPaddingBottom());
		assertEquals(8, row(list, second).findViewById(R.id.iconDelete).getPaddingBottom());
		// the top note has no move-to-top button
		assertNull(((BitmapDrawable) ((ImageView) row(list, second).findViewById(R.id.iconTop)).getDrawable()).getBitmap());

		// The long-click listener is called directly because Robolectric does not turn a touch
		// into a long press. The menu it opens is expected to have 7 entries.
		list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), row(list, first), 0, first);
		assertEquals(7, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
		choose(R.string.createDrawing);
		ShadowActivity.IntentForResult editor = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(DrawNoteActivity.class.getName(), editor.intent.getComponent().getClassName());
		assertEquals(first, editor.intent.getLongExtra("EXTRA_ID", -1));
	}

	@Test
	public void deleteButton() throws Exception {
		long id = addNote("to delete");
		long kept = addNote("kept");
		new NoteIdList(RuntimeEnvironment.getApplication()).addId(id);
		NoteManagerActivity list = startList();
		DataAdapter da = new DataAdapter();
		// Loading the list renders and stores a preview for each note, so the file exists before
		// the delete.
		assertTrue(da.getFileStreamPath(DataAdapter.getPreviewFileName(id)).exists());
		clearServices();
		row(list, id).findViewById(R.id.iconDelete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The delete icon only opens a confirmation dialog; nothing is removed until its positive
		// button is clicked.
		assertEquals(list.getString(R.string.delete_note), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertNull(TextNoteActivity.fetchNote(id));
		assertNotNull(TextNoteActivity.fetchNote(kept));
		assertFalse(da.getFileStreamPath(DataAdapter.getPreviewFileName(id)).exists());
		assertFalse(pinned(id));
		// Removing the note also asks the overlay service to drop its overlay.
		assertTrue(nextService("com.misatix.android.bothermenotes.ACTION_OVERLAY").getBooleanExtra("EXTRA_REMOVE_OVERLAY", false));
		assertEquals(1, list.getListView().getCount());
	}

	/** The long-press menu's Delete asks and cleans up as the button does. */
	@Test
	public void deleteFromLongPressMenu() throws Exception {
		long id = addNote("to delete");
		new NoteIdList(RuntimeEnvironment.getApplication()).addId(id);
		// The note is also recorded as the wallpaper note, so its deletion must reset that
		// preference.
		prefs().edit().putLong("wallpaperId", id).putInt("wallpaperTiles", 1).apply();
		NoteManagerActivity list = startList();
		list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), row(list, id), 0, id);
		choose(R.string.delete);
		// Choosing Delete from the menu only asks for confirmation, so the note is still present
		// at this point.
		assertNotNull(TextNoteActivity.fetchNote(id));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertNull(TextNoteActivity.fetchNote(id));
		assertFalse(pinned(id));
		// After the wallpaper note is deleted, "wallpaperId" is expected to hold -1, not to be
		// removed; if it were removed, the default 0 would be returned instead.
		assertEquals(-1, prefs().getLong("wallpaperId", 0));
		assertEquals(0, list.getListView().getCount());
	}

	@Test
	public void moveToTop() throws Exception {
		long old = addNote("old");
		long newer = addNote("newer");
		new NoteIdList(RuntimeEnvironment.getApplication()).addId(old);
		prefs().edit().putLong("wallpaperId", old).apply();
		NoteManagerActivity list = startList();
		row(list, old).findViewById(R.id.iconTop).performClick();
		idle();

		DataAdapter da = new DataAdapter();
		da.open(true);
		BotherMeNoteInfo top = da.getLastBotherMeNote();
		da.close();
		assertEquals("old", top.getText());
		// Moving to the top does not reorder the note in place. It stores a copy under a new id
		// higher than every other id and removes the old row. That is why the preview file, the
		// pin and the wallpaper id are all expected to follow the new id.
		assertTrue(top.getId() > newer);
		assertNull(TextNoteActivity.fetchNote(old));
		assertTrue(da.getFileStreamPath(DataAdapter.getPreviewFileName(top.getId())).exists());
		assertFalse(da.getFileStreamPath(DataAdapter.getPreviewFileName(old)).exists());
		assertTrue(pinned(top.getId()));
		assertFalse(pinned(old));
		assertEquals(top.getId(), prefs().getLong("wallpaperId", 0));
		assertEquals(2, list.getListView().getCount());
	}

	@Test
	public void pinOnTop() throws Exception {
		long id = addNote("pin me");
		NoteManagerActivity list = startList();
		clearServices();
		// One click pins the note and starts the overlay service; a second click unpins it and
		// sends the same action with the remove flag.
		row(list, id).findViewById(R.id.iconAlwaysOnTop).performClick();
		assertTrue(pinned(id));
		assertNotNull(nextService("com.misatix.android.bothermenotes.ACTION_OVERLAY"));
		assertEquals(View.VISIBLE, row(list, id).findViewById(R.id.pin).getVisibility());

		row(list, id).findViewById(R.id.iconAlwaysOnTop).performClick();
		assertFalse(pinned(id));
		assertTrue(nextService("com.misatix.android.bothermenotes.ACTION_OVERLAY").getBooleanExtra("EXTRA_REMOVE_OVERLAY", false));
		assertEquals(View.INVISIBLE, row(list, id).findViewById(R.id.pin).getVisibility());
	}

	@Test
	public void bugMePerNote() throws Exception {
		long id = addNote("bug me");
		NoteManagerActivity list = startList();
		clearServices();
		// BugMe is on for all notes: the first toggle turns it off for this one, with one explaining alert
		row(list, id).findViewById(R.id.iconBugMe).performClick();
		// After the first toggle, the note's BugMe mode is 2. The alert for this note carries the
		// enforce flag, and the explaining counter is raised to 1.
		assertEquals(2, TextNoteActivity.fetchNote(id).getBugMeMode());
		Intent alert = nextService("com.misatix.android.bothermenotes.ACTION_ALERT");
		assertEquals(id, alert.getLongExtra("EXTRA_ID", -1));
		assertTrue(alert.getBooleanExtra("EXTRA_ENFORCE_BUGME", false));
		assertEquals(1, prefs().getInt("singleNoteDontBugMeCounter", 0));

		row(list, id).findViewById(R.id.iconBugMe).performClick();
		assertEquals(1, TextNoteActivity.fetchNote(id).getBugMeMode());
		assertTrue(prefs().getBoolean("someSingleBugMe", false));
		// The second toggle sets mode 1 and the "someSingleBugMe" flag but starts no further
		// alert.
		assertNull(nextService("com.misatix.android.bothermenotes.ACTION_ALERT"));
	}

	@Test
	public void exportAndImport() throws Exception {
		// The permission is granted so that export and import may write and read shared storage.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		long id = addNote("keep me safe");
		String ident = TextNoteActivity.fetchNote(id).getIdent();
		NoteManagerActivity list = startList();
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_export));
		idle();
		// The export is read back through DataAdapter(true) and matched by ident, since its row id
		// may differ from the local one.
		DataAdapter sd = new DataAdapter(true);
		sd.open(true);
		BotherMeNoteInfo exported = sd.getLastBotherMeNote();
		sd.close();
		assertEquals(ident, exported.getIdent());
		assertTrue(sd.getFileStreamPath(DataAdapter.getPreviewFileName(exported.getId())).exists());

		// The local copy is removed first, so the import must bring the note back, with the same
		// ident, text and a preview. A count of 1 afterwards shows that nothing was duplicated.
		DataAdapter.DeleteNote(id);
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_import));
		idle();
		DataAdapter da = new DataAdapter();
		da.open(true);
		BotherMeNoteInfo imported = da.getLastBotherMeNote();
		da.close();
		assertEquals(ident, imported.getIdent());
		assertEquals("keep me safe", imported.getText());
		assertTrue(da.getFileStreamPath(DataAdapter.getPreviewFileName(imported.getId())).exists());
		assertEquals(1, list.getListView().getCount());
	}

	/** A device's wallpaper: a default picture (480x800, white) stands in while none is set. */
	@Implements(WallpaperManager.class)
	public static class DeviceWallpaper extends ShadowWallpaperManager {
		/**
		 * Returns whatever bitmap has been set for the system wallpaper. Until one is set, a new
		 * white 480x800 bitmap is returned each time.
		 */
		@Implementation
		protected Drawable getDrawable() {
			Bitmap wallpaper = getBitmap(WallpaperManager.FLAG_SYSTEM);
			if (wallpaper == null) {
				wallpaper = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
				wallpaper.eraseColor(Color.WHITE);
			}
			return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wallpaper);
		}

		/**
		 * Peeking gives the same result as getDrawable, so both routes see the same picture.
		 */
		@Implementation
		protected Drawable peekDrawable() {
			return getDrawable();
		}
	}

	/** With a launcher at home, the menu's wallpaper entry puts the top note on the home screen. */
	@Test
	@Config(shadows = DeviceWallpaper.class)
	public void setWallpaper() throws Exception {
		// A resolve entry for the home intent makes the package manager report an installed
		// launcher, which is the condition under which the wallpaper entry starts
		// WallpaperActivity.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.launcher";
		launcher.activityInfo.name = "com.example.launcher.Home";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(DetectHomeScreen.homeIntent(), launcher);
		long id = addNote("on the wallpaper");
		NoteManagerActivity list = startList();
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_setWallPaper));
		ShadowActivity.IntentForResult chooser = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(WallpaperActivity.class.getName(), chooser.intent.getComponent().getClassName());
		// The list is expected to start the wallpaper settings with request code 1778 and to act
		// when that result returns.
		assertEquals(1778, chooser.requestCode);

		WallpaperActivity settings = Robolectric.buildActivity(WallpaperActivity.class, chooser.intent).setup().get();
		((Spinner) settings.findViewById(R.id.wallpaperMode)).setSelection(1);
		idle();
		// Saving the settings records the list's top note as the wallpaper note before the result
		// is handed back.
		settings.onSaveButtonClick(null);
		assertEquals(id, prefs().getLong("wallpaperId", -1));
		// The settings' result is delivered to the list by hand, just as the system would deliver
		// it when the list resumes.
		shadowOf(list).receiveResult(chooser.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		idle();
		WallpaperManager wpm = WallpaperManager.getInstance(list);
		Bitmap wallpaper = shadowOf(wpm).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// The width matches the white default picture, which shows the note was drawn onto the
		// device wallpaper rather than onto a picture of its own size.
		assertEquals(480, wallpaper.getWidth());
		// the note lies in the middle, on the white picture; its pixel there is remembered
		assertNotEquals(Color.WHITE, wallpaper.getPixel(240, 400));
		// The remembered pixel must be the one at (299, 299) in the picture that was actually set.
		assertEquals(wallpaper.getPixel(299, 299), prefs().getInt("ourWallPaperPix", 0));
	}

	/** Settings open from the menu; coming back reloads the list. */
	@Test
	public void settingsAndBack() throws Exception {
		NoteManagerActivity list = startList();
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_settings));
		ShadowActivity.IntentForResult settings = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
		// The list is expected to start the settings with request code 1903.
		assertEquals(1903, settings.requestCode);
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, settings.intent).setup();
		SettingsActivity screen = controller.get();
		idle();
		// The note is written while the settings screen is in front, so only a reload on return
		// can make it appear in the list.
		addNote("written meanwhile");
		screen.finish();
		SettingsTest.pause(controller); // ends its polling thread, which would outlive the test
		shadowOf(list).receiveResult(settings.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
		// A count of 1 shows the list reloaded on return rather than keeping its earlier, empty
		// contents.
		assertEquals(1, list.getListView().getCount());
	}
}
