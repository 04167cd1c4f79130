/*
 * Plain mutable holder for one map symbol to draw; each field is public and also reachable through
 * a getter and setter, with no checks or copies.
 */
package com.js.kamobil.data.style;

import com.garteren.android.map.geometry.Point;

import org.json.JSONObject;

/**
 * Information about a map symbol that should be rendered.
 */
public class MapSymbol {

    /** x/y of the map symbol in SU */
    public Point locationSu;

    public int priorityOffset;

    public String styleId;

    public String label;

    public String tapType;

    public JSONObject tapData;

    public Point getLocationSu() {
        return locationSu;
    }

    public void setLocationSu(Point locationSu) {
        // Stores the given Point reference, so later changes to that Point show through here.
        this.locationSu = locationSu;
    }

    public int getPriorityOffset() {
        return priorityOffset;
    }

    public void setPriorityOffset(int priorityOffset) {
        this.priorityOffset = priorityOffset;
    }

    public String getStyleId() { return styleId; }

    public void setStyleId(String styleId) { this.styleId = styleId; }

    public String getLabel() { return label; }

    public void setLabel(String label) { this.label = label; }

    public String getTapType() { return tapType; }

    public void setTapType(String tapType) { this.tapType = tapType; }

    public JSONObject getTapData() { return tapData; }

    /**
     * Keeps the JSONObject reference exactly as given.
     */
    public void setTapData(JSONObject tapData) { this.tapData = tapData; }

}
