// Stand-in for the map SDK's ClippingPolylineElement class, written for this project (the SDK itself is not available).
package com.garteren.android.map.vector;

/**
 * A polyline that is cut to the canvas clip before it is drawn, so that long
 * lines far outside the view cost little and keep their precision.
 */
public class ClippingPolylineElement extends PolylineElement {
	@Override
	boolean clipsToCanvas() {
		return true;
	}
}
