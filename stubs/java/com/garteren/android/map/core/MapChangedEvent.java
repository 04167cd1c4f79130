// Stand-in for the map SDK's MapChangedEvent class, written for this project (the SDK itself is not available).
package com.garteren.android.map.core;

/**
 * A change of the map, as a bit mask (see LayeredMapView for the codes).
 */
public class MapChangedEvent {
	private final int mChangesMask;

	public MapChangedEvent(int changesMask) {
		mChangesMask = changesMask;
	}

	/** The OR-ed change codes of this event */
	public int getChangesMask() {
		return mChangesMask;
	}
}
