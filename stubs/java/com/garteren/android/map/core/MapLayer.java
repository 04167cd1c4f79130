// Stand-in for the map SDK's MapLayer interface, written for this project (the SDK itself is not available).
package com.garteren.android.map.core;

import android.graphics.Canvas;
import android.view.View;

/**
 * A layer in the stack of a {@link LayeredMap}.
 */
public interface MapLayer {
	/** Called when the layer is added to a map */
	void open(LayeredMap map);

	/** Called when the layer is removed or the map is closed */
	void close();

	/** The child view that shows this layer in SUB_VIEWS mode, or null */
	View getView();

	/** The vector layer painted by this layer in between, or null */
	MapLayer getIntermediateVectorLayer();

	void onEnterBulkMode();

	void onLeaveBulkMode();

	void onViewChanged(MapChangedEvent evt);

	boolean isEnabled();

	/** @return true if the event was consumed */
	boolean onTouchEvent(TouchEvent evt);

	/** CANVAS mode only. @return true if another refresh is wanted */
	boolean paint(Canvas canvas);
}
