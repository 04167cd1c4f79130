// Stand-in for the map SDK's MapRPCClient type, written for this project (the SDK itself is not available).
package com.garteren.android.map.remote.io;

/**
 * The client a map uses to talk to a map server. Only the type is needed here.
 */
public interface MapRPCClient {
}
