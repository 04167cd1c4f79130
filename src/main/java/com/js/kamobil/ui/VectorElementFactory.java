/*
 * Turns map symbols and polyline point lists into map elements, using the style found through
 * StyleFactory for the current vectormap zoom and scaling style sizes and offsets by the display
 * density. A "circle" style yields a filled, haloed CircleElement. An "icon" style yields a plain
 * drawable, or a tappable button drawable whose taps go to the Delegate. When no style matches the
 * zoom, both factory methods return null.
 */
package com.js.kamobil.ui;

import android.content.Context;
import android.util.Log;

import com.js.kamobil.R;
import com.js.kamobil.data.style.MapSymbol;
import com.js.kamobil.data.style.StyleFactory;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.vector.AbstractTopLevelViewElement;
import com.garteren.android.map.vector.CircleElement;
import com.garteren.android.map.vector.ClippingPolylineElement;
import com.garteren.android.map.vector.DrawableElement;
import com.garteren.android.map.vector.PolylineElement;
import com.garteren.android.map.vector.VectorElement;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

public class VectorElementFactory {

    /**
     * Receives the tap type and tap data of a tappable icon symbol, as the symbol held them when
     * its element was created.
     */
    public interface Delegate {
        void onMarkerTap(String tapType, JSONObject tapData);
    }

    private Context mContext;
    private StyleFactory mStyleFactory;
    private Delegate mDelegate;

    public VectorElementFactory(Context context, StyleFactory styleFactory, Delegate delegate) {
        mContext = context;
        mStyleFactory = styleFactory;
        mDelegate = delegate;
    }

    /**
     * Returns null when the style id has no properties for this zoom, and also when the style type
     * is neither circle nor icon, because el then stays unset.
     */
    public VectorElement createVectorElement(MapSymbol symbol, double zoomVectormap) throws Exception {
        float density = mContext.getResources().getDisplayMetrics().density;
        JSONObject styleProperties = mStyleFactory.findStylePropertiesForZoom(symbol.styleId, zoomVectormap);
        if (styleProperties == null) {
            return null;
        }

        VectorElement el = null;

        String type = styleProperties.optString("type", null);
        if ("circle".equals(type)) {
            // Radius and halo width are looked up by the integer OSM zoom, so the fractional part
            // of the converted zoom is dropped.
            int zoomOsm = (int) mStyleFactory.zoomVectormapToZoomOsm(zoomVectormap);
            // radius and halo width are scaled by the display density
            float radius = (float) mStyleFactory.getCircleRadius(zoomOsm) * density;
            float strokeWidth = (float) mStyleFactory.getCircleHaloWidth(zoomOsm) * density;
            CircleElement circle = new CircleElement(symbol.locationSu, radius);
            el = circle;
            circle.setFillColor(StyleFactory.parseColorString(styleProperties.optString("color", "rgb(0,0,0)")));
            circle.setStrokeColor(StyleFactory.parseColorString(styleProperties.optString("haloColor", "rgb(255,255,255)")));
            circle.setStrokeWidth(strokeWidth);
            // Priority falls as the symbol's y in smart units grows, then the symbol's own offset
            // is added; for example y 1000.4 with offset 5 gives -1000 + 5 = -995.
            circle.setPriority(-(int) Math.round(symbol.locationSu.getY()) + symbol.priorityOffset);
        }
        else if ("icon".equals(type)) {
            AbstractTopLevelViewElement marker;
            String resource = styleProperties.optString("resource");
            // Symbols without a tap type get the drawable named by the style's resource; tappable
            // ones use the drawable named resource + "_button" instead.
            if (symbol.tapType == null) {
                DrawableElement icon = new DrawableElement(mContext, getDrawableIdByName(resource), symbol.locationSu);
                marker = icon;
                el = icon;
            }
            else {
                CustomTapableDrawableElement icon = new CustomTapableDrawableElement(mContext, getDrawableIdByName(resource + "_button"), symbol.locationSu);
                marker = icon;
                el = icon;
                final String tapType = symbol.tapType;
                final JSONObject tapData = symbol.tapData;
                icon.setTapDelegate(new CustomTapableDrawableElement.TapDelegate() {
                    @Override
                    public void elementTapped(CustomTapableDrawableElement marker) {
                        mDelegate.onMarkerTap(tapType, tapData);
                    }
                });
                // Only tappable icons get a label, and only when the symbol has a label and the
                // style defines labelProperties; the label offsets are density-scaled, and the
                // background defaults to fully transparent.
                if (symbol.label != null && styleProperties.has("labelProperties")) {
                    JSONObject labelStyleProperties = styleProperties.getJSONObject("labelProperties");
                    String labelText = symbol.label;
                    int x = (int) Math.round(labelStyleProperties.optDouble("x", 0) * density);
                    int y = (int) Math.round(labelStyleProperties.optDouble("y", 0) * density);
                    int labelColor = StyleFactory.parseColorString(labelStyleProperties.optString("color", "rgb(0,0,0)"));
                    int bgColor = StyleFactory.parseColorString(labelStyleProperties.optString("backgroundColor", "rgba(0,0,0,0)"));
                    boolean centered = labelStyleProperties.optString("placement").equals("centered");
                    icon.setLabelText(labelText, x, y, labelColor, bgColor, centered);
                }
            }

            // offset must be scaled to the device resolution
            int offsetX = (int) Math.round(styleProperties.optDouble("x", 0) * density);
            double scaledOffsetY = styleProperties.optDouble("y", 0) * density;
            int offsetY = (int) Math.round(scaledOffsetY);
            marker.setOffsetX(offsetX);
            marker.setOffsetY(offsetY);
            // The unrounded pixel offset is converted to smart units, and the priority uses the
            // anchor y minus that offset; e.g. y 1000 with a converted offset of 20 gives -980
            // plus the symbol offset.
            double offsetYinSu = scaledOffsetY * CoordUtil.getSmartUnitsPerPixel(zoomVectormap);
            marker.setPriority(-(int) Math.round(symbol.locationSu.getY() - offsetYinSu) + symbol.priorityOffset);
        }

        return el;
    }

    public PolylineElement createPolylineElement(List<Point> polylinePoints, String styleId, int priority, double zoomVectormap) throws Exception {
        if (polylinePoints == null) return null;
        JSONObject styleProperties = mStyleFactory.findStylePropertiesForZoom(styleId, zoomVectormap);
        if (styleProperties == null) {
            return null;
        }

        int argb = StyleFactory.parseColorString(styleProperties.getString("color"));
        float density = mContext.getResources().getDisplayMetrics().density;
        int zoomOsm = (int) mStyleFactory.zoomVectormapToZoomOsm(zoomVectormap);
        // Line width is the circle radius at this OSM zoom times the style's width factor (default
        // 1.0), in device pixels; e.g. radius 4, width 1.5, density 2 gives 12.
        float width = (float) (mStyleFactory.getCircleRadius(zoomOsm) * styleProperties.optDouble("width", 1.0)) * density;
        float displacement = (float) styleProperties.optDouble("displacement", 0.0) * density;

        PolylineElement l = new ClippingPolylineElement();
        l.setWidth(width);
        l.setDisplacement(displacement);
        l.setPriority(priority);
        l.setColor(argb);
        // Alpha is the top byte of the ARGB color; the mask removes the sign extension of the
        // arithmetic shift, so 0x80FF0000 yields 128 rather than -128.
        l.setAlpha((argb >> 24) & 0xFF);
        l.setPoints(polylinePoints);

        return l;
    }

    /**
     * Reads the static int field with this name from the generated R.drawable class; returns -1
     * and logs a warning when the name is null, no such field exists or the field cannot be read.
     */
    public static int getDrawableIdByName(String drawableVariable) {
        int resId = -1;
        if (drawableVariable != null) {
            try {
                Class<R.drawable> drawablesClass = R.drawable.class;
                Field field = drawablesClass.getDeclaredField(drawableVariable);
                resId = field.getInt(null);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // unknown drawable, reported below
            }
        }
        if (resId == -1) {
            Log.w("KA mobil", "Drawable ID not found: " + drawableVariable);
        }
        return resId;
    }
}
