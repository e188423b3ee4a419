package com.misatix.android.bothermenotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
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
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The note list's jobs, tried as a user tries them from NoteManagerActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteListTest {

	/** The list's static state back as in a new process; background tasks run at once. */
	static void resetList() {
		NoteManagerActivity.isPaused = true;
		NoteManagerActivity.askForBugMeId = 0;
		ReflectionHelpers.setStaticField(NoteManagerActivity.class, "alwaysOnTopIds", null);
		ReflectionHelpers.setStaticField(NoteManagerActivity.class, "openSubrowId", -1L);
		ReflectionHelpers.setStaticField(NoteManagerActivity.class, "idOfNoteToAddImageTo", -1L);
		ReflectionHelpers.setStaticField(NoteManagerActivity.class, "exportIsPossible", false);
		ReflectionHelpers.setStaticField(NoteManagerActivity.class, "thereAreImportables", false);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** A note made as the app makes them, with its text. */
	static long addNote(String text) {
		long now = System.currentTimeMillis();
		DataAdapter.BotherMeNoteInfo info = new DataAdapter.BotherMeNoteInfo(0, now, now + 7 * 86400000L, 0);
		info.setText(text);
		DataAdapter da = new DataAdapter();
		da.open(false);
		long id = da.createBotherMeNote(info);
		da.close();
		return id;
	}

	/**
	 * A 300x200 photo on shared storage that the media store (a provider for "media") lists, as
	 * the gallery and the camera leave it.
	 */
	static String imageFile() throws Exception {
		File file = new File(DataAdapter.getBestSdcard(), "photo.png");
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MediaProvider.path = file.getPath();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		return file.getPath();
	}

	public static class MediaProvider extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, "8");
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static NoteManagerActivity startList() {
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
		lv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 320, 2000);
		idle();
		for (int i = 0; i < lv.getChildCount(); i++)
			if (((DataAdapter.BotherMeNoteInfo) lv.getChildAt(i).getTag()).getId() == id)
				return lv.getChildAt(i);
		return null;
	}

	/** Chooses the entry with the text in the menu dialog shown last. */
	static void choose(int stringId) {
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

	@Test
	public void showsExampleNoteWhenEmpty() throws Exception {
		NoteManagerActivity a = startList();
		assertEquals(View.VISIBLE, a.findViewById(R.id.examplenote).getVisibility());
	}
}
