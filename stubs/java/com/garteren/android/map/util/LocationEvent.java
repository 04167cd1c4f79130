// Stand-in for the map SDK's LocationEvent class, written for this project (the SDK itself is not available).
package com.garteren.android.map.util;

import com.garteren.android.map.geometry.Point;

/**
 * A location update. The mask tells what it includes: 1 = a location.
 */
public class LocationEvent {
	private final int mMask;
	private final Point mLocation;

	LocationEvent(int mask, Point location) {
		mMask = mask;
		mLocation = location;
	}

	/** Whether the event includes all of the given bits */
	public boolean includes(int what) {
		return (mMask & what) == what;
	}

	/** The location in smart units */
	public Point getLocation() {
		return mLocation;
	}
}
