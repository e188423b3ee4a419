package com.misatix.android.bothermenotes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

/**
 * Chooses the colour of a note's sheet (extras "EXTRA_ID", "EXTRA_HUE", "EXTRA_SOLID_COLORS",
 * "EXTRA_TARGET_SATURATION"): a hue, whether the sheet is painted in one solid colour or keeps its
 * shading with the hue shifted, and the target saturation. Saving stores them in the note, writes
 * its sheet file again and returns "EXTRA_ID"; the caller renders the note.
 */
public class ChooseSheetColorActivity extends Activity {
	private long mId;
	private int mHue;
	private boolean mSolidColor;
	private int mTargetSaturation;
	private int mSheetHue;
	/** The note's template at a third of its size, for the preview. */
	private Bitmap mSheet;
	private ImageView mPreview;
	private boolean mSaving = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mId = intent.getLongExtra("EXTRA_ID", -1);
		mHue = intent.getIntExtra("EXTRA_HUE", 0);
		mSolidColor = intent.getBooleanExtra("EXTRA_SOLID_COLORS", false);
		mTargetSaturation = intent.getIntExtra("EXTRA_TARGET_SATURATION", 128);
		DataAdapter.BotherMeNoteInfo info = TextNoteActivity.fetchNote(mId);
		if (info == null) {
			finish();
			return;
		}
		setContentView(R.layout.choose_sheet_color);
		Bitmap sheet = TemplateManager.getSheetBitmap(this, info.getSheetType());
		if (sheet != null)
			mSheet = Bitmap.createScaledBitmap(sheet, sheet.getWidth() / 3, sheet.getHeight() / 3, true);
		mSheetHue = TemplateManager.getHueValue(info.getSheetType());
		mPreview = (ImageView) findViewById(R.id.colorPreview);

		SeekBar hueBar = (SeekBar) findViewById(R.id.hueSeekbar);
		hueBar.setProgress(((mHue % 360) + 360) % 360);
		SeekBar saturationBar = (SeekBar) findViewById(R.id.saturationSeekbar);
		saturationBar.setProgress(mTargetSaturation);
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (bar.getId() == R.id.hueSeekbar)
					mHue = progress;
				else
					mTargetSaturation = progress;
				showPreview();
			}
			public void onStartTrackingTouch(SeekBar bar) {}
			public void onStopTrackingTouch(SeekBar bar) {}
		};
		hueBar.setOnSeekBarChangeListener(listener);
		saturationBar.setOnSeekBarChangeListener(listener);
		CheckBox solid = (CheckBox) findViewById(R.id.solidColor);
		solid.setChecked(mSolidColor);
		solid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b, boolean checked) {
				mSolidColor = checked;
				showPreview();
			}
		});
		showPreview();
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(getLocalClassName());
	}

	/** The sheet coloured as getSheetBitmap will colour it, without ageing. */
	void showPreview() {
		mPreview.setImageBitmap(DrawingHelpers.getColoredBitmap(mSheet, mSolidColor ? mHue : mHue - mSheetHue,
				mSolidColor, mTargetSaturation, 0f));
	}

	public void onDiscardButtonClick(View v) {
		TextNoteActivity.discard(this, mSaving);
	}

	public void onSaveButtonClick(View v) {
		if (!mSaving) {
			mSaving = true;
			App.startAsyncTask(new CommitChangesTask());
		}
	}

	/**
	 * (hue in degrees, saturation 0-255, value 0-255, alpha 0-255) to an ARGB colour. The hue wraps
	 * around; saturation, value and alpha outside 0-255 (old or aged notes) are clamped.
	 */
	public static int getColorFromHSV(int hue, int saturation, int value, int alpha) {
		int h = (hue % 360 + 360) % 360;
		int s = Math.max(0, Math.min(255, saturation));
		int v = Math.max(0, Math.min(255, value));
		int a = Math.max(0, Math.min(255, alpha));
		// position within the 60-degree sector, 0-255
		int f = (h % 60) * 255 / 60;
		int p = v * (255 - s) / 255;
		int q = v * (255 - s * f / 255) / 255;
		int t = v * (255 - s * (255 - f) / 255) / 255;
		int r, g, b;
		switch (h / 60) {
		case 0: r = v; g = t; b = p; break;
		case 1: r = q; g = v; b = p; break;
		case 2: r = p; g = v; b = t; break;
		case 3: r = p; g = q; b = v; break;
		case 4: r = t; g = p; b = v; break;
		default: r = v; g = p; b = q; break;
		}
		return a << 24 | r << 16 | g << 8 | b;
	}

	/** Stores the colour in the note and writes its sheet file (the text editor's background). */
	private class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(ChooseSheetColorActivity.this, null, getResources().getString(R.string.saving), true);
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(false);
			DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(mId);
			boolean ok = info != null;
			if (ok) {
				info.setHueValue(mHue);
				info.setSolidColor(mSolidColor);
				info.setTargetSaturation(mTargetSaturation);
				ok = dataAdapter.updateBotherMeNote(info);
			}
			dataAdapter.close();
			if (ok)
				DrawNoteActivity.saveSheetFile(ChooseSheetColorActivity.this, dataAdapter, info);
			return ok;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Log.d("ChooseSheetColor$Commit", "onPostExecute(" + success + ")");
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
			Intent data = new Intent();
			data.putExtra("EXTRA_ID", mId);
			setResult(success ? RESULT_OK : RESULT_FIRST_USER, data);
			finish();
		}
	}
}
