// Stand-in for the map SDK's GroupElement class, written for this project (the SDK itself is not available).
package com.garteren.android.map.vector;

import android.graphics.Canvas;
import android.util.Log;

import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.geometry.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A set of elements that is added to and removed from a layer as a whole. The
 * children are handed on to the layer: each is drawn at its own priority among
 * all elements of the layer, also children added after the group.
 */
public class GroupElement extends VectorElement {
	private static final Comparator<VectorElement> PAINT_ORDER = new Comparator<VectorElement>() {
		@Override
		public int compare(VectorElement a, VectorElement b) {
			if (a.getPriority() != b.getPriority()) {
				return a.getPriority() < b.getPriority() ? -1 : 1;
			}
			return a.mSequence < b.mSequence ? -1 : (a.mSequence == b.mSequence ? 0 : 1);
		}
	};
	private static long sNextSequence = 1;

	private final ArrayList<VectorElement> mChildren = new ArrayList<VectorElement>();
	/** All non-group elements below this group in paint order, or null if it has to be rebuilt */
	private ArrayList<VectorElement> mPaintOrder;
	/** Only for a layer's root group: the map the layer is open in, or null */
	private LayeredMap mMap;
	/** Only for a layer's root group: asks the layer to repaint */
	private Runnable mRepaint;

	public void add(VectorElement element) {
		if (element == null || element == this) {
			return;
		}
		element.remove();
		element.mParent = this;
		element.mSequence = sNextSequence++;
		mChildren.add(element);
		onTreeChanged();
		LayeredMap map = getAttachedMap();
		if (map != null) {
			element.onAttach(map);
		}
	}

	@Override
	public void paint(Canvas canvas, double scaleFactor, Point viewOffset) {
		for (VectorElement element : getPaintOrder()) {
			try {
				element.paint(canvas, scaleFactor, viewOffset);
			} catch (RuntimeException e) {
				// One broken element must not keep the others from being drawn.
				Log.e("map", "Painting " + element.getClass().getName() + " failed", e);
			}
		}
	}

	void removeChild(VectorElement element) {
		if (mChildren.remove(element)) {
			element.mParent = null;
			if (getAttachedMap() != null) {
				element.onDetach();
			}
			onTreeChanged();
		}
	}

	/** Called when elements below this group were added, removed or got another priority */
	void onTreeChanged() {
		mPaintOrder = null;
		if (mParent != null) {
			mParent.onTreeChanged();
		} else if (mRepaint != null) {
			mRepaint.run();
		}
	}

	/** The map of the open layer this group is in, or null */
	private LayeredMap getAttachedMap() {
		GroupElement root = this;
		while (root.mParent != null) {
			root = root.mParent;
		}
		return root.mMap;
	}

	private ArrayList<VectorElement> getPaintOrder() {
		if (mPaintOrder == null) {
			ArrayList<VectorElement> order = new ArrayList<VectorElement>();
			collectLeaves(order);
			Collections.sort(order, PAINT_ORDER);
			mPaintOrder = order;
		}
		return mPaintOrder;
	}

	private void collectLeaves(ArrayList<VectorElement> out) {
		for (VectorElement child : mChildren) {
			if (child instanceof GroupElement) {
				((GroupElement) child).collectLeaves(out);
			} else {
				out.add(child);
			}
		}
	}

	@Override
	void onAttach(LayeredMap map) {
		for (VectorElement child : new ArrayList<VectorElement>(mChildren)) {
			child.onAttach(map);
		}
	}

	@Override
	void onDetach() {
		for (VectorElement child : new ArrayList<VectorElement>(mChildren)) {
			child.onDetach();
		}
	}

	@Override
	boolean onMapViewChanged(LayeredMap map) {
		boolean moved = false;
		for (VectorElement child : mChildren) {
			moved |= child.onMapViewChanged(map);
		}
		return moved;
	}

	/**
	 * The link between a VectorLayer (another package) and its root group.
	 * The layer calls it when it is opened (map, repaint), on every view change
	 * (the same map again) and when it is closed (null, null).
	 */
	public void bindLayer(LayeredMap map, Runnable repaint) {
		if (map != mMap) {
			if (mMap != null) {
				onDetach();
			}
			mMap = map;
			mRepaint = repaint;
			if (map != null) {
				onAttach(map);
			}
		} else if (map != null && onMapViewChanged(map)) {
			map.requestTopLevelViewLayout();
		}
	}
}
