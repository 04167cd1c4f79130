// Stand-in for the map SDK's CoordUtil class, written for this project (the SDK itself is not available).
package com.garteren.android.map.util;

import com.garteren.android.map.geometry.Point;

/**
 * Coordinate conversions. Smart units (SU) are spherical Web Mercator scaled
 * to [0, 2^23] on both axes, y pointing north. A map zoom z (larger = farther
 * out) is the OSM zoom maxOSM - z, so one 256 pixel tile is
 * SMART_MAX_X / 2^(maxOSM - z) SU wide.
 */
public class CoordUtil {
	public static final double SMART_MAX_X = 8388608.0;
	public static final double SMART_MAX_Y = 8388608.0;
	/** Width and height of a map tile in pixels */
	public static final int TILE_WIDTH = 256;

	private static volatile int sMinOSMZoom = 0;
	private static volatile int sMaxOSMZoom = 18;

	private CoordUtil() {
	}

	/**
	 * Sets the range of OSM zoom levels the map uses. The map zoom then runs
	 * from 0 (OSM maxOsm) to maxOsm - minOsm (OSM minOsm).
	 */
	public static void useOSMZoomLevels(int minOsm, int maxOsm) {
		sMinOSMZoom = Math.min(minOsm, maxOsm);
		sMaxOSMZoom = Math.max(minOsm, maxOsm);
	}

	/** The smallest OSM zoom level in use (as set by useOSMZoomLevels) */
	public static int getMinOSMZoom() {
		return sMinOSMZoom;
	}

	/** The largest OSM zoom level in use (as set by useOSMZoomLevels); map zoom 0 */
	public static int getMaxOSMZoom() {
		return sMaxOSMZoom;
	}

	/** The width of one tile in SU at a map zoom level */
	public static double getTileWidth(double zoom) {
		return SMART_MAX_X * Math.pow(2.0, zoom - getMaxOSMZoom());
	}

	/** The map zoom level at which a tile is tileWidthSu wide (inverse of getTileWidth) */
	public static double getLevelForTileWidth(double tileWidthSu) {
		return getMaxOSMZoom() + Math.log(tileWidthSu / SMART_MAX_X) / Math.log(2.0);
	}

	public static double getSmartUnitsPerPixel(double zoom) {
		return getTileWidth(zoom) / TILE_WIDTH;
	}

	/**
	 * Converts SU into absolute pixels at a zoom level: x grows eastwards, y
	 * southwards from the world's top left corner.
	 */
	public static Point smartUnit2Pixel(Point su, double zoom) {
		return smartUnit2Pixel(su, zoom, false);
	}

	/**
	 * @param roundToPixel
	 *            whether to snap the result to the integer pixel grid
	 */
	public static Point smartUnit2Pixel(Point su, double zoom, boolean roundToPixel) {
		double suPerPixel = getSmartUnitsPerPixel(zoom);
		double x = su.x / suPerPixel;
		double y = (SMART_MAX_Y - su.y) / suPerPixel;
		if (roundToPixel) {
			x = Math.round(x);
			y = Math.round(y);
		}
		return new Point(x, y);
	}

	/** Inverse of smartUnit2Pixel */
	public static Point pixel2SmartUnit(Point px, double zoom) {
		double suPerPixel = getSmartUnitsPerPixel(zoom);
		return new Point(px.x * suPerPixel, SMART_MAX_Y - px.y * suPerPixel);
	}

	/**
	 * Converts a geographic position given as (longitude * 1e5, latitude * 1e5)
	 * into SU.
	 */
	public static Point geoDecimal2SmartUnit(Point geoDecimal) {
		double lon = geoDecimal.x / 1e5;
		double lat = Math.toRadians(geoDecimal.y / 1e5);
		double x = (lon + 180.0) / 360.0 * SMART_MAX_X;
		double y = (0.5 + Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * SMART_MAX_Y;
		return new Point(x, y);
	}
}
