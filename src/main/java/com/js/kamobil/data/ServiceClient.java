package com.js.kamobil.data;

import com.js.kamobil.util.Profiler;

import de.syreria.promise.Promise;

import java.io.File;

import org.json.JSONObject;

/**
 * Downloader for service URLs.
 */
public interface ServiceClient {
    /**
     * Loads a JSON object from an URL.
     *
     * @param url     URL.
     * @param auth    Authentication string.
     * @param profiler Profiler object or null for no profiling.
     */
    public Promise<JSONObject> loadJson(String url, String auth, Profiler profiler);

    /**
     * Loads a JSON object from an URL.
     *
     * @param url     URL.
     * @param auth    Authentication string.
     * @param isZipped Whether the data is gzip-compressed.
     * @param profiler Profiler object or null for no profiling.
     */
    public Promise<JSONObject> loadJson(String url, String auth, boolean isZipped, Profiler profiler);

    /**
     * Loads a file from an URL.
     *
     * @param url     URL.
     * @param auth    Authentication string.
     * @param isZipped Whether the data is gzip-compressed.
     * @param destinationFile The file to store the data in.
     * @param profiler Profiler object or null for no profiling.
     */
    public Promise<File> loadFile(String url, String auth, boolean isZipped, File destinationFile, Profiler profiler);
}
