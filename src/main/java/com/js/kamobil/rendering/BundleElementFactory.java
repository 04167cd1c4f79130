/*
 * Turns bundle items into JSON element descriptions (getElement for point markers,
 * getGeometryElement for shapes) and turns such descriptions into map vector elements, using style
 * definitions read once from a JSON asset in the constructor. createVectorElement looks up a
 * definition with findDefinitionForZoom under the item's "symbol" (point coordinates) or "style"
 * (lists or encoded strings). It then builds a circle, a plain or tappable icon, a polyline, a
 * polygon or a DeltaGeometryElement. Tappable icons report the item's type, layer and id to the
 * Delegate. Element priorities add a per-bundle offset from getPriorityOffset to a term derived
 * from the element's y coordinate.
 */
package com.js.kamobil.rendering;

import android.content.Context;
import android.util.Log;

import com.js.kamobil.Util;
import com.js.kamobil.data.BundleItem;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.vector.AbstractTopLevelViewElement;
import com.garteren.android.map.vector.CircleElement;
import com.garteren.android.map.vector.ClippingPolylineElement;
import com.garteren.android.map.vector.DrawableElement;
import com.garteren.android.map.vector.PolygonElement;
import com.garteren.android.map.vector.PolylineElement;
import com.garteren.android.map.vector.TapableDrawableElement;
import com.garteren.android.map.vector.VectorElement;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleElementFactory {

	/**
	 * Receives the "type", "layer" and "id" values stored in an element's JSON when its tappable
	 * icon is tapped.
	 */
	public interface Delegate {
		void onMarkerTap(String itemType, String itemLayer,
				String itemId);
	}

	private Context mContext;
	private int mMaxOSMZoom;
	/**
	 * Stays null when the asset could not be loaded, because the constructor only logs that
	 * failure.
	 */
	private JSONObject mElementProperties = null;
	private Delegate mDelegate;

	public BundleElementFactory(Context context, int maxOSMZoom,
			Delegate delegate) {
		mContext = context;
		mMaxOSMZoom = maxOSMZoom;
		mDelegate = delegate;

		// Loading errors are logged and swallowed so that construction itself does not throw.
		try {
			mElementProperties = loadElementProperties(context);
		} catch (Exception e) {
			Log.e("KA mobil", "Loading element properties failed", e);
		}
	}

	/**
	 * Reads the whole asset as UTF-8 text and parses it as one JSON object; the stream is closed
	 * in finally even when parsing fails.
	 */
	private static JSONObject loadElementProperties(Context context)
			throws Exception {
		InputStream inStream = null;
		try {
			inStream = context.getAssets().open("www/res/elementProperties.json");
			StringWriter sOut = new StringWriter();
			IOUtils.copy(new InputStreamReader(inStream, "utf-8"), sOut);
			return new JSONObject(sOut.toString());
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	/**
	 * Geometry offsets (-300000000 to -260000000) all lie below point offsets (-250000000 to
	 * -50000000). Unlisted bundles, and stops whose main mode is not bus, tram, metro or rail,
	 * fall through to -100000000, the same value that Park and Ride stops get.
	 */
	public int getPriorityOffset(BundleItem bundleItem, boolean geometry) {
		if (geometry) {
			return "parkings".equals(bundleItem.bundle) ? -275000000
					: "events".equals(bundleItem.bundle) ? -260000000
							: -300000000;
		}

		if ("karlsruher".equals(bundleItem.bundle)) {
			return -250000000;
		} else if ("roadworks".equals(bundleItem.bundle)) {
			return -200000000;
		} else if ("events".equals(bundleItem.bundle)) {
			return -150000000;
		} else if ("stops".equals(bundleItem.bundle)) {
			// Park and Ride stops are tested before the transport mode, so a stop with
			// parkRideCapacity gets -100000000 whatever its mode.
			if (bundleItem.getDetailsJson().has("parkRideCapacity")) {
				return -100000000;
			}
			String mainMode = bundleItem.getMainMode();
			if ("bus".equals(mainMode)) {
				return -130000000;
			} else if ("tram".equals(mainMode) || "metro".equals(mainMode)) {
				return -120000000;
			} else if ("rail".equals(mainMode)) {
				return -110000000;
			}
		} else if ("webcams".equals(bundleItem.bundle)) {
			return -50000000;
		}
		return -100000000;
	}

	/**
	 * Returns null when the item has no location or getSymbol finds no symbol; otherwise it
	 * returns the coords, symbol and label that createVectorElement reads.
	 */
	public JSONObject getElement(BundleItem bundleItem) {
		if (bundleItem.location == null) {
			return null; // No coordinates available.
		}

		String symbol = getSymbol(bundleItem);
		if (symbol == null) {
			return null; // No symbol defined for this bundleItem.
		}

		try {
			JSONObject element = new JSONObject()
					.put("coords", bundleItem.location)
					.put("symbol", symbol).put("label", getLabel(bundleItem));
			// Without an "id", createVectorElement builds a plain DrawableElement, so bfparkings
			// markers cannot be tapped.
			if (!"bfparkings".equals(bundleItem.bundle)) {
				element.put("type", bundleItem.getType());
				element.put("layer", bundleItem.layer);
				element.put("id", bundleItem.id);
			}

			return element;
		} catch (JSONException e) {
			// The keys are constants, so a JSONException is not expected here and is rethrown
			// unchecked.
			throw new IllegalStateException("Unexpected JSONException", e);
		}
	}

	/**
	 * The runtime class of "coords" selects the branch: a Point gives a marker, a List gives a
	 * polyline or polygon, and a String gives encoded delta geometry. The method returns null when
	 * no definition matches the zoom or the definition's type is not handled.
	 */
	public VectorElement createVectorElement(JSONObject groupOptions,
			JSONObject vectorOptions, double zoom) throws Exception {

		float density = mContext.getResources().getDisplayMetrics().density;

		Point point = null;
		List<Point> points = null;
		String geometry = null;

		Object coordsObj = vectorOptions.opt("coords");
		if (coordsObj instanceof Point) {
			point = (Point) coordsObj;
		} else if (coordsObj instanceof List) {
			@SuppressWarnings("unchecked")
			List<Point> pointsList = (List<Point>) coordsObj;
			points = pointsList;
		} else if (coordsObj instanceof String) {
			geometry = (String) coordsObj;
		}

		// getString throws when the key is absent, which happens for geometry elements whose
		// getStyle returned null.
		String propertiesId = vectorOptions
				.getString(point != null ? "symbol" : "style");

		JSONObject definition = findDefinitionForZoom(propertiesId,
				zoom);
		if (definition == null) {
			return null;
		}
		String type = definition.optString("type", null);

		VectorElement result = null;

		if (point != null) {
			if ("circle".equals(type)) {
				// Both arrays are indexed by 18 - (int) zoom, so zoom 15.7 reads index 3. An index
				// outside an array, such as zoom 20 giving -2, yields the defaults 3 and 1 before
				// density scaling.
				JSONArray circleRadius = mElementProperties
						.optJSONArray("circleRadius");
				JSONArray circleHaloWidth = mElementProperties
						.optJSONArray("circleHaloWidth");

				float radius = density
						* (float) circleRadius.optDouble(18 - (int) zoom, 3);
				float haloWidth = density
						* (float) circleHaloWidth.optDouble(18 - (int) zoom, 1);

				CircleElement circle = new CircleElement(point, radius);
				circle.setFillColor(parseColorString(definition.optString(
						"color", "rgb(0,0,0)")));
				circle.setStrokeColor(parseColorString(definition.optString(
						"haloColor", "rgb(255,255,255)")));
				circle.setStrokeWidth(haloWidth);
				// Circles use the group's priority offset only; icons below can override it per
				// element.
				circle.setPriority((int) -Math.round(point.getY())
						+ groupOptions.optInt("priorityOffset"));

				result = circle;

			} else if ("icon".equals(type)) {
				String drawableName = definition.optString("resource");

				final String elemType = vectorOptions.optString("type", null);
				final String layer = vectorOptions.optString("layer", null);
				final String id = vectorOptions.optString("id", null);

				AbstractTopLevelViewElement icon;
				// Without an id the icon is a plain drawable. Otherwise the "_button" variant is
				// used, and a tap forwards the captured type, layer and id.
				if (id == null) {
					icon = new DrawableElement(mContext,
							Util.getDrawableIdByName(drawableName), point);

				} else {
					TapableDrawableElement tapableIcon = new TapableDrawableElement(
							mContext,
							Util.getDrawableIdByName(drawableName + "_button"),
							point);
					tapableIcon
							.setTapDelegate(new TapableDrawableElement.TapDelegate() {

								@Override
								public void elementTapped(TapableDrawableElement el) {
									mDelegate.onMarkerTap(elemType, layer, id);
								}
							});

					// A label is attached only when the element has a label and the definition has
					// labelProperties. Its x and y offsets are scaled by density, and a
					// "placement" of "centered" sets the last flag.
					if (vectorOptions.has("label")
							&& definition.has("labelProperties")) {
						String labelText = vectorOptions.getString("label");
						JSONObject labelProperties = definition
								.getJSONObject("labelProperties");
						tapableIcon.setLabelText(
								labelText,
								(int) Math.round(labelProperties.optDouble("x",
										0) * density),
								(int) Math.round(labelProperties.optDouble("y",
										0) * density),
								parseColorString(labelProperties.optString(
										"color", "rgb(0,0,0)")),
								parseColorString(labelProperties.optString(
										"backgroundColor", "rgba(0,0,0,0)")),
								labelProperties.optString("placement").equals(
										"centered"));
					}

					icon = tapableIcon;
				}

				// Definition offsets are in density-independent units and are rounded to whole
				// pixels.
				double offsetX = definition.optDouble("x", 0) * density;
				double offsetY = definition.optDouble("y", 0) * density;

				icon.setOffsetX((int) Math.round(offsetX));
				icon.setOffsetY((int) Math.round(offsetY));

				// Converts the pixel y offset into map units so that the priority follows the
				// icon's drawn position. For example, an offsetY of 10 px at 2 units per pixel
				// shifts the y used for the priority by 20.
				double pixelYOffsetInSmartUnits = CoordUtil
						.getSmartUnitsPerPixel(zoom)
						* offsetY;

				// An element's own priorityOffset takes precedence over the group's.
				int priorityOffset = vectorOptions.optInt("priorityOffset",
						groupOptions.optInt("priorityOffset"));

				icon.setPriority((int) -Math.round(point.getY()
						- pixelYOffsetInSmartUnits)
						+ priorityOffset);

				result = icon;
			}

		} else {
			// handle stroke
			int strokeColor = parseColorString(definition.getString("color"));
			// A missing type is treated as a polyline. The stroke width is the width factor times
			// the zoom's circle radius times density, for example 0.5 × 4 × 2 = 4 px.
			if (type == null || type.equals("polyline")) {
				JSONArray circleRadius = mElementProperties
						.getJSONArray("circleRadius");
				double radius = circleRadius
						.optDouble(18 - (int) zoom, 3);
				float strokeWidth = density
						* (float) (definition.optDouble("width", 1) * radius);
				float displacement = density
						* (float) definition.optDouble("displacement", 0);

				if (points != null) {
					PolylineElement polyline = new ClippingPolylineElement();
					polyline.setWidth(strokeWidth);
					polyline.setDisplacement(displacement);
					// Half the lowest int keeps lines below the markers and leaves room for the
					// negative geometry offsets without wrapping around.
					polyline.setPriority(Integer.MIN_VALUE / 2
							+ groupOptions.optInt("priorityOffset"));
					polyline.setColor(strokeColor);
					// The alpha is also passed on its own, taken from the top byte: rgba(…, 0.5)
					// gives 128.
					polyline.setAlpha((strokeColor >> 24) & 0xFF);
					polyline.setPoints(points);
					result = polyline;
				} else {
					// Encoded string geometry is decoded and drawn by DeltaGeometryElement itself,
					// using the displacement and stroke width computed above.
					DeltaGeometryElement polyline = new DeltaGeometryElement(
							geometry, false, strokeWidth);
					polyline.setDisplacement(displacement);
					polyline.setStrokeColor(strokeColor);
					result = polyline;
				}

			} else if (type.equals("polygon")) {
				// For polygons "color" is the fill, and the outline comes from outlineColor and
				// outlineWidth. The width defaults to 0, which makes DeltaGeometryElement draw the
				// fill only.
				int fillColor = strokeColor;
				strokeColor = parseColorString(definition
						.getString("outlineColor"));
				float strokeWidth = density
						* (float) definition.optDouble("outlineWidth", 0);

				if (points != null) {
					PolygonElement polygon = new PolygonElement();
					polygon.setFillColor(fillColor);
					polygon.setStrokeColor(strokeColor);
					polygon.setStrokeWidth(strokeWidth);
					polygon.setPriority(Integer.MIN_VALUE / 2
							+ groupOptions.optInt("priorityOffset"));
					polygon.setPoints(points);
					result = polygon;

				} else {
					DeltaGeometryElement polygon = new DeltaGeometryElement(
							geometry, true, strokeWidth);
					polygon.setFillColor(fillColor);
					polygon.setStrokeColor(strokeColor);
					result = polygon;
				}
			}
		}

		return result;
	}

	/**
	 * Entries are tried in array order, and the first one without a zoomInterval, or whose
	 * inclusive min/max range contains mMaxOSMZoom - zoom, wins. For example, maxOSMZoom 18 and
	 * zoom 3 give 15, which matches {min 14, max 16}. Returns null for an unknown id or when
	 * nothing matches.
	 */
	public JSONObject findDefinitionForZoom(
			String propertiesId, double zoom)
			throws JSONException {

		JSONArray allProperties = mElementProperties
				.optJSONArray(propertiesId);
		if (allProperties != null) {
			for (int i = 0; i < allProperties.length(); i++) {
				JSONObject properties = allProperties.optJSONObject(i);
				double osmZoomLevel = mMaxOSMZoom - zoom;

				// Check if osmZoomLevel is in zoomInterval
				boolean inZoomInterval = true;
				JSONObject zoomInterval = properties.optJSONObject("zoomInterval");
				if (zoomInterval != null) {
					inZoomInterval = zoomInterval.getDouble("min") <= osmZoomLevel
							&& osmZoomLevel <= zoomInterval.getDouble("max");
				}

				if (inZoomInterval) {
					return properties;
				}
			}
		}

		return null;
	}

	/**
	 * Some bundles get a fixed symbol by name alone, and the others depend on their details. An
	 * unknown bundle is logged with a stack trace and gets null, while a stop with an unrecognised
	 * mode returns null without a log entry.
	 */
	private String getSymbol(BundleItem bundleItem) {

		if ("events".equals(bundleItem.bundle)) {
			return "symbol_event";
		} else if ("bfparkings".equals(bundleItem.bundle)) {
			return "symbol_behindert";
		} else if ("karlsruher".equals(bundleItem.bundle)) {
			return "symbol_ka";
		} else if ("webcams".equals(bundleItem.bundle)) {
			return "symbol_webcam";
		}

		// Default details:
		JSONObject details = bundleItem.getDetailsJson();

		if ("roadworks".equals(bundleItem.bundle)) {

			// A preview roadworks item is always symbol_bauvor, and its blockageCode is ignored.
			// Otherwise "full" and "partly" select the closure symbols, and any other code keeps
			// symbol_bau.
			boolean preview = details.optBoolean("preview");
			String symbol = preview ? "symbol_bauvor" : "symbol_bau";
			if (!preview && !details.isNull("blockageCode")) {
				String blockage = details.optString("blockageCode");
				if ("full".equals(blockage)) {
					symbol = "symbol_vollsperr";
				} else if ("partly".equals(blockage)) {
					symbol = "symbol_teilsperr";
				}
			}

			return symbol;

		} else if ("parkingdecks".equals(bundleItem.bundle)) {

			// Uses the same total-capacity test as getLabel, so the numbered symbol appears
			// exactly when a free count is shown as the label.
			boolean considerOccupancy = details.optJSONObject("capacity") != null
					&& details.optJSONObject("capacity").optInt("total") > 0;

			return considerOccupancy ? "symbol_park_zahl"
					: "symbol_park";

		} else if ("parkings".equals(bundleItem.bundle)) {

			boolean isParkMeter = "parkmeter".equals(details
					.optString("type"));

			return isParkMeter ? "symbol_parkmeter" :
					"symbol_discparking";

		} else if ("stops".equals(bundleItem.bundle)) {

			if (details.has("parkRideCapacity")) { // P+R stop
				return "symbol_pr";
			}

			String mainMode = bundleItem.getMainMode();

			return "rail".equals(mainMode) ? "symbol_stop_rail"
					: "tram".equals(mainMode) || "metro".equals(mainMode) ? "symbol_stop_trammetro"
							: "bus".equals(mainMode) ? "symbol_stop_bus"
									: null;
		}

		Log.w("KA mobil", "Getting symbol for bundleItem failed: "
				+ bundleItem, new Exception("stack"));
		return null;
	}

	/**
	 * Returns the stop name (empty string if absent), or for parking decks with a positive total
	 * the "free" value as text; every other case returns null.
	 */
	private String getLabel(BundleItem bundleItem) {
		JSONObject details = bundleItem.getDetailsJson();

		if ("stops".equals(bundleItem.bundle)) {

			return details.optString("name");

		} else if ("parkingdecks".equals(bundleItem.bundle)) {

			JSONObject capacity = details.optJSONObject("capacity");
			if (capacity != null && capacity.optInt("total") > 0) {
				return capacity.optString("free");
			}

		}

		return null; // default
	}

	/**
	 * Returns null without geometryType; getStyle may still supply a null style for bundles it
	 * does not list.
	 */
	public JSONObject getGeometryElement(BundleItem bundleItem) {
		if (bundleItem.geometryType == null) {
			return null; // No geometry available.
		}

		try {
			return new JSONObject()
					.put("coords", bundleItem.getGeometryData()).put(
							"style", getStyle(bundleItem));
		} catch (JSONException e) {
			throw new IllegalStateException("Unexpected JSONException", e);
		}
	}

	private String getStyle(BundleItem bundleItem) {

		if ("losvalues".equals(bundleItem.bundle)) {
			JSONObject details = bundleItem.getDetailsJson();
			// The value is capped at 3, so 5 gives line_los_3 and a missing value gives
			// line_los_0.
			return "line_los_" + Math.min(3, details.optInt("value", 0));

		} else if ("parkings".equals(bundleItem.bundle)) {
			return "line_parkarea";

		} else if ("events".equals(bundleItem.bundle)) {
			return bundleItem.geometryType == BundleItem.GeometryType.area ? "line_eventarea"
					: "line_eventroute";

		} else {
			return null;
		}
	}

	/**
	 * Parses a color string of the form 'rgb(r, g, b)' or 'rgba(r, g, b, a)'
	 * 
	 * @return The color as Android color.
	 */
	private static int parseColorString(String colorStr) {
		// Example: "rgba(255, 0, 0, 0.5)" splits into "255", " 0", " 0", " 0.5". The alpha
		// round(127.5) = 128 gives 0x80FF0000. Input without "(" or with fewer than three
		// components returns 0, which is fully transparent.
		String[] p = colorStr.split("\\(");
		if (p.length < 2)
			return 0;
		p = p[1].split("\\)");
		if (p.length < 1)
			return 0;
		p = p[0].split(",");
		if (p.length < 3)
			return 0;
		int r = Integer.valueOf(p[0].trim());
		int g = Integer.valueOf(p[1].trim());
		int b = Integer.valueOf(p[2].trim());
		double alpha = p.length > 3 ? Double.valueOf(p[3]) : 1.0;
		int a = (int) Math.round(alpha * 255);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
