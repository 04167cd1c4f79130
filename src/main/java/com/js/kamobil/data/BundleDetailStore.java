package com.js.kamobil.data;

import com.google.j2objc.annotations.ObjectiveCName;
import com.js.kamobil.Globals;
import com.js.kamobil.util.Profiler;

import de.syreria.promise.Promise;
import de.syreria.promise.PromiseErrorHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A store for bundle item details.
 */
public class BundleDetailStore {
    private static final int DETAILS_MAX_AGE = 10 * 60 * 1000;
    private static final Set<String> BUNDLES_WITH_SERVER_DETAILS = new HashSet<String>() {{
        add("bfparkings");
        add("e-charging");
        add("events");
        add("karlsruher");
        add("parkingdecks");
        add("parkings");
        add("roadworks");
    }};

    private final Object mLock = new Object();
    private Map<String, DetailsInfo> mDetailsInfoByKey;
    private ServiceClient mServiceClient;

    /** Initializes a new bundle detail store with the given service client. */
    public @ObjectiveCName("initWithServiceClient:") BundleDetailStore(ServiceClient serviceClient) {
        mServiceClient = serviceClient;
        mDetailsInfoByKey = new HashMap<>();
    }

    /** Gets a promise of details for an item of a server-side-details bundle. */
    @ObjectiveCName("getBundleItemDetailsWithBundleName:layer:id:profiler:")
    public Promise<JSONObject> getBundleItemDetails(String bundleName, String layer, String id, Profiler profiler) {
        long loadTime = System.currentTimeMillis();

        // Bundles not listed here resolve to null at once, without a request or cache entry.
        if (!BUNDLES_WITH_SERVER_DETAILS.contains(bundleName)) {
            return Promise.resolvedPromise(null);
        }

        synchronized (mLock) {
            // Remove expired entries
            int removed = 0;
            for (Iterator<DetailsInfo> i = mDetailsInfoByKey.values().iterator(); i.hasNext();) {
                // Entries expire 10 minutes (600,000 ms) after their load started. For example, an
                // entry stamped at t=0 is dropped by the first lookup after t=600,000. Purging
                // happens only during lookups, under the lock.
                if (loadTime > i.next().loadTime + DETAILS_MAX_AGE) {
                    i.remove();
                    ++removed;
                }
            }

            if (profiler != null) {
                profiler.addPoint("Cleaned up " + removed + " outdated details");
            }

            // Get existing or arranged load
            final String key = bundleName + "/" + layer + "/" + id;
            // The key includes the bundle name, so equal layer and id under two bundles are cached
            // separately, even though the URL uses only layer and id.
            DetailsInfo detailsInfo = mDetailsInfoByKey.get(key);
            if (detailsInfo == null) {
                detailsInfo = new DetailsInfo();
                // The age counts from request start, not from response arrival.
                detailsInfo.loadTime = loadTime;
                detailsInfo.detailsJsonPromise = mServiceClient.loadJson(Globals.BUNDLE_BASE_URL + "details/" + layer + "/" + id + ".json", Globals.BUNDLE_AUTH, profiler);
                // The promise itself is cached, so concurrent callers for one key share a single
                // request. A rejected promise is dropped, so the next lookup loads again.
                mDetailsInfoByKey.put(key, detailsInfo);
                final DetailsInfo loadingDetailsInfo = detailsInfo;
                detailsInfo.detailsJsonPromise.onError(new PromiseErrorHandler() {
                    @Override
                    public void onError(Throwable error) {
                        synchronized (mLock) {
                            if (mDetailsInfoByKey.get(key) == loadingDetailsInfo) {
                                mDetailsInfoByKey.remove(key);
                            }
                        }
                    }
                });
            }
            return detailsInfo.detailsJsonPromise;
        }
    }


    /**
     * Information on a (promised) details response.
     */
    private static class DetailsInfo {
        /** Promise of the parsed JSON object for the details response content. */
        Promise<JSONObject> detailsJsonPromise;
        /** Time of response load. */
        long loadTime;
    }
}
