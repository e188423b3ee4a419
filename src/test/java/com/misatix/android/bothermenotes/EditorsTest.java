/*
 * Walks each note editor the way the list starts it. NoteManagerActivity launches an editor for a
 * result; the test builds that editor from the recorded intent, acts on its views, then feeds the
 * editor's result back to the list. Checks read the stored note, its drawing, result and preview
 * files, and the services the app starts. NoteListTest supplies the shared steps: resetting and
 * starting the list, adding notes, choosing menu entries and idling. The last tests call the
 * colour, framing, ageing and emoji helpers directly with worked values.
 */
package com.misatix.android.bothermenotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;

import com.misatix.android.bothermenotes.DataAdapter.BotherMeNoteInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The note editors, each opened from the note list as a user opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorsTest {

	@Before
	public void setUp() {
		// Every test starts from a reset list, so "first note" and last-note lookups see only this
		// test's notes.
		NoteListTest.resetList();
	}

	@Test
	public void newTextNote() throws Exception {
		NoteManagerActivity list = NoteListTest.startList();
		// Creating a text note stores it before the editor opens, which is why the note can be
		// fetched here.
		NoteListTest.click(list, R.string.createTextNote);

		// the note exists already, with a sheet file and a week to live
		DataAdapter da = new DataAdapter();
		da.open(true);
		BotherMeNoteInfo note = da.getLastBotherMeNote();
		da.close();
		// The lifetime is seven days, give or take an hour.
		assertEquals(7 * 86400000L, note.getExpirationTime() - note.getCreationTime(), 3600000L);
		assertTrue(da.getFileStreamPath(DataAdapter.getSheetFileName(note.getId())).exists());
		ShadowActivity.IntentForResult editorIntent = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(TextNoteActivity.class.getName(), editorIntent.intent.getComponent().getClassName());
		assertEquals(note.getId(), editorIntent.intent.getLongExtra("EXTRA_ID", -1));

		// the first note asks for a sheet first
		TextNoteActivity editor = Robolectric.buildActivity(TextNoteActivity.class, editorIntent.intent).setup().get();
		// For the first note the editor asks for a sheet at once; cancelling keeps the note's
		// current sheet.
		ShadowActivity.IntentForResult sheetIntent = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(ChooseSheetActivity.class.getName(), sheetIntent.intent.getComponent().getClassName());
		assertEquals(note.getId(), sheetIntent.intent.getLongExtra("EXTRA_ID", -1));
		shadowOf(editor).receiveResult(sheetIntent.intent, Activity.RESULT_CANCELED, null);

		((EditText) editor.findViewById(R.id.textNoteText)).setText("Buy milk :)");
		// One click on colour and one on alignment each step from index 0 to 1, as checked below.
		editor.findViewById(R.id.textNoteColor).performClick();
		editor.findViewById(R.id.textNoteAlign).performClick();
		((CheckBox) editor.findViewById(R.id.alwaysOnTop)).setChecked(true);
		editor.findViewById(R.id.saveButton).performClick();
		// Lets the saving work posted to the looper finish before the results are read.
		NoteListTest.idle();

		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Intent result = shadowOf(editor).getResultIntent();
		assertEquals(note.getId(), result.getLongExtra("EXTRA_ID", -1));
		note = TextNoteActivity.fetchNote(note.getId());
		assertEquals("Buy milk :)", note.getText());
		assertEquals(TextNoteActivity.mPaintColors[1], note.getPaintColor());
		assertEquals(1, note.getFontAlign());
		Bitmap rendered = BitmapFactory.decodeStream(da.openResultFileInput(note.getId()));
		assertNotNull(rendered);
		assertTrue(da.getFileStreamPath(DataAdapter.getPreviewFileName(note.getId())).exists());
		// Saving starts an ACTION_UPDATE service and counts the save click in the shared
		// preferences.
		assertEquals("ACTION_UPDATE", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		assertEquals(1, XMPPTransfer.getSharedPreferencesLong("NumSaveButtonClick"));

		// back in the list: saved, and pinned on top as asked
		shadowOf(list).receiveResult(editorIntent.intent, Activity.RESULT_OK, result);
		assertEquals(list.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		// Because alwaysOnTop was checked, the note's id is in the NoteIdList once the list gets
		// the answer.
		assertTrue(new NoteIdList(list).containsId(note.getId()));
	}

	@Test
	public void newDrawing() throws Exception {
		// An older note exists, so the new one is not the first and the editor does not ask for a
		// sheet.
		NoteListTest.addNote("older");
		NoteManagerActivity list = NoteListTest.startList();
		NoteListTest.click(list, R.string.createDrawing);
		Intent editorIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(DrawNoteActivity.class.getName(), editorIntent.getComponent().getClassName());
		assertFalse(editorIntent.getBooleanExtra("EXTRA_ASK_SHEET", false));
		long id = editorIntent.getLongExtra("EXTRA_ID", -1);

		// a broader black line across the middle of the sheet
		DrawNoteActivity editor = Robolectric.buildActivity(DrawNoteActivity.class, editorIntent).setup().get();
		((View) editor.findViewById(R.id.drawNoteWidth).getParent()).performClick();
		// The width control's parent was clicked above, picking the stroke width 8 checked below;
		// the canvas is the frame's first child, and touches use its pixel coordinates.
		View canvas = ((ViewGroup) editor.findViewById(R.id.drawNoteFrame)).getChildAt(0);
		float y = canvas.getHeight() / 2f;
		// Down at a quarter, a move to half and up at three quarters of the width, all at
		// mid-height.
		touch(canvas, MotionEvent.ACTION_DOWN, canvas.getWidth() / 4f, y);
		touch(canvas, MotionEvent.ACTION_MOVE, canvas.getWidth() / 2f, y);
		touch(canvas, MotionEvent.ACTION_UP, canvas.getWidth() * 3 / 4f, y);
		editor.findViewById(R.id.saveButton).performClick();
		NoteListTest.idle();

		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		DataAdapter da = new DataAdapter();
		assertTrue(TextNoteActivity.fetchNote(id).hasDrawing());
		ArrayList<DrawingHelpers.DrawingPath> paths = da.getPathsFromDrawingFile(id);
		assertEquals(1, paths.size());
		assertEquals(8f, paths.get(0).paintStrokeWidth, 0f);
		assertEquals(0xff000000, paths.get(0).paintColor);
		DrawingHelpers.Line first = paths.get(0).lines.get(0), last = paths.get(0).lines.get(paths.get(0).lines.size() - 1);
		// master units: from a quarter to three quarters of 458, at half of 407
		assertEquals(229f / 2, first.x0, 2f);
		assertEquals(229f * 3 / 2, last.x1, 2f);
		assertEquals(203.5f, first.y0, 2f);
		Bitmap rendered = BitmapFactory.decodeStream(da.openResultFileInput(id));
		// The centre pixel lies on the line, so it must be dark in red and mostly opaque.
		int pixel = rendered.getPixel(rendered.getWidth() / 2, rendered.getHeight() / 2);
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) < 64 && Color.alpha(pixel) > 200);
	}

	/** Gallery: the picked image is cropped into a new note, then placed on its sheet. */
	@Test
	public void photoNoteFromGallery() throws Exception {
		String path = NoteListTest.imageFile();
		// Storage permission is granted before the list opens the gallery.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		NoteManagerActivity list = NoteListTest.startList();
		NoteListTest.click(list, R.string.chooseImage);
		ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The gallery answers with a content URI, and the crop screen is expected to receive the
		// path of the file NoteListTest.imageFile prepared.
		shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent cropIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(path, cropIntent.getStringExtra("EXTRA_IMAGE_PATH"));

		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
		// The test calls surfaceCreated itself with null before pressing save.
		crop.surfaceCreated(null);
		crop.onSaveButtonClick(null);
		NoteListTest.idle();
		// Saving the crop creates the note with its photo and opens the placing screen for it.
		Intent placeIntent = shadowOf(crop).getNextStartedActivityForResult().intent;
		assertEquals(PhotoNoteActivity.class.getName(), placeIntent.getComponent().getClassName());
		long id = placeIntent.getLongExtra("EXTRA_ID", -1);
		assertTrue(TextNoteActivity.fetchNote(id).hasPhoto());

		// dragged a quarter of the view to the right
		PhotoNoteActivity place = Robolectric.buildActivity(PhotoNoteActivity.class, placeIntent).setup().get();
		View view = ((ViewGroup) place.findViewById(R.id.photoNoteFrame)).getChildAt(0);
		// Drags from the centre to the right by a quarter of the view width, in two moves.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x + view.getWidth() / 8f, y);
		touch(view, MotionEvent.ACTION_MOVE, x + view.getWidth() / 4f, y);
		touch(view, MotionEvent.ACTION_UP, x + view.getWidth() / 4f, y);
		place.findViewById(R.id.saveButton).performClick();
		NoteListTest.idle();
		assertEquals(Activity.RESULT_OK, shadowOf(place).getResultCode());
		BotherMeNoteInfo note = TextNoteActivity.fetchNote(id);
		assertTrue(note.hasScaledPhoto());
		// Worked: the centre moves from 229 by 458 / 4 = 114.5 to 343.5 master units, y stays at
		// 203.5, within 3 units.
		assertEquals(229f + 458f / 4, note.getPhotoCenterX(), 3f);
		assertEquals(203.5f, note.getPhotoCenterY(), 3f);
		assertTrue(new DataAdapter().getFileStreamPath(DataAdapter.getResultFileName(id)).exists());

		// the answer goes back through the crop screen to the list
		shadowOf(crop).receiveResult(placeIntent, Activity.RESULT_OK, shadowOf(place).getResultIntent());
		assertTrue(crop.isFinishing());
		shadowOf(list).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		assertEquals(list.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
	}

	/** Camera, for a note of the list (its edit menu): the shot goes to the crop screen for that note. */
	@Test
	public void photoFromCameraForANote() throws Exception {
		String path = NoteListTest.imageFile();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		long id = NoteListTest.addNote("with photo");
		NoteManagerActivity list = NoteListTest.startList();
		NoteListTest.row(list, id).findViewById(R.id.iconEdit).performClick();
		NoteListTest.choose(R.string.createPhoto);
		ShadowActivity.IntentForResult shoot = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.intent.getAction());
		// The list asks the camera under request code 1902 and supplies an output URI, so the
		// camera's answer needs no data intent.
		assertEquals(1902, shoot.requestCode);
		assertNotNull(shoot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(list).receiveResult(shoot.intent, Activity.RESULT_OK, null);
		Intent cropIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
		assertEquals(path, cropIntent.getStringExtra("EXTRA_IMAGE_PATH"));
		// The crop screen is bound to the existing note's id rather than a new note.
		assertEquals(id, cropIntent.getLongExtra("EXTRA_ID", -1));
	}

	/** A crop that cannot be saved says so and opens no placing screen. */
	@Test
	public void failedCropReturnsAnError() throws Exception {
		String path = NoteListTest.imageFile();
		long id = NoteListTest.addNote("photo cannot be written");
		// A directory is made where the photo file belongs, so the crop cannot write the photo
		// there.
		new DataAdapter().getPhotoFile(id).mkdirs();
		Intent cropIntent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
				.putExtra("EXTRA_IMAGE_PATH", path).putExtra("EXTRA_ID", id);
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
		crop.surfaceCreated(null);
		crop.onSaveButtonClick(null);
		NoteListTest.idle();
		// No placing screen is started; the crop screen finishes with RESULT_FIRST_USER.
		assertNull(shadowOf(crop).getNextStartedActivity());
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(crop).getResultCode());
	}

	/** Long-press, change colour: a solid blue sheet, rendered again when the list gets the answer. */
	@Test
	public void changeColour() throws Exception {
		long id = NoteListTest.addNote("blue");
		NoteManagerActivity list = NoteListTest.startList();
		// The long-click listener is called directly with the note's row, position 0 and the note
		// id.
		list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), NoteListTest.row(list, id), 0, id);
		NoteListTest.choose(R.string.changeColor);
		ShadowActivity.IntentForResult chooser = shadowOf(list).getNextStartedActivityForResult();
		// The colour chooser is started under request code 1765 and carries the note id.
		assertEquals(1765, chooser.requestCode);
		assertEquals(id, chooser.intent.getLongExtra("EXTRA_ID", -1));

		ChooseSheetColorActivity colour = Robolectric.buildActivity(ChooseSheetColorActivity.class, chooser.intent).setup().get();
		((SeekBar) colour.findViewById(R.id.hueSeekbar)).setProgress(240);
		((SeekBar) colour.findViewById(R.id.saturationSeekbar)).setProgress(255);
		((CheckBox) colour.findViewById(R.id.solidColor)).setChecked(true);
		// Hue 240 with full saturation and a solid colour are stored when saving.
		colour.findViewById(R.id.saveButton).performClick();
		NoteListTest.idle();
		assertTrue(colour.isFinishing());
		BotherMeNoteInfo note = TextNoteActivity.fetchNote(id);
		assertEquals(240, note.getHueValue());
		assertTrue(note.hasSolidColor());
		assertEquals(255, note.getTargetSaturation());

		// When the list gets the answer it renders the note again, so the centre pixel is strongly
		// blue.
		shadowOf(list).receiveResult(chooser.intent, shadowOf(colour).getResultCode(), shadowOf(colour).getResultIntent());
		Bitmap rendered = BitmapFactory.decodeStream(new DataAdapter().openResultFileInput(id));
		int pixel = rendered.getPixel(rendered.getWidth() / 2, rendered.getHeight() / 2);
		assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 60 && Color.green(pixel) < 60);
	}

	/** Edit menu, change sheet: ChooseSheetActivity stores the new sheet; the list updates widgets. */
	@Test
	public void changeSheet() throws Exception {
		long id = NoteListTest.addNote("other sheet");
		NoteManagerActivity list = NoteListTest.startList();
		NoteListTest.row(list, id).findViewById(R.id.iconEdit).performClick();
		NoteListTest.choose(R.string.changeSheet);
		ShadowActivity.IntentForResult chooser = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(ChooseSheetActivity.class.getName(), chooser.intent.getComponent().getClassName());
		assertEquals(1769, chooser.requestCode);
		assertEquals(id, chooser.intent.getLongExtra("EXTRA_ID", -1));
		// The current sheet 0 is passed as EXTRA_SHEET.
		assertEquals(0, chooser.intent.getIntExtra("EXTRA_SHEET", -1));

		// another built-in sheet of the open category
		ChooseSheetActivity sheets = Robolectric.buildActivity(ChooseSheetActivity.class, chooser.intent).setup().get();
		// Idles so the category rows and their template lists are filled.
		NoteListTest.idle();
		View other = null;
		// Searches every row's template list for the first template whose tag is a positive sheet
		// number that TemplateManager reports available, so a sheet other than 0 is picked.
		for (int i = 0; other == null && i < sheets.getListView().getChildCount(); i++) {
			ViewGroup templates = (ViewGroup) sheets.getListView().getChildAt(i).findViewById(R.id.templateList);
			for (int j = 0; other == null && j < templates.getChildCount(); j++) {
				long sheet = (Long) templates.getChildAt(j).getTag();
				if (sheet > 0 && TemplateManager.isSheetAvailable(sheets, (int) sheet, false))
					other = templates.getChildAt(j);
			}
		}
		// Called directly with that view; the view's tag becomes the note's sheet type.
		sheets.onSheetClick(other);
		NoteListTest.idle();
		assertTrue(sheets.isFinishing());
		assertEquals((long) (Long) other.getTag(), TextNoteActivity.fetchNote(id).getSheetType());

		shadowOf(list).receiveResult(chooser.intent, shadowOf(sheets).getResultCode(), shadowOf(sheets).getResultIntent());
		Intent service;
		// Drains earlier started services until an ACTION_UPDATE one turns up; if the queue runs
		// empty first, service is null and the assertion fails.
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& !"ACTION_UPDATE".equals(service.getAction()));
		assertNotNull(service);
	}

	/** A drawing whose file is lost renders the error text on its sheet. */
	@Test
	public void lostDrawingShowsError() throws Exception {
		// Two notes with empty text; only "lost" is flagged as having a drawing, and no drawing
		// file is ever written for it.
		long lost = NoteListTest.addNote("");
		long empty = NoteListTest.addNote("");
		BotherMeNoteInfo note = TextNoteActivity.fetchNote(lost);
		note.setHasDrawing(true);
		DataAdapter da = new DataAdapter();
		da.open(false);
		da.updateBotherMeNote(note);
		da.close();
		// Starting the list renders the result files of both notes.
		NoteListTest.startList();
		Bitmap error = BitmapFactory.decodeStream(da.openResultFileInput(lost));
		Bitmap plain = BitmapFactory.decodeStream(da.openResultFileInput(empty));
		// The lost note's rendering must differ from the empty one's.
		assertFalse(error.sameAs(plain));
	}

	/** Sheet colours: hue wraps around, saturation and value are clamped (old and aged notes). */
	@Test
	public void colourRules() {
		// Hue 0 at full saturation, value and alpha gives opaque red.
		assertEquals(0xffff0000, ChooseSheetColorActivity.getColorFromHSV(0, 255, 255, 255));
		// Hue 480 wraps to 120, giving pure green, and alpha 128 becomes 0x80.
		assertEquals(0x8000ff00, ChooseSheetColorActivity.getColorFromHSV(480, 255, 255, 128));
		// Hue -120 wraps to 240, giving blue; saturation 400 and value 300 are clamped to 255.
		assertEquals(0xff0000ff, ChooseSheetColorActivity.getColorFromHSV(-120, 400, 300, 255));
		// Value -20 is clamped to 0, giving black whatever the hue.
		assertEquals(0xff000000, ChooseSheetColorActivity.getColorFromHSV(200, 100, -20, 255));
		// Saturation -3 is clamped to 0, giving white at full value.
		assertEquals(0xffffffff, ChooseSheetColorActivity.getColorFromHSV(200, -3, 255, 255));
		// a frame mask twice the sheet's size is shrunk onto it, not lost
		Bitmap sheet = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		// The mask is 200 by 160, twice the 100 by 80 sheet; the sheet's centre pixel (50, 40)
		// comes out white.
		Bitmap mask = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
		mask.eraseColor(Color.BLACK);
		assertEquals(Color.WHITE, DrawingHelpers.getFramedBitmap(sheet, mask, null).getPixel(50, 40));
		// a black stroke fades to white and then to clear, no channel spilling into the next
		assertEquals(0x6dffffff, DrawingHelpers.getAgedColor(0xff000000, 40));
		// At age 80 alpha reaches 0 while red, green and blue stay at white.
		assertEquals(0x00ffffff, DrawingHelpers.getAgedColor(0xff000000, 80));
	}

	/** A photo without a sheet: the note is the photo itself, the preview its small copy. */
	@Test
	public void sheetlessPhotoNote() throws Exception {
		BotherMeNoteInfo note = TextNoteActivity.fetchNote(NoteListTest.addNote(""));
		// Sheet type and photo flag are set only on the in-memory note handed to the renderer
		// below; the database row is not updated.
		note.setSheetType(-1);
		note.setHasPhoto(true);
		DataAdapter da = new DataAdapter();
		try (FileOutputStream out = da.openPhotoFileOutput(note.getId())) {
			// A 1000 by 800 PNG is written as the note's photo file.
			Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		DrawingHelpers.renderAndSaveNoteAndPreview(RuntimeEnvironment.getApplication(), da, note);
		// Worked: the result keeps the photo's 1000-pixel width, and the preview is 125 pixels
		// wide, an eighth of it here.
		assertEquals(1000, BitmapFactory.decodeStream(da.openResultFileInput(note.getId())).getWidth());
		assertEquals(125, BitmapFactory.decodeStream(da.openPreviewFileInput(note.getId())).getWidth());
	}

	/** Emoji codes in a text become emoji when the note is drawn. */
	@Test
	public void emojiRules() {
		// Each code is replaced in place, and the text and spaces around it stay unchanged.
		assertEquals("a \uD83D\uDE42 b \u2764 \u263A \uD83D\uDE20", EmojiSupport.getEmotifiedText("a :) b [emo_heart] [emo_x] >:(", 20).toString());
	}

	/**
	 * Builds a single-pointer event at view coordinates with zero times and meta state, dispatches
	 * it through the view's normal touch path, then returns it to the event pool.
	 */
	static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
