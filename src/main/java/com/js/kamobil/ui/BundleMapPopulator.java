/*
 * Keeps the map's vector layers in step with the active bundles' symbols and geometries. Callers
 * report bundle updates, changes to the active set and layer changes; these set per-bundle dirty
 * flags under mLock and request updates, which run on the UI thread. Geometries are rebuilt at
 * once as one BundleGeometryElement per dirty bundle in the intermediate vector layer, since those
 * elements find their own tiles while painting. Symbols depend on the viewport: the tiles covering
 * it are walked on a background executor, then each bundle's symbol group is replaced on the UI
 * thread, with a running flag letting only one symbol update run at a time.
 */
package com.js.kamobil.ui;

import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import com.js.kamobil.Util;
import com.js.kamobil.data.BundleStore;
import com.js.kamobil.data.bundle.Bundle;
import com.js.kamobil.data.style.MapSymbol;
import com.js.kamobil.data.style.StyleFactory;
import com.js.kamobil.util.Profiler;
import com.garteren.android.map.core.MapChangedEvent;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.AbstractMapLayer;
import com.garteren.android.map.layer.VectorLayer;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.vector.GroupElement;
import com.garteren.android.map.vector.VectorElement;
import com.garteren.android.vectormap.VectorMap;

import de.syreria.promise.Promise;
import de.syreria.promise.PromiseErrorHandler;
import de.syreria.promise.PromiseValueHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BundleMapPopulator {

    /**
     * Border zoom passed to every symbol and geometry quad-tree walk.
     */
    private static final int QUAD_TREE_BORDER_ZOOM = 3;
    /**
     * Guards mBundleInfoByName, the BundleInfo flags and elements, the recorded view and size,
     * mSymbolsUpdateIsRunning and the cached intermediate layer, which are reached from the UI
     * thread, the background executor and callers' threads.
     */
    private final Object mLock = new Object();
    private VectorMap mMap;
    private VectorLayer mVectorLayer;
    private BundleStore mBundleStore;
    private StyleFactory mStyleFactory;
    private VectorElementFactory mVectorElementFactory;

    /**
     * Keyed by bundle name; only bundles that support symbols or geometries get an entry.
     */
    private Map<String, BundleInfo> mBundleInfoByName;
    /**
     * View center, zoom and draw size recorded when a symbol update began; a change in center or
     * zoom makes every bundle's symbols reload.
     */
    private Point mSymbolsCenter;
    private double mSymbolsZoom;
    private int mMapWidth;
    private int mMapHeight;
    /**
     * True from the start of a symbol update until its result is applied or fails; requests in
     * that window return at once and are picked up by the re-check after the result is applied.
     */
    private boolean mSymbolsUpdateIsRunning;

    /**
     * Cached lookup of the "intermediateVector" layer, cleared when the vector-map layer changes.
     */
    private VectorLayer mIntermediateVectorLayer;

    public BundleMapPopulator(VectorMap map, BundleStore bundleStore, StyleFactory styleFactory,
                              VectorElementFactory vectorElementFactory) {
        mMap = map;
        mVectorLayer = (VectorLayer) mMap.getLayer("vector");
        mBundleStore = bundleStore;
        mStyleFactory = styleFactory;
        mVectorElementFactory = vectorElementFactory;

        mBundleInfoByName = new HashMap<String, BundleInfo>();

        // The dummy layer has no view and paints nothing; it is added on the UI thread only so
        // that every view change calls updateSymbols, and it is placed relative to the
        // "vectortiles" layer.
        Util.getUiExecutor().execute(new Runnable() {
            @Override
            public void run() {

                mMap.addLayer(new AbstractMapLayer() {
                    @Override
                    public View getView() {
                        return null;
                    }

                    @Override
                    public void onViewChanged(MapChangedEvent e) {
                        updateSymbols();
                    }

                    @Override
                    public boolean paint(Canvas canvas) {
                        return false;
                    }
                }, "map-populator-dummy", mMap.getLayer("vectortiles"));
            }
        });
    }

    /**
     * Every known bundle is marked dirty and the cached layer dropped, so geometries are recreated
     * in the layer looked up anew and symbols reload even when the view has not moved.
     */
    public void onVectorMapLayerChanged() {
        synchronized (mLock) {
            mIntermediateVectorLayer = null;
            for (BundleInfo bundleInfo : mBundleInfoByName.values()) {
                bundleInfo.hasDirtySymbols = bundleInfo.bundle.supportsMapSymbols();
                bundleInfo.hasDirtyGeometries = bundleInfo.bundle.supportsMapGeometries();
            }
        }

        updateSymbols();
        updateGeometries();
    }


    /**
     * Runs on the UI thread in bulk mode. Entries for bundles missing from activeBundleNames are
     * dropped and their symbol group and geometry element removed from the map; newly active
     * bundles are not added here but through onBundleUpdate.
     */
    public Promise<Void> onActiveBundlesChanged(final List<String> activeBundleNames, final Profiler profiler) {
        return updateMap(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    for (Iterator<Map.Entry<String, BundleInfo>> it = mBundleInfoByName.entrySet().iterator(); it.hasNext(); ) {
                        BundleInfo bundleInfo = it.next().getValue();
                        if (!activeBundleNames.contains(bundleInfo.bundle.getName())) {
                            // remove unused BundleInfo
                            it.remove();
                            // remove unused vector elements
                            if (bundleInfo.symbolsGroup != null) {
                                bundleInfo.symbolsGroup.remove();
                                bundleInfo.symbolsGroup = null;
                            }
                            if (bundleInfo.geometryElement != null) {
                                bundleInfo.geometryElement.remove();
                                bundleInfo.geometryElement = null;
                            }
                        }
                    }
                }

                if (profiler != null) {
                    profiler.addPoint("Removed obsolete bundle groups");
                }
            }
        });
    }

    public void onBundleUpdate(Bundle bundle, Profiler profiler) {
        // A bundle with neither symbols nor geometries never gets an entry.
        if (!bundle.supportsMapSymbols() && !bundle.supportsMapGeometries()) {
            return;
        }

        synchronized (mLock) {
            if (profiler != null) {
                profiler.addPoint("Waiting for BundleMapPopulator lock");
            }
            BundleInfo bundleInfo = mBundleInfoByName.get(bundle.getName());
            if (bundleInfo == null) {
                bundleInfo = new BundleInfo();
                mBundleInfoByName.put(bundle.getName(), bundleInfo);
            }
            // An existing entry keeps its current elements until the updates below replace them.
            bundleInfo.bundle = bundle;
            bundleInfo.hasDirtySymbols = bundle.supportsMapSymbols();
            bundleInfo.hasDirtyGeometries = bundle.supportsMapGeometries();
        }
        // Both calls may come from any thread; each re-posts itself to the UI thread.
        updateSymbols();
        updateGeometries();
        if (profiler != null) {
            profiler.addPoint("Marked bundle " + bundle.getName() + " as dirty");
        }
    }

    private void updateSymbols() {
        // Off the UI thread the call re-posts itself to the UI executor and returns, so the view
        // is always read on the UI thread.
        if (!Util.isUiThread()) {
            Util.getUiExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    updateSymbols();
                }
            });
            return;
        }

        final Point mapCenter = mMap.getTargetView().getCenter();
        final double mapZoom = mMap.getTargetView().getZoom();

        final boolean updateAllSymbols;

        synchronized (mLock) {
            // Only one update runs at a time; this request is not lost, because the running update
            // calls updateSymbols again when it finishes.
            if (mSymbolsUpdateIsRunning) {
                return;
            }

            boolean hasDirtySymbols;
            // A moved or zoomed view makes all symbols stale, so the draw size is recorded too and
            // every bundle reloads; otherwise only flagged bundles do, and with none flagged the
            // call ends without work.
            if (!mapCenter.equals(mSymbolsCenter) || mapZoom != mSymbolsZoom) {
                mSymbolsCenter = mapCenter;
                mSymbolsZoom = mapZoom;
                mMapWidth = mMap.getDrawWidth();
                mMapHeight = mMap.getDrawHeight();
                hasDirtySymbols = true;
                updateAllSymbols = true;
            } else {
                updateAllSymbols = false;

                hasDirtySymbols = false;
                for (BundleInfo bundleInfo : mBundleInfoByName.values()) {
                    if (bundleInfo.hasDirtySymbols) {
                        hasDirtySymbols = true;
                        break;
                    }
                }
            }

            if (!hasDirtySymbols) {
                return;
            }

            // Set before the lock is released so a concurrent call cannot start a second update.
            mSymbolsUpdateIsRunning = true;
        }

        new Promise<Map<String, List<MapSymbol>>>(Util.getBackgroundExecutor()) {
            @Override
            protected void execute(Resolver<Map<String, List<MapSymbol>>> resolver) throws Exception {
                final int tileZoom;
                final int x1;
                final int x2;
                final int y1;
                final int y2;
                // determine dirty bundles
                final List<Bundle> dirtyBundles = new ArrayList<Bundle>();
                // Dirty flags are cleared under the lock as bundles are picked; a bundle marked
                // again during the walk stays dirty and is caught by the follow-up call.
                synchronized (mLock) {
                    for (BundleInfo bundleInfo : mBundleInfoByName.values()) {
                        if (updateAllSymbols || bundleInfo.hasDirtySymbols) {
                            dirtyBundles.add(bundleInfo.bundle);
                            bundleInfo.hasDirtySymbols = false;
                        }
                    }
                    // determine tiles
                    double tileWidth = CoordUtil.getTileWidth(mapZoom);
                    int mapWidth = mMapWidth;
                    int mapHeight = mMapHeight;
                    // Picks the tile zoom whose tile width is closest to the view's ground
                    // resolution; tileCount is 2^tileZoom.
                    tileZoom = (int) Math.round(Math.log(CoordUtil.SMART_MAX_X / tileWidth) / Math.log(2));
                    int tileCount = 1 << tileZoom;
                    // Tile coordinates of the view center; y uses 1 - y / SMART_MAX_Y, so rows
                    // count in the opposite direction to map y.
                    double centerTileX = tileCount * (mapCenter.x / CoordUtil.SMART_MAX_X);
                    double centerTileY = tileCount * (1 - (mapCenter.y / CoordUtil.SMART_MAX_Y));
                    // Half the view size in tiles. Example: tileZoom 10 gives 1024 tiles, a center
                    // at half of SMART_MAX_X gives centerTileX 512, and a width of four tile
                    // widths gives viewportTilesX 2, so x1 = 510 and x2 = 514.
                    double viewportTilesX = 0.5 * mapWidth / CoordUtil.TILE_WIDTH;
                    double viewportTilesY = 0.5 * mapHeight / CoordUtil.TILE_WIDTH;
                    x1 = (int) Math.floor(centerTileX - viewportTilesX);
                    x2 = (int) Math.floor(centerTileX + viewportTilesX);
                    y1 = (int) Math.floor(centerTileY - viewportTilesY);
                    y2 = (int) Math.floor(centerTileY + viewportTilesY);
                }

                final Profiler profiler = null;
                if (profiler != null) {
                    profiler.addPoint("Prepared update");
                }

                Map<String, List<MapSymbol>> bundleSymbols = new HashMap<String, List<MapSymbol>>();

                // collect map symbols for all dirty bundles
                for (Bundle bundle : dirtyBundles) {
                    // Every dirty bundle gets an entry even when it has no symbols, so an empty
                    // list still replaces its old group when applied.
                    final List<MapSymbol> symbols = new ArrayList<MapSymbol>();
                    bundleSymbols.put(bundle.getName(), symbols);

                    // walk quad tree
                    bundle.walkMapSymbols(tileZoom, x1, x2, y1, y2, QUAD_TREE_BORDER_ZOOM, new Bundle.MapSymbolsHandler() {
                        @Override
                        public void onMapSymbol(MapSymbol mapSymbol) {
                            symbols.add(mapSymbol);
                        }
                    });

                    if (profiler != null) {
                        profiler.addPoint("Collected " + symbols.size() + " map symbols for bundle " + bundle.getName());
                    }
                }

                // Resolved with the symbols keyed by bundle name; the value handler below applies
                // them on the UI thread.
                resolver.resolve(Promise.resolvedPromise(bundleSymbols));
            }
        }.onValue(Util.getUiExecutor(), new PromiseValueHandler<Map<String, List<MapSymbol>>>() {
            @Override
            public void onValue(Map<String, List<MapSymbol>> value) {
                // Bulk mode wraps all group replacements, and the finally block ends it even if
                // applying throws.
                mMap.startBulkMode();
                try {
                    Profiler profiler = null;
                    synchronized (mLock) {
                        if (profiler != null) {
                            profiler.addPoint("Waiting for UI thread and lock");
                        }
                        for (Map.Entry<String, List<MapSymbol>> e : value.entrySet()) {
                            String bundleName = e.getKey();
                            List<MapSymbol> symbols = e.getValue();
                            // Bundles deactivated while the walk ran are skipped, also those
                            // active again in the store but not yet updated here.
                            if (mBundleStore.isBundleActive(bundleName) && mBundleInfoByName.containsKey(bundleName)) {
                                int count = 0;
                                BundleInfo bundleInfo = mBundleInfoByName.get(bundleName);
                                // remove previous bundle group
                                if (bundleInfo.symbolsGroup != null) {
                                    mVectorLayer.remove(bundleInfo.symbolsGroup);
                                    bundleInfo.symbolsGroup = null;
                                }
                                // create group for new vector elements
                                bundleInfo.symbolsGroup = new GroupElement();
                                mVectorLayer.add(bundleInfo.symbolsGroup);
                                for (MapSymbol symbol : symbols) {
                                    try {
                                        // Elements are built for the zoom captured when this
                                        // update started; a null element is skipped, and a failing
                                        // symbol is logged without stopping the rest.
                                        VectorElement element = mVectorElementFactory.createVectorElement(symbol, mapZoom);
                                        if (element != null) {
                                            bundleInfo.symbolsGroup.add(element);
                                            count++;
                                        }
                                    } catch (Exception e1) {
                                        Log.e("KA mobil", "Creating symbol element for bundle " + bundleName + " failed", e1);
                                    }
                                }
                                if (profiler != null) {
                                    profiler.addPoint("Created " + count + " vector elements for bundle " + bundleName);
                                }
                            }
                        }
                    }
                    if (profiler != null) {
                        profiler.addPoint("Updated map");
                        Log.i("KA mobil", profiler.getResult());
                    }
                } finally {
                    mMap.endBulkMode();
                }

                // Cleared only after the map is changed, so no second update starts while groups
                // are being replaced.
                synchronized (mLock) {
                    mSymbolsUpdateIsRunning = false;
                }

                // to pick up changes that happened during this update
                updateSymbols();
            }
        }).onError(Util.getBackgroundExecutor(), new PromiseErrorHandler() {
            @Override
            public void onError(Throwable t) {
                // The flag is cleared on failure too, otherwise every later symbol update would
                // return at once; unlike the success path, no follow-up call is made here.
                synchronized (mLock) {
                    mSymbolsUpdateIsRunning = false;
                }
                Log.e("KA mobil", "Updating bundle symbols failed", t);
                Profiler profiler = null;
                if (profiler != null) {
                    profiler.addPoint("Had error");
                    Log.i("KA mobil", profiler.getResult());
                }
            }
        });
    }

    private void updateGeometries() {
        // Re-posts to the UI thread the same way as updateSymbols.
        if (!Util.isUiThread()) {
            Util.getUiExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    updateGeometries();
                }
            });
            return;
        }
        mMap.startBulkMode();
        try {
            synchronized (mLock) {
                VectorLayer intermediateVectorLayer = getIntermediateVectorLayer();

                // create vector elements for all dirty bundles
                for (BundleInfo bundleInfo : mBundleInfoByName.values()) {
                    // A dirty bundle's old geometry element is removed and a new one added, with a
                    // priority taken from the bundle name; the element walks its tiles itself when
                    // painted, so no background step is needed here.
                    if (bundleInfo.hasDirtyGeometries) {
                        if (bundleInfo.geometryElement != null) {
                            bundleInfo.geometryElement.remove();
                        }
                        // failOnError is true, so a failing geometry walk throws out of paint
                        // instead of being logged.
                        bundleInfo.geometryElement = new BundleGeometryElement(bundleInfo.bundle, mStyleFactory, true, QUAD_TREE_BORDER_ZOOM);
                        int geometryPriority = StyleFactory.getGeometryPriority(bundleInfo.bundle.getName());
                        intermediateVectorLayer.add(bundleInfo.geometryElement, geometryPriority);
                        bundleInfo.hasDirtyGeometries = false;
                    }
                }
            }
        } finally {
            mMap.endBulkMode();
        }
    }

    /**
     * Runs action on the UI executor inside bulk mode; an exception from it is rethrown wrapped
     * with a fixed message, and the promise is resolved with null only after the action completes.
     */
    private Promise<Void> updateMap(final Runnable action) {
        return new Promise<Void>(Util.getUiExecutor()) {
            @Override
            protected void execute(final Resolver<Void> resolver) throws Exception {
                mMap.startBulkMode();
                try {
                    // update map (on UI thread)
                    action.run();
                } catch (Exception e) {
                    throw new Exception("Updating map failed", e);
                } finally {
                    mMap.endBulkMode();
                }
                resolver.resolve(Promise.<Void>resolvedPromise(null));
            }
        };
    }

    private VectorLayer getIntermediateVectorLayer() {
        // Must be called on the UI thread; Java locks are reentrant, so calling this while already
        // holding mLock, as updateGeometries does, is allowed.
        Util.assertUiThread();
        synchronized (mLock) {
            if (mIntermediateVectorLayer == null) {
                mIntermediateVectorLayer = (VectorLayer) mMap.getLayer("intermediateVector");
            }
            return mIntermediateVectorLayer;
        }
    }

    /**
     * Per-bundle state: the latest Bundle, dirty flags set from what it supports, and the elements
     * currently on the map for it, null when there are none.
     */
    private static class BundleInfo {

        Bundle bundle;
        boolean hasDirtySymbols = false;
        boolean hasDirtyGeometries = false;

        GroupElement symbolsGroup;
        BundleGeometryElement geometryElement;

    }

}
