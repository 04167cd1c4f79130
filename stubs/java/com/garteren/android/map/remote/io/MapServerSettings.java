// Stand-in for the map SDK's MapServerSettings type, written for this project (the SDK itself is not available).
package com.garteren.android.map.remote.io;

/**
 * Settings of a map server. Only the type is needed here.
 */
public interface MapServerSettings {
}
