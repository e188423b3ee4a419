/*
 * Tests the home-screen widgets under Robolectric: AppWidget revolves through notes, AppWidget2
 * keeps one note, and UpdateService fills them on a thread of its own, so helpers poll for up to
 * 30 seconds. The note a widget shows is read from the EXTRA_ID of the ACTION_CLICK broadcast
 * bound to it, while the note a widget keeps is stored in default preferences under "widget" plus
 * the widget id. Further tests check that widget and wallpaper choices follow a note moved to top,
 * moved to the SD card or deleted, and how WallpaperActivity saves its mode, alpha and tile count.
 * setUp resets static fields of NoteManagerActivity and UpdateService before each test.
 */
package com.misatix.android.bothermenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * Native graphics mode gives decoded bitmaps and drawables real pixel sizes, which assertImage
 * compares.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

	private Application app;
	/**
	 * Creates widgets of a given provider class and returns the views last set on each.
	 */
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() throws Exception {
		app = (Application) App.getContext();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Set before each test so no earlier test's value for this static flag carries over.
		NoteManagerActivity.isPaused = true;
		// Revolving starts from the first position in every test.
		UpdateService.currentRevolvePos = 0;
		// the widget images are handed out through the app's FileProvider
		Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
				.getProviderInfo(new ComponentName(app, FileProvider.class), PackageManager.GET_META_DATA));
	}

	/** A note rendered as the editors leave it. */
	static long newNote(String text) {
		long id = AlarmsTest.newNote(text, 0, 0, 0);
		DataAdapter da = new DataAdapter();
		// Writes the note's result image and preview, which assertImage later decodes by
		// DataAdapter.getResultFileName.
		DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), da, AlarmsTest.note(id));
		// the sheet a new text note gets
		try {
			AlarmsTest.writePng(da.openSheetFileOutput(id));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return id;
	}

	/** Starts UpdateService's widget update; it works on a thread of its own. */
	private void updateWidgets(Intent intent) {
		// startCommand with flags 0 and start id 1 returns once the work is started, so callers
		// must poll for its effects.
		Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
	}

	/** Waits until the widget shows the note (or 30 s have passed) and checks it. */
	private void assertShows(long noteId, int widgetId) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Loops while UpdateService has bound no click intent yet or the intent carries another
		// note; on timeout the assertion below fails with the id actually shown.
		while (System.currentTimeMillis() < end && (click(widgetId, "ACTION_CLICK") == null || shownNote(widgetId) != noteId))
			Thread.sleep(50);
		// Runs work posted to the main thread before the final check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(noteId, shownNote(widgetId));
	}

	/** The click PendingIntent UpdateService bound to a widget. */
	private PendingIntent click(int widgetId, String action) {
		// FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent, so null
		// means nothing is bound yet; the widget id is the request code, so each widget and action
		// has its own intent.
		return PendingIntent.getBroadcast(app, widgetId, new Intent(action, null, app, AppWidget.class),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
	}

	/** The id of the note a widget shows. */
	private long shownNote(int widgetId) {
		// -2 is returned when the extra is missing, so it cannot be confused with -1, the id of
		// the composite image.
		return shadowOf(click(widgetId, "ACTION_CLICK")).getSavedIntent().getLongExtra("EXTRA_ID", -2);
	}

	/** Waits until the widget shows the image of the data file (once the update threads have set its views). */
	private void assertImage(int widgetId, String fileName) throws Exception {
		// The expected size comes from decoding the data file the widget should show.
		Bitmap result = BitmapFactory.decodeFile(new DataAdapter().getFileStreamPath(fileName).getPath());
		Drawable image = null;
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			ImageView view = widgets.getViewFor(widgetId).findViewById(R.id.noteImageView);
			view.measure(0, 0);
			image = view.getDrawable();
			// Only width and height are compared, not pixels.
			if (image != null && image.getIntrinsicWidth() == result.getWidth() && image.getIntrinsicHeight() == result.getHeight())
				break;
		}
		assertEquals(result.getWidth(), image.getIntrinsicWidth());
		assertEquals(result.getHeight(), image.getIntrinsicHeight());
	}

	@Test
	public void addedWidgetsShowTheNewestNoteAndATapOpensIt() throws Exception {
		newNote("older");
		long newest = newNote("newest");
		// Creating the widget starts UpdateService with ACTION_UPDATE listing the new widget id.
		int revolving = widgets.createWidget(AppWidget.class, R.layout.widget);
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals("ACTION_UPDATE", update.getAction());
		assertEquals(revolving, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
		int single = widgets.createWidget(AppWidget2.class, R.layout.widget);
		// This update carries only the revolving widget's id; the single-note widget's own update
		// is taken from the started services next.
		updateWidgets(update);
		assertShows(newest, revolving);
		updateWidgets(shadowOf(app).getNextStartedService());
		assertShows(newest, single);
		// The single-note widget shows the newest note's rendered result image.
		assertImage(single, DataAdapter.getResultFileName(newest));

		// a tap opens the note's editor through the note list
		click(single, "ACTION_CLICK").send();
		// Idling delivers the broadcast to AppWidget, which starts the note list with
		// ACTION_EDITNOTE.
		shadowOf(Looper.getMainLooper()).idle();
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals("ACTION_EDITNOTE", edit.getAction());
		NoteManagerActivity nm = Robolectric.buildActivity(NoteManagerActivity.class, edit).setup().get();
		Intent editor;
		// Skips other activities the note list started until the TextNoteActivity one.
		do
			editor = shadowOf(nm).getNextStartedActivityForResult().intent;
		while (editor.getComponent() == null || !TextNoteActivity.class.getName().equals(editor.getComponent().getClassName()));
		assertEquals(newest, editor.getLongExtra("EXTRA_ID", -1));
	}

	@Test
	public void dogEarMovesARevolvingWidgetOnAndASingleNoteWidgetStays() throws Exception {
		// The single widget is created while only this note exists, and the revolving one after
		// the second note, so they start on different notes.
		long first = newNote("first");
		int single = widgets.createWidget(AppWidget2.class, R.layout.widget);
		long second = newNote("second");
		int revolving = widgets.createWidget(AppWidget.class, R.layout.widget);
		updateWidgets(new Intent("ACTION_UPDATE"));
		assertShows(second, revolving);
		assertShows(first, single);
		// A single-note widget has no dog-ear intent bound.
		assertNull(click(single, "ACTION_DOGEAR"));

		while (shadowOf(app).getNextStartedService() != null);
		// Started services were drained just above, so the search below finds the dog-ear start
		// and not older ones.
		click(revolving, "ACTION_DOGEAR").send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent dogEar;
		do
			dogEar = shadowOf(app).getNextStartedService();
		while (!"ACTION_DOGEAR".equals(dogEar.getAction()));
		// Runs UpdateService with the dog-ear intent that AppWidget started.
		Robolectric.buildService(UpdateService.class, dogEar).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// With two notes, moving on from the second lands on the first; the single widget still
		// shows the first.
		assertEquals(first, shownNote(revolving));
		assertEquals(first, shownNote(single));
	}

	@Test
	public void untickingTheRevolvingSettingShowsTheCompositeImage() throws Exception {
		newNote("first");
		newNote("second");
		int w = widgets.createWidget(AppWidget.class, R.layout.widget);
		org.robolectric.android.controller.ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		// The revolving setting is clicked off and the screen paused before the update, so the
		// service sees the new setting.
		SettingsTest.click(controller.get(), "revolvingWidget");
		SettingsTest.pause(controller);
		updateWidgets(new Intent("ACTION_UPDATE"));
		// -1 is the note id bound when the widget shows the composite image of all notes instead
		// of one note.
		assertShows(-1, w);
		assertImage(w, "BotherMeNote.png");
	}

	@Test
	public void widgetsFollowANoteMovedToTop() throws Exception {
		long note = newNote("shown");
		int a = widgets.createWidget(AppWidget2.class, R.layout.widget);
		int b = widgets.createWidget(AppWidget2.class, R.layout.widget);
		newNote("newer");
		NoteManagerActivity nm = Robolectric.buildActivity(NoteManagerActivity.class).setup().get();
		nm.MoveNoteToTop(note);
		// Moving to top gives the note the newest id, so the id read here differs from note.
		long moved = new DataAdapter().getLastBotherMeNote().getId();
		// every widget showing the note, not only the first
		assertEquals(moved, PreferenceManager.getDefaultSharedPreferences(app).getLong("widget" + a, 0));
		assertEquals(moved, PreferenceManager.getDefaultSharedPreferences(app).getLong("widget" + b, 0));
		updateWidgets(new Intent("ACTION_UPDATE"));
		assertShows(moved, a);
		// The rendered image exists under the new id as well.
		assertTrue(new DataAdapter().getFileStreamPath(DataAdapter.getResultFileName(moved)).exists());
	}

	@Test
	public void widgetsFollowNotesMovedToTheSdCard() throws Exception {
		// A directory in the cache registered as a mounted, removable volume is where the app can
		// store data when the setting is on.
		File sd = new File(app.getCacheDir(), "sdcard");
		sd.mkdirs();
		StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", sd, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
				.setIsRemovable(true).build());
		newNote("first");
		long note = newNote("shown");
		int a = widgets.createWidget(AppWidget2.class, R.layout.widget);
		int b = widgets.createWidget(AppWidget2.class, R.layout.widget);

		org.robolectric.android.controller.ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		Preference onSd = settings.findPreference("storeDataOnSD");
		// true means the change is accepted and the notes start moving.
		assertTrue(settings.onPreferenceChange(onSd, true));
		// MoveNotesTask
		long end = System.currentTimeMillis() + 30000;
		// The preference stays disabled while notes move; idling the main looper lets the task's
		// completion run, and the deadline fails the test after 30 seconds.
		while (!onSd.isEnabled()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		DataAdapter onCard = new DataAdapter();
		// After the move a new DataAdapter reads its data from the card.
		assertTrue(onCard.getDataPath().startsWith(sd.getPath()));
		long moved = onCard.getLastBotherMeNote().getId();
		// The moved note keeps its text under a new id.
		assertEquals("shown", onCard.getLastBotherMeNote().getText());
		// every widget of the note gets the new id, and none is left negative
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(moved, prefs.getLong("widget" + a, 0));
		assertEquals(moved, prefs.getLong("widget" + b, 0));
		assertTrue(onCard.getFileStreamPath(DataAdapter.getResultFileName(moved)).exists());
		updateWidgets(new Intent("ACTION_UPDATE"));
		assertShows(moved, b);
		SettingsTest.pause(controller); // ends its polling thread, which would outlive the test
	}

	@Test
	public void deletedWidgetForgetsItsNote() {
		newNote("n");
		int w = widgets.createWidget(AppWidget2.class, R.layout.widget);
		// Creating the widget stored its note key.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("widget" + w));
		new AppWidget2().onDeleted(app, new int[] { w });
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("widget" + w));
	}

	/** The wallpaper screen from the menu: mode, alpha and tiles chosen, saved; its result goes back. */
	private WallpaperActivity chooseWallpaper(NoteManagerActivity nm, int mode, int alpha, int tiles, boolean apply) {
		shadowOf(nm).clickMenuItem(R.id.menu_setWallPaper);
		Intent w;
		do
			w = shadowOf(nm).getNextStartedActivityForResult().intent;
		while (w.getComponent() == null || !WallpaperActivity.class.getName().equals(w.getComponent().getClassName()));
		WallpaperActivity wa = Robolectric.buildActivity(WallpaperActivity.class, w).setup().get();
		if (mode >= 0) {
			((Spinner) wa.findViewById(R.id.wallpaperMode)).setSelection(mode);
			// Idling lets the mode spinner's selection listener run before the bars are set.
			shadowOf(Looper.getMainLooper()).idle();
			((SeekBar) wa.findViewById(R.id.alphaSeekbar)).setProgress(alpha);
			((SeekBar) wa.findViewById(R.id.tilesSeekbar)).setProgress(tiles - 1);
			wa.onSaveButtonClick(null);
			if (apply)
				shadowOf(nm).receiveResult(w, Activity.RESULT_OK, shadowOf(wa).getResultIntent());
		}
		return wa;
	}

	/** "Top notes" chosen after "this note" and "none" keeps the one tile its bar shows, not none. */
	@Test
	public void topNotesChosenAfterNoneKeepsItsTiles() {
		newNote("tile");
		NoteManagerActivity nm = Robolectric.buildActivity(NoteManagerActivity.class).setup().get();
		WallpaperActivity wa = chooseWallpaper(nm, -1, 0, 0, false);
		// Mode 1 is "this note", 0 "none", 2 "top notes", in that order.
		for (int mode : new int[] { 1, 0, 2 }) {
			((Spinner) wa.findViewById(R.id.wallpaperMode)).setSelection(mode);
			shadowOf(Looper.getMainLooper()).idle();
		}
		wa.onSaveButtonClick(null);
		// Both the returned intent and the saved preference hold one tile.
		assertEquals(1, shadowOf(wa).getResultIntent().getIntExtra("EXTRA_TILES", -1));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("wallpaperTiles", -1));
	}

	@Test
	public void wallpaperSettingsForOneNoteOrTheNewestTilesFollowTheNote() throws Exception {
		// Robolectric 4.18.1's WallpaperManager shadow cannot load on SDK 35, so the bitmap itself
		// is not checked here: the choices and how they follow the note are.
		newNote("tile");
		long note = newNote("wall");
		NoteManagerActivity nm = Robolectric.buildActivity(NoteManagerActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		chooseWallpaper(nm, 2, 255, 4, true);
		// "Top notes" stores -1 instead of a note id, together with the tile count.
		assertEquals(-1, prefs.getLong("wallpaperId", 0));
		assertEquals(4, prefs.getInt("wallpaperTiles", 0));
		chooseWallpaper(nm, 1, 100, 1, true);
		// "This note" stores the note's id, alpha 100 and one tile.
		assertEquals(note, prefs.getLong("wallpaperId", 0));
		assertEquals(100, prefs.getInt("wallpaperAlpha", 0));
		assertEquals(1, prefs.getInt("wallpaperTiles", 0));

		// "none" is shown as "none" when the screen is opened again (not applied: clearing
		// the wallpaper needs the WallpaperManager shadow)
		chooseWallpaper(nm, 0, 0, 1, false);
		// "None" stores zero tiles.
		assertEquals(0, prefs.getInt("wallpaperTiles", -1));
		// Opening again without choosing shows mode 0.
		assertEquals(0, ((Spinner) chooseWallpaper(nm, -1, 0, 0, false).findViewById(R.id.wallpaperMode)).getSelectedItemPosition());

		// the wallpaper note moved to top keeps the wallpaper; deleted, the wallpaper is reset
		chooseWallpaper(nm, 1, 100, 1, true);
		long other = newNote("newer");
		nm.MoveNoteToTop(note);
		long moved = new DataAdapter().getLastBotherMeNote().getId();
		assertEquals(moved, prefs.getLong("wallpaperId", 0));
		// Deleting goes through the row's delete icon and the confirmation dialog; idling runs the
		// deletion.
		nm.onDeleteClick(AlarmsTest.rowButton(nm, R.id.iconDelete, moved));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting the wallpaper note resets the id to -1 and the tiles to 0.
		assertEquals(-1, prefs.getLong("wallpaperId", 0));
		assertEquals(0, prefs.getInt("wallpaperTiles", -1));
		assertNull(AlarmsTest.note(moved));
		// The other note is untouched.
		assertNotNull(AlarmsTest.note(other));
	}
}
