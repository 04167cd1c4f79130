// Stand-in for the map SDK's MapViewChangedListener interface, written for this project (the SDK itself is not available).
package com.garteren.android.map.core;

/**
 * Told about changes of a {@link MapView}.
 */
public interface MapViewChangedListener {
	/**
	 * @param changesMask
	 *            1 zoom, 2 heading, 4 center, OR-ed
	 */
	void onMapViewChanged(int changesMask);
}
