// Stand-in for the map SDK's VectorElement class, written for this project (the SDK itself is not available).
package com.garteren.android.map.vector;

import android.graphics.Canvas;

import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;

/**
 * Something drawn on the map by a VectorLayer. Elements form a tree: a layer
 * holds its elements in a root group, and groups hand their children on to the
 * layer, where all of them are drawn ordered by priority (higher above).
 */
public abstract class VectorElement {
	/** The group this element is in (a layer's root group or a nested one), or null */
	GroupElement mParent;
	/** Tells equal priorities apart: the element added later is drawn above */
	long mSequence;
	private int mPriority;

	/**
	 * Paints the element. scaleFactor is canvas pixels per smart unit and
	 * viewOffset the canvas pixel of the smart unit origin: canvasX =
	 * viewOffset.x + suX * scaleFactor, canvasY = viewOffset.y - suY *
	 * scaleFactor.
	 */
	public abstract void paint(Canvas canvas, double scaleFactor, Point viewOffset);

	/** Higher priorities are drawn above lower ones */
	public void setPriority(int priority) {
		if (priority != mPriority) {
			mPriority = priority;
			onPriorityChanged();
			if (mParent != null) {
				mParent.onTreeChanged();
			}
		}
	}

	int getPriority() {
		return mPriority;
	}

	/** Detaches the element from its layer or group; a no-op if it is in none */
	public void remove() {
		if (mParent != null) {
			mParent.removeChild(this);
		}
	}

	/** Called when the element becomes part of a layer that is open in a map */
	void onAttach(LayeredMap map) {
	}

	/** Called when the element stops being part of an open layer */
	void onDetach() {
	}

	/**
	 * Called when the map's view changed while the element is attached.
	 * 
	 * @return whether a top-level view was moved
	 */
	boolean onMapViewChanged(LayeredMap map) {
		return false;
	}

	void onPriorityChanged() {
	}

	/**
	 * The view-local pixel at which a smart unit point shows in the map's
	 * visible view (the inverse of MapView.viewPix2SmartUnits).
	 */
	static Point smartUnits2ViewPix(LayeredMap map, Point su) {
		MapView view = map.getVisibleView();
		double suPerPixel = CoordUtil.getSmartUnitsPerPixel(view.getZoom());
		Point center = view.getCenter();
		double east = (su.x - center.x) / suPerPixel;
		double north = (su.y - center.y) / suPerPixel;
		double rad = Math.toRadians(view.getHeading());
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		double dx = east * cos - north * sin;
		double dy = -east * sin - north * cos;
		return new Point(map.getWidth() / 2.0 + dx, map.getHeight() / 2.0 + dy);
	}
}
