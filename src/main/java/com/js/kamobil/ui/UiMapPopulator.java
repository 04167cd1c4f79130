package com.js.kamobil.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.js.kamobil.Util;
import com.js.kamobil.data.style.MapSymbol;
import com.js.kamobil.data.style.StyleFactory;
import com.garteren.android.map.core.MapViewChangedListener;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.geometry.Rectangle;
import com.garteren.android.map.layer.VectorLayer;
import com.garteren.android.map.vector.PolylineElement;
import com.garteren.android.map.vector.VectorElement;
import com.garteren.android.vectormap.VectorMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides methods for adding or removing groups of map elements (symbols	and polylines) to or from the map.
 * All methods must be called from the UI thread.
 */
public class UiMapPopulator {
	
	/**
	 * Receives the map rectangle and paddings when the map is fitted to a group.
	 */
	public interface Delegate {
		void setRect(Rectangle mapRect, double padLeft, double padTop, double padRight, double padBottom);
	}		
	
	private static class GroupInfo {
		/** The ID of the group. */
		String id;
		/** Symbols are shown in the 'vector' layer. */
		List<MapSymbol> mapSymbols;
		/** Polylines are shown in the 'intermediateVector' layer. */
		List<MapPolyline> mapPolylines;
		/** The elements currently added to the map for this group. */
		List<VectorElement> vectorElements;
		/**
		 * Set by every addElement call. It is the default for candidates added in that call
		 * without their own priorityOffset; items already stored keep their value.
		 */
		int priorityOffset;
	}
	
	private static class MapPolyline {
		List<Point> points;
		String styleId;
		int priority;
	}

	private Context mContext;
	private VectorMap mMap;
	private StyleFactory mStyleFactory;
	private VectorElementFactory mVectorElementFactory;
	private Delegate mDelegate;
	private Map<String, GroupInfo> mGroupById;
	/**
	 * Starts at 0, so elements are built for zoom 0 until a view change reports another zoom.
	 */
	private double mCurrentZoom;
	
	public UiMapPopulator(Context context, VectorMap map, StyleFactory styleFactory, VectorElementFactory vectorElementFactory, Delegate delegate) {
		this.mContext = context;
		this.mMap = map;
		this.mStyleFactory = styleFactory;
		this.mVectorElementFactory = vectorElementFactory;
		this.mDelegate = delegate;
		this.mGroupById = new HashMap<String, UiMapPopulator.GroupInfo>();
		
		// Rebuild the group elements on view changes, before the other listeners are notified
		map.getTargetView().addMapViewChangedListenerAtFront(new MapViewChangedListener() {
			@Override
			public void onMapViewChanged(int eventCode) {
				onViewChanged();
			}
		});		
	}

	/** Creates or adds this element to its group. */
	public void addElement(JSONArray coordsCandidates, JSONObject variantToRender) throws JSONException {
		// Appends all candidates to the group without merging earlier ones, then rebuilds the
		// whole group. A coords object is a symbol, and anything else is cast to JSONArray as a
		// polyline. A JSONException midway leaves the earlier candidates stored but not shown
		// until the next rebuild.
		Util.assertUiThread();
		String groupId = variantToRender.getString("groupId");
		GroupInfo group = mGroupById.get(groupId);
		if (group == null) {
			group = new GroupInfo();
			group.id = groupId;
			// Prepare lists (empty if no symbols or polylines are added)
			group.mapSymbols = new ArrayList<MapSymbol>(0);
			group.mapPolylines = new ArrayList<MapPolyline>(0);
			group.vectorElements = new ArrayList<VectorElement>(0);
			mGroupById.put(groupId, group);
		}
		group.priorityOffset = variantToRender.optInt("priorityOffset", 0);
		for (int i = 0, N = coordsCandidates.length(); i < N; ++i) {
			JSONObject candidate = coordsCandidates.getJSONObject(i);
			Object coords = candidate.get("coords");
			if (coords instanceof JSONObject) {
				// Point
				JSONObject pointPosition = (JSONObject) coords;
				MapSymbol sym = new MapSymbol();
				sym.locationSu = new Point(pointPosition.getDouble("x"), pointPosition.getDouble("y"));
				sym.priorityOffset = candidate.optInt("priorityOffset", group.priorityOffset);
				sym.styleId = candidate.getString("symbol");
				group.mapSymbols.add(sym);
			} else {
				// Polyline
				JSONArray points = (JSONArray) coords;
				List<Point> mapPoints = new ArrayList<Point>(points.length()); 
				for (int k = 0, Nk = points.length(); k < Nk; ++k) {
					JSONObject point = points.getJSONObject(k);
					Point mapPoint = new Point(point.getDouble("x"), point.getDouble("y"));
					mapPoints.add(mapPoint);
				}
				MapPolyline line = new MapPolyline();
				line.points = mapPoints;
				line.priority = candidate.optInt("priorityOffset", group.priorityOffset);
				line.styleId = candidate.getString("style");
				group.mapPolylines.add(line);
			}
		}
		
		// finally ends bulk mode on every path.
		mMap.startBulkMode();
		try {
			updateGroup(group);
		} finally {
			mMap.endBulkMode();
		}
	}

	public void removeGroup(String groupId) {
		Util.assertUiThread();
		// Unknown IDs are a no-op.
		GroupInfo group = mGroupById.remove(groupId);
		if (group != null) {
			mMap.startBulkMode();
			try {
				removeGroupElements(group);
			} finally {
				mMap.endBulkMode();
			}
		}
	}
	
	/**
	 * No-op if the group does not exist or its elements span no area.
	 * @throws JSONException Thrown, if the style JSON file is broken.
	 */
	public void fitMapToGroup(String groupId) throws JSONException {
		Util.assertUiThread();
		GroupInfo group = mGroupById.get(groupId);
		if (group == null) {
			return;
		}

		float density = mContext.getResources().getDisplayMetrics().density;
		// Symbol box:
		double mapMinX = Double.NaN;
		double mapMaxX = Double.NaN;
		double mapMinY = Double.NaN;
		double mapMaxY = Double.NaN;
		double padLeft = 0;
		double padTop = 0;
		double padRight = 0;	
		double padBottom = 0;
		for (MapSymbol symbol : group.mapSymbols) {
			// Styles are looked up at zoom 0. Symbols without style properties are left out of
			// both the box and the padding.
			JSONObject styleProperties = mStyleFactory.findStylePropertiesForZoom(symbol.styleId, 0.0);
			if (styleProperties == null) {
				continue;
			}
			String drawableName = styleProperties.getString("resource");
			Drawable drawable = mContext.getResources().getDrawable(VectorElementFactory.getDrawableIdByName(drawableName));
			Point size = new Point(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			// Pixel extent of the symbol around its location: half its size, shifted by the style
			// offset in dp times the density. Example: a 40 x 20 px drawable at density 2 with x =
			// 5 gives left 20 - 10 = 10 and right 20 + 10 = 30. With y = 0, top and bottom are 10
			// each.
			double halfWidth = 0.5 * size.getX();
			double halfHeight = 0.5 * size.getY();
			// Map location offset
			double offset = density * styleProperties.optDouble("x", 0.0);
			double left = halfWidth - offset;
			double right = halfWidth + offset;
			offset = density * styleProperties.optDouble("y", 0.0);
			double top = halfHeight - offset;
			double bottom = halfHeight + offset;
			// Symbol position
			double mx = symbol.locationSu.getX();
			double my = symbol.locationSu.getY();
			// Update box
			if (Double.isNaN(mapMinX) || mx < mapMinX) {
				mapMinX = mx;
			}
			if (Double.isNaN(mapMaxX) || mx > mapMaxX) {
				mapMaxX = mx;
			}
			if (Double.isNaN(mapMinY) || my < mapMinY) {
				mapMinY = my;
			}
			if (Double.isNaN(mapMaxY) || my > mapMaxY) {
				mapMaxY = my;
			}
			// Update padding
			if (left > padLeft) {
				padLeft = left;
			}
			if (right > padRight) {
				padRight = right;
			}
			if (top > padTop) {
				padTop = top;
			}
			if (bottom > padBottom) {
				padBottom = bottom;
			}
		}
		// Polyline box:
		for (MapPolyline polyline : group.mapPolylines) {
			for (Point point : polyline.points) {
				double mx = point.getX();
				double my = point.getY();
				if (Double.isNaN(mapMinX) || mx < mapMinX) {
					mapMinX = mx;
				}
				if (Double.isNaN(mapMaxX) || mx > mapMaxX) {
					mapMaxX = mx;
				}
				if (Double.isNaN(mapMinY) || my < mapMinY) {
					mapMinY = my;
				}
				if (Double.isNaN(mapMaxY) || my > mapMaxY) {
					mapMaxY = my;
				}
			}
		}
		
		// Calculate map rectangle
		double mapWidth = mapMaxX - mapMinX;
		double mapHeight = mapMaxY - mapMinY;
		// Width and height must both be positive, so a single point, or points on one horizontal
		// or vertical line, do not refit the map.
		if (!Double.isNaN(mapMinX) && mapWidth > 0 && mapHeight > 0) {
			Rectangle rect = new Rectangle(mapMinX, mapMinY, mapWidth, mapHeight);
			mDelegate.setRect(rect, padLeft, padTop, padRight, padBottom);
		}
	}
	
	// MARK: Private methods

	private void onViewChanged() {
		Util.assertUiThread();
		double zoom = mMap.getTargetView().getZoom();
		// Only zoom changes rebuild the groups; panning leaves the elements as they are.
		if (zoom != mCurrentZoom) {
			mCurrentZoom = zoom;
			// Recalculate:
			mMap.startBulkMode();
			try {
				for (GroupInfo group : mGroupById.values()) {
					updateGroup(group);
				}
			} finally {
				mMap.endBulkMode();
			}
		}
	}
	
	private void updateGroup(GroupInfo group) {
		// Remove current vector elements
		removeGroupElements(group);
		// Recreate vector elements from the symbols, polylines and styles:
		try {
			VectorLayer layer = (VectorLayer) mMap.getLayer("vector");
			for (MapSymbol symbol : group.mapSymbols) {
				VectorElement vectorElement = mVectorElementFactory.createVectorElement(symbol, mCurrentZoom);
				if (vectorElement != null) {
					// Add to layer:
					layer.add(vectorElement);
					// Save for removal:
					group.vectorElements.add(vectorElement);
				}
			}
			layer = (VectorLayer) mMap.getLayer("intermediateVector");
			for (MapPolyline polyline : group.mapPolylines) {
				PolylineElement vectorElement = mVectorElementFactory.createPolylineElement(polyline.points, polyline.styleId, polyline.priority, mCurrentZoom);
				if (vectorElement != null) {
					// Add to layer:
					layer.add(vectorElement);
					// Save for removal:
					group.vectorElements.add(vectorElement);
				}
			}
		} catch (Exception e) {
			Log.e("KA mobil", "Updating group '" + group.id + "' failed", e);
		}
	}
	
	private void removeGroupElements(GroupInfo group) {
		for (VectorElement element : group.vectorElements) {
			element.remove();
		}
		// Cleared so a later rebuild does not remove the same elements again.
		group.vectorElements.clear();
	}
}
