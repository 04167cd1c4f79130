// Stand-in for the map SDK's AbstractTopLevelViewElement class, written for this project (the SDK itself is not available).
package com.garteren.android.map.vector;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.garteren.android.map.core.AbsoluteLayout;
import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.geometry.Point;

/**
 * An element shown by an Android view in the map's top-level container
 * (LayeredMap.addTopLevelView at the element's priority) instead of being
 * painted. The measurement view is centred on the location's pixel, then moved
 * by offsetX and offsetY pixels (+y down); the view follows view changes.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractTopLevelViewElement extends VectorElement {
	private final Point mLocation;
	private View mMeasurementView;
	private View mTopLevelView;
	private int mOffsetX;
	private int mOffsetY;
	/** The map whose top-level container holds the view, or null */
	private LayeredMap mMap;

	protected AbstractTopLevelViewElement(Point locationSu) {
		mLocation = locationSu;
	}

	/** The view whose size anchors the element; the top-level view itself if none is set */
	protected void setMeasurementView(View view) {
		mMeasurementView = view;
		update();
	}

	/**
	 * The view put into the map's top-level container. The flag is part of the
	 * SDK's signature; this stand-in does not use it.
	 */
	protected void setTopLevelView(View view, boolean flag) {
		if (view == mTopLevelView) {
			return;
		}
		LayeredMap map = mMap;
		if (map != null) {
			onDetach();
		}
		mTopLevelView = view;
		if (map != null) {
			onAttach(map);
		}
	}

	public void setOffsetX(int px) {
		mOffsetX = px;
		update();
	}

	public void setOffsetY(int px) {
		mOffsetY = px;
		update();
	}

	/** Nothing to paint: the view draws itself */
	@Override
	public void paint(Canvas canvas, double scaleFactor, Point viewOffset) {
	}

	@Override
	void onAttach(LayeredMap map) {
		mMap = map;
		if (mTopLevelView != null) {
			place(map);
			map.addTopLevelView(mTopLevelView, getPriority());
		}
	}

	@Override
	void onDetach() {
		if (mMap != null && mTopLevelView != null) {
			mMap.removeTopLevelView(mTopLevelView);
		}
		mMap = null;
	}

	@Override
	boolean onMapViewChanged(LayeredMap map) {
		return mTopLevelView != null && place(map);
	}

	@Override
	void onPriorityChanged() {
		if (mMap != null && mTopLevelView != null) {
			/* Re-insert at the new place in the container's order */
			mMap.removeTopLevelView(mTopLevelView);
			mMap.addTopLevelView(mTopLevelView, getPriority());
		}
	}

	/** Moves the view after an offset or measurement view change */
	private void update() {
		if (mMap != null && mTopLevelView != null && place(mMap)) {
			mMap.requestTopLevelViewLayout();
		}
	}

	/**
	 * Sets the view's position in the top-level container.
	 * 
	 * @return whether the position changed
	 */
	private boolean place(LayeredMap map) {
		View measured = mMeasurementView != null ? mMeasurementView : mTopLevelView;
		if (measured.getMeasuredWidth() == 0 && measured.getMeasuredHeight() == 0) {
			int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			mTopLevelView.measure(unspecified, unspecified);
		}

		/* Where the measurement view sits inside the top-level view */
		int innerX = 0;
		int innerY = 0;
		if (measured != mTopLevelView) {
			ViewGroup.LayoutParams params = measured.getLayoutParams();
			if (params instanceof AbsoluteLayout.LayoutParams) {
				innerX = ((AbsoluteLayout.LayoutParams) params).x;
				innerY = ((AbsoluteLayout.LayoutParams) params).y;
			} else {
				innerX = measured.getLeft();
				innerY = measured.getTop();
			}
		}

		Point pixel = smartUnits2ViewPix(map, mLocation);
		int x = (int) Math.round(pixel.x - innerX - measured.getMeasuredWidth() / 2.0 + mOffsetX);
		int y = (int) Math.round(pixel.y - innerY - measured.getMeasuredHeight() / 2.0 + mOffsetY);

		ViewGroup.LayoutParams current = mTopLevelView.getLayoutParams();
		if (current instanceof AbsoluteLayout.LayoutParams) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) current;
			if (params.x == x && params.y == y) {
				return false;
			}
			params.x = x;
			params.y = y;
		} else {
			mTopLevelView.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, x, y));
		}
		return true;
	}
}
