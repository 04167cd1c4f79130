// Stand-in for the map SDK's RenderingMode enum, written for this project (the SDK itself is not available).
package com.garteren.android.map.core;

/**
 * How a map shows its layers: painted into the map's canvas, or through the
 * layers' own child views.
 */
public enum RenderingMode {
	CANVAS,
	SUB_VIEWS
}
