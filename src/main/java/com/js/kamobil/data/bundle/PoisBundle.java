/*
 * Loads a JSON file whole into a JSONObject and exposes its "items" array as the POI list.
 * switchToScanResult rewrites each item in place: it drops "id" and "layer" and turns "location"
 * from [x, y] into {"x": x, "y": y}. For example, {"location": [1.5, 2.5]} becomes {"location":
 * {"x": 1.5, "y": 2.5}}. If reading or converting any item fails, the error is logged and the list
 * becomes empty.
 */
package com.js.kamobil.data.bundle;

import android.util.Log;

import com.js.kamobil.data.style.StyleFactory;
import com.js.kamobil.util.json.JsonHandler;
import com.js.kamobil.util.json.JsonObjectHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoisBundle extends Bundle {

    private JSONArray mPois;

    public PoisBundle(String name) {
        super(name);
    }

    public JSONArray getPois() {
        synchronized (mLock) {
            // Returns the held array itself, not a copy, and null before the first scan is
            // switched in.
            return mPois;
        }
    }

    @Override
    protected JsonHandler createScanHandler(StyleFactory styleFactory) {
        return new JsonObjectHandler();
    }

    @Override
    protected Throwable getScanError(JsonHandler handler) {
        return ((JsonObjectHandler) handler).getError();
    }

    @Override
    protected String getScanResultMessage(JsonHandler handler) {
        int poiCount;
        try {
            // A missing or malformed "items" array is logged and reported as 0 POIs.
            poiCount = ((JsonObjectHandler) handler).getJsonObject()
                    .getJSONArray("items").length();
        } catch (Exception e) {
            Log.e("KA mobil", "Getting scan result failed", e);
            poiCount = 0;
        }
        return poiCount + " POIs";
    }

    @Override
    protected void switchToScanResult(JsonHandler handler) {
        synchronized (mLock) {
            try {
                JSONArray poisOld = ((JsonObjectHandler) handler).getJsonObject()
                        .getJSONArray("items");
                int poiCount = poisOld.length();
                // modify the POI objects inline
                for (int i = 0; i < poiCount; i++) {
                    JSONObject poi = poisOld.getJSONObject(i);
                    // remove ID and layer
                    poi.remove("id");
                    poi.remove("layer");
                    // convert location from [x, y] to {"x": x, "y": y}
                    JSONArray location = poi.getJSONArray("location");
                    // The item object is changed in place, and only its location value is
                    // replaced.
                    poi.put("location", new JSONObject()
                            .put("x", location.getDouble(0))
                            .put("y", location.getDouble(1)));
                }
                mPois = poisOld;
            } catch (Exception e) {
                Log.e("KA mobil", "Reading scan result failed", e);
                mPois = new JSONArray();
            }
        }
    }

    @Override
    public int getItemCount() {
        synchronized (mLock) {
            // 0 before the first scan is switched in.
            return mPois == null ? 0 : mPois.length();
        }
    }

}
