// Stand-in for the map SDK's AggregatedLocationListener interface, written for this project (the SDK itself is not available).
package com.garteren.android.map.util;

/**
 * Told about location updates of an {@link AggregatingLocationManager}.
 */
public interface AggregatedLocationListener {
	void onLocationChanged(LocationEvent locationEvent);
}
