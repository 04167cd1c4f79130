// Stand-in for the map SDK's AbstractMapLayer class, written for this project (the SDK itself is not available).
package com.garteren.android.map.layer;

import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.core.MapLayer;
import com.garteren.android.map.core.TouchEvent;

/**
 * A base for map layers: remembers the map it is open in, has no
 * intermediate layer, is enabled, ignores bulk mode and touch events. getView,
 * onViewChanged and paint are left to the subclass.
 */
public abstract class AbstractMapLayer implements MapLayer {
	/** The map this layer is open in, or null */
	LayeredMap mMap;

	@Override
	public void open(LayeredMap map) {
		mMap = map;
	}

	@Override
	public void close() {
		mMap = null;
	}

	@Override
	public MapLayer getIntermediateVectorLayer() {
		return null;
	}

	@Override
	public void onEnterBulkMode() {
	}

	@Override
	public void onLeaveBulkMode() {
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean onTouchEvent(TouchEvent evt) {
		return false;
	}
}
