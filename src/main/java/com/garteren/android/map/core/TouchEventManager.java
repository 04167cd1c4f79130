package com.garteren.android.map.core;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;

import com.garteren.android.map.geometry.Point;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Manages (multi) touch input and detects gesture start and end, moves, taps and long presses.
 */
public class TouchEventManager {

	public static final int MIN_TOUCH_MOVEMENT_DP = 20;
	public static final long MAX_TOUCH_SERIES_DELAY = 400;
	public static final long MAX_TOUCH_TIME = 400;

	/**
	 * Time delay for "long press" events
	 */
	public static final long LONG_PRESS_DURATION = 500;

	private TouchEventDelegate mDelegate;

	private int[] mTrackedPointerIds = null;

	private HashMap<Integer, Point> mStartPoints = new HashMap<Integer, Point>();

	private boolean mStartPointsUnreliable;
	private long mMoveStartTime;

	private HashMap<Integer, Point> mTouchPoints = new HashMap<Integer, Point>();

	private boolean mGestureStarted = false;
	private long mStartTime;

	private boolean mCouldBeTap = true;

	private double mLimit;
	private double mSquareLimit;

	private boolean mDontMoveWithSinglePointer = false;

	private long mEventTime;

	/**
	 * The Handler binds to the Looper of the constructing thread, so long presses run on that
	 * thread.
	 */
	protected Handler mLongPressHandler = new Handler();

	private Runnable mLongPressRunnable = new Runnable() {
		@Override
		public void run() {
			sendLongPress();
		}
	};

	private int mTapCount = 0;
	private long mLastTapTime;
	private Point mTapCenter;

	public TouchEventManager(Context ctx, TouchEventDelegate delegate) {
		mDelegate = delegate;
		// The movement threshold is in pixels. For example, at density 2.0 it is 20 * 2.0 = 40 px,
		// and mSquareLimit is 1600.
		mLimit = MIN_TOUCH_MOVEMENT_DP * ctx.getResources().getDisplayMetrics().density;
		mSquareLimit = mLimit * mLimit;
	}

	public void clearTapCount() {
		mTapCount = 0;
	}

	public boolean inGesture() {
		return (mGestureStarted);
	}

	public void onTouchEvent(MotionEvent e) {
		int aAction = e.getAction() & MotionEvent.ACTION_MASK;

		// ignore everything but touch down events, if no gesture was started before
		if (aAction != MotionEvent.ACTION_DOWN && !mGestureStarted) return;

		// Every event sent while handling this call carries this wall-clock time.
		mEventTime = System.currentTimeMillis();
		switch (aAction) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:

				// start of gesture: start a long press handler and save start point(s)
				if (aAction == MotionEvent.ACTION_DOWN) {
					mGestureStarted = true;
					mStartTime = mEventTime;
					mLongPressHandler.postDelayed(mLongPressRunnable, LONG_PRESS_DURATION);

					sendGestureStart();
				} else {
					// A non-null mTrackedPointerIds means a move is running. A new pointer ends it
					// with a final move, and the next move must pass the threshold again.
					if (mTrackedPointerIds != null) {
						// if there was a gesture started before, sent move event to catch up
						mLongPressHandler.removeCallbacks(mLongPressRunnable);

						updatePoints(mTouchPoints, e);
						sendMove();
						mTrackedPointerIds = null;
					} else {
						mLongPressHandler.removeCallbacks(mLongPressRunnable);
					}
				}

				// Movement is measured from the positions at the latest down, including every
				// pointer now present.
				mStartPoints.clear();
				updatePoints(mStartPoints, e);
				mMoveStartTime = mEventTime;
				mStartPointsUnreliable = false;

				break;
			case MotionEvent.ACTION_MOVE:

				mTouchPoints.clear();
				updatePoints(mTouchPoints, e);

				if (mTrackedPointerIds != null) {
					// gesture in progress, tell where we moved to
					sendMove();
				} else if (mStartPointsUnreliable) {
					// the old start points became invalid, but we are not yet in a gesture
					// Thus we use the new touch points as start points and continue as normal
					updatePoints(mStartPoints, e);

					// Later moves are measured from these refreshed positions.
					mStartPointsUnreliable = false;
				} else {
					// A single pointer can start a move only while mDontMoveWithSinglePointer is
					// false.
					if ((mTouchPoints.size() > 1 || !mDontMoveWithSinglePointer) && minimumMovementFound()) {
						// The pointer set is fixed here, and sendMove reports only these ids until
						// the move ends.
						fillTrackedPointerIds(e);

						mCouldBeTap = false;
						mTapCount = 0;

						// Remove the pending long press, the touch has become a move.
						mLongPressHandler.removeCallbacks(mLongPressRunnable);

						sendMoveStart();
						sendMove();
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Stop Long Press handler and send move events if necessary
				mLongPressHandler.removeCallbacks(mLongPressRunnable);

				if (mTrackedPointerIds != null) {
					// A gesture is recognized, so send the move that triggered a stop of the
					// gesture
					mTouchPoints.clear();
					updatePoints(mTouchPoints, e);
					sendMove();

					mTrackedPointerIds = null;
				}

				if (aAction == MotionEvent.ACTION_POINTER_UP) {
					// After a pointer lifts, the stored start points are stale, so the next move
					// replaces them instead of testing movement.
					mStartPointsUnreliable = true;
					mMoveStartTime = mEventTime;
				}

				if (aAction != MotionEvent.ACTION_POINTER_UP) {
					// Up or cancel ends the gesture, only up may be a tap.
					if (aAction == MotionEvent.ACTION_UP && mCouldBeTap) {
						// A tap needs an up within MAX_TOUCH_TIME of the first down and no move
						// start in between.
						if (mEventTime - mStartTime < MAX_TOUCH_TIME) {
							Point center = getCenter(mStartPoints);

							// If max delay since last tap is within threshold, increment tapCount
							// else, reset tapCount to 1
							if (mEventTime - mLastTapTime < MAX_TOUCH_SERIES_DELAY) {
								// If previous tap was far away, reset tapCount
								if (mTapCount > 0 && getDistanceSquare(center, mTapCenter) >= mSquareLimit) {
									// Resetting to 0 means the increment below starts a new series
									// at 1.
									mTapCount = 0;
								}

								mTapCount++;
							} else {
								mTapCount = 1;
							}

							// Save last tap position and time
							mLastTapTime = mEventTime;
							mTapCenter = center;

							sendTap();
						} else {
							mTapCount = 0;
						}
					}

					mStartPoints.clear();
					mTouchPoints.clear();
					mGestureStarted = false;
					mCouldBeTap = true;
					mDontMoveWithSinglePointer = false;

					sendGestureEnd();
				}
				break;
		}
	}

	private double getDistanceSquare(Point p1, Point p2) {
		double dx = p1.getX() - p2.getX();
		double dy = p1.getY() - p2.getY();

		return dx * dx + dy * dy;
	}

	private void updatePoints(HashMap<Integer, Point> pointMap, MotionEvent e) {
		for (int i = 0, len = e.getPointerCount(); i < len; i++) {
			pointMap.put(e.getPointerId(i), new Point(Math.round(e.getX(i)), Math.round(e.getY(i))));
		}
	}

	private void fillTrackedPointerIds(MotionEvent e) {
		mTrackedPointerIds = new int[e.getPointerCount()];

		for (int i = 0; i < mTrackedPointerIds.length; i++) {
			mTrackedPointerIds[i] = e.getPointerId(i);
		}
	}

	private void sendGestureStart() {
		// The first argument selects the event kind: 1 gesture start, 2 tap, 3 move start, 4 move,
		// 5 gesture end, 6 long press.
		TouchEvent touchEvent = new TouchEvent(1, null, null, 0, mStartTime);
		mDelegate.onTouchEvent(touchEvent);
	}

	private void sendMoveStart() {

		int n = mTrackedPointerIds.length;
		Point[] beforePoints = new Point[n];
		Point[] afterPoints = new Point[n];

		for (int i = 0; i < n; i++) {
			Integer pointerId = mTrackedPointerIds[i];
			Point startPoint = mStartPoints.get(pointerId);
			Point touchPoint = mTouchPoints.get(pointerId);

			beforePoints[i] = startPoint;

			if (mDontMoveWithSinglePointer) {
				// With this flag set, the move start reports no displacement.
				afterPoints[i] = startPoint;
			} else {
				// only the distance Limit, no more
				double startX = startPoint.getX();
				double startY = startPoint.getY();
				double diffX = touchPoint.getX() - startX;
				double diffY = touchPoint.getY() - startY;
				double squareLength = diffX * diffX + diffY * diffY;

				// The reported point is clamped to the threshold distance. For example, start
				// (0,0), touch (60,80) and mLimit 40 give length 100, factor 0.4, and point
				// (24,32).
				if (squareLength <= mSquareLimit) {
					afterPoints[i] = touchPoint;
				} else {
					double length = Math.sqrt(squareLength);
					double factor = mLimit / length;

					diffX *= factor;
					diffY *= factor;

					afterPoints[i] = new Point(Math.round(startX + diffX), Math.round(startY + diffY));
				}
			}
		}

		// This is stamped with the time of the last down or pointer up, not the current event.
		TouchEvent touchEvent = new TouchEvent(3, beforePoints, afterPoints, 0, mMoveStartTime);
		mDelegate.onTouchEvent(touchEvent);
	}

	private void sendMove() {

		int n = mTrackedPointerIds.length;
		Point[] touchPoints = new Point[n];

		for (int i = 0; i < n; i++) {
			Integer pointerId = mTrackedPointerIds[i];
			Point touchPoint = mTouchPoints.get(pointerId);

			touchPoints[i] = touchPoint;
		}

		TouchEvent touchEvent = new TouchEvent(4, touchPoints, null, 0, mEventTime);
		mDelegate.onTouchEvent(touchEvent);
	}

	private void sendTap() {
		// Copy all the tap points to touch event out.
		Point[] tapPoints = new Point[mStartPoints.size()];
		// HashMap order is unspecified, so the array order is not tied to pointer ids.
		Iterator<Point> iterator = mStartPoints.values().iterator();
		int index = 0;
		while (iterator.hasNext()) {
			tapPoints[index++] = iterator.next();
		}

		// Send events to the delegate.
		TouchEvent touchEvent = new TouchEvent(2, tapPoints, null, mTapCount, mEventTime);
		mDelegate.onTouchEvent(touchEvent);
	}

	private void sendLongPress() {
		mLongPressHandler.removeCallbacks(mLongPressRunnable);
		// Copy all the tap points to touch event out.
		Point[] tapPoints = new Point[mStartPoints.size()];
		Iterator<Point> iterator = mStartPoints.values().iterator();
		int index = 0;
		while (iterator.hasNext()) {
			tapPoints[index++] = iterator.next();
		}

		// Send events to the delegate.
		TouchEvent touchEvent = new TouchEvent(6, tapPoints, null, 1, mEventTime);
		mDelegate.onTouchEvent(touchEvent);

		mStartPoints.clear();
		mTouchPoints.clear();
		// Clearing this ends the gesture, so the following up is dropped by the early return in
		// onTouchEvent and yields no tap.
		mGestureStarted = false;
		mCouldBeTap = true;
		mDontMoveWithSinglePointer = false;

		sendGestureEnd();
	}

	private void sendGestureEnd() {
		TouchEvent touchEvent = new TouchEvent(5, null, null, 0, mEventTime);
		mDelegate.onTouchEvent(touchEvent);
	}

	private boolean minimumMovementFound() {
		for (Integer pointerId : mTouchPoints.keySet()) {
			Point startPoint = mStartPoints.get(pointerId);
			Point touchPoint = mTouchPoints.get(pointerId);

			// One pointer moving at least mLimit is enough.
			if (startPoint.squareDistanceFrom(touchPoint) >= mSquareLimit) {
				return true;
			}
		}

		return false;
	}

	private Point getCenter(HashMap<Integer, Point> points) {
		int count = 0;
		double sumX = 0;
		double sumY = 0;

		for (Point point : points.values()) {
			sumX += point.getX();
			sumY += point.getY();
			count++;
		}

		// An empty map gives NaN coordinates, because 0/0 is NaN.
		return new Point(sumX / count, sumY / count);
	}

	public interface TouchEventDelegate {
		/**
		 * Method gets called when a touch event is identified
		 * @param e interpreted touch event
		 */
		void onTouchEvent(TouchEvent e);
	}
}
