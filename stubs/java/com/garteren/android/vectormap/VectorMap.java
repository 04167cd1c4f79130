// A plain stand-in for the renderer: the map SDK's VectorMap class, written for this project (the SDK itself is not available).
package com.garteren.android.vectormap;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garteren.android.map.core.LayeredMap;
import com.garteren.android.map.core.LayeredMapView;
import com.garteren.android.map.core.MapChangedEvent;
import com.garteren.android.map.core.MapLayer;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.core.TouchEvent;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.AbstractMapLayer;
import com.garteren.android.map.layer.VectorLayer;
import com.garteren.android.map.util.CoordUtil;

import java.io.File;

/**
 * The vector map: a LayeredMapView with the layers "vectortiles" (a plain
 * background, then its intermediate vector layer painted tile by tile),
 * "vector" (a VectorLayer) and a layer that turns drags into panning and two
 * fingers into zooming of the target view. It renders no map data; the data
 * path (an offline map directory) is only kept.
 */
public class VectorMap extends LayeredMapView {
	/** Colour of the plain background the tile layer paints */
	private static final int BACKGROUND_COLOR = 0xFFF2EFE9;
	private static boolean sBitmapCacheEnabled = true;

	private File mDataPath;
	private String mExternalServerURL;

	public VectorMap(Context context) {
		super(context);
		addLayer(new GestureLayer(), "gestures");
		addLayer(new TileLayer(null), "vectortiles");
		addLayer(new VectorLayer(), "vector");
	}

	/** Class-wide; kept only, the stand-in caches no bitmaps */
	public static void setBitmapCacheEnabled(boolean enabled) {
		sBitmapCacheEnabled = enabled;
	}

	/** Kept only; the stand-in loads nothing from a server */
	public void setExternalServerURL(String url) {
		mExternalServerURL = url;
	}

	/** The OSM zoom level shown at map zoom 0 (map zoom z is OSM zoom getMaxOSMZoom() - z) */
	public int getMaxOSMZoom() {
		return CoordUtil.getMaxOSMZoom();
	}

	/**
	 * Sets the OSM zoom level shown at map zoom 0. CoordUtil's zoom model
	 * follows, so tile zooms and OSM zooms stay in agreement; the smallest OSM
	 * zoom stays.
	 */
	public void setMaxOSMZoom(int maxOsmZoom) {
		if (maxOsmZoom != CoordUtil.getMaxOSMZoom()) {
			CoordUtil.useOSMZoomLevels(CoordUtil.getMinOSMZoom(), maxOsmZoom);
			/* The same zoom numbers now mean other scales */
			onViewChanged(1 | 8);
		}
	}

	/**
	 * Sets the offline map directory, or null for none.
	 * 
	 * @throws IllegalArgumentException
	 *             if the path is not a directory
	 */
	public void setDataPath(File dirOrNull) {
		checkDataPath(dirOrNull);
		if (dirOrNull == null ? mDataPath != null : !dirOrNull.equals(mDataPath)) {
			changeDataPath(dirOrNull);
		}
	}

	/**
	 * Switches to another offline map directory (or null for none) at runtime:
	 * the "vectortiles" layer is replaced by a new one, with a new intermediate
	 * vector layer, at the same place in the layer stack. The "vector" layer
	 * stays.
	 * 
	 * @throws IllegalArgumentException
	 *             if the path is not a directory
	 */
	public void changeDataPath(File dirOrNull) {
		checkDataPath(dirOrNull);
		mDataPath = dirOrNull;

		MapLayer old = getLayer("vectortiles");
		MapLayer above = null;
		if (old != null) {
			int index = layerList.indexOf(old);
			if (index + 1 < layerList.size()) {
				above = layerList.get(index + 1);
			}
			removeLayer("vectortiles");
		}
		addLayer(new TileLayer(dirOrNull), "vectortiles", above);
	}

	private static void checkDataPath(File dirOrNull) {
		if (dirOrNull != null && !dirOrNull.isDirectory()) {
			throw new IllegalArgumentException("Map data path is not a directory: " + dirOrNull);
		}
	}

	/**
	 * The "vectortiles" layer: a plain background with the intermediate vector
	 * layer's view on top.
	 */
	private static final class TileLayer extends AbstractMapLayer {
		private final VectorLayer mIntermediate = new VectorLayer();
		/** The offline map directory this layer stands for, or null */
		private final File mDataPath;
		private FrameLayout mView;

		TileLayer(File dataPath) {
			mDataPath = dataPath;
		}

		@Override
		public void open(LayeredMap map) {
			super.open(map);
			mIntermediate.open(map);
			if (mView == null && map instanceof View) {
				mView = new FrameLayout(((View) map).getContext());
				mView.setBackgroundColor(BACKGROUND_COLOR);
				View intermediateView = mIntermediate.getView();
				if (intermediateView != null) {
					mView.addView(intermediateView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}
		}

		@Override
		public void close() {
			mIntermediate.close();
			super.close();
		}

		@Override
		public View getView() {
			return mView;
		}

		@Override
		public MapLayer getIntermediateVectorLayer() {
			return mIntermediate;
		}

		@Override
		public void onViewChanged(MapChangedEvent evt) {
			mIntermediate.onViewChanged(evt);
		}

		@Override
		public boolean paint(Canvas canvas) {
			canvas.drawColor(BACKGROUND_COLOR);
			return mIntermediate.paint(canvas);
		}
	}

	/**
	 * Consumes move starts (3) and moves (4): one finger pans the target view,
	 * two fingers also zoom it, keeping the smart unit point under the fingers'
	 * middle there.
	 */
	private final class GestureLayer extends AbstractMapLayer {
		/** The smart unit point under the fingers at the move start, or null */
		private Point mAnchorSu;
		private double mStartTileWidth;
		private double mStartDistance;

		@Override
		public View getView() {
			return null;
		}

		@Override
		public void onViewChanged(MapChangedEvent evt) {
		}

		@Override
		public boolean paint(Canvas canvas) {
			return false;
		}

		@Override
		public boolean onTouchEvent(TouchEvent evt) {
			switch (evt.getAction()) {
				case 3:
					/* The points reached at the threshold, so that the map does not jump */
					startMove(evt.getPoints2() != null ? evt.getPoints2() : evt.getPoints());
					return true;
				case 4:
					move(evt.getPoints());
					return true;
				default:
					return false;
			}
		}

		private void startMove(Point[] points) {
			MapView target = getTargetView();
			MapView visible = getVisibleView();
			if (!target.equalsExactlyExcludingHeading(visible)) {
				/* Grab the map where it is shown, not where an animation was heading */
				stopAnimation();
				target.setTo(visible);
			}
			Point middle = middle(points);
			mAnchorSu = middle != null ? target.viewPix2SmartUnits(middle) : null;
			mStartTileWidth = CoordUtil.getTileWidth(target.getZoom());
			mStartDistance = distance(points);
		}

		private void move(Point[] points) {
			Point middle = middle(points);
			if (mAnchorSu == null || middle == null) {
				return;
			}
			MapView target = getTargetView();
			target.startBulkMode();
			try {
				double distance = distance(points);
				if (mStartDistance > 0 && distance > 0) {
					target.setZoom(CoordUtil.getLevelForTileWidth(mStartTileWidth * mStartDistance / distance));
				}
				Point underFingers = target.viewPix2SmartUnits(middle);
				Point center = target.getCenter();
				target.setCenter(new Point(center.x + mAnchorSu.x - underFingers.x, center.y + mAnchorSu.y - underFingers.y));
			} finally {
				target.endBulkMode();
			}
		}

		private Point middle(Point[] points) {
			if (points == null) {
				return null;
			}
			double x = 0;
			double y = 0;
			int count = 0;
			for (Point p : points) {
				if (p != null) {
					x += p.x;
					y += p.y;
					count++;
				}
			}
			return count > 0 ? new Point(x / count, y / count) : null;
		}

		/** Distance of the first two points, 0 for fewer */
		private double distance(Point[] points) {
			if (points == null || points.length < 2 || points[0] == null || points[1] == null) {
				return 0;
			}
			return Math.sqrt(points[0].squareDistanceFrom(points[1]));
		}
	}
}
