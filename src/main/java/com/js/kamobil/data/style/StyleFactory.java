/*
 * Turns a JSON table of element properties, keyed by style ID, into map styling for items of named
 * data bundles: symbol style IDs and priorities, line and area styles, and the lowest zoom at
 * which a style applies. Callers pass vector-map zoom levels, which are mirrored against the
 * maximum OSM zoom before they are matched to the zoom intervals in the table. Geometry styles and
 * per-style minimum zooms are built on first use and cached in maps, each guarded by its own lock.
 * Symbol creation is static and reads only the bundle name and the item JSON.
 */
package com.js.kamobil.data.style;

import android.util.Log;

import com.google.j2objc.annotations.ObjectiveCName;
import com.js.kamobil.data.bundle.DiskCacheBundle;
import com.garteren.android.map.geometry.Point;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StyleFactory {

	/**
	 * Sentinel stored in the cache for keys that have no style or failed to build, so they are not
	 * looked up again; it is turned back into null before being returned.
	 */
	private static MapGeometryStyle NULL_STYLE = new MapGeometryStyle();

	private float               mDisplayDensity;
	private int                 mMaxOSMZoom;
	/**
	 * Left null if the constructor's JSON does not parse.
	 */
	private JSONObject          mElementProperties;
	private final Map<String, MapGeometryStyle> mGeometryStyleCache;
	private final Map<String, Integer>          mMinZoomOsmByStyleId;


	public StyleFactory(float displayDensity, int maxOSMZoom, String elementPropertiesJSON) {
		mDisplayDensity = displayDensity;
		mMaxOSMZoom = maxOSMZoom;
		try {
			mElementProperties = new JSONObject(elementPropertiesJSON);
		} catch (JSONException e) {
			Log.e("KA mobil", "Loading element properties failed", e);
		}

		mGeometryStyleCache   = new HashMap<String, MapGeometryStyle>();
		mMinZoomOsmByStyleId  = new HashMap<String, Integer>();
	}

	public double getCircleRadius(int zoomOsm) {
		// The array index is the OSM zoom; 3 is returned when the index is out of range or the
		// entry is not a number.
		return mElementProperties.optJSONArray("circleRadius").optDouble(zoomOsm, 3);
	}

	public double getCircleHaloWidth(int zoomOsm) {
		return mElementProperties.optJSONArray("circleHaloWidth").optDouble(zoomOsm, 1);
	}

	public static MapSymbol createBundleSymbol(DiskCacheBundle bundle, JSONObject itemJSON) throws Exception {
		String bundleName = bundle.getName();
		MapSymbol symbol = new MapSymbol();
		JSONArray arr = itemJSON.getJSONArray("location");
		symbol.locationSu = new Point(arr.getDouble(0), arr.getDouble(1));
		symbol.priorityOffset = getSymbolPriorityOffset(bundleName, itemJSON);
		String styleId = getSymbolStyleId(bundleName, itemJSON);
		// Null when no style ID matches, such as a stop whose first mode is not rail, tram, metro
		// or bus, or a bundle not listed in getSymbolStyleId.
		if (styleId == null) {
			Log.w("KA mobil", "Getting style ID for bundle item failed: " + itemJSON);
			return null;
		}
		symbol.styleId = styleId;

		String label = null;
		if ("stops-other".equals(bundleName) || "stops-bus".equals(bundleName)) {
			label = itemJSON.optString("name");
		} else if ("parkingdecks".equals(bundleName)) {
			// A missing free count reads as -1 and gets no label, while zero is still shown as
			// "0".
			int free = itemJSON.optJSONObject("capacity").optInt("free", -1);
			if (free >= 0) label = Integer.toString(free);
		}
		symbol.label = label;

		// Parking tap types carry the item's type, for example "parkings:parkmeter".
		if ("parkings".equals(bundleName))
			bundleName = bundleName + ":" + itemJSON.optString("type");
		symbol.tapType = bundleName;
		symbol.tapData = itemJSON;
		return symbol;
	}

	public double zoomVectormapToZoomOsm(double zoomVector) {
		// Both conversions are the same reflection, so each undoes the other; with a maximum of
		// 18, vector zoom 3 is OSM zoom 15.
		return mMaxOSMZoom - zoomVector;
	}

	public double zoomOsmToZoomVectormap(double zoomOsm) {
		return mMaxOSMZoom - zoomOsm;
	}

	/**
	 * @return null if no style is defined for the given zoom level
	 */
	@ObjectiveCName("getGeometryStyleWithStyleId:isPolygon:zoomVectormap:")
	public MapGeometryStyle getGeometryStyle(String styleId, boolean isArea, int zoomVector) {
		// For example "line_parkarea/polygon/3".
		String key = styleId + (isArea ? "/polygon" : "/polyline") + "/" + zoomVector;
		MapGeometryStyle style;
		// Lookup, build and insert run under one lock, so two threads cannot both build and store
		// the same key.
		synchronized (mGeometryStyleCache) {
			style = mGeometryStyleCache.get(key);
			if (style == null) {
				try {
					JSONObject sp = findStylePropertiesForZoom(styleId, zoomVector);
					if (sp == null)
						style = NULL_STYLE;
					else {
						int baseColor = parseColorString(sp.getString("color"));
						style = new MapGeometryStyle();
						if (isArea) {
							style.fill = true;
							style.fillColor = baseColor;
							// The outline width is scaled by display density and defaults to 0. A
							// missing outlineColor throws and is caught below.
							style.strokeWidth = mDisplayDensity * (float)sp.optDouble("outlineWidth", 0);
							style.strokeColor = parseColorString(sp.getString("outlineColor"));
						} else {
							// The line width is the circle radius at this OSM zoom times the
							// entry's width factor, scaled by density: radius 3, width 2 and
							// density 2 give 12.
							double radius = mElementProperties.getJSONArray("circleRadius").optDouble((int)zoomVectormapToZoomOsm(zoomVector), 3);
							style.strokeWidth = mDisplayDensity * (float)(radius * sp.optDouble("width", 1));
							style.strokeColor = baseColor;
							style.displacement = mDisplayDensity * (float)sp.optDouble("displacement", 0);
						}
					}
				} catch (Exception e) {
					// Any failure, such as a missing color, is cached as no style, so it is logged
					// only once per key.
					Log.e("KA mobil", "Getting geometry style failed: " + key, e);
					style = NULL_STYLE;
				}
				mGeometryStyleCache.put(key, style);
			}
			if (style == NULL_STYLE) style = null;
		}
		return style;
	}

	private static int getSymbolPriorityOffset(String bundleName, JSONObject itemJSON) {
		// Fixed offsets per bundle. Stops are ranked first by P+R capacity and then by main mode,
		// and any other stop or bundle falls back to the same value as P+R.
		if ("karlsruher".equals(bundleName)) return -250_000_000;
		if ("roadworks".equals(bundleName)) return -200_000_000;
		if ("events".equals(bundleName))    return -150_000_000;

		if ("stops-other".equals(bundleName) || "stops-bus".equals(bundleName)) {
			// P+R is checked before the mode, in the same order that getSymbolStyleId uses.
			if (itemJSON.has("parkRideCapacity")) return -100_000_000;
			String mainMode = getMainMode(itemJSON);
			if ("bus".equals(mainMode)) return -130_000_000;
			if ("tram".equals(mainMode) || "metro".equals(mainMode)) return -120_000_000;
			if ("rail".equals(mainMode)) return -110_000_000;
		}

		if ("webcams".equals(bundleName)) return -50_000_000;

		return -100_000_000;
	}

	public static int getGeometryPriority(String bundleName) {
		// All of these are below every symbol offset; the lowest symbol offset is -250,000,000.
		if ("parkings".equals(bundleName)) return -275_000_000;
		if ("events".equals(bundleName)) return -260_000_000;
		return -300_000_000;
	}

	private static String getSymbolStyleId(String bundleName, JSONObject itemJSON) {
		String styleId = null;
		if ("events".equals(bundleName))
			styleId = "symbol_event";
		else if ("e-charging".equals(bundleName))
			styleId = "symbol_e-charging";
		else if ("bfparkings".equals(bundleName))
			styleId = "symbol_behindert";
		else if ("karlsruher".equals(bundleName))
			styleId = "symbol_ka";
		else if ("webcams".equals(bundleName))
			styleId = "symbol_webcam";
		else if ("roadworks".equals(bundleName)) {
			boolean isPreview = itemJSON.optBoolean("preview");
			styleId = isPreview ? "symbol_bauvor" : "symbol_bau";
			// A blockage code only changes the style of items that are not previews, and codes
			// other than "full" or "partly" keep "symbol_bau".
			if (!isPreview && !itemJSON.isNull("blockageCode")) {
				String blockage = itemJSON.optString("blockageCode");
				if ("full".equals(blockage)) styleId = "symbol_vollsperr";
				else if ("partly".equals(blockage)) styleId = "symbol_teilsperr";
			}
		}
		else if ("parkingdecks".equals(bundleName)) {
			// Zero free gives the full symbol, a positive count gives the numbered one, and a
			// missing count (-1) gives the plain one.
			int free = itemJSON.optJSONObject("capacity").optInt("free", -1);
			if (free == 0)
				styleId = "symbol_park_voll";
			else
				styleId = free > 0 ? "symbol_park_zahl" : "symbol_park";
		}
		else if ("parkings".equals(bundleName))
			styleId = "parkmeter".equals(itemJSON.optString("type")) ?
					"symbol_parkmeter" : "symbol_discparking";
		else if ("stops-other".equals(bundleName) || "stops-bus".equals(bundleName)) {
			if (itemJSON.has("parkRideCapacity"))
				styleId = "symbol_pr";
			else {
				String mainMode = getMainMode(itemJSON);
				if ("rail".equals(mainMode))
					styleId = "symbol_stop_rail";
				else if ("tram".equals(mainMode) || "metro".equals(mainMode))
					styleId = "symbol_stop_trammetro";
				else if ("bus".equals(mainMode))
					styleId = "symbol_stop_bus";
			}
		}
		return styleId;
	}

	/**
	 * Follows the same branches as getSymbolStyleId. Where the chosen style depends on item fields
	 * it cannot see, it takes the minimum over every candidate style, so the bundle becomes
	 * visible as soon as any of its variants could be. Unmatched bundles or modes return the
	 * maximum OSM zoom.
	 */
	public int getMinZoomOsmOfSymbol(String bundleName, boolean isPR, String mainMode) {
		if ("events".equals(bundleName))
			return getMinZoomOsmOfStyle("symbol_event");
		else if ("e-charging".equals(bundleName))
			return getMinZoomOsmOfStyle("symbol_e-charging");
		else if ("bfparkings".equals(bundleName))
			return getMinZoomOsmOfStyle("symbol_behindert");
		else if ("karlsruher".equals(bundleName))
			return getMinZoomOsmOfStyle("symbol_ka");
		else if ("webcams".equals(bundleName))
			return getMinZoomOsmOfStyle("symbol_webcam");
		else if ("roadworks".equals(bundleName)) {
			return Math.min(Math.min(getMinZoomOsmOfStyle("symbol_bauvor"),
							getMinZoomOsmOfStyle("symbol_bau")),
							Math.min(getMinZoomOsmOfStyle("symbol_vollsperr"),
							getMinZoomOsmOfStyle("symbol_teilsperr")));
		} else if ("parkingdecks".equals(bundleName))
			return Math.min(getMinZoomOsmOfStyle("symbol_park_voll"),
					Math.min(getMinZoomOsmOfStyle("symbol_park_zahl"),
							getMinZoomOsmOfStyle("symbol_park")));
		else if ("parkings".equals(bundleName))
			return Math.min(getMinZoomOsmOfStyle("symbol_parkmeter"),
					getMinZoomOsmOfStyle("symbol_discparking"));
		else if ("stops-other".equals(bundleName) || "stops-bus".equals(bundleName)) {
			if (isPR)
				return getMinZoomOsmOfStyle("symbol_pr");
			else if ("rail".equals(mainMode))
				return getMinZoomOsmOfStyle("symbol_stop_rail");
			else if ("tram".equals(mainMode) || "metro".equals(mainMode))
				return getMinZoomOsmOfStyle("symbol_stop_trammetro");
			else if ("bus".equals(mainMode))
				return getMinZoomOsmOfStyle("symbol_stop_bus");
		}
		return mMaxOSMZoom;
	}

	public static String getGeometryStyleId(String bundleName, boolean isArea) {
		String styleId = null;

		if ("parkings".equals(bundleName))
			styleId = isArea ? "line_parkarea" : null;
		else if ("events".equals(bundleName))
			styleId = isArea ? "line_eventarea" : "line_eventroute";

		return styleId;
	}

	/**
	 * Entries are scanned in order, and the first one without a zoomInterval, or whose inclusive
	 * min..max range holds the OSM zoom, is returned. With a maximum of 18, vector zoom 4 is OSM
	 * 14 and matches an interval of 12 to 16.
	 */
	public JSONObject findStylePropertiesForZoom(String styleId, double zoomVector) throws JSONException {
		double zoomOsm = zoomVectormapToZoomOsm(zoomVector);
		JSONArray arr = mElementProperties.optJSONArray(styleId);
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject props = arr.optJSONObject(i);
				JSONObject zi = props.optJSONObject("zoomInterval");
				if (zi == null ||
					(zi.getDouble("min") <= zoomOsm && zoomOsm <= zi.getDouble("max")))
					return props;
			}
		}
		return null;
	}

	/**
	 * Minimum over the "min" of every entry; an entry without an interval counts as 0, and a style
	 * with no entries yields the maximum OSM zoom. The result is cached per style ID.
	 */
	private int getMinZoomOsmOfStyle(String styleId) {
		synchronized (mMinZoomOsmByStyleId) {
			Integer min = mMinZoomOsmByStyleId.get(styleId);
			if (min == null) {
				JSONArray arr = mElementProperties.optJSONArray(styleId);
				min = mMaxOSMZoom;
				if (arr != null) {
					for (int i = 0; i < arr.length(); i++) {
						JSONObject props = arr.optJSONObject(i);
						JSONObject zo = props.optJSONObject("zoomInterval");
						try {
							// An entry without zoomInterval is valid at every zoom.
							min = Math.min(min, zo == null ? 0 : zo.getInt("min"));
						} catch (JSONException e) {
							// Nothing is cached for this style when this is thrown.
							throw new RuntimeException("Reading min zoom of element properties failed", e);
						}
					}
				}
				mMinZoomOsmByStyleId.put(styleId, min);
			}
			return min;
		}
	}

	/**
	 * Parses CSS color strings like "rgb(38, 122, 222)" or "rgba(38, 122, 222, 0.35)".
	 * @return ARGB integer
	 */
	public static int parseColorString(String s) {
		// Example: "rgba(38, 122, 222, 0.35)" gives "38, 122, 222, 0.35", and the alpha becomes
		// round(255 × 0.35) = 89, so the result is 0x59267ADE. Input without parentheses or with
		// fewer than three parts returns 0.
		String[] parts = s.split("\\(");
		if (parts.length < 2) return 0;
		parts = parts[1].split("\\)");
		if (parts.length < 1) return 0;
		String[] subparts = parts[0].split(",");
		if (subparts.length < 3) return 0;
		int r = Integer.valueOf(subparts[0].trim());
		int g = Integer.valueOf(subparts[1].trim());
		int b = Integer.valueOf(subparts[2].trim());
		// Double.valueOf ignores surrounding whitespace, so only the integer parts need trimming.
		double a = subparts.length > 3 ? Double.valueOf(subparts[3]) : 1.0;
		int a_i = (int)Math.round(255 * a);
		// A fully opaque color sets the top bit, so the result is a negative int.
		return (a_i << 24) | (r << 16) | (g << 8) | b;
	}

	private static String getMainMode(JSONObject item) {
		String mainMode = null;
		JSONArray modes = item.optJSONArray("modes");
		// The first listed mode counts as the main mode; the result is null when the modes array
		// is missing or empty.
		if (modes != null && modes.length() > 0)
			mainMode = modes.optString(0, null);
		return mainMode;
	}

}
