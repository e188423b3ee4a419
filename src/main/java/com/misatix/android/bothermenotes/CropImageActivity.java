/*
 * Loads an image from the path in the launching intent, rotates it to match its EXIF orientation,
 * and shows it scaled to fit a SurfaceView with a rotatable crop frame on top. Touches go to a
 * MultiTouchController, which calls back into this activity to find the frame part under the
 * finger and to move it. Each part's setPos moves the shared FrameCore, which places its corner
 * and edge handles again. Frame values are view pixels and are divided by the fit ratio to get
 * bitmap pixels. Saving runs CommitChangesTask, which renders the cropped region, creates or
 * updates a note row, writes a PNG and then opens the note screen or returns the row id.
 */
package com.misatix.android.bothermenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

/**
 * Acts as its own touch listener, surface callback and multitouch canvas, so the frame, bitmap and
 * view size are shared state for all of these callbacks.
 */
public class CropImageActivity extends Activity implements OnTouchListener,
		MultiTouchObjectCanvas<CropImageActivity.FramePart>, Callback {
	/**
	 * The decoded and EXIF-rotated source image; every conversion between view and bitmap pixels
	 * uses its size.
	 */
	Bitmap bitmap;
	/**
	 * The crop frame in view pixels; it is created in surfaceCreated, so draw and the touch
	 * callbacks need that to have run first.
	 */
	FrameCore frame;
	boolean modified;
	/**
	 * Set when a save starts; it blocks a second save and stops discard from overwriting the
	 * result.
	 */
	boolean finishing;
	private SurfaceHolder holder;
	private SurfaceView surfaceView;
	/**
	 * Read from the view in surfaceCreated and surfaceChanged; used for the fit ratio and the
	 * pinch scale cap.
	 */
	private float surfaceViewWidth;
	private float surfaceViewHeight;

	/**
	 * Calls back into the MultiTouchObjectCanvas methods below with this activity as the canvas.
	 */
	private MultiTouchController<FramePart> multiTouchController = new MultiTouchController<FramePart>(this);
	private PointInfo mCurrTouchPoint = new PointInfo();

	/**
	 * Restored crop values in bitmap pixels, with the angle in radians; initialCropWidth stays 0
	 * when nothing was saved, which surfaceCreated takes to mean use the default frame.
	 */
	private float initialCropCenterX, initialCropCenterY, initialCropWidth, initialCropHeight, initialCropAngle;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("CropImageActivity", "onCreate()");

		String path = getIntent().getStringExtra("EXTRA_IMAGE_PATH");
		// Restored values are in bitmap pixels; surfaceCreated multiplies them by the current fit
		// ratio once the view size is known.
		if (savedInstanceState != null) {
			this.initialCropCenterX = savedInstanceState.getFloat("CropCenterX");
			this.initialCropCenterY = savedInstanceState.getFloat("CropCenterY");
			this.initialCropWidth = savedInstanceState.getFloat("CropWidth");
			this.initialCropHeight = savedInstanceState.getFloat("CropHeight");
			this.initialCropAngle = savedInstanceState.getFloat("CropAngle");
		}
		bitmap = App.decodeFile(path, DrawingHelpers.masterSize[0]);
		if (bitmap != null) {
			try {
				ExifInterface exif = new ExifInterface(path);
				// Values 6, 3 and 8 map to clockwise rotations of 90, 180 and 270 degrees; any
				// other value, including -1 when the tag is missing, leaves an identity matrix and
				// the bitmap stays unrotated.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				if (orientation != 1) {
					Matrix matrix = new Matrix();
					if (orientation == 6) {
						matrix.postRotate(90);
					} else if (orientation == 3) {
						matrix.postRotate(180);
					} else if (orientation == 8) {
						matrix.postRotate(270);
					}
					// For 90 and 270 degrees this swaps width and height, so all later ratios use
					// the rotated size.
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
			} catch (IOException e) {
				// A failure to read the tag is treated like a failed decode and leads to the toast
				// and finish below.
				Log.d("CropImageActivity", "doInBackground(): " + e);
				bitmap = null;
			}
		}
		if (bitmap == null) {
			Toast.makeText(App.getContext(), "image not available: " + path, Toast.LENGTH_LONG).show();
			finish();
		}

		// Passing null reuses the layout setup without calling super, which onConfigurationChanged
		// does only for a real change.
		onConfigurationChanged(null);

		// The up button ends in onOptionsItemSelected, which discards the crop.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(getLocalClassName());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig != null) {
			Log.d("CropImageActivity", "onConfigurationChanged()");
			super.onConfigurationChanged(newConfig);
		}

		// Each call inflates a fresh SurfaceView and registers this activity on its holder, so
		// surfaceCreated runs again for the new surface and builds the frame again.
		setContentView(R.layout.cropper);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceView.setOnTouchListener(this);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("CropImageActivity", "onSaveInstanceState()");
		// Divides by the fit ratio so the stored values are bitmap pixels that survive a change in
		// view size; for example, a ratio of 0.5 and a frame center x of 540 store 1080.
		try {
			/* save crop area dimensions */
			float ratio = Math.min(surfaceViewWidth / bitmap.getWidth(), surfaceViewHeight / bitmap.getHeight());
			outState.putFloat("CropCenterX", frame.centerX / ratio);
			outState.putFloat("CropCenterY", frame.centerY / ratio);
			outState.putFloat("CropWidth", frame.width / ratio);
			outState.putFloat("CropHeight", frame.height / ratio);
			// Stores the snapped angle in degrees, converted back to radians to match
			// FrameCore.angle.
			outState.putFloat("CropAngle", (float) (frame.getSnappedAngle() * Math.PI / 180));
		} catch (RuntimeException e) {
			/* bitmap or frame may be null */
			e.printStackTrace();
		}
	}

	public void renewBackground() {
		draw();
	}

	@Override
	protected void onResume() {
		super.onResume();
		renewBackground();
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog still showing from CommitChangesTask; any exception here is ignored
		// so super.onDestroy still runs.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("CropImageActivity", "onPause()");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("CropImageActivity", "onActivityResult(" + requestCode + ")");
		// Request code 0 is the note screen started after a save; its result is passed on to this
		// activity's caller.
		if (requestCode == 0) {
			setResult(resultCode, data);
			finish();
		}
	}

	public void onSaveButtonClick(View v) {
		Log.d("CropImageActivity", "onSaveButtonClick()");

		if (!finishing) {
			finishing = true;
			App.startAsyncTask(new CommitChangesTask());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onDiscardButtonClick(null);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The event is passed on to super in every case, after any save task has been started.
		if (keyCode == KeyEvent.KEYCODE_BACK && modified) {
			new CommitChangesTask().execute();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onDiscardButtonClick(View v) {
		Log.d("CropImageActivity", "onDiscardButtonClick()");
		// Ignored once a save has begun, so the save's own result is kept.
		if (!finishing) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Static, so the time of the last throttled redraw is shared by all instances.
	 */
	static long lastDrawn;

	private void draw() {
		// lockCanvas gives null while the surface is not ready, and then nothing is drawn.
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			canvas.drawColor(Color.BLACK);

			// The smaller of the two ratios fits the whole image, anchored at the top left; for
			// example, a 1080x1920 view and a 3000x4000 bitmap give min(0.36, 0.48) = 0.36 and an
			// image drawn at 1080x1440.
			float ratio = Math.min(surfaceViewWidth / bitmap.getWidth(), surfaceViewHeight / bitmap.getHeight());
			Matrix matrix = new Matrix();
			matrix.postScale(ratio, ratio);
			canvas.drawBitmap(bitmap, matrix, null);

			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			NinePatchDrawable drawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.resizeframe);
			/* drawable may be null */
			if (drawable != null) {
				// Bounds are the unrotated frame rectangle padded by 7 px on each side; the
				// rotation about the frame center is applied through the canvas matrix.
				drawable.setBounds((int) (frame.centerX - frame.width / 2 - 7),
						(int) (frame.centerY - frame.height / 2 - 7),
						(int) (frame.centerX + frame.width / 2 + 7),
						(int) (frame.centerY + frame.height / 2 + 7));
				matrix.reset();
				matrix.postRotate(frame.getSnappedAngle(), frame.centerX, frame.centerY);
				canvas.setMatrix(matrix);
				drawable.draw(canvas);
				// Resets the canvas to identity so later drawing is not rotated.
				matrix.reset();
				canvas.setMatrix(matrix);
			}

			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// performClick on release keeps the view's click handling; every event still goes to the
		// controller, whose return value reports it handled.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			v.performClick();
		}
		return multiTouchController.onTouchEvent(event);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("CropImageActivity", "surfaceChanged()");
		// Uses the view's own size rather than the width and height parameters.
		this.surfaceViewWidth = surfaceView.getWidth();
		this.surfaceViewHeight = surfaceView.getHeight();
		draw();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("CropImageActivity", "surfaceCreated()");
		this.surfaceViewWidth = surfaceView.getWidth();
		this.surfaceViewHeight = surfaceView.getHeight();
		float ratio = Math.min(surfaceViewWidth / bitmap.getWidth(), surfaceViewHeight / bitmap.getHeight());
		// Saved bitmap-pixel values are scaled back to view pixels; otherwise the frame is
		// centered and covers 80% of each side, e.g. ratio 0.36 and a 3000x4000 bitmap give center
		// (540, 720) and size 864x1152.
		if (initialCropWidth > 0) {
			frame = new FrameCore(initialCropCenterX * ratio, initialCropCenterY * ratio, initialCropWidth * ratio,
					initialCropHeight * ratio, initialCropAngle);
		} else {
			frame = new FrameCore(bitmap.getWidth() * ratio / 2, bitmap.getHeight() * ratio / 2,
					bitmap.getWidth() * ratio * 4 / 5, bitmap.getHeight() * ratio * 4 / 5, 0);
		}
		draw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/* Methods for the MultiTouchObjectCanvas interface */

	@Override
	public FramePart getDraggableObjectAtPoint(PointInfo touchPoint) {
		// Order decides which part wins: corners (30 px radius) come before edges (20 px from the
		// segment), and both before the frame body, so a touch near a corner grabs the corner even
		// though it is also inside the frame; null means nothing is dragged.
		float x = touchPoint.getX(), y = touchPoint.getY();
		if (frame.topleft.containsPoint(x, y)) {
			return frame.topleft;
		}
		if (frame.topright.containsPoint(x, y)) {
			return frame.topright;
		}
		if (frame.bottomleft.containsPoint(x, y)) {
			return frame.bottomleft;
		}
		if (frame.bottomright.containsPoint(x, y)) {
			return frame.bottomright;
		}
		if (frame.left.containsPoint(x, y)) {
			return frame.left;
		}
		if (frame.right.containsPoint(x, y)) {
			return frame.right;
		}
		if (frame.top.containsPoint(x, y)) {
			return frame.top;
		}
		if (frame.bottom.containsPoint(x, y)) {
			return frame.bottom;
		}
		if (frame.containsPoint(x, y)) {
			return frame;
		}
		return null;
	}

	@Override
	public void getPositionAndScale(FramePart obj, PositionAndScale objPosAndScaleOut) {
		// Only FrameCore reports a scale other than 1, namely width over normWidth; the angle is
		// the stored radian value.
		objPosAndScaleOut.set(obj.getCenterX(), obj.getCenterY(), obj.getScale(), obj.getAngle());
	}

	@Override
	public boolean setPositionAndScale(FramePart obj, PositionAndScale newObjPosAndScale,
									PointInfo touchPoint) {
		// Caps the pinch scale at 1.2 times the scale that makes the larger frame side equal the
		// larger view side, e.g. 1920 / 1152 * 1.2 = 2.0; handles have zero width and height, so
		// their cap is infinite.
		float maxScale = Math.max(surfaceViewWidth, surfaceViewHeight) / Math.max(obj.width, obj.height) * 1.2f;
		if (newObjPosAndScale.getScale() > maxScale) {
			newObjPosAndScale.set(newObjPosAndScale.getXOff(), newObjPosAndScale.getYOff(), maxScale,
					newObjPosAndScale.getAngle());
		}
		Log.d("CropImageActivity", "setPositionAndScale() " + newObjPosAndScale.getScale());
		boolean ret = obj.setPos(newObjPosAndScale);
		this.mCurrTouchPoint.set(touchPoint);
		long now = System.currentTimeMillis();
		// Redraws at most once per 33 ms, about 30 frames per second; moves in between only update
		// state and are drawn with the next redraw.
		if (now - lastDrawn >= 33) {
			this.draw();
			lastDrawn = now;
		}
		return ret;
	}

	@Override
	public void selectObject(FramePart obj, PointInfo touchPoint) {
		// Redraws on selection changes so the frame matches the last move even when throttling
		// skipped it.
		this.mCurrTouchPoint.set(touchPoint);
		this.draw();
	}

	/**
	 * Base for the crop frame and its handles: centers are view pixels and the angle is radians,
	 * and this rectangle test ignores the angle.
	 */
	class FramePart {
		float centerX, centerY;
		float width, height;
		float angle;

		public boolean containsPoint(float x, float y) {
			return (x >= centerX - width / 2 && x <= centerX + width / 2
					&& y >= centerY - height / 2 && y <= centerY + height / 2);
		}

		public float getCenterX() { return centerX; }
		public float getCenterY() { return centerY; }
		public float getAngle() { return angle; }
		public int getSnappedAngle() { 
			// Rounds radians to the nearest 5 degrees in 0 to 359; 0.3 rad gives 3.438 + 360.5 =
			// 363.938, truncated to 363, times 5 is 1815, mod 360 is 15, and -0.3 rad gives 357 *
			// 5 mod 360 = 345.
			return 5 * (int) (360.5f + 36 * angle / (float) Math.PI) % 360;
		}
		public float getScale() {
			return 1;
		}

		public boolean setPos(PositionAndScale newPos) {
			return this.setPos(newPos.getXOff(), newPos.getYOff(), newPos.getScale(), newPos.getAngle());
		}

		/**
		 * The base part changes nothing and reports false.
		 */
		boolean setPos(float centerX, float centerY, float scale, float angle) {
			return false;
		}
	}

	/**
	 * Owns four corners and four edges; the edges share the corner objects, and recalcChildren
	 * places all of them from the center, size and snapped angle.
	 */
	class FrameCore extends FramePart {
		FrameCorner topleft, topright, bottomleft, bottomright;
		FrameEdge top, bottom, left, right;

		/**
		 * Size at pinch scale 1; corner and edge drags set these to the current size so the next
		 * pinch starts from there.
		 */
		float normWidth, normHeight;

		FrameCore(float centerX, float centerY, float width, float height, float angle) {
			this.centerX = centerX;
			this.centerY = centerY;
			this.normWidth = width;
			this.width = width;
			this.normHeight = height;
			this.height = height;
			this.angle = angle;
			// These corner positions are replaced at once by recalcChildren; the corners must
			// exist before the edges, whose constructor reads cornerA.parent.
			this.topleft = new FrameCorner(centerX - width / 2, centerY + height / 2, this);
			this.topright = new FrameCorner(centerX + width / 2, centerY + height / 2, this);
			this.bottomleft = new FrameCorner(centerX - width / 2, centerY - height / 2, this);
			this.bottomright = new FrameCorner(centerX + width / 2, centerY - height / 2, this);
			this.left = new FrameEdge(this.topleft, this.bottomleft);
			this.right = new FrameEdge(this.topright, this.bottomright);
			this.top = new FrameEdge(this.topleft, this.topright);
			this.bottom = new FrameEdge(this.bottomleft, this.bottomright);
			this.recalcChildren();

		}

		public void recalcChildren() {

			// Rotates the half extents (±width/2, ±height/2) by the snapped angle around the
			// center; at angle 0, center (540, 720) and size 864x1152, topright is (972, 1296) and
			// bottomleft is (108, 144), and the edges then sit at the midpoints of their corners.
			topright.centerX = centerX + width / 2 * (float) Math.cos(this.getSnappedAngle() * Math.PI / 180) - height / 2
					* (float) Math.sin(this.getSnappedAngle() * Math.PI / 180);
			topright.centerY = centerY + width / 2 * (float) Math.sin(this.getSnappedAngle() * Math.PI / 180) + height / 2
					* (float) Math.cos(this.getSnappedAngle() * Math.PI / 180);
			bottomright.centerX = centerX + width / 2 * (float) Math.cos(this.getSnappedAngle() * Math.PI / 180) + height / 2
					* (float) Math.sin(this.getSnappedAngle() * Math.PI / 180);
			bottomright.centerY = centerY + width / 2 * (float) Math.sin(this.getSnappedAngle() * Math.PI / 180) - height / 2
					* (float) Math.cos(this.getSnappedAngle() * Math.PI / 180);
			topleft.centerX = centerX - width / 2 * (float) Math.cos(this.getSnappedAngle() * Math.PI / 180) - height / 2
					* (float) Math.sin(this.getSnappedAngle() * Math.PI / 180);
			topleft.centerY = centerY - width / 2 * (float) Math.sin(this.getSnappedAngle() * Math.PI / 180) + height / 2
					* (float) Math.cos(this.getSnappedAngle() * Math.PI / 180);
			bottomleft.centerX = centerX - width / 2 * (float) Math.cos(this.getSnappedAngle() * Math.PI / 180) + height / 2
					* (float) Math.sin(this.getSnappedAngle() * Math.PI / 180);
			bottomleft.centerY = centerY - width / 2 * (float) Math.sin(this.getSnappedAngle() * Math.PI / 180) - height / 2
					* (float) Math.cos(this.getSnappedAngle() * Math.PI / 180);
			left.centerX = (topleft.centerX + bottomleft.centerX) / 2;
			left.centerY = (topleft.centerY + bottomleft.centerY) / 2;
			top.centerX = (topleft.centerX + topright.centerX) / 2;
			top.centerY = (topleft.centerY + topright.centerY) / 2;
			right.centerX = (topright.centerX + bottomright.centerX) / 2;
			right.centerY = (topright.centerY + bottomright.centerY) / 2;
			bottom.centerX = (bottomleft.centerX + bottomright.centerX) / 2;
			bottom.centerY = (bottomleft.centerY + bottomright.centerY) / 2;
		}

		@Override
		boolean setPos(float centerX, float centerY, float scale, float angle) {
			// A pinch scales the size from the norm values, and the center is clamped to the
			// displayed image, 0 to bitmap size times the fit ratio.
			this.width = this.normWidth * scale;
			this.height = this.normHeight * scale;
			float ratio = Math.min(surfaceViewWidth / bitmap.getWidth(), surfaceViewHeight / bitmap.getHeight());
			if (centerX < 0) {
				centerX = 0;
			} else if (centerX < bitmap.getWidth() * ratio) {
				/* keep the value; NaN falls through to the clamp below */
			} else {
				centerX = bitmap.getWidth() * ratio;
			}
			this.centerX = centerX;
			if (centerY < 0) {
				centerY = 0;
			} else if (centerY < bitmap.getHeight() * ratio) {
				/* keep the value; NaN falls through to the clamp below */
			} else {
				centerY = bitmap.getHeight() * ratio;
			}
			this.centerY = centerY;
			// The raw angle is kept; snapping happens only where it is used.
			this.angle = angle;
			this.recalcChildren();
			return true;
		}

		@Override public float getScale() { return this.width / this.normWidth; }
	}

	class FrameCorner extends FramePart {
		FrameCore parent;
		FrameCorner(float centerX, float centerY, FrameCore parent) {
			this.centerX = centerX;
			this.centerY = centerY;
			this.parent = parent;
		}

		@Override
		public boolean containsPoint(float x, float y) {
			// Hit radius is 30 px, since 900 is 30 squared.
			return (centerX - x) * (centerX - x) + (centerY - y) * (centerY - y) < 900;
		}

		@Override
		boolean setPos(float centerX, float centerY, float scale, float angle) {
			/* attention: centerX and centerY are the coordinates of the dragged corner
			   (not of the center or the whole frame!) */
			this.parent.centerX = (this.parent.centerX + (this.parent.centerX - this.centerX) + centerX) / 2;
			// The new center is the midpoint between the opposite corner (this corner mirrored
			// through the center) and the drag point, so the opposite corner stays put; center
			// (540, 720), corner (972, 1296) dragged to (1000, 1300) gives center (554, 722).
			this.parent.centerY = (this.parent.centerY + (this.parent.centerY - this.centerY) + centerY) / 2;
			double radius = Math.sqrt((centerX - this.parent.centerX) * (centerX - this.parent.centerX)
					+ (centerY - this.parent.centerY) * (centerY - this.parent.centerY));
			// Replacing the angle with its snapped value keeps corner drags from leaving an
			// unsnapped rotation.
			this.parent.angle = (float) (this.parent.getSnappedAngle() * Math.PI / 180.0);
			// Angle of the center-to-corner vector relative to the frame; adding 4 pi keeps the
			// operand positive for Java's % before reducing mod pi.
			double phi = (Math.atan2(centerY - this.parent.centerY, centerX - this.parent.centerX)
					- this.parent.angle + 4 * Math.PI) % Math.PI;
			// Width and height are the projections of the full diagonal onto the frame axes, each
			// kept at no less than the larger of 20 dp and 64 px.
			this.parent.width = Math.max((float) (20 * getResources().getDisplayMetrics().density),
					Math.abs((float) (2 * radius * Math.cos(phi))));
			if (this.parent.width < 64f) {
				this.parent.width = 64f;
			}
			this.parent.height = Math.max((float) (20 * getResources().getDisplayMetrics().density),
					Math.abs((float) (2 * radius * Math.sin(phi))));
			if (this.parent.height < 64f) {
				this.parent.height = 64f;
			}
			// Resets the pinch base to the new size.
			this.parent.normWidth = this.parent.width;
			this.parent.normHeight = this.parent.height;
			this.parent.recalcChildren();
			return true;
		}
	}

	/**
	 * A handle for the segment between two corners; its parent is taken from cornerA.
	 */
	class FrameEdge extends FramePart {
		FrameCorner cornerA, cornerB;
		FrameCore parent;
		FrameEdge(FrameCorner cornerA, FrameCorner cornerB) {
			this.cornerA = cornerA;
			this.cornerB = cornerB;
			centerX = (cornerA.centerX + cornerB.centerX) / 2;
			centerY = (cornerA.centerY + cornerB.centerY) / 2;
			parent = cornerA.parent;
		}

		/**
		 * Hit when the point is within 20 px (400 is 20 squared) of the segment, or of the nearer
		 * end corner when its projection falls outside the segment.
		 */
		@Override
		public boolean containsPoint(float x, float y) {
			/* projection of the point onto the edge, as fraction of the edge length */
			double t = ((x - this.cornerA.centerX) * (this.cornerB.centerX - this.cornerA.centerX)
					+ (y - this.cornerA.centerY) * (this.cornerB.centerY - this.cornerA.centerY))
					/ ((this.cornerB.centerX - this.cornerA.centerX) * (this.cornerB.centerX - this.cornerA.centerX)
					+ (this.cornerB.centerY - this.cornerA.centerY) * (this.cornerB.centerY - this.cornerA.centerY));
			if (t < 0) {
				return ((x - this.cornerA.centerX) * (x - this.cornerA.centerX)
						+ (y - this.cornerA.centerY) * (y - this.cornerA.centerY)) < 400;
			} else if (t > 1) {
				return ((x - this.cornerB.centerX) * (x - this.cornerB.centerX)
						+ (y - this.cornerB.centerY) * (y - this.cornerB.centerY)) < 400;
			} else {
				return (this.cornerA.centerX + (this.cornerB.centerX - this.cornerA.centerX) * t - x)
						* (this.cornerA.centerX + (this.cornerB.centerX - this.cornerA.centerX) * t - x)
						+ (this.cornerA.centerY + (this.cornerB.centerY - this.cornerA.centerY) * t - y)
						* (this.cornerA.centerY + (this.cornerB.centerY - this.cornerA.centerY) * t - y) < 400;
			}
		}

		@Override
		boolean setPos(float centerX, float centerY, float scale, float angle) {
			/* attention: centerX and centerY are the coordinates of the FramePart that is to be dragged;
			   a FrameEdge doesn't have a (visible) center of its own */
			double t = ((centerX - this.parent.centerX) * (this.centerX - this.parent.centerX)
					+ (centerY - this.parent.centerY) * (this.centerY - this.parent.centerY))
					/ ((this.centerX - this.parent.centerX) * (this.centerX - this.parent.centerX)
					+ (this.centerY - this.parent.centerY) * (this.centerY - this.parent.centerY));
			this.parent.centerX = (float) (this.parent.centerX + (this.centerX - this.parent.centerX) * (t - 1) / 2);
			// Moving the center by (t - 1) / 2 of that vector and scaling the side by (t + 1) / 2
			// keeps the opposite edge fixed; a right edge 432 px from center dragged to 532 gives
			// t of about 1.231, a 50 px shift and width 864 to about 964.
			this.parent.centerY = (float) (this.parent.centerY + (this.centerY - this.parent.centerY) * (t - 1) / 2);
			// Adding a quarter turn means phi mod pi below pi / 2 picks edges within 45 degrees of
			// the frame's x axis, which change width; the others change height. This uses the raw
			// angle, not the snapped one.
			double phi = Math.atan2(this.centerY - this.parent.centerY, this.centerX - this.parent.centerX)
					- this.parent.angle + 4.25 * Math.PI;
			if (phi % Math.PI < Math.PI / 2) {
				/* the crop frame's width follows the selected edge */
				this.parent.width = Math.max((float) (20 * getResources().getDisplayMetrics().density),
						(float) (this.parent.width * (t + 1) / 2));
				if (this.parent.width < 64f) {
					this.parent.width = 64f;
				}
			} else {
				/* the crop frame's height follows the selected edge */
				this.parent.height = Math.max((float) (20 * getResources().getDisplayMetrics().density),
						(float) (this.parent.height * (t + 1) / 2));
				if (this.parent.height < 64f) {
					this.parent.height = 64f;
				}
			}
			this.parent.normWidth = this.parent.width;
			this.parent.normHeight = this.parent.height;
			this.parent.recalcChildren();
			return true;
		}		
	}

	/* internal background task class */
	private class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {
		/**
		 * Set in doInBackground and read in onPostExecute to choose the next screen.
		 */
		long rowId;
		boolean keepItSheetless;

		@Override
		protected void onPreExecute() {
			Log.d("CropImage$Commit", "onPreExecute()");

			// Stored in the activity field so onDestroy can dismiss it if the activity goes first.
			progressDialog = ProgressDialog.show(CropImageActivity.this, null,
					getResources().getString(R.string.saving), true);
		}

		@Override
		protected Boolean doInBackground(Void... arguments) {
			Log.d("CropImage$Commit", "doInBackground()");

			float ratio = Math.min(surfaceViewWidth / bitmap.getWidth(), surfaceViewHeight / bitmap.getHeight());
			// Dividing by the fit ratio gives bitmap pixels; the casts truncate, and a zero size
			// makes createBitmap throw, which the outer catch turns into false.
			int cropWidth = (int) (frame.width / ratio);
			int cropHeight = (int) (frame.height / ratio);
			if (cropWidth < 0 || cropHeight < 0) {
				return false;
			}
			DataAdapter dataAdapter = new DataAdapter();
			try {
				Bitmap cropImage = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(cropImage);
					
				// Rotating by the negative snapped angle about the frame center undoes the frame's
				// rotation, then the translation moves its top left to the origin; ratio 0.36 and
				// frame center (540, 720) at 864x1152 give a shift of (-300, -400) and a 2400x3200
				// crop.
				Matrix m = new Matrix();
				m.postRotate(-frame.getSnappedAngle(), frame.centerX / ratio, frame.centerY / ratio);
				m.postTranslate(-(frame.centerX - frame.width / 2) / ratio, -(frame.centerY - frame.height /2) / ratio);

				canvas.drawBitmap(bitmap, m, null);

				// The reminder one week ahead is used only when a new note is created.
				Calendar reminder = Calendar.getInstance();
				reminder.add(Calendar.DAY_OF_YEAR, 7);
				long timestamp = System.currentTimeMillis();
				long reminderTimestamp = reminder.getTimeInMillis();

				SharedPreferences sharedPreferences = PreferenceManager.
						getDefaultSharedPreferences(CropImageActivity.this);

				int defaultSheetType = sharedPreferences.getInt("defaultSheetType", 0);

				dataAdapter.open(false);

				DataAdapter.BotherMeNoteInfo botherMeNoteInfo;

				// -1 means no existing note was passed, so a new one is created.
				rowId = getIntent().getLongExtra("EXTRA_ID", -1);
				if (rowId != -1) {
					botherMeNoteInfo = dataAdapter.fetchBotherMeNote(rowId);
					botherMeNoteInfo.setHasPhoto(true);
					keepItSheetless = getIntent().getBooleanExtra("EXTRA_KEEP_SHEETLESS", false);
					// A note without a sheet type (-1) gets the default unless the caller asked to
					// keep it sheetless.
					if (botherMeNoteInfo.getSheetType() == -1 && !keepItSheetless) {
						/* did not keep it sheetless, assign default sheet type */
						botherMeNoteInfo.setSheetType(defaultSheetType);
					}
					dataAdapter.updateBotherMeNote(botherMeNoteInfo);
				}
				else {
					/* create new note */
					botherMeNoteInfo = new DataAdapter.BotherMeNoteInfo(
							DataAdapter.BotherMeNoteInfo.FLAG_PHOTO | DataAdapter.BotherMeNoteInfo.FLAG_SCALED_PHOTO, timestamp, reminderTimestamp,
							defaultSheetType);
					rowId = dataAdapter.createBotherMeNote(botherMeNoteInfo);
				}
				/* store the cropping info to the database */
				botherMeNoteInfo.setPhotoScaling(DrawingHelpers.masterSize[0] / 2, DrawingHelpers.masterSize[1] / 2,
						Math.min((float) DrawingHelpers.masterSize[0] / cropImage.getWidth(),
								(float) DrawingHelpers.masterSize[1] / cropImage.getHeight()), 0);
				// The scaling set above centers on half of DrawingHelpers.masterSize and uses the
				// factor that fits the crop inside it; this second update also runs for a row that
				// was just created.
				dataAdapter.updateBotherMeNote(botherMeNoteInfo);
				dataAdapter.close();

				int noteCreationCount = sharedPreferences.getInt("noteCreationCount", 0);
				// Counted for both new and updated notes.
				sharedPreferences.edit().putInt("noteCreationCount", noteCreationCount + 1).apply();

				/* write image file */
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument has no effect; the whole image is
				// compressed into memory before the file is opened.
				cropImage.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
				FileOutputStream fileOutputStream = null;
				try {
					fileOutputStream = dataAdapter.openPhotoFileOutput(rowId);
					byteArrayOutputStream.writeTo(fileOutputStream);
					// The finally block still closes the stream after this return.
					return true;
				}
				catch (Throwable t) {
					Log.d("CropImage$Commit", "doInBackground(): " + t);
					return false;
				}
				finally {
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (IOException e) {
						}
					}
				}
			} catch (Throwable t) {
				// Catches any failure from creating the bitmap through writing the file and
				// reports it as a failed save.
				Log.d("CropImage$Commit", "doInBackground2(): " + t);
				dataAdapter.close();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Log.d("CropImage$Commit", "onPostExecute()");

			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
			}

			// A failed save returns at once with an error. keepItSheetless is only read for
			// existing notes, so a new note always goes on to the note screen.
			if (!success) {
				// RESULT_FIRST_USER tells the caller the save failed.
				setResult(RESULT_FIRST_USER);
				finish();
			} else if (!keepItSheetless) {
				/* show note for (re-)entering the contents */
				Intent showPhotoNoteIntent = new Intent(CropImageActivity.this, PhotoNoteActivity.class);
				showPhotoNoteIntent.putExtra("EXTRA_ID", rowId);
				// The note screen's result comes back with request code 0 to onActivityResult,
				// which passes it on and finishes.
				startActivityForResult(showPhotoNoteIntent, 0);
			} else {
				/* keep it sheetless and return the row id to the caller */
				Intent resultIntent = new Intent(App.getContext(), CropImageActivity.class);
				// Gives the caller the id of the saved row.
				resultIntent.putExtra("EXTRA_ID", rowId);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		}

	}
	/**
	 * Shared by the save task and onDestroy, both of which dismiss it and set it to null.
	 */
	private ProgressDialog progressDialog;
}
