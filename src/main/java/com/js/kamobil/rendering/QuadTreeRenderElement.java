/*
 * Paints the vector elements stored as JSON objects in a quad tree. Each paint call works out the
 * tree zoom level and one tile coordinate from the scale factor and offset, then walks the tree
 * for that tile. Each element the walk reports is built by the bundle element factory and painted
 * with the same canvas, scale and offset. A failed build is either rethrown or logged and skipped,
 * depending on the fail-on-error flag.
 */
package com.js.kamobil.rendering;

import android.graphics.Canvas;
import android.util.Log;

import com.js.kamobil.util.QuadTree;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.vector.VectorElement;

import org.json.JSONObject;

public class QuadTreeRenderElement extends VectorElement {

	private QuadTree<JSONObject> mElements;
	private BundleElementFactory mBundleElementFactory;
	private JSONObject mOptions;
	private boolean mFailOnError;
	private double mElementZoom;
	private int mTreeBorderZoom;


	public QuadTreeRenderElement(QuadTree<JSONObject> elements, BundleElementFactory bundleElementFactory,
			JSONObject options, boolean failOnError, double elementZoom, int treeBorderZoom) {
		mElements = elements;
		mBundleElementFactory = bundleElementFactory;
		mOptions = options;
		mFailOnError = failOnError;
		mElementZoom = elementZoom;
		mTreeBorderZoom = treeBorderZoom;
	}


	@Override
	public void paint(final Canvas canvas, final double scaleFactor, final Point offset) {
		if (mElements == null) {
			return;
		}

		// The zoom level is log2 of the number of tiles across the full width at this scale, so if
		// SMART_MAX_X divided by the scaled tile width rounds to 8, treeZoom is 3.
		double tileWidth = CoordUtil.TILE_WIDTH / scaleFactor;
		int tileCount = (int) Math.round(CoordUtil.SMART_MAX_X / tileWidth);
		int treeZoom = (int) Math.round(Math.log(tileCount) / Math.log(2));

		int x = (int) Math.round(-offset.x / CoordUtil.TILE_WIDTH);
		// The row is counted from the opposite edge, so it is the tile count minus the rounded
		// vertical offset in tiles.
		int y = tileCount -  (int) Math.round(offset.y / CoordUtil.TILE_WIDTH);

		mElements.walk(treeZoom, x, x, y, y, mTreeBorderZoom, new QuadTree.QuadTreeCallback<JSONObject>() {
			@Override
			public void handleElement(JSONObject element, int zoom, int x, int y) {
				VectorElement el;
				// A null element from the factory is skipped without error.
				try {
					el = mBundleElementFactory.createVectorElement(mOptions, element, mElementZoom);
					if (el == null) return;
				} catch (Exception e) {
					String errorMessage = "Creating element failed: " + element;
					if (mFailOnError) {
						throw new RuntimeException(errorMessage, e);
					} else {
						Log.e("KA mobil", errorMessage, e);
						return;
					}
				}
				el.paint(canvas, scaleFactor, offset);
			}
		});
	}

}
