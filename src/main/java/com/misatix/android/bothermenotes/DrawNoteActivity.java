package com.misatix.android.bothermenotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The drawing editor of a note (extra "EXTRA_ID"; "EXTRA_ASK_SHEET" first opens the sheet
 * choice). It shows the rendered note and lets the finger draw strokes on it in the chosen colour
 * and width; they are kept as DrawingHelpers.DrawingPath/Line in master units (458x407). Save adds
 * them to the note's drawing file, renders the note again and returns like the text editor.
 */
public class DrawNoteActivity extends Activity {
	/** Stroke widths in master pixels, as the overlay's 3, 5 and 8, and a broad one. */
	static final int[] mStrokeWidths = { 3, 5, 8, 14 };

	private long mId;
	private DataAdapter.BotherMeNoteInfo mInfo;
	private DrawView mDrawView;
	private int mPaintColor = TextNoteActivity.mPaintColors[0];
	private int mStrokeWidth = 5;
	private boolean mSaving = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mId = getIntent().getLongExtra("EXTRA_ID", -1);
		mInfo = TextNoteActivity.fetchNote(mId);
		if (mInfo == null) {
			finish();
			return;
		}
		setContentView(R.layout.draw_note);
		mDrawView = new DrawView(this);
		((FrameLayout) findViewById(R.id.drawNoteFrame)).addView(mDrawView);
		TextNoteActivity.showPinOption(this, mId);
		showNote();
		showPen();
		if (savedInstanceState == null && getIntent().getBooleanExtra("EXTRA_ASK_SHEET", false))
			TextNoteActivity.askForSheet(this, mInfo);
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(getLocalClassName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1769) {
			DataAdapter.BotherMeNoteInfo info = TextNoteActivity.fetchNote(mId);
			if (info != null)
				mInfo = info;
			showNote();
		}
	}

	/** The note as it is rendered now: sheet, photo, earlier strokes and text. */
	void showNote() {
		DataAdapter.BotherMeNoteInfo[] infos = { mInfo };
		mDrawView.mBackground = DrawingHelpers.renderBotherMeNote(this, new DataAdapter(), infos);
		mDrawView.invalidate();
	}

	void showPen() {
		findViewById(R.id.drawNoteColor).setBackgroundColor(mPaintColor);
		View width = findViewById(R.id.drawNoteWidth);
		width.setBackgroundColor(mPaintColor);
		ViewGroup.LayoutParams lp = width.getLayoutParams();
		lp.height = (int) (mStrokeWidth * getResources().getDisplayMetrics().density);
		width.setLayoutParams(lp);
	}

	public void onColorClick(View v) {
		mPaintColor = TextNoteActivity.nextOf(TextNoteActivity.mPaintColors, mPaintColor);
		showPen();
	}

	public void onWidthClick(View v) {
		mStrokeWidth = TextNoteActivity.nextOf(mStrokeWidths, mStrokeWidth);
		showPen();
	}

	public void onDiscardButtonClick(View v) {
		TextNoteActivity.discard(this, mSaving);
	}

	public void onSaveButtonClick(View v) {
		if (!mSaving) {
			mSaving = true;
			final ArrayList<DrawingHelpers.DrawingPath> newPaths = mDrawView.mPaths;
			App.startAsyncTask(new TextNoteActivity.SaveTask(this, mId) {
				@Override
				boolean change(DataAdapter dataAdapter, DataAdapter.BotherMeNoteInfo info) throws Exception {
					if (newPaths.size() > 0) {
						ArrayList<DrawingHelpers.DrawingPath> paths = null;
						// the strokes drawn before come first, so the new ones lie on top
						if (info.hasDrawing())
							paths = dataAdapter.getPathsFromDrawingFile(mId);
						if (paths == null)
							paths = new ArrayList<DrawingHelpers.DrawingPath>();
						paths.addAll(newPaths);
						dataAdapter.putPathsToDrawingFile(mId, paths);
						info.setHasDrawing(true);
					}
					saveSheetFile(DrawNoteActivity.this, dataAdapter, info);
					return true;
				}
			});
		}
	}

	/**
	 * Writes the note's sheet file: the coloured sheet with photo and drawing, the background of
	 * the text editor (as ChooseSheetActivity's commit writes it).
	 */
	static void saveSheetFile(Context context, DataAdapter dataAdapter, DataAdapter.BotherMeNoteInfo info) {
		Bitmap sheet = TemplateManager.getSheetBitmap(context, info.getSheetType());
		if (sheet == null)
			return;
		sheet = DrawingHelpers.getSheetBitmap(dataAdapter, sheet, TemplateManager.getMaskBitmap(context, info.getSheetType()), info);
		Bitmap bitmap = Bitmap.createBitmap(sheet.getWidth(), sheet.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(sheet, new Matrix(), new Paint(Paint.FILTER_BITMAP_FLAG));
		FileOutputStream out = null;
		try {
			if (info.hasDrawing())
				DrawingHelpers.drawPaths(canvas, dataAdapter.getPathsFromDrawingFile(info.getId()), info.getAgeInDays(), true);
			out = dataAdapter.openSheetFileOutput(info.getId());
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			Log.d("DrawNoteActivity", "saveSheetFile(): " + e);
		} finally {
			if (out != null)
				try { out.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Shows the note fitted into the view and records the finger's strokes in master units: a
	 * touch starts a DrawingPath in the current colour and width, each move adds a Line.
	 */
	class DrawView extends View {
		Bitmap mBackground;
		final ArrayList<DrawingHelpers.DrawingPath> mPaths = new ArrayList<DrawingHelpers.DrawingPath>();
		private DrawingHelpers.DrawingPath mPath;
		private float mLastX, mLastY;

		DrawView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			TextNoteActivity.drawInMaster(canvas, this);
			if (mBackground != null)
				canvas.drawBitmap(mBackground, null, new RectF(0, 0, DrawingHelpers.masterSize[0], DrawingHelpers.masterSize[1]), new Paint(Paint.FILTER_BITMAP_FLAG));
			DrawingHelpers.drawPaths(canvas, mPaths, 0f, false);
			canvas.restore();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float scale = TextNoteActivity.masterScale(this);
			if (scale <= 0)
				return false;
			float x = (event.getX() - TextNoteActivity.masterLeft(this)) / scale;
			float y = (event.getY() - TextNoteActivity.masterTop(this)) / scale;
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mPath = new DrawingHelpers.DrawingPath();
				mPath.paintColor = mPaintColor;
				mPath.paintStrokeWidth = mStrokeWidth;
				// a tap alone leaves a dot
				mPath.lines.add(new DrawingHelpers.Line(x, y, x, y));
				mPaths.add(mPath);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mPath != null)
					mPath.lines.add(new DrawingHelpers.Line(mLastX, mLastY, x, y));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mPath != null && (x != mLastX || y != mLastY))
					mPath.lines.add(new DrawingHelpers.Line(mLastX, mLastY, x, y));
				mPath = null;
				break;
			}
			mLastX = x;
			mLastY = y;
			invalidate();
			return true;
		}
	}
}
