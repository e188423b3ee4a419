package com.misatix.android.bothermenotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

/**
 * Places the photo of a photo note on its sheet (extra "EXTRA_ID"): one finger moves it, two
 * fingers scale and turn it. Save stores the placement (centre and scale in master units, angle in
 * degrees; setPhotoScaling), marks the photo as placed, renders the note again and returns like
 * the text editor. Opened after cropping (CropImageActivity) and from the list's edit menu.
 */
public class PhotoNoteActivity extends Activity {
	private long mId;
	private PhotoView mPhotoView;
	/** Placement in master units (458x407): centre, master pixels per photo pixel, degrees. */
	float mCenterX, mCenterY, mScale, mAngle;
	private boolean mSaving = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mId = getIntent().getLongExtra("EXTRA_ID", -1);
		DataAdapter.BotherMeNoteInfo info = TextNoteActivity.fetchNote(mId);
		DataAdapter dataAdapter = new DataAdapter();
		Bitmap photo = null;
		try {
			if (info != null)
				photo = BitmapFactory.decodeStream(dataAdapter.openPhotoFileInput(mId));
		} catch (Exception e) {
		}
		if (photo == null) {
			finish();
			return;
		}
		setContentView(R.layout.photo_note);
		mPhotoView = new PhotoView(this);
		mPhotoView.mPhoto = photo;
		((FrameLayout) findViewById(R.id.photoNoteFrame)).addView(mPhotoView);
		TextNoteActivity.showPinOption(this, mId);

		int sheetType = info.getSheetType();
		if (sheetType != -1) {
			Bitmap sheet = TemplateManager.getSheetBitmap(this, sheetType);
			// the coloured sheet alone: the photo is drawn by this view
			info.setHasPhoto(false);
			mPhotoView.mSheet = sheet == null ? null : DrawingHelpers.getSheetBitmap(dataAdapter, sheet, null, info);
			info.setHasPhoto(true);
			// with a frame mask the photo lies behind the sheet
			mPhotoView.mPhotoBehind = TemplateManager.getMaskBitmap(this, sheetType) != null;
		}
		mCenterX = info.getPhotoCenterX();
		mCenterY = info.getPhotoCenterY();
		mScale = info.getPhotoScale();
		mAngle = info.getPhotoAngle();
		// not placed yet: fit the photo into the sheet, as getBitmapWithScaledPhoto does
		if (!info.hasScaledPhoto() || mScale == 1f && mCenterX == 0f) {
			mScale = fitScale(photo);
			mCenterX = DrawingHelpers.masterSize[0] / 2f;
			mCenterY = DrawingHelpers.masterSize[1] / 2f;
			mAngle = 0f;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(getLocalClassName());
	}

	public void onDiscardButtonClick(View v) {
		TextNoteActivity.discard(this, mSaving);
	}

	public void onSaveButtonClick(View v) {
		if (!mSaving) {
			mSaving = true;
			final float centerX = mCenterX, centerY = mCenterY, scale = mScale, angle = mAngle;
			App.startAsyncTask(new TextNoteActivity.SaveTask(this, mId) {
				@Override
				boolean change(DataAdapter dataAdapter, DataAdapter.BotherMeNoteInfo info) {
					info.setPhotoScaling(centerX, centerY, scale, angle);
					info.setHasScaledPhoto(true);
					DrawNoteActivity.saveSheetFile(PhotoNoteActivity.this, dataAdapter, info);
					return true;
				}
			});
		}
	}

	/** Master pixels per photo pixel with the whole photo fitted into the sheet. */
	static float fitScale(Bitmap photo) {
		return Math.min(DrawingHelpers.masterSize[0] / (float) photo.getWidth(), DrawingHelpers.masterSize[1] / (float) photo.getHeight());
	}

	/**
	 * Shows sheet and photo fitted into the view; the MultiTouchController moves, scales and turns
	 * the photo. Its positions are in view pixels and its angle in radians.
	 */
	class PhotoView extends View implements MultiTouchObjectCanvas<Object> {
		Bitmap mSheet, mPhoto;
		boolean mPhotoBehind;
		private final MultiTouchController<Object> mController = new MultiTouchController<Object>(this);
		private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		PhotoView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			TextNoteActivity.drawInMaster(canvas, this);
			if (!mPhotoBehind)
				drawSheet(canvas);
			// the steps of getBitmapWithScaledPhoto, in master units
			Matrix m = new Matrix();
			m.setTranslate(-mPhoto.getWidth() / 2, -mPhoto.getHeight() / 2);
			m.postRotate(mAngle);
			m.postTranslate(mCenterX, mCenterY);
			m.postScale(mScale, mScale, mCenterX, mCenterY);
			canvas.drawBitmap(mPhoto, m, mPaint);
			if (mPhotoBehind)
				drawSheet(canvas);
			canvas.restore();
		}

		private void drawSheet(Canvas canvas) {
			if (mSheet != null)
				canvas.drawBitmap(mSheet, null, new RectF(0, 0, DrawingHelpers.masterSize[0], DrawingHelpers.masterSize[1]), mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return mController.onTouchEvent(event);
		}

		/* the photo is taken wherever the sheet is touched */
		public Object getDraggableObjectAtPoint(PointInfo touchPoint) {
			return mPhoto;
		}

		public void getPositionAndScale(Object obj, PositionAndScale objPosAndScaleOut) {
			float scale = TextNoteActivity.masterScale(this);
			objPosAndScaleOut.set(TextNoteActivity.masterLeft(this) + mCenterX * scale, TextNoteActivity.masterTop(this) + mCenterY * scale, mScale, (float) Math.toRadians(mAngle));
		}

		public boolean setPositionAndScale(Object obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint) {
			float scale = TextNoteActivity.masterScale(this);
			// the centre stays on the sheet, and the photo between a tenth and ten times its fitted size
			float fit = fitScale(mPhoto);
			mCenterX = Math.max(0, Math.min(DrawingHelpers.masterSize[0], (newObjPosAndScale.getXOff() - TextNoteActivity.masterLeft(this)) / scale));
			mCenterY = Math.max(0, Math.min(DrawingHelpers.masterSize[1], (newObjPosAndScale.getYOff() - TextNoteActivity.masterTop(this)) / scale));
			mScale = Math.max(fit / 10, Math.min(fit * 10, newObjPosAndScale.getScale()));
			mAngle = (float) Math.toDegrees(newObjPosAndScale.getAngle());
			invalidate();
			return true;
		}

		public void selectObject(Object obj, PointInfo touchPoint) {
			invalidate();
		}
	}
}
