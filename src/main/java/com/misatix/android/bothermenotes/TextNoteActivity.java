package com.misatix.android.bothermenotes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The text editor of a note (extra "EXTRA_ID"; "EXTRA_ASK_SHEET" first opens the sheet choice).
 * The text field lies on the note's writable area over its sheet file and shows the note's font,
 * size, colour and alignment as renderTextOnIt draws them. Save stores the note, renders it again
 * and returns "EXTRA_ID" and "EXTRA_ALWAYS_ONTOP" (pin the note); Back or discard cancels.
 */
public class TextNoteActivity extends Activity {
	/** The text colours offered, one after the other. */
	static final int[] mPaintColors = { 0xff000000, 0xffd00000, 0xff0040d0, 0xff008000, 0xffff8000, 0xff800080, 0xffffffff };

	private long mId;
	private DataAdapter.BotherMeNoteInfo mInfo;
	private int mFontType, mFontSize, mFontAlign, mPaintColor;
	private ImageView mSheetView;
	private EditText mText;
	private boolean mSaving = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mId = getIntent().getLongExtra("EXTRA_ID", -1);
		mInfo = fetchNote(mId);
		if (mInfo == null) {
			finish();
			return;
		}
		setContentView(R.layout.text_note);
		mFontType = mInfo.getFontType();
		mFontSize = mInfo.getFontSize();
		mFontAlign = mInfo.getFontAlign();
		mPaintColor = mInfo.getPaintColor();
		mSheetView = (ImageView) findViewById(R.id.textNoteSheet);
		mText = (EditText) findViewById(R.id.textNoteText);
		mText.setText(mInfo.getText());
		showPinOption(this, mId);

		// built-in fonts; a font file of the note is kept as the last entry
		List<String> fonts = new ArrayList<String>(Arrays.asList(DrawingHelpers.fontName));
		if (mFontType >= DrawingHelpers.fontName.length)
			fonts.add(new File(String.valueOf(mInfo.getFontPath())).getName());
		Spinner fontSpinner = (Spinner) findViewById(R.id.textNoteFont);
		fontSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, fonts));
		fontSpinner.setSelection(Math.min(mFontType, fonts.size() - 1));
		fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position < DrawingHelpers.fontName.length)
					mFontType = position;
				showTextAttributes();
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		SeekBar sizeBar = (SeekBar) findViewById(R.id.textNoteSize);
		sizeBar.setProgress(mFontSize - 10);
		sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				mFontSize = progress + 10;
				showTextAttributes();
			}
			public void onStartTrackingTouch(SeekBar bar) {}
			public void onStopTrackingTouch(SeekBar bar) {}
		});
		mSheetView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				if (r - l != or - ol || b - t != ob - ot)
					v.post(new Runnable() { public void run() { showTextAttributes(); } });
			}
		});
		showSheet();
		if (savedInstanceState == null && getIntent().getBooleanExtra("EXTRA_ASK_SHEET", false))
			askForSheet(this, mInfo);
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(getLocalClassName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// the sheet chooser answers with the sheet type as result code and has stored it already
		if (requestCode == 1769) {
			DataAdapter.BotherMeNoteInfo info = fetchNote(mId);
			if (info != null)
				mInfo = info;
			showSheet();
			showTextAttributes();
		}
	}

	/** Shows the sheet file (sheet, photo and drawing), writing it first when it is missing. */
	void showSheet() {
		DataAdapter dataAdapter = new DataAdapter();
		if (!dataAdapter.getFileStreamPath(DataAdapter.getSheetFileName(mId)).exists())
			DrawNoteActivity.saveSheetFile(this, dataAdapter, mInfo);
		Bitmap sheet = null;
		FileInputStream in = null;
		try {
			in = dataAdapter.openSheetFileInput(mId);
			sheet = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Log.d("TextNoteActivity", "showSheet(): " + e);
		} finally {
			if (in != null)
				try { in.close(); } catch (IOException e) {}
		}
		mSheetView.setImageBitmap(sheet);
	}

	/**
	 * Puts the text field on the writable area of the sheet as the view shows it, with font, size
	 * (master pixels scaled to the view), colour, alignment and line spacing of the rendered note.
	 */
	void showTextAttributes() {
		int w = mSheetView.getWidth(), h = mSheetView.getHeight();
		if (w > 0 && h > 0) {
			float scale = masterScale(mSheetView);
			int sheet = mInfo.getSheetType();
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					(int) (TemplateManager.getWritableAreaWidth(sheet) * scale), (int) (TemplateManager.getWritableAreaHeight(sheet) * scale));
			lp.leftMargin = (int) (masterLeft(mSheetView) + TemplateManager.getWritableAreaX(sheet) * scale);
			lp.topMargin = (int) (masterTop(mSheetView) + TemplateManager.getWritableAreaY(sheet) * scale);
			mText.setLayoutParams(lp);
			mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize * scale);
		}
		Typeface typeface = Typeface.DEFAULT;
		try {
			if (mFontType >= DrawingHelpers.typeFace.length) {
				if (mInfo.getFontPath() != null)
					typeface = Typeface.createFromFile(mInfo.getFontPath());
			} else if (DrawingHelpers.typeFace[mFontType] != null)
				typeface = Typeface.createFromAsset(getAssets(), DrawingHelpers.typeFace[mFontType]);
		} catch (Exception e) {
			Log.d("TextNoteActivity", "showTextAttributes(): " + e);
		}
		mText.setTypeface(typeface);
		mText.setLineSpacing(0f, mFontType < DrawingHelpers.lineSpaceMult.length ? DrawingHelpers.lineSpaceMult[mFontType] : 1f);
		mText.setTextColor(mPaintColor);
		// 1 centre, 3 normal, any other value the opposite side (as renderTextOnIt)
		mText.setGravity(Gravity.TOP | (mFontAlign == 1 ? Gravity.CENTER_HORIZONTAL : mFontAlign == 3 ? Gravity.START : Gravity.END));
		findViewById(R.id.textNoteColor).setBackgroundColor(mPaintColor);
	}

	/** Normal, centred, opposite side, and round again. */
	public void onAlignClick(View v) {
		mFontAlign = mFontAlign == 3 ? 1 : mFontAlign == 1 ? 2 : 3;
		showTextAttributes();
	}

	/** The next colour of mPaintColors. */
	public void onColorClick(View v) {
		mPaintColor = nextOf(mPaintColors, mPaintColor);
		showTextAttributes();
	}

	public void onDiscardButtonClick(View v) {
		discard(this, mSaving);
	}

	public void onSaveButtonClick(View v) {
		if (!mSaving) {
			mSaving = true;
			final String text = mText.getText().toString();
			App.startAsyncTask(new SaveTask(this, mId) {
				@Override
				boolean change(DataAdapter dataAdapter, DataAdapter.BotherMeNoteInfo info) {
					info.setText(text);
					info.setFontType(mFontType);
					info.setFontSize(mFontSize);
					info.setFontAlign(mFontAlign);
					info.setPaintColor(mPaintColor);
					return true;
				}
			});
		}
	}

	/** The value after value in values, round again; the first one when value is not among them. */
	static int nextOf(int[] values, int value) {
		int next = 0;
		for (int i = 0; i < values.length; i++)
			if (values[i] == value)
				next = (i + 1) % values.length;
		return values[next];
	}

	/** The editors' discard: closes the editor unchanged, unless it is saving. */
	static void discard(Activity editor, boolean saving) {
		if (!saving) {
			editor.setResult(Activity.RESULT_CANCELED);
			editor.finish();
		}
	}

	/** View pixels per master pixel, the note fitted into the view. */
	static float masterScale(View v) {
		return Math.min(v.getWidth() / (float) DrawingHelpers.masterSize[0], v.getHeight() / (float) DrawingHelpers.masterSize[1]);
	}

	/** Where the fitted note's left edge lies in the view. */
	static float masterLeft(View v) {
		return (v.getWidth() - DrawingHelpers.masterSize[0] * masterScale(v)) / 2;
	}

	/** Where the fitted note's top edge lies in the view. */
	static float masterTop(View v) {
		return (v.getHeight() - DrawingHelpers.masterSize[1] * masterScale(v)) / 2;
	}

	/** Saves the canvas and sets it to master pixels, the note fitted into the view. */
	static void drawInMaster(Canvas canvas, View v) {
		float scale = masterScale(v);
		canvas.save();
		canvas.translate(masterLeft(v), masterTop(v));
		canvas.scale(scale, scale);
	}

	static DataAdapter.BotherMeNoteInfo fetchNote(long id) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(id);
		dataAdapter.close();
		return info;
	}

	/** The editors' pin option shows only for notes not yet pinned on top of the screen. */
	static void showPinOption(Activity editor, long id) {
		editor.findViewById(R.id.alwaysOnTop).setVisibility(new NoteIdList(editor).containsId(id) ? View.GONE : View.VISIBLE);
	}

	/** Opens the sheet choice for the note; its answer comes back as request 1769. */
	static void askForSheet(Activity editor, DataAdapter.BotherMeNoteInfo info) {
		Intent intent = new Intent(editor, ChooseSheetActivity.class);
		intent.putExtra("EXTRA_ID", info.getId());
		intent.putExtra("EXTRA_SHEET", info.getSheetType());
		editor.startActivityForResult(intent, 1769);
	}

	/**
	 * The editors' save: reads the note again, lets change() edit it, stores it, renders result
	 * and preview again, updates the widgets and counts the save. Then the editor
	 * returns "EXTRA_ID" and "EXTRA_ALWAYS_ONTOP" and closes (RESULT_OK, or RESULT_FIRST_USER when
	 * the note could not be stored or rendered).
	 */
	static abstract class SaveTask extends AsyncTask<Void, Long, Boolean> {
		private final Activity mEditor;
		private final long mNoteId;
		private ProgressDialog mProgressDialog;

		SaveTask(Activity editor, long id) {
			mEditor = editor;
			mNoteId = id;
		}

		/**
		 * Edits the note in the background, and writes its files when they change (drawing,
		 * sheet file); false stops the save as failed.
		 */
		abstract boolean change(DataAdapter dataAdapter, DataAdapter.BotherMeNoteInfo info) throws Exception;

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(mEditor, null, mEditor.getResources().getString(R.string.saving), true);
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			Context context = App.getContext();
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(false);
			DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(mNoteId);
			boolean ok;
			try {
				ok = info != null && change(dataAdapter, info) && dataAdapter.updateBotherMeNote(info);
			} catch (Exception e) {
				Log.d("TextNoteActivity$Save", "doInBackground(): " + e);
				ok = false;
			}
			dataAdapter.close();
			if (ok) {
				ok = DrawingHelpers.renderAndSaveNoteAndPreview(context, dataAdapter, info) != null;
				context.startService(new Intent("ACTION_UPDATE", null, context, UpdateService.class));
			}
			XMPPTransfer.putSharedPreferencesLong("NumSaveButtonClick", XMPPTransfer.getSharedPreferencesLong("NumSaveButtonClick", true) + 1, true);
			return ok;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}
			Intent data = new Intent();
			data.putExtra("EXTRA_ID", mNoteId);
			data.putExtra("EXTRA_ALWAYS_ONTOP", ((CheckBox) mEditor.findViewById(R.id.alwaysOnTop)).isChecked());
			mEditor.setResult(success ? Activity.RESULT_OK : Activity.RESULT_FIRST_USER, data);
			mEditor.finish();
		}
	}
}
