/*
 * Keeps named data bundles current: a polled summary.json supplies a hash and a "varying" flag per
 * bundle, and each active bundle is then taken from its cache file or downloaded, switched onto
 * that file and handed to the delegate. The active list, hashes, varying flags, published set,
 * bundle instances and in-flight loads are shared state guarded by mLock. update does nothing
 * until one summary has loaded. Downloads wait on mLoadInitialSummary. A load counter brackets
 * overlapping loads with the delegate's onLoadStart and onLoadEnd.
 */
package com.js.kamobil.data;

import android.util.Log;

import com.google.j2objc.annotations.ObjectiveCName;
import com.js.kamobil.Globals;
import com.js.kamobil.Util;
import com.js.kamobil.data.bundle.Bundle;
import com.js.kamobil.data.bundle.DiskCacheBundle;
import com.js.kamobil.data.bundle.LosSegmentsBundle;
import com.js.kamobil.data.bundle.LosValuesBundle;
import com.js.kamobil.data.bundle.PoisBundle;
import com.js.kamobil.data.style.StyleFactory;
import com.js.kamobil.util.Profiler;

import de.syreria.promise.Deferred;
import de.syreria.promise.Promise;
import de.syreria.promise.PromiseErrorHandler;
import de.syreria.promise.PromiseThenHandler;
import de.syreria.promise.PromiseValueHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bundle data store.
 */
public class BundleStore {
    /**
     * The poll callback reloads the summary only when the last successful load is older than this.
     */
    private static final int POLLING_INTERVAL_REGULAR = 10 * 60 * 1000; // 10 minutes
    /**
     * The delegate polls at this shorter interval. mLastSuccessfulLoadSummary only advances on
     * success, so after a failure the summary is retried on the next 30-second tick. After a
     * success at time T, every tick before T + 600000 ms does nothing.
     */
    private static final int POLLING_INTERVAL_FAILURE = 30 * 1000; // 30 seconds


    /**
     * Guards the fields below except mLoadCounter, which is atomic itself.
     */
    private final Object mLock = new Object();

    private File mCacheDir;
    private ServiceClient mServiceClient;
    private StyleFactory mStyleFactory;
    private Delegate mDelegate;
    /**
     * Zero until the first successful summary. update returns early while it is zero.
     */
    private long mLastSuccessfulLoadSummary;

    /**
     * Replaced wholesale with an unmodifiable copy and never mutated, so update can iterate a
     * snapshot outside the lock.
     */
    private List<String> mActiveBundles;
    /**
     * Hash per bundle from the latest summary. It is null before the first summary, and
     * needsUpdate then reports every bundle as outdated.
     */
    private Map<String, String> mHashes;
    /**
     * Bundles handed to the delegate since they became active. A bundle missing here is published
     * again even when its data is unchanged.
     */
    private Set<String> mPropagatedBundles;
    /**
     * Bundles the summary flags as varying. These never take the cache-first path.
     */
    private Set<String> mVaryingBundles;
    /**
     * Starts null, so the first summary always counts as a vectormap change.
     */
    private String mLastVectormapHash;
    /**
     * One Bundle instance per name, reused across reloads.
     */
    private Map<String, Bundle> mBundleByName;

    /**
     * Resolved by the first successful summary. Downloads in loadBundleJsonFile wait on it.
     */
    private Deferred<Void> mLoadInitialSummary;

    /**
     * Number of loads in flight.
     */
    private AtomicInteger mLoadCounter;

    /**
     * Load in flight per bundle name, so concurrent getBundle calls share one load. The entry is
     * removed once the load settles.
     */
    private Map<String, Promise<Bundle>> mLoadingBundlesByName;


    /**
     * Initializes a new bundle store with a cache directory, a service client, a style factory, and a delegate.
     */
    public @ObjectiveCName("initWithCacheDir:serviceClient:styleFactory:delegate:")
    BundleStore(File cacheDir, ServiceClient serviceClient, StyleFactory styleFactory, Delegate delegate) {
        mCacheDir = cacheDir;
        mServiceClient = serviceClient;
        mStyleFactory = styleFactory;
        mDelegate = delegate;

        mActiveBundles = Collections.emptyList();
        mPropagatedBundles = new HashSet<String>();
        // getPreferencesStringSet reads mDelegate, so this must follow the delegate assignment.
        // The persisted flags stand in until a summary arrives.
        mVaryingBundles = getPreferencesStringSet("varying-bundles", Collections.<String>emptySet());
        mBundleByName = new HashMap<String, Bundle>();

        mLoadInitialSummary = new Deferred<Void>();
        mLoadCounter = new AtomicInteger();
        mLoadingBundlesByName = new HashMap<String, Promise<Bundle>>();

        // Removes cache files under the old .json.gz names.
        deleteLegacyCacheFiles();

        mDelegate.pollWhileAppInForeground(new Runnable() {
            @Override
            public void run() {
                // mLastSuccessfulLoadSummary starts at zero, so the first tick always loads the
                // summary.
                if (System.currentTimeMillis() > mLastSuccessfulLoadSummary + POLLING_INTERVAL_REGULAR) {
                    loadSummary();
                }
            }
        }, POLLING_INTERVAL_FAILURE);
    }

    /** Gets the background thread's executor. */
    private Executor getBackgroundExecutor() {
        return Util.getBackgroundExecutor();
    }


    /** Requests that a list of bundles should be kept up to date. */
    public void setActiveBundles(List<String> activeBundles, Profiler profiler) {
        synchronized (mLock) {
            // List equality is element-wise and in order, so a reordered list counts as a change
            // and triggers an update.
            if (mActiveBundles.equals(activeBundles)) {
                return;
            }

            // A private unmodifiable copy means later changes to the caller's list cannot affect
            // the snapshot taken in update.
            mActiveBundles = Collections.unmodifiableList(new ArrayList<String>(activeBundles));
            // Forgets publication for deactivated bundles, so re-activating one publishes it
            // again.
            mPropagatedBundles.retainAll(activeBundles);
        }

        if (profiler != null) {
            profiler.addPoint("Setting bundles active");
        }

        // Runs outside the lock. Before the first summary it returns at once, and the summary
        // handler calls it later.
        update(profiler);
    }

    /** Returns, whether a bundle's data shall be kept up-to-date. */
    public boolean isBundleActive(String bundleName) {
        synchronized (mLock) {
            return mActiveBundles.contains(bundleName);
        }
    }


    /** Loads the summary JSON file from the server and updates the internal state and the derived state. */
    private void loadSummary() {
        // Start loading
        mServiceClient.loadJson(Globals.BUNDLE_BASE_URL + "summary.json.gz", Globals.BUNDLE_AUTH, true, null)
            .onValue(getBackgroundExecutor(), new PromiseValueHandler<JSONObject>() {
                @Override
                public void onValue(JSONObject value) {
                    // Extract hashes
                    JSONObject bundlesJson = value.optJSONObject("bundles");

                    // New collections are built first and swapped in under the lock, so readers
                    // never see a half-filled map.
                    Map<String, String> hashes = new HashMap<String, String>();
                    Set<String> varyingBundles = new HashSet<String>();
                    for (Iterator<String> i = bundlesJson.keys(); i.hasNext();) {
                        // Extract varying flags
                        String bundleName = i.next();
                        JSONObject bundleJson = bundlesJson.optJSONObject(bundleName);
                        // optString yields an empty string when a bundle has no hash.
                        hashes.put(bundleName, bundleJson.optString("hash"));

                        if (bundleJson.optBoolean("varying", false)) {
                            varyingBundles.add(bundleName);
                        }
                    }

                    // Update state
                    String vectormapHash = hashes.get("vectormap");
                    boolean handleVectormapUpdate;
                    synchronized (mLock) {
                        // The timestamp, hashes and flags are set together under the lock, so
                        // update sees a consistent summary.
                        mLastSuccessfulLoadSummary = System.currentTimeMillis();
                        mHashes = hashes;
                        mVaryingBundles = varyingBundles;
                        // Persisted so the next constructed store starts with these flags.
                        mDelegate.putPreferencesString("varying-bundles", Util.encodeStringSet(varyingBundles));

                        // Only a change against the last seen hash triggers the delegate call
                        // below.
                        handleVectormapUpdate = !vectormapHash.equals(mLastVectormapHash);
                        mLastVectormapHash = vectormapHash;
                    }

                    // Releases downloads waiting in loadBundleJsonFile.
                    mLoadInitialSummary.resolve((Void) null);

                    // Log
                    Profiler profiler = null;
                    if (profiler != null) {
                        profiler.addPoint("Processing summary.json");
                    }

                    // Update bundles
                    update(profiler);

                    // Handle vectormap
                    if (handleVectormapUpdate) {
                        // The size comes from the summary's vectormap entry and is passed along
                        // with its hash.
                        int vectormapSize = bundlesJson.optJSONObject("vectormap").optInt("size");
                        mDelegate.onVectormapUpdate(vectormapHash, vectormapSize);
                        if (profiler != null) {
                            profiler.addPoint("Handling vectormap update");
                        }
                    }

                    // Output
                    if (profiler != null) {
                        Log.d("KA mobil", profiler.getResult());
                    }
                }
            })
            .onError(getBackgroundExecutor(), new PromiseErrorHandler() {
                @Override
                public void onError(Throwable error) {
                    // Failure is only logged. The success timestamp is unchanged, so the next poll
                    // tick retries.
                    Log.e("KA mobil", "Failed to load summary JSON", error);
                }
            });
    }

    /** Performs the data updates. */
    private void update(Profiler profiler) {
        List<String> activeBundles;
        synchronized (mLock) {
            // No summary yet: nothing is scheduled. The summary handler calls update once it
            // succeeds.
            if (mLastSuccessfulLoadSummary == 0) {
                return;
            }
            // Takes the reference only. The list is never mutated, so the loop below needs no
            // lock.
            activeBundles = mActiveBundles;
        }

        for (final String bundleName : activeBundles) {
            boolean needsUpdate;
            boolean propagateFresh;
            boolean useCacheFirst;
            synchronized (mLock) {
                needsUpdate = needsUpdate(bundleName);
                // A bundle is published when it changed or has not been published since it became
                // active. Example: an up-to-date bundle that was just re-activated gives
                // needsUpdate false but is not in mPropagatedBundles, so propagateFresh is true
                // and the existing version is sent again.
                propagateFresh = mDelegate != null && (needsUpdate || !mPropagatedBundles.contains(bundleName));
                // Varying bundles skip the cache shortcut and always wait for the summary.
                useCacheFirst = !mVaryingBundles.contains(bundleName);
            }

            if (!propagateFresh) {
                continue;
            }

            // A per-bundle profiler exists only when the caller supplied one.
            final Profiler bundleProfiler = profiler != null ? new Profiler((needsUpdate ? "Loading bundle " : "Publishing already up-to-date bundle") + bundleName) : null;
            // The result is only used for logging. Errors are already logged inside updateBundle.
            updateBundle(bundleName, needsUpdate, useCacheFirst, bundleProfiler).always(getBackgroundExecutor(), new Runnable() {
                @Override
                public void run() {
                    if (bundleProfiler != null) {
                        Log.i("KA mobil", bundleProfiler.getResult());
                    }
                }
            });
        }

        if (profiler != null) {
            profiler.addPoint("Scheduling bundle updates");
        }
    }

    /** Propagates a bundle version to the delegate. */
    private Promise<Void> updateBundle(final String bundleName, final boolean needsUpdate, final boolean useCacheFirst, final Profiler profiler) {
        // The bundle is loaded or reused first, then the delegate is notified on the background
        // executor.
        return getBundle(bundleName, useCacheFirst, profiler)
            .then(getBackgroundExecutor(), new PromiseThenHandler<Bundle, Void>() {
                @Override
                public Promise<Void> onValue(Bundle bundle) {
                    // Remember propagation decision
                    boolean updateBundle;
                    synchronized (mLock) {
                        // Activity is re-checked because the bundle may have been deactivated
                        // while it loaded. isBundleActive re-enters the same lock.
                        updateBundle = isBundleActive(bundleName) && mDelegate != null;
                        if (updateBundle) {
                            // Marked as published before the delegate is called.
                            mPropagatedBundles.add(bundleName);
                        }
                    }

                    // Notify delegate
                    if (updateBundle) {
                        if (profiler != null) {
                            profiler.addPoint("Ready to propagate" + (!needsUpdate ? " up-to-date" : "") + " bundle '" + bundleName + "' with " + bundle.getItemCount() + " items");
                        }
                        mDelegate.onBundleUpdate(bundle, profiler);

                        // Refresh if still needed and this was an eventually outdated load
                        if (useCacheFirst && needsUpdate(bundleName)) {
                            // Reloading with useCacheFirst false skips the cache shortcut and waits
                            // for the summary, which forces a download of the current version.
                            return updateBundle(bundleName, true, false, profiler);
                        }
                    }

                    // Records the time read by getUpdateTimes. It is written even when the bundle
                    // was not published.
                    mDelegate.putPreferencesLong("time-" + bundleName, System.currentTimeMillis());
                    // The promise resolves even when the bundle was not published.
                    return Promise.resolvedPromise(null);
                }
            })
            .onError(getBackgroundExecutor(), new PromiseErrorHandler() {
                @Override
                public void onError(Throwable error) {
                    Log.e("KA mobil", "Loading bundle " + bundleName + " failed", error);
                    if (profiler != null) profiler.addPoint("Had error");
                }
            });
    }

    /** Returns, whether a bundle needs an update. */
    private boolean needsUpdate(String bundleName) {
        synchronized (mLock) {
            // Before the first summary, every bundle counts as needing an update.
            if (mHashes == null) {
                return true;
            }

            // Log warning for invalid bundle name
            String expectedHash = mHashes.get(bundleName);
            if (expectedHash == null) {
                Log.w("KA mobil", "Bundle '" + bundleName + "' is not listed in summary JSON and thus ignored");
                // Unlisted bundles report no update, so an existing instance is reused as is.
                return false;
            }

            // Compare with state saved in preferences
            return !(mBundleByName.get(bundleName) != null && expectedHash.equals(prefsGetHash(bundleName))) || !getCacheFile(bundleName).exists();
        }
    }

    /** Returns a promise with an updated version of a bundle (reusing previously created bundle instances). */
    private Promise<Bundle> getBundle(final String bundleName, final boolean useCacheFirst, final Profiler profiler) {
        // Runs entirely under the lock. The recursive calls and needsUpdate re-enter it.
        synchronized (mLock) {
            // Special case of lossegments. The segments are loaded fresh: an outdated cache file
            // would leave them outdated, and the values load below would come back here.
            if ("losvalues".equals(bundleName) && needsUpdate("lossegments")) {
                // Only taken while lossegments is outdated. The values bundle is then loaded after
                // the segments and receives them. When the segments are current, losvalues loads
                // alone without onLosSegmentsUpdate.
                return getBundle("lossegments", false, profiler)
                    .then(new PromiseThenHandler<Bundle, Bundle>() {
                        @Override
                        public Promise<Bundle> onValue(Bundle segmentsBundle) {
                            // Relies on "lossegments" being mapped to a LosSegmentsBundle, as
                            // created below.
                            final LosSegmentsBundle losSegmentsBundle = (LosSegmentsBundle)segmentsBundle;
                            return getBundle("losvalues", useCacheFirst, profiler)
                                .onValue(new PromiseValueHandler<Bundle>() {
                                    @Override
                                    public void onValue(Bundle valuesBundle) {
                                        ((LosValuesBundle)valuesBundle).onLosSegmentsUpdate(losSegmentsBundle);
                                    }
                                });
                        }
                    });
            }

            // Try to return promise of currently loading data
            Promise<Bundle> promise = mLoadingBundlesByName.get(bundleName);
            // A load already in flight is shared instead of starting a second one.
            if (promise != null) {
                if (profiler != null) {
                    // The profiler only notes how long this caller waited.
                    promise.always(new Runnable() {
                        @Override
                        public void run() {
                            profiler.addPoint("Waited for bundle " + bundleName + " to load");
                        }
                    });
                }
                return promise;
            }

            // Get or create bundle object and update status
            boolean update;
            Bundle bundle = mBundleByName.get(bundleName);
            // A new instance always loads, even with a current cache file, because it holds no
            // data yet.
            if (bundle == null) {
                update = true;

                // The bundle class is chosen by name. All other names get a DiskCacheBundle.
                if ("lossegments".equals(bundleName)) {
                    bundle = new LosSegmentsBundle(bundleName);
                } else if ("losvalues".equals(bundleName)) {
                    bundle = new LosValuesBundle(bundleName);
                } else if ("pois".equals(bundleName)) {
                    bundle = new PoisBundle(bundleName);
                } else {
                    bundle = new DiskCacheBundle(bundleName);
                }
                mBundleByName.put(bundleName, bundle);
            } else {
                // An existing instance reloads only when needsUpdate says so.
                update = needsUpdate(bundleName);
            }

            // Return immediately if up-to-date
            if (!update) {
                if (profiler != null) profiler.addPoint("Using up-to-date bundle " + bundleName);
                // Immediate returns do not touch the load counter.
                return Promise.resolvedPromise(bundle);
            }

            if (profiler != null) profiler.addPoint("Looked up bundle " + bundleName);
            // Paired with onLoadEnd in the always handler below, which runs whether the load
            // succeeds or fails.
            onLoadStart();

            // Arrange for the loading promise
            final Bundle finalBundle = bundle;
            // Gets the source file from cache or download, then lets the bundle switch onto it
            // with the cache file as target.
            Promise<Bundle> loadPromise = loadBundleJsonFile(bundleName, useCacheFirst, profiler)
                .then(getBackgroundExecutor(), new PromiseThenHandler<File, Bundle>() {
                    @Override
                    public Promise<Bundle> onValue(File jsonFile) {
                        return finalBundle.switchDataFile(jsonFile, getCacheFile(bundleName), mStyleFactory, getBackgroundExecutor(), profiler);
                    }
                });
            // Registered before the always handler, so a load that has already settled is still
            // removed from the map rather than left behind.
            mLoadingBundlesByName.put(bundleName, loadPromise);
            // Runs in place as the load settles (or at once if it has), before any callback added
            // later, so a getBundle from a handler of this load starts a new load.
            loadPromise.always(new Executor() {
                @Override
                public void execute(Runnable command) {
                    command.run();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    synchronized (mLock) {
                        // After removal, the next getBundle for this name decides afresh whether
                        // to load.
                        mLoadingBundlesByName.remove(bundleName);
                    }
                    onLoadEnd();
                }
            });

            return loadPromise;
        }
    }


    /** Gets a string set from the preferences (not thread-safe). */
    private Set<String> getPreferencesStringSet(String key, Set<String> defaultValue) {
        // If the key is absent or decoding fails, the default is returned. A decoding failure is
        // also logged.
        Set<String> retVal = null;
        String preferencesString = mDelegate.getPreferencesString(key, null);
        if (preferencesString != null) {
            try {
                retVal = Util.decodeStringSet(preferencesString);
            } catch (Exception e) {
                Log.w("KA mobil", "Decoding string set from preferences key '" + key + "' failed", e);
            }
        }

        return retVal != null ? retVal : defaultValue;
    }

    /** Gets the datastore's entry for the provided bundle's hash. */
    private String prefsGetHash(String bundleName) {
        // The hash recorded after the last successful download of this bundle.
        return mDelegate.getPreferencesString("hash-" + bundleName, null);
    }

    /** Sets a hash string into the preferences (not thread-safe). */
    private void prefsSetHash(String bundleName, String hash) {
        // Only called once a download has succeeded.
        mDelegate.putPreferencesString("hash-" + bundleName, hash);
    }


    /** Loads (and possibly unzips) a bundle's JSON data file. */
    private Promise<File> loadBundleJsonFile(final String bundleName, final boolean useCacheFirst, final Profiler profiler) {
        // Final cache path. Downloads go to a separate temp file.
        final File bundleFile = getCacheFile(bundleName);
        // With useCacheFirst, an existing cache file is used at once without waiting for the summary,
        // even if it may be outdated. updateBundle re-downloads afterwards when needsUpdate still
        // holds.
        if (bundleFile.exists() && useCacheFirst) {
            // The needsUpdate check here only chooses the wording of the profiler note.
            if (profiler != null) profiler.addPoint("Using " + (needsUpdate(bundleName) ? "eventually outdated" : "up-to-date") + " bundle " + bundleName + " from cache");
            return Promise.resolvedPromise(bundleFile);
        }

        // Arrange data retrieval and usage
        return mLoadInitialSummary.getPromise().then(new PromiseThenHandler<Void, File>() {
            @Override
            public Promise<File> onValue(Void value) {
                if (profiler != null) {
                    profiler.addPoint("Waited for initial summary.json");
                }

                // Checked again after waiting, since the summary may show that the cached file is
                // current.
                if (needsUpdate(bundleName)) {
                    // The hash is captured before downloading. If a newer summary arrives
                    // meanwhile, the stored hash no longer matches the summary's, so needsUpdate
                    // triggers another load.
                    final String hash = getCurrentHash(bundleName);
                    // Downloading into a temp file leaves the cache file untouched until the
                    // bundle switches its data file.
                    final File tmpFile = getDownloadTempFile(bundleName);
                    // The server file is gzip-compressed, hence the true flag.
                    return mServiceClient.loadFile(Globals.BUNDLE_BASE_URL + bundleName + ".json.gz", Globals.BUNDLE_AUTH, true, tmpFile, profiler)
                        .onValue(new PromiseValueHandler<File>() {
                            @Override
                            public void onValue(File file) {
                                // The hash is stored only after the file arrived, so a failed
                                // download leaves the bundle outdated.
                                prefsSetHash(bundleName, hash);
                            }
                        });
                } else {
                    if (profiler != null) profiler.addPoint("Using up-to-date bundle " + bundleName + " from cache");
                    // The cache file is already current and is reused.
                    return Promise.resolvedPromise(bundleFile);
                }
            }
        });
    }


    /** Indicates that a separate-thread operation has been started. */
    private void onLoadStart() {
        // Only the first of overlapping loads notifies. Two loads move the counter 0→1 (start
        // sent) and 1→2 (nothing). Their ends move it 2→1 (nothing) and 1→0 (end sent).
        if (mLoadCounter.incrementAndGet() == 1 && mDelegate != null) {
            mDelegate.onLoadStart();
        }
    }

    /** Indicates that a separate-thread operation has ended. */
    private void onLoadEnd() {
        if (mLoadCounter.decrementAndGet() == 0 && mDelegate != null) {
            mDelegate.onLoadEnd();
        }
    }


    /** Deletes cache files that might have been left from the old cache storage strategy. */
    private void deleteLegacyCacheFiles() {
        // A fixed list of bundle names whose cache files used the .json.gz name.
        for (String bundleName : new String[] { "bfparkings", "events", "karlsruher", "lossegments", "losvalues", "parkandride", "parkingdecks", "parkings", "pois", "roadworks", "stops", "webcams" }) {
            File legacyCacheFile = new File(mCacheDir, bundleName + ".json.gz");
            // A failed deletion is logged, not thrown.
            if (legacyCacheFile.exists() && !legacyCacheFile.delete()) {
                Log.w("KA mobil", "Deleting legacy cache file failed: " + legacyCacheFile.getAbsolutePath());
            }
        }
    }

    /** Gets a bundle's cache file. */
    private File getCacheFile(String bundleName) {
        // Cache files use the plain .json name, distinct from the legacy .json.gz names.
        return new File(mCacheDir, bundleName + ".json");
    }

    /** Gets a bundle's cache file for download purposes. */
    private File getDownloadTempFile(String bundleName) {
        // Separate from the cache file, so a partial download never replaces the file the bundle
        // currently uses.
        return new File(mCacheDir, bundleName + "_download.json");
    }

    /** Gets a bundle's hash from the store's summary JSON (thread-safely). */
    private String getCurrentHash(String bundleName) {
        synchronized (mLock) {
            // Null before the first summary or for unlisted bundles.
            return mHashes != null ? mHashes.get(bundleName) : null;
        }
    }


    /** Gets all Points Of Interest from the Points Of Interest bundle. */
    public Promise<JSONArray> getPois() {
        final Profiler profiler = null;

        // With useCacheFirst false, this waits for the first summary whenever the bundle is outdated,
        // even if a cache file exists.
        return getBundle("pois", false, profiler)
            .then(getBackgroundExecutor(), new PromiseThenHandler<Bundle, JSONArray>() {
                @Override
                public Promise<JSONArray> onValue(Bundle bundle) {
                    // Relies on "pois" being mapped to a PoisBundle in getBundle.
                    return Promise.resolvedPromise(((PoisBundle)bundle).getPois());
                }
            })
            .always(getBackgroundExecutor(), new Runnable() {
                @Override
                public void run() {
                    if (profiler != null) {
                        Log.i("KA mobil", profiler.getResult());
                    }
                }
            });
    }


    /** Get a JSON object with update times. */
    public JSONObject getUpdateTimes() {
        // Maps each bundle name to the time of its last update, skipping bundles with no recorded
        // time.
        JSONObject retVal = new JSONObject();
        try {
            synchronized (mLock) {
                // Uses the summary's bundle names once a summary is loaded, otherwise the bundle
                // instances created so far.
                for (String bundle : (mHashes != null ? mHashes : mBundleByName).keySet()) {
                    long time = mDelegate.getPreferencesLong("time-" + bundle, -1);
                    // -1 is the default for bundles that have no recorded time.
                    if (time != -1) {
                        retVal.put(bundle, time);
                    }
                }
            }
        } catch (JSONException e) {
            // Should not happen since we put only longs.
            throw new IllegalStateException("Unexpected JSONException", e);
        }
        return retVal;
    }


    /**
     * The delegate for bundle store state updates.
     */
    public interface Delegate {
        /**
         * The store uses the preference keys "hash-" plus a bundle name, "time-" plus a bundle
         * name, and "varying-bundles".
         */
        @ObjectiveCName("getPreferencesLongWithKey:defaultValue:") long getPreferencesLong(String key, long defaultValue);
        @ObjectiveCName("getPreferencesStringWithKey:defaultValue:") String getPreferencesString(String key, String defaultValue);
        @ObjectiveCName("putPreferencesLongWithKey:value:") void putPreferencesLong(String key, long value);
        @ObjectiveCName("putPreferencesStringWithKey:value:") void putPreferencesString(String key, String value);
        /**
         * Called once, from the constructor, with the failure interval.
         */
        void pollWhileAppInForeground(Runnable pollCommand, long pollInterval);

        /**
         * Called on the background executor each time an active bundle is loaded or re-published.
         */
        void onBundleUpdate(Bundle bundle, Profiler profiler);

        /**
         * Called whenever the summary's vectormap hash differs from the last one seen, including
         * the first summary.
         */
        void onVectormapUpdate(String hash, int size);

        /**
         * Called when the number of bundle loads in flight rises from zero and falls back to zero.
         */
        void onLoadStart();
        void onLoadEnd();
    }
}
