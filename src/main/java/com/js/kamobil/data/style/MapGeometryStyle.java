/*
 * Plain public paint settings for one bundle geometry: fill on or off, colours, stroke width and
 * line offset, with no logic of its own.
 */
package com.js.kamobil.data.style;

/**
 * How a bundle geometry is painted. Sizes are in pixels, already scaled to the display density.
 */
public class MapGeometryStyle {

	public boolean fill;

	public int fillColor;

	public float strokeWidth;

	public int strokeColor;

	/** Offset of a line perpendicular to its direction, in pixels. */
	public float displacement;
}
