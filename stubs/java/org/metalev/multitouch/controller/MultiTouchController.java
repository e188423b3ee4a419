/*
 * Replacement for org.metalev.multitouch.controller.MultiTouchController, which no registry here
 * serves. Written for this app from CropImageActivity's calls (not a copy of the published
 * library): one finger drags the object under it; two fingers drag, pinch to scale and twist to
 * rotate. PositionAndScale has the 4-float set(x, y, scale, angle) the app uses; the angle is in
 * radians.
 *
 * Protocol with the canvas: on the first finger down it asks getDraggableObjectAtPoint and, for a
 * hit, calls selectObject(obj, point) and getPositionAndScale(obj, start). Every move then calls
 * setPositionAndScale(obj, start changed by the fingers' motion, point). When a finger is added or
 * lifted the gesture restarts from the object's current position, so nothing jumps. When the last
 * finger is lifted (or the gesture is cancelled) it calls selectObject(null, point).
 */
package org.metalev.multitouch.controller;

import android.view.MotionEvent;

public class MultiTouchController<T> {

	/** The view (or activity) that owns the objects being moved. */
	public interface MultiTouchObjectCanvas<T> {

		/** The object at the touch point, or null when nothing there can be dragged. */
		T getDraggableObjectAtPoint(PointInfo touchPoint);

		/** Writes the object's current position, scale and angle into objPosAndScaleOut. */
		void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		/** Moves the object; returns false when it refused the new position. */
		boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		/** Called with the touched object when a drag starts, and with null when it ends. */
		void selectObject(T obj, PointInfo touchPoint);
	}

	/** Where the fingers are: one finger's position, or the midpoint of two. */
	public static class PointInfo {
		private float mX, mY;
		private float mSpan;
		private float mFingerAngle;
		private int mNumPoints;

		public float getX() {
			return mX;
		}

		public float getY() {
			return mY;
		}

		public void set(PointInfo other) {
			mX = other.mX;
			mY = other.mY;
			mSpan = other.mSpan;
			mFingerAngle = other.mFingerAngle;
			mNumPoints = other.mNumPoints;
		}
	}

	/** Position (x, y), scale factor and angle in radians of an object. */
	public static class PositionAndScale {
		private float mXOff, mYOff, mScale = 1, mAngle;

		public void set(float xOff, float yOff, float scale, float angle) {
			mXOff = xOff;
			mYOff = yOff;
			mScale = scale;
			mAngle = angle;
		}

		public float getXOff() {
			return mXOff;
		}

		public float getYOff() {
			return mYOff;
		}

		public float getScale() {
			return mScale;
		}

		public float getAngle() {
			return mAngle;
		}
	}

	/* Below this finger distance (px) a pinch gives no usable scale or angle. */
	private static final float MIN_SPAN = 10f;

	private final MultiTouchObjectCanvas<T> mCanvas;
	private T mSelected;
	private final PointInfo mCurr = new PointInfo();
	private final PointInfo mStartPoint = new PointInfo();
	private final PositionAndScale mStartPos = new PositionAndScale();
	private final PositionAndScale mNewPos = new PositionAndScale();

	public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
		mCanvas = objectCanvas;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			readPoints(event, -1);
			mSelected = mCanvas.getDraggableObjectAtPoint(mCurr);
			if (mSelected != null) {
				mCanvas.selectObject(mSelected, mCurr);
				anchor();
			}
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			readPoints(event, -1);
			if (mSelected == null) {
				/* the first finger missed: a second one may still grab something between them */
				mSelected = mCanvas.getDraggableObjectAtPoint(mCurr);
				if (mSelected != null)
					mCanvas.selectObject(mSelected, mCurr);
			}
			if (mSelected != null)
				anchor();
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			/* the lifted finger still appears in this event: leave it out and restart from here */
			readPoints(event, event.getActionIndex());
			if (mSelected != null)
				anchor();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mSelected != null) {
				readPoints(event, -1);
				move();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			readPoints(event, -1);
			if (mSelected != null) {
				mSelected = null;
				mCanvas.selectObject(null, mCurr);
			}
			return true;
		default:
			return mSelected != null;
		}
	}

	/* Starts (or restarts) a gesture from the selected object's present state. */
	private void anchor() {
		mCanvas.getPositionAndScale(mSelected, mStartPos);
		mStartPoint.set(mCurr);
	}

	private void move() {
		float x = mStartPos.getXOff() + mCurr.mX - mStartPoint.mX;
		float y = mStartPos.getYOff() + mCurr.mY - mStartPoint.mY;
		float scale = mStartPos.getScale();
		float angle = mStartPos.getAngle();
		if (mCurr.mNumPoints >= 2 && mStartPoint.mNumPoints >= 2 && mStartPoint.mSpan >= MIN_SPAN
				&& mCurr.mSpan >= MIN_SPAN) {
			scale *= mCurr.mSpan / mStartPoint.mSpan;
			double turn = mCurr.mFingerAngle - mStartPoint.mFingerAngle;
			/* take the short way round, so crossing +-PI does not flip the object */
			if (turn > Math.PI)
				turn -= 2 * Math.PI;
			else if (turn < -Math.PI)
				turn += 2 * Math.PI;
			angle += (float) turn;
		}
		mNewPos.set(x, y, scale, angle);
		mCanvas.setPositionAndScale(mSelected, mNewPos, mCurr);
	}

	/* Reads up to two fingers of the event into mCurr, skipping the pointer at index skip. */
	private void readPoints(MotionEvent event, int skip) {
		float[] xs = new float[2];
		float[] ys = new float[2];
		int n = 0;
		for (int i = 0; i < event.getPointerCount() && n < 2; i++) {
			if (i == skip)
				continue;
			xs[n] = event.getX(i);
			ys[n] = event.getY(i);
			n++;
		}
		mCurr.mNumPoints = n;
		if (n >= 2) {
			float dx = xs[1] - xs[0];
			float dy = ys[1] - ys[0];
			mCurr.mX = (xs[0] + xs[1]) / 2;
			mCurr.mY = (ys[0] + ys[1]) / 2;
			mCurr.mSpan = (float) Math.sqrt(dx * dx + dy * dy);
			mCurr.mFingerAngle = (float) Math.atan2(dy, dx);
		} else if (n == 1) {
			mCurr.mX = xs[0];
			mCurr.mY = ys[0];
			mCurr.mSpan = 0;
			mCurr.mFingerAngle = 0;
		}
	}
}
