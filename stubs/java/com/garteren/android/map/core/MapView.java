// Stand-in for the map SDK's MapView class, written for this project (the SDK itself is not available).
package com.garteren.android.map.core;

import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.geometry.Rectangle;
import com.garteren.android.map.util.CoordUtil;

import java.util.ArrayList;

/**
 * A view onto the map: center (smart units), zoom and heading (degrees).
 * Listeners are told about real changes with the mask 1 zoom, 2 heading,
 * 4 center; inside a (nested) bulk the changes are collected and told once at
 * its end. The zoom stays within the map's range, 0 to maxOSM - minOSM (see
 * CoordUtil.useOSMZoomLevels), and a clip rect keeps the center inside it.
 */
public class MapView {
	private final LayeredMap mOwner;
	private final ArrayList<MapViewChangedListener> mListeners = new ArrayList<MapViewChangedListener>();
	private Point mCenter = new Point(CoordUtil.SMART_MAX_X / 2, CoordUtil.SMART_MAX_Y / 2);
	private double mZoom = 0;
	private double mHeading = 0;
	private Rectangle mClipRect;
	/** Count of started but not yet ended bulks */
	private int mBulkDepth = 0;
	/** Values at the start of the outermost bulk */
	private Point mBulkStartCenter;
	private double mBulkStartZoom;
	private double mBulkStartHeading;

	public MapView(LayeredMap owner) {
		mOwner = owner;
	}

	public void addMapViewChangedListener(MapViewChangedListener listener) {
		mListeners.add(listener);
	}

	/** Adds a listener that is told before the ones already added */
	public void addMapViewChangedListenerAtFront(MapViewChangedListener listener) {
		mListeners.add(0, listener);
	}

	/** The center in smart units */
	public Point getCenter() {
		return mCenter;
	}

	public void setCenter(Point center) {
		if (Double.isNaN(center.x) || Double.isNaN(center.y)) {
			return;
		}
		Point newCenter = clipCenter(center.x, center.y);
		if (!newCenter.equals(mCenter)) {
			mCenter = newCenter;
			fireChanged(4);
		}
	}

	public double getZoom() {
		return mZoom;
	}

	public void setZoom(double zoom) {
		if (Double.isNaN(zoom)) {
			return;
		}
		double newZoom = clampZoom(zoom);
		if (newZoom != mZoom) {
			mZoom = newZoom;
			fireChanged(1);
		}
	}

	/** The heading in degrees: the compass direction shown at the top of the view */
	public double getHeading() {
		return mHeading;
	}

	public void setHeading(double heading) {
		if (!Double.isNaN(heading) && heading != mHeading) {
			mHeading = heading;
			fireChanged(2);
		}
	}

	public void startBulkMode() {
		if (mBulkDepth == 0) {
			mBulkStartCenter = mCenter;
			mBulkStartZoom = mZoom;
			mBulkStartHeading = mHeading;
		}
		mBulkDepth++;
	}

	public void endBulkMode() {
		if (mBulkDepth <= 0) {
			mBulkDepth = 0;
			throw new IllegalStateException("Bulk mode was more often ended as started");
		}
		mBulkDepth--;
		if (mBulkDepth == 0) {
			int changesMask = 0;
			if (mZoom != mBulkStartZoom) {
				changesMask |= 1;
			}
			if (mHeading != mBulkStartHeading) {
				changesMask |= 2;
			}
			if (!mCenter.equals(mBulkStartCenter)) {
				changesMask |= 4;
			}
			mBulkStartCenter = null;
			if (changesMask != 0) {
				fireChanged(changesMask);
			}
		}
	}

	/** Whether center and zoom of both views are exactly equal */
	public boolean equalsExactlyExcludingHeading(MapView other) {
		return mCenter.x == other.mCenter.x && mCenter.y == other.mCenter.y && mZoom == other.mZoom;
	}

	/** A copy of center, zoom, heading and clip rect, without listeners */
	@Override
	public MapView clone() {
		MapView result = new MapView(mOwner);
		result.mCenter = mCenter;
		result.mZoom = mZoom;
		result.mHeading = mHeading;
		result.mClipRect = mClipRect;
		return result;
	}

	/** Copies center, zoom and heading of another view, so that both become exactly equal */
	public void setTo(MapView other) {
		startBulkMode();
		try {
			mCenter = other.mCenter;
			mZoom = other.mZoom;
			mHeading = other.mHeading;
		} finally {
			endBulkMode();
		}
	}

	/** Fits a rectangle (smart units) into the whole view */
	public void setRect(Rectangle rectSu) {
		setRect(rectSu, 0, 0, 0, 0, false);
	}

	/**
	 * Fits a rectangle (smart units) into the part of the view that is left
	 * after taking the pixel insets away from its edges. The zoom is the
	 * largest at which the whole rectangle is visible there (within the map's
	 * zoom range), and the rectangle's center shows at the center of that part.
	 */
	public void setRect(Rectangle rectSu, double left, double top, double right, double bottom, boolean flag) {
		double width = mOwner.getWidth();
		double height = mOwner.getHeight();
		double areaWidth = width - left - right;
		double areaHeight = height - top - bottom;
		double rectWidth = rectSu.getMaxX() - rectSu.getMinX();
		double rectHeight = rectSu.getMaxY() - rectSu.getMinY();
		Point rectCenter = new Point((rectSu.getMinX() + rectSu.getMaxX()) / 2, (rectSu.getMinY() + rectSu.getMaxY()) / 2);

		double zoom = mZoom;
		if (areaWidth >= 1 && areaHeight >= 1) {
			/* Extent of the (possibly rotated) rectangle on the screen axes */
			double rad = Math.toRadians(mHeading);
			double cos = Math.abs(Math.cos(rad));
			double sin = Math.abs(Math.sin(rad));
			double screenWidthSu = rectWidth * cos + rectHeight * sin;
			double screenHeightSu = rectWidth * sin + rectHeight * cos;
			double suPerPixel = Math.max(screenWidthSu / areaWidth, screenHeightSu / areaHeight);
			if (suPerPixel > 0) {
				zoom = clampZoom(CoordUtil.getLevelForTileWidth(suPerPixel * CoordUtil.TILE_WIDTH));
			}
		} else {
			/* No room (or no size yet): only center the rectangle */
			left = right = top = bottom = 0;
		}

		/* Move the view center so that the rectangle's center shows at the area's center */
		double dx = (left - right) / 2;
		double dy = (top - bottom) / 2;
		Point offset = pixelOffsetToSu(dx, dy, zoom, mHeading);

		startBulkMode();
		try {
			setZoom(zoom);
			setCenter(new Point(rectCenter.x - offset.x, rectCenter.y - offset.y));
		} finally {
			endBulkMode();
		}
	}

	/**
	 * Converts view-local pixels into smart units, using the view size, center,
	 * zoom and heading.
	 */
	public Point viewPix2SmartUnits(Point viewLocalPx) {
		double dx = viewLocalPx.x - mOwner.getWidth() / 2.0;
		double dy = viewLocalPx.y - mOwner.getHeight() / 2.0;
		Point offset = pixelOffsetToSu(dx, dy, mZoom, mHeading);
		return new Point(mCenter.x + offset.x, mCenter.y + offset.y);
	}

	/** The rectangle (smart units) the center is kept in, or null */
	public Rectangle getClipRect() {
		return mClipRect;
	}

	public void setClipRect(Rectangle clipRect) {
		mClipRect = clipRect;
		setCenter(mCenter);
	}

	/**
	 * Converts a pixel offset on the screen (x right, y down) into a smart unit
	 * offset (y north), turned by the heading.
	 */
	private static Point pixelOffsetToSu(double dx, double dy, double zoom, double heading) {
		double suPerPixel = CoordUtil.getSmartUnitsPerPixel(zoom);
		double rad = Math.toRadians(heading);
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		double east = dx * cos - dy * sin;
		double north = -dx * sin - dy * cos;
		return new Point(east * suPerPixel, north * suPerPixel);
	}

	private Point clipCenter(double x, double y) {
		if (mClipRect != null) {
			x = Math.max(mClipRect.getMinX(), Math.min(mClipRect.getMaxX(), x));
			y = Math.max(mClipRect.getMinY(), Math.min(mClipRect.getMaxY(), y));
		}
		return new Point(x, y);
	}

	private static double clampZoom(double zoom) {
		double maxZoom = CoordUtil.getMaxOSMZoom() - CoordUtil.getMinOSMZoom();
		return Math.max(0, Math.min(maxZoom, zoom));
	}

	private void fireChanged(int changesMask) {
		if (mBulkDepth > 0) {
			/* Told at the end of the bulk */
			return;
		}
		ArrayList<MapViewChangedListener> listeners = new ArrayList<MapViewChangedListener>(mListeners);
		for (MapViewChangedListener listener : listeners) {
			listener.onMapViewChanged(changesMask);
		}
	}
}
