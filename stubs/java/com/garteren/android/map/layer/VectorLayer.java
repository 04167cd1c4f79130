// Stand-in for the map SDK's VectorLayer class, written for this project (the SDK itself is not available).
package com.garteren.android.map.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.core.MapChangedEvent;
import com.garteren.android.map.core.MapLayer;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.core.RenderingMode;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.vector.GroupElement;
import com.garteren.android.map.vector.VectorElement;


/**
 * A layer of vector elements, drawn ordered by priority (higher above) into
 * its view, which is redrawn on every view change. The intermediate layer of
 * the "vectortiles" layer paints tile by tile: one paint call per element and
 * 256 pixel tile at the current tile zoom, with the tile's top-left corner at
 * the canvas origin.
 */
public class VectorLayer extends AbstractMapLayer {

	/** Holds the elements; groups in it hand their children on */
	private final GroupElement mRoot = new GroupElement();
	private final Runnable mRepaint = new Runnable() {
		@Override
		public void run() {
			requestRepaint();
		}
	};
	private View mView;

	@Override
	public void open(LayeredMap map) {
		super.open(map);
		if (mView == null && map instanceof View) {
			mView = new ElementsView(((View) map).getContext());
		}
		bindRoot(map);
		requestRepaint();
	}

	@Override
	public void close() {
		bindRoot(null);
		super.close();
	}

	@Override
	public View getView() {
		return mView;
	}

	@Override
	public void onViewChanged(MapChangedEvent evt) {
		if (mMap != null) {
			/* Moves the top-level views along */
			bindRoot(mMap);
			requestRepaint();
		}
	}

	@Override
	public boolean paint(Canvas canvas) {
		if (mMap != null) {
			paintElements(canvas, mMap.getWidth(), mMap.getHeight());
		}
		return false;
	}

	/** Adds an element at its own priority */
	public void add(VectorElement element) {
		mRoot.add(element);
	}

	/** Adds an element, giving it this priority */
	public void add(VectorElement element, int priority) {
		element.setPriority(priority);
		mRoot.add(element);
	}

	/** Removes an element of this layer */
	public void remove(VectorElement element) {
		element.remove();
	}

	private void requestRepaint() {
		if (mMap == null) {
			return;
		}
		if (mMap.getRenderingMode() == RenderingMode.CANVAS) {
			mMap.onLayerNeedsRepaint(this);
		} else if (mView != null) {
			mView.invalidate();
		}
	}

	/** Whether this is the intermediate layer of the map's "vectortiles" layer */
	private boolean isIntermediate() {
		MapLayer tiles = mMap.getLayer("vectortiles");
		return tiles != null && tiles.getIntermediateVectorLayer() == this;
	}

	/** Paints the elements for the map's visible view into a canvas of the map's size */
	private void paintElements(Canvas canvas, int width, int height) {
		MapView view = mMap.getVisibleView();
		double scale = 1 / CoordUtil.getSmartUnitsPerPixel(view.getZoom());
		Point center = view.getCenter();
		int saveCount = canvas.save();
		try {
			/* The inverse of MapView.viewPix2SmartUnits' turn by the heading */
			canvas.rotate((float) -view.getHeading(), width / 2f, height / 2f);
			if (isIntermediate()) {
				paintTiles(canvas, width, height, view);
			} else {
				mRoot.paint(canvas, scale, new Point(width / 2.0 - center.x * scale, height / 2.0 + center.y * scale));
			}
		} finally {
			canvas.restoreToCount(saveCount);
		}
	}

	/**
	 * Paints the elements tile by tile at the tile zoom nearest to the view's
	 * zoom, each tile scaled to the view's zoom and clipped to its square.
	 */
	private void paintTiles(Canvas canvas, int width, int height, MapView view) {
		final int tileWidth = CoordUtil.TILE_WIDTH;
		double tileWidthSu = CoordUtil.getTileWidth(view.getZoom());
		int tileZoom = (int) Math.round(Math.log(CoordUtil.SMART_MAX_X / tileWidthSu) / Math.log(2));
		tileZoom = Math.max(0, Math.min(30, tileZoom));
		int tileCount = 1 << tileZoom;
		double tileScale = (double) tileWidth * tileCount / CoordUtil.SMART_MAX_X;
		/* Canvas pixels per tile pixel */
		double stretch = tileWidth / tileWidthSu / tileScale;

		/* The view center in tile pixels, rows from the top */
		Point center = view.getCenter();
		double centerX = center.x * tileScale;
		double centerY = (double) tileCount * tileWidth - center.y * tileScale;
		double halfX = width / 2.0 / stretch;
		double halfY = height / 2.0 / stretch;
		if (view.getHeading() != 0) {
			halfX = halfY = Math.hypot(width, height) / 2.0 / stretch;
		}
		int minX = Math.max(0, (int) Math.floor((centerX - halfX) / tileWidth));
		int maxX = Math.min(tileCount - 1, (int) Math.floor((centerX + halfX) / tileWidth));
		int minY = Math.max(0, (int) Math.floor((centerY - halfY) / tileWidth));
		int maxY = Math.min(tileCount - 1, (int) Math.floor((centerY + halfY) / tileWidth));

		canvas.translate(width / 2f, height / 2f);
		canvas.scale((float) stretch, (float) stretch);
		for (int ty = minY; ty <= maxY; ty++) {
			for (int tx = minX; tx <= maxX; tx++) {
				int saveCount = canvas.save();
				try {
					canvas.translate((float) (tx * (double) tileWidth - centerX), (float) (ty * (double) tileWidth - centerY));
					canvas.clipRect(0, 0, tileWidth, tileWidth);
					mRoot.paint(canvas, tileScale, new Point(-tx * (double) tileWidth, (tileCount - ty) * (double) tileWidth));
				} finally {
					canvas.restoreToCount(saveCount);
				}
			}
		}
	}

	/** Tells the root group about the map (null when closed) and lets it move its top-level views. */
	private void bindRoot(LayeredMap map) {
		mRoot.bindLayer(map, map != null ? mRepaint : null);
	}

	/** Shows the layer in SUB_VIEWS mode */
	private final class ElementsView extends View {
		ElementsView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mMap != null) {
				paintElements(canvas, getWidth(), getHeight());
			}
		}
	}
}
