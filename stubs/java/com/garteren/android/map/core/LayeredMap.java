// Stand-in for the map SDK's LayeredMap interface, written for this project (the SDK itself is not available).
package com.garteren.android.map.core;

import android.view.View;

import com.garteren.android.map.geometry.Insets;
import com.garteren.android.map.geometry.RectangleInt;
import com.garteren.android.map.remote.io.MapRPCClient;
import com.garteren.android.map.remote.io.MapServerSettings;
import com.garteren.android.map.remote.io.RequestBuilder;

/**
 * A map made of a stack of named layers, with a target, a visible and a
 * rendered view. LayeredMapView implements it.
 */
public interface LayeredMap {
	void close();

	RenderingMode getRenderingMode();

	Insets getCoveredBorder();

	void setCoveredBorder(Insets border);

	MapView getTargetView();

	MapView getVisibleView();

	MapView getRenderedView();

	boolean isRenderedViewValid();

	void setRenderedViewValid(boolean valid);

	boolean inStableView();

	MapLayer addLayer(MapLayer layer, String layerName);

	MapLayer addLayer(MapLayer layer, String layerName, MapLayer insertBefore);

	void removeLayer(String layerName);

	MapLayer getLayer(String layerName);

	MapLayer getActiveLayer();

	void setActiveLayer(MapLayer layer);

	void onLayerNeedsRepaint(MapLayer layer);

	void startAnimation(double duration);

	void startAnimation();

	void stopAnimation();

	boolean inAnimation();

	void startBulkMode();

	void endBulkMode();

	boolean inBulkMode();

	void eventHandled();

	void addTopLevelView(View view, int priority);

	void removeTopLevelView(View view);

	void requestTopLevelViewLayout();

	void setRPCClient(MapRPCClient rpcClient);

	MapRPCClient getRPCClient();

	RequestBuilder createForegroundRequestBuilder(MapServerSettings serverSettings);

	RequestBuilder createBackgroundRequestBuilder(MapServerSettings serverSettings);

	int getDrawWidth();

	int getDrawHeight();

	RectangleInt getUncoveredRect();

	/** Width of the map in pixels (the View's width) */
	int getWidth();

	/** Height of the map in pixels (the View's height) */
	int getHeight();
}
