/*
 * Collects app-wide constants: the log tag, download addresses and credentials for bundles and the
 * offline vector map, and compile-time switches that turn logging, profiling and web view
 * debugging on or off. The private constructor prevents instances.
 */
package com.js.kamobil;

import android.util.Base64;

public class Globals {

    public static final String LOG_ID = "KA mobil";

    /**
     * NO_WRAP keeps the Base64 value on a single line.
     */
    public static final String BUNDLE_AUTH = Base64.encodeToString("app:PASSWORD_PLACEHOLDER".getBytes(), Base64.NO_WRAP);
    public static final String BUNDLE_BASE_URL = "https://app-server.example/bundles/";

    public static final String OFFLINE_MAP_AUTH = BUNDLE_AUTH;
    public static final String OFFLINE_MAP_URL = "https://app-server.example/vectormap/vectormap.zip";

    public static final boolean LOG_BUNDLE_STORE = false;
    public static final boolean LOG_CLIENT_CALLS = false;
    public static final boolean PROFILE_BUNDLE_STORE = false;
    public static final boolean PROFILE_BUNDLE_GEOMETRY_RENDERING = false;
    public static final boolean PROFILE_BUNDLE_SYMBOL_RENDERING = false;

    public static final boolean DEBUG_WEB_VIEW = false;

    private Globals() {
        // Inhibit instance completely
    }
}
