/*
 * Tests ChooseSheetActivity and TemplateManager against the web server reached through StandInWeb:
 * refreshing the category list, downloading a chosen template and redrawing notes with it,
 * uploading a note picture, and undoing a choice that cannot finish. setUp routes the app's
 * AsyncTasks through StandInWeb's counted pool and reloads TemplateManager's static categories,
 * and tearDown drops the saved template path so later classes load the categories again. Each step
 * that starts background work is followed by StandInWeb.finishTasks before its result is checked.
 * Helpers build the chooser, find a category row, create notes in the database and locate a note's
 * rendered result file.
 */
package com.misatix.android.bothermenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Categories, templates and uploads against the stand-in web server: its category list adds
 * "Stand-in samples" (id 70) with templates 2 (sky) and 3 (rose, with a mask), which are not built in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplatesTest {
	@Before
	public void setUp() {
		// Must run before any activity starts a task; a task started earlier would not be counted,
		// and finishTasks would not wait for it.
		StandInWeb.countTasks();
		// TemplateManager keeps its categories in static fields that outlive a test; reInit
		// reloads them from what preferences and files hold now.
		TemplateManager.reInit();
	}

	/** Later test classes find the categories of this machine again, not those a test saved. */
	@After
	public void tearDown() {
		// commit, unlike apply, writes the removal at once, so the following reInit no longer sees
		// the saved path.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("approvedTemplatePath").commit();
		TemplateManager.reInit();
	}

	/**
	 * A note id and sheet of -1 open the chooser without an existing note to change; uploadOnly
	 * shows just the upload section.
	 */
	private static ChooseSheetActivity chooser(long noteId, int sheet, boolean uploadOnly) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseSheetActivity.class)
				.putExtra("EXTRA_ID", noteId).putExtra("EXTRA_SHEET", sheet).putExtra("EXTRA_SHOW_UPLOAD_ONLY", uploadOnly);
		return Robolectric.buildActivity(ChooseSheetActivity.class, intent).setup().get();
	}

	/**
	 * The list only creates views for visible rows, so the category's position plus one (row 0
	 * being the upload row) is selected, the looper is idled to lay out the list, and the visible
	 * children are searched by their name text; the helper fails if the category is not among
	 * them.
	 */
	private static View row(ChooseSheetActivity chooser, String category) throws Exception {
		ListView list = chooser.getListView();
		for (int i = 0; i < TemplateManager.sheetCategories.size(); i++)
			if (TemplateManager.sheetCategories.get(i).name.equals(category))
				list.setSelection(i + 1); // scrolled to, below the upload row
		// A condition that holds at once makes waitFor simply idle the main looper twice and
		// return.
		StandInWeb.waitFor(() -> true);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.categoryName);
			if (name.getText().toString().equals(category))
				return list.getChildAt(i);
		}
		throw new AssertionError("no category " + category);
	}

	private static DataAdapter.BotherMeNoteInfo note(int sheet, int hue, boolean render) {
		// The note is due seven days after it is created, as 7 × 86,400,000 ms.
		DataAdapter.BotherMeNoteInfo note = new DataAdapter.BotherMeNoteInfo(0, System.currentTimeMillis(), System.currentTimeMillis() + 7 * 86400000L, sheet);
		note.setHueValue(hue);
		DataAdapter data = new DataAdapter();
		data.open(false);
		data.createBotherMeNote(note);
		// Only with render set are the note's result picture and preview drawn; the
		// missing-template test needs the result file to be absent.
		if (render)
			DrawingHelpers.renderAndSaveNoteAndPreview(RuntimeEnvironment.getApplication(), data, note);
		data.close();
		return note;
	}

	private static File resultFile(long id) {
		return new DataAdapter().getFileStreamPath(DataAdapter.getResultFileName(id));
	}

	@Test
	public void categoryListRefreshesFromServerWhenNetworkIsUp() throws Exception {
		// A chooser is open when the connectivity broadcast arrives; finishTasks then waits for
		// the refresh it starts.
		chooser(-1, -1, false);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		StandInWeb.finishTasks();

		// A fresh chooser reads the refreshed categories, and a preview 64 px wide shows that the
		// server's image was loaded.
		View row = row(chooser(-1, -1, false), "Stand-in samples");
		BitmapDrawable preview = (BitmapDrawable) ((ImageView) row.findViewById(R.id.categoryImage)).getDrawable();
		assertEquals(64, preview.getBitmap().getWidth());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void choosingServerTemplateDownloadsItInHdAndDrawsTheNote() throws Exception {
		// Loading the categories first makes the server category appear in the chooser.
		TemplateManager.actualizeCategories(RuntimeEnvironment.getApplication());
		StandInWeb.finishTasks();
		DataAdapter.BotherMeNoteInfo note = note(28, 53, false); // on a sheet of the small "Reminders" category
		// Granting storage beforehand keeps the choice from stopping at the permission request
		// that the later test answers.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		ChooseSheetActivity chooser = chooser(note.getId(), 28, false);
		// Clicking the header opens the category and starts loading its previews; the row is
		// looked up again afterwards because the list may lay out new views.
		row(chooser, "Stand-in samples").findViewById(R.id.categoryHeader).performClick();
		StandInWeb.finishTasks();
		// Template views in a category row carry their template id as a Long tag.
		row(chooser, "Stand-in samples").findViewWithTag(Long.valueOf(2)).performClick();
		StandInWeb.finishTasks();

		// The latest toast is put into the message so a failed download shows why the chooser did
		// not finish.
		assertTrue("toast: " + ShadowToast.getTextOfLatestToast(), chooser.isFinishing());
		Bitmap sheet = TemplateManager.getSheetBitmap(chooser, 2);
		assertEquals(641, sheet.getWidth()); // the 916 px HD original, scaled to maxLines
		DataAdapter data = new DataAdapter();
		data.open(true);
		// The note now uses template 2, the template chosen.
		assertEquals(2, data.fetchBotherMeNote(note.getId()).getSheetType());
		data.close();
		Bitmap result = BitmapFactory.decodeFile(resultFile(note.getId()).getPath());
		// A pixel near the bottom-left corner must be clearly bluer than red, which tells the new
		// sky sheet apart from the earlier paper.
		int corner = result.getPixel(2, result.getHeight() - 3);
		assertTrue(Color.blue(corner) > Color.red(corner) + 60); // sky blue, not the former note paper
	}

	@Test
	public void noteWithMissingTemplateIsRedrawnWhenItArrives() throws Exception {
		// e.g. received from a contact, with the hue of the contact's template
		DataAdapter.BotherMeNoteInfo note = note(3, 340, false);
		// With rendering skipped and template 3 not yet present, the note has no result file.
		assertFalse(resultFile(note.getId()).exists());

		// Loading the categories brings template 3, and the note that waited for it is drawn once
		// it arrives.
		TemplateManager.actualizeCategories(RuntimeEnvironment.getApplication());
		StandInWeb.finishTasks();

		Bitmap result = BitmapFactory.decodeFile(resultFile(note.getId()).getPath());
		int corner = result.getPixel(2, result.getHeight() - 3);
		// The corner shows the rose colour, and the middle pixel is tested for the whitening
		// applied through the template's mask.
		int window = result.getPixel(result.getWidth() / 2, result.getHeight() / 2);
		assertTrue(Color.red(corner) > Color.blue(corner) + 40); // the rose sheet
		assertTrue(Color.blue(window) > 200 && Color.green(window) > 200); // whitened through its mask
	}

	@Test
	public void uploadSectionUploadsTheNotePicture() throws Exception {
		// The note is rendered so a result file exists to upload.
		DataAdapter.BotherMeNoteInfo note = note(0, 58, true);
		ChooseSheetActivity chooser = chooser(-1, 0, true);
		// The first list child is the upload section, where each note is tagged with its id.
		chooser.getListView().getChildAt(0).findViewWithTag(Long.valueOf(note.getId())).performClick();
		// The positive button of the confirmation dialog starts the upload.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInWeb.finishTasks();

		assertEquals(chooser.getString(android.R.string.ok), ShadowToast.getTextOfLatestToast());
		byte[] picture = Files.readAllBytes(resultFile(note.getId()).toPath());
		boolean kept = false;
		// Any file in the store's uploads folder counts if its name ends in "-sheet0.png" and its
		// bytes equal the note's picture.
		for (File upload : new File(StandInWeb.store(), "uploads").listFiles())
			kept |= upload.getName().endsWith("-sheet0.png") && Arrays.equals(picture, Files.readAllBytes(upload.toPath()));
		assertTrue(kept);
	}

	@Test
	public void failedUploadShowsErrorAndCancelledUploadAllowsNextClick() throws Exception {
		DataAdapter.BotherMeNoteInfo note = note(0, 58, true);
		// Deleting the rendered picture leaves the upload with nothing to send, so it fails.
		assertTrue(resultFile(note.getId()).delete());
		ChooseSheetActivity chooser = chooser(-1, 0, true);
		View noteRow = chooser.getListView().getChildAt(0).findViewWithTag(Long.valueOf(note.getId()));
		noteRow.performClick();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling the dialog instead of pressing a button must still allow the next click to
		// open a new dialog.
		first.cancel();
		StandInWeb.waitFor(() -> true);
		noteRow.performClick();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		// A different dialog that is showing proves the cancelled one did not block the second
		// click.
		assertTrue(second != first && second.isShowing());
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInWeb.finishTasks();
		// The failed upload reports the error string as a toast.
		assertEquals(chooser.getString(R.string.error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resumeAfterTheCategoryListShrankKeepsTheScreen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseSheetActivity.class).putExtra("EXTRA_ID", -1L).putExtra("EXTRA_SHEET", -1);
		// The screen is paused before the update so it resumes on a list that changed in between.
		ActivityController<ChooseSheetActivity> screen = Robolectric.buildActivity(ChooseSheetActivity.class, intent).setup().pause();
		// The category list shrinks to the single server category.
		TemplateManager.updateCategories("70,Stand-in samples,,2,3"); // a server update while the screen is away
		assertFalse(screen.resume().get().isFinishing());
	}

	/** Writes files (name, text, ...) into the template folder, as an earlier server update left them, and reads them in. */
	private static void savedTemplateFiles(String... nameAndText) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, giving a folder inside the app's own storage.
		File dir = RuntimeEnvironment.getApplication().getDir("templates", 0);
		// Pointing approvedTemplatePath at the folder makes the following reInit read its files.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("approvedTemplatePath", dir.getPath()).commit();
		// Arguments are read in name-and-text pairs, so an odd count would run past the end of the
		// array.
		for (int i = 0; i < nameAndText.length; i += 2)
			Files.write(new File(dir, nameAndText[i]).toPath(), nameAndText[i + 1].getBytes("UTF-8"));
		TemplateManager.reInit();
	}

	/** Answers the storage permission request the way the system delivers the user's answer. */
	private static void answerStorage(ChooseSheetActivity chooser, int result) {
		// The answer is shaped as the system delivers a permission result, through the internal
		// dispatch with the request-permissions key and code 2313, which must match the code the
		// chooser asked with.
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
		shadowOf(chooser).internalCallDispatchActivityResult("@android:requestPermissions:", 2313, Activity.RESULT_OK, answer);
	}

	@Test
	public void choiceWaitingForStorageIsUndoneWhenPermissionIsDeniedOrPreviewsFail() throws Exception {
		// template 990 is listed, but the server has no preview of it
		savedTemplateFiles("cat.txt", "25,Reminders,,28,30\n70,Stand-in samples,,2,3,990",
				"pics.txt", "2,standin_sky.png,210,20,20,418,367,*Stand-in sky\n990,missing.png,210,20,20,418,367,Missing");
		// The saved files list template 990 in the server category, and the server holds no
		// preview of it.
		ChooseSheetActivity chooser = chooser(note(28, 53, false).getId(), 28, false);
		answerStorage(chooser, PackageManager.PERMISSION_DENIED); // asked at the start
		// The category is opened only after the storage request made at start-up has been
		// answered.
		row(chooser, "Stand-in samples").findViewById(R.id.categoryHeader).performClick();
		StandInWeb.finishTasks();
		row(chooser, "Stand-in samples").findViewWithTag(Long.valueOf(2)).performClick();
		// Denying storage after choosing template 2 undoes the choice, so the result code stays
		// 28, the note's former sheet.
		answerStorage(chooser, PackageManager.PERMISSION_DENIED);
		assertEquals(28, shadowOf(chooser).getResultCode());

		row(chooser, "Stand-in samples").findViewWithTag(Long.valueOf(2)).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// This time storage is granted, but the missing preview of template 990 makes loading
		// fail, so the choice is undone and the screen stays open.
		answerStorage(chooser, PackageManager.PERMISSION_GRANTED);
		StandInWeb.finishTasks();
		assertEquals(28, shadowOf(chooser).getResultCode());
		assertFalse(chooser.isFinishing());
	}

	@Test
	public void savedCategoriesAndFlowerPageWithAccentsAreReadBack() throws Exception {
		// The accented text checks that the category and flower files are read back as UTF-8.
		savedTemplateFiles("cat.txt", "71,Fête des mères,,2,3", "flowerb.html", "<b>Fleurs à offrir</b>");
		assertEquals("Fête des mères", TemplateManager.sheetCategories.get(0).name);
		// The fields after the empty one in a category line are its template ids.
		assertEquals(Arrays.asList(2, 3), TemplateManager.sheetCategories.get(0).sheets);
		assertEquals("<b>Fleurs à offrir</b>", TemplateManager.html1800flowers);
	}

	@Test
	public void builtInCategoriesKeepTheirIconsAndTemplatePathKeyIsDropped() {
		// An old "templatePath" key is written so that reInit can be shown to remove it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("templatePath", "/old").commit();
		TemplateManager.reInit();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("templatePath"));
		// Three built-in categories are matched by id to their drawables, and each one must be
		// found exactly once.
		int found = 0;
		for (TemplateManager.Category c : TemplateManager.sheetCategories) {
			if (c.id == 36) { found++; assertEquals(R.drawable.humor, c.resourceId); }
			if (c.id == 40) { found++; assertEquals(R.drawable.love_notes_promo, c.resourceId); }
			if (c.id == 59) { found++; assertEquals(R.drawable.foods, c.resourceId); }
		}
		assertEquals(3, found);
	}
}
