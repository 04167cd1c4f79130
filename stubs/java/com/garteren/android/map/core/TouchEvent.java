// Stand-in for the map SDK's TouchEvent class, written for this project (the SDK itself is not available).
package com.garteren.android.map.core;

import com.garteren.android.map.geometry.Point;

/**
 * A touch gesture step as TouchEventManager reports it. Actions: 1 gesture
 * start, 2 tap, 3 move start, 4 move, 5 gesture end, 6 long press. Points are
 * view-local pixels.
 */
public class TouchEvent {
	private final int mAction;
	private final Point[] mPoints;
	private final Point[] mPoints2;
	private final int mTapCount;

	public TouchEvent(int action, Point[] points, Point[] points2, int tapCount, long timeMs) {
		mAction = action;
		mPoints = points;
		mPoints2 = points2;
		mTapCount = tapCount;
	}

	public int getAction() {
		return mAction;
	}

	public int getTapCount() {
		return mTapCount;
	}

	/**
	 * The points of the event: the tap or long press points, the start points of
	 * a move start, the current points of a move; null otherwise.
	 */
	public Point[] getPoints() {
		return mPoints;
	}

	/**
	 * The second point set: the points reached at a move start; null otherwise.
	 */
	public Point[] getPoints2() {
		return mPoints2;
	}
}
