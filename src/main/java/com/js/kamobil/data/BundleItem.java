package com.js.kamobil.data;

import android.text.TextUtils;

import com.garteren.android.map.geometry.Point;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single item of a data bundle. Contains the basic details about the item.
 */
public class BundleItem {
	public static enum GeometryType { area, line }

	/**
	 * 10 * 60 * 1000 = 600000 ms.
	 */
	private static final int DETAILS_MAX_AGE = 10 * 60 * 1000; // 10 minutes

	private static final Set<String> BUNDLES_WITH_DETAILS = new HashSet<String>() {{
		add("events");
		add("karlsruher");
		add("parkingdecks");
		add("parkings");
		add("roadworks");
	}};

	public final String bundle;
	public final String layer;
	public final String id;

	public final Point location;
	public final GeometryType geometryType;
	private String mGeometryData;

	private JSONObject mDetailsJson;
	private long mLastDetailsUpdate;

	public BundleItem(String bundle, JSONObject json) {
		try {
			this.bundle = bundle;

			// Missing keys give null; a non-string value throws ClassCastException, which the
			// catch turns into IllegalArgumentException.
			layer = (String) json.opt("layer");
			id = (String) json.opt("id");

			// Reformat location into an {x, y} object
			if (!json.isNull("location")) {
				JSONArray jsonLoc = json.getJSONArray("location");
				this.location = new Point(jsonLoc.getDouble(0), jsonLoc.getDouble(1));
				// The caller's JSON is modified: a [x, y] array becomes {"x": x, "y": y}.
				json.put("location", new JSONObject().put("x", this.location.getX()).put("y", this.location.getY()));
			} else {
				this.location = null;
			}

			// Extract geometry (if any) and remove it from the json object (not needed in mDetailsJson)
			if (!json.isNull("geometry")) {
				JSONObject geometry = json.getJSONObject("geometry");
				this.geometryType = GeometryType.valueOf(geometry.getString("type"));
				json.remove("geometry");
				mGeometryData = geometry.getString("data");
			} else {
				this.geometryType = null;
			}
		} catch (Exception e) {
			// Fields not yet assigned show as "null" in this text, for example "events:null:null".
			throw new IllegalArgumentException("Bundle item JSON " + this + " is invalid", e);
		}
		mDetailsJson = json;
	}

	public String getMainMode() {
		JSONArray modes = mDetailsJson.optJSONArray("modes");
		// Null when there are no modes; "" when the first entry is JSON null.
		return modes != null && modes.length() > 0 ? modes.optString(0, "") : null;
	}

	public String getGeometryData() {
		return mGeometryData;
	}

	/**
	 * Populates this bundle item with detailed information.
	 */
	protected void setDetailsJson(JSONObject detailsJson) {
		try {
			// Keep the basic fields identical to this item
			detailsJson.put("layer", layer);
			detailsJson.put("id", id);
			// Requires a non-null location, or this throws NullPointerException.
			detailsJson.put("location", new JSONObject().put("x", location.getX()).put("y", location.getY()));
		} catch (JSONException e) {
			throw new IllegalStateException("Unexpected JSONException", e);
		}
		mDetailsJson = detailsJson;
		mLastDetailsUpdate = System.currentTimeMillis();
	}

	/** Contains all information about this item. */
	public JSONObject getDetailsJson() {
		return mDetailsJson;
	}

	/** True, when info returned initially does not contain complete information. */
	public boolean hasMoreDetails() {
		return BUNDLES_WITH_DETAILS.contains(bundle);
	}

	/**
	 * Computed type for this item. In case of "parkings" returns "parkings:TYPE",
	 * for other bundles simply the bundle name.
	 */
	public String getType() {
		if (bundle.equals("parkings")) {
			// For example "parkings:" plus the type, or "parkings:" when there is no type.
			return bundle + ":" + mDetailsJson.optString("type");
		} else {
			return bundle;
		}
	}

	/** Indicates that details are not present (yet) or outdated. */
	protected boolean detailsNeedUpdate() {
		// mLastDetailsUpdate starts at 0, so detail bundles need an update until setDetailsJson
		// has run.
		return hasMoreDetails() && (System.currentTimeMillis() - mLastDetailsUpdate) > DETAILS_MAX_AGE;
	}

	@Override
	public String toString() {
		return TextUtils.join(":", Arrays.asList(bundle, layer, id));
	}
}
