// Stand-in for the map SDK's RequestBuilder class, written for this project (the SDK itself is not available).
package com.garteren.android.map.remote.io;

import java.util.HashMap;

/**
 * Collects the options of map server requests. This stand-in only keeps the
 * values it is given.
 */
public class RequestBuilder {
	private final MapServerSettings mServerSettings;
	private final boolean mBackground;
	private final MapRPCClient mRPCClient;
	private final HashMap<String, Boolean> mLayerVisibility = new HashMap<String, Boolean>();
	private boolean mTransparent = false;

	public RequestBuilder(MapServerSettings serverSettings, boolean background, MapRPCClient rpcClient) {
		mServerSettings = serverSettings;
		mBackground = background;
		mRPCClient = rpcClient;
	}

	public void setLayerVisible(String layerName, boolean visible) {
		mLayerVisibility.put(layerName, visible);
	}

	public void setTransparent(boolean transparent) {
		mTransparent = transparent;
	}
}
