/*
 * Keeps the bundle and element groups of a map screen in step with the vector map. Bundle data
 * comes from BundleStore on a background thread, is sorted into per-group quad trees, and is then
 * applied on the UI thread through updateMap. Each group's point markers are rebuilt into a
 * GroupElement on the "vector" layer for the tiles around the target view's center. Its geometries
 * are drawn through a QuadTreeRenderElement on the "intermediateVector" layer. View-change
 * listeners decide when each kind of drawing must be redone, and mElements holds every group that
 * is currently shown.
 */
package com.js.kamobil.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.js.kamobil.RefreshManager;
import com.js.kamobil.Util;
import com.js.kamobil.data.BundleItem;
import com.js.kamobil.data.BundleStore;
import com.js.kamobil.rendering.BundleElementFactory;
import com.js.kamobil.rendering.DeltaGeometryElement;
import com.js.kamobil.rendering.QuadTreeRenderElement;
import com.js.kamobil.util.Profiler;
import com.js.kamobil.util.QuadTree;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.core.MapViewChangedListener;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.geometry.Rectangle;
import com.garteren.android.map.layer.VectorLayer;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.vector.GroupElement;
import com.garteren.android.map.vector.VectorElement;
import com.garteren.android.vectormap.VectorMap;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method that touches mElements, mBundleGroups or the map layers is meant to run on the UI
 * thread. onBundleUpdate reaches that state only through updateMap.
 */
public class BundlePresenter {
    private static final boolean USE_PROFILER = false;

    private static final String LOG_TAG = "KA mobil";
    /**
     * Passed to every addElementSU call and the list variant when elements are inserted into a
     * quad tree.
     */
    private static final int QUAD_TREE_MAX_DEPTH = 17;
    /**
     * Passed both to the pointsTree walk in drawGroup and to each QuadTreeRenderElement.
     */
    private static final int QUAD_TREE_BORDER_ZOOM = 3;
    /**
     * Shared fallback when a marker symbol has no definition at zoom 0 in fitGroup. It is only
     * read, never filled.
     */
    private static final JSONObject EMPTY_JSON_OBJECT = new JSONObject();

    /**
     * Callbacks to the host. runOnUiThread is what updateMap and BundleStore use to reach the UI
     * thread, and setRect receives the area chosen by fitGroup.
     */
    public interface Delegate {
        void runOnUiThread(Runnable r);
        void onLoadStart();
        void onLoadEnd();
        void onVectormapUpdate(String hash, int size);
        void onMarkerTap(String elemType, String layer, String id);
        void setRect(Rectangle rect, double borderLeft, double borderTop, double borderRight, double borderBottom);
    }

    private Context mContext;
    private VectorMap mMap;
    private VectorLayer mVectorLayer;
    private BundleElementFactory mBundleElementFactory;
    private BundleStore mBundleStore;

    private Delegate mDelegate;

    /**
     * Last target-view zoom seen by onViewChanged. A difference from this value is what triggers a
     * redraw of intermediate geometry.
     */
    private double mCurrentZoom;
    private Point mCurrentCenter;
    /**
     * Created lazily on the first unstable but settled view change. The same runnable is then
     * reposted each time to re-run onViewChanged.
     */
    private Handler mViewChangedHandler;
    private Runnable mViewChangedRunnable;

    /**
     * Bundle name to the ids of the groups its last load produced. setActiveBundles uses it to
     * remove every group of a bundle that is no longer active.
     */
    private Map<String, Set<String>> mBundleGroups = new HashMap<String, Set<String>>();
    /**
     * Group id to its state, for both bundle groups ("bundle-priorityOffset") and groups made by
     * addElement. updateGroups redraws exactly these.
     */
    private HashMap<String, GroupInfo> mElements = new HashMap<String, GroupInfo>();
    /**
     * Set while the view has moved but point markers could not yet be rebuilt. They are rebuilt
     * once the visible view catches up with the target.
     */
    private boolean mTopElementsDirty = false;

    public BundlePresenter(Context context, VectorMap map, RefreshManager refreshManager, Delegate delegate) {
        mContext = context;
        mMap = map;
        mVectorLayer = (VectorLayer) map.getLayer("vector");

        mDelegate = delegate;
        mCurrentCenter = map.getTargetView().getCenter();
        mCurrentZoom = map.getTargetView().getZoom();

        // Both views are observed, so movement of the animated visible view and jumps of the
        // target view both reach onViewChanged.
        map.getVisibleView().addMapViewChangedListener(new MapViewChangedListener() {
            @Override
            public void onMapViewChanged(int changesMask) {
                onViewChanged();
            }
        });

        map.getTargetView().addMapViewChangedListenerAtFront(new MapViewChangedListener() {
            @Override
            public void onMapViewChanged(int changesMask) {
                onViewChanged();
            }
        });

        // Marker taps from created elements are forwarded unchanged to the host delegate.
        mBundleElementFactory = new BundleElementFactory(context, mMap.getMaxOSMZoom(), new BundleElementFactory.Delegate() {
            @Override
            public void onMarkerTap(String elemType, String layer, String id) {
                mDelegate.onMarkerTap(elemType, layer, id);
            }
        });

        File cacheDir = context.getCacheDir();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The store caches in the app cache dir and keeps settings in default preferences. Its
        // callbacks are mostly passed through to the host delegate, while bundle data goes to
        // onBundleUpdate.
        mBundleStore = new BundleStore(cacheDir, prefs, refreshManager, new BundleStore.Delegate() {
            @Override
            public boolean useProfiler() {
                return USE_PROFILER;
            }

            @Override
            public void onBundleUpdate(final String bundle, List<BundleItem> bundleItems, final Profiler profiler) {
                BundlePresenter.this.onBundleUpdate(bundle, bundleItems, profiler);
            }

            @Override
            public void onVectormapUpdate(String hash, int size) {
                BundlePresenter.this.mDelegate.onVectormapUpdate(hash, size);
            }

            @Override
            public void onLoadStart() {
                BundlePresenter.this.mDelegate.onLoadStart();
            }

            @Override
            public void onLoadEnd() {
                BundlePresenter.this.mDelegate.onLoadEnd();
            }

            @Override
            public void runOnUiThread(Runnable runnable) {
                BundlePresenter.this.mDelegate.runOnUiThread(runnable);
            }
        });
    }

    public BundleStore getBundleStore() {
        return mBundleStore;
    }

    /**
     * Runs on the UI thread in bulk mode. The store learns the new bundle list first, then groups
     * of every bundle missing from the list are taken off the map. callbackContext.success is
     * reached only if nothing above throws, because updateMap logs and swallows exceptions.
     */
    public void setActiveBundles(final List<String> bundles, final CallbackContext callbackContext) {
        updateMap(new Runnable() {
            @Override
            public void run() {
                Profiler p = null;
                mBundleStore.setActiveBundles(bundles, p);

                boolean changedBundleGroups = false;
                // An explicit iterator is used so entries can be removed from mBundleGroups while
                // looping.
                Iterator<Map.Entry<String, Set<String>>> iter = mBundleGroups.entrySet().iterator();
                while(iter.hasNext()) {
                    Map.Entry<String, Set<String>> entry = iter.next();
                    String bundle = entry.getKey();
                    if (!bundles.contains(bundle)) {
                        changedBundleGroups = true;
                        iter.remove();

                        Set<String> groupIds = entry.getValue();
                        for(String groupId : groupIds) {
                            removeGroup(groupId);
                        }
                    }
                }

                if (USE_PROFILER && changedBundleGroups) {
                    p.addPoint("Removing obsolete groups");
                    Log.d(LOG_TAG, p.getResult());
                }

                callbackContext.success();
            }
        });
    }

    // called on background thread
    private void onBundleUpdate(final String bundle, List<BundleItem> bundleItems, final Profiler profiler) {
        // Points go into pointsTree keyed by their Point coords. Geometries go into geometryTree
        // keyed by their bounding box. The new groups are kept in a local map until the UI thread
        // takes them over.
        Util.assertBackgroundThread();

        final Map<String, GroupInfo> groups = new HashMap<String, GroupInfo>();
        double[] minXMaxXMinYMaxY = new double[4]; // reuse

        int numElements = 0;
        for(BundleItem bundleItem : bundleItems) {
            JSONObject elementJson = mBundleElementFactory.getElement(bundleItem);
            if (elementJson != null) {
               ++numElements;
                // Items with the same bundle and priority offset share one group. For example,
                // bundle "b" with offset 3 lands in group "b-3", whether it came from a point or a
                // geometry.
                GroupInfo group = getGroup(groups, bundle, mBundleElementFactory.getPriorityOffset(bundleItem, false));
                group.pointsTree.addElementSU(elementJson, (Point) elementJson.opt("coords"), QUAD_TREE_MAX_DEPTH);
            }
            JSONObject geometryElementJson = mBundleElementFactory.getGeometryElement(bundleItem);
            if (geometryElementJson != null) {
                ++numElements;
                GroupInfo group = getGroup(groups, bundle, mBundleElementFactory.getPriorityOffset(bundleItem, true));
                String coords = (String) geometryElementJson.opt("coords");
                // One geometry whose coords string yields no bounding box abandons the whole
                // update. The method returns before updateMap, so the map keeps showing the
                // previous data for this bundle.
                if (!DeltaGeometryElement.fillMinXMaxXMinYMaxY(coords, minXMaxXMinYMaxY)) {
                    Log.e(LOG_TAG, "Invalid geometry for bundle item #" + numElements + " in " + bundle);
                    return;
                }
                group.geometryTree.addElementSU(geometryElementJson, minXMaxXMinYMaxY[0], minXMaxXMinYMaxY[1], minXMaxXMinYMaxY[2], minXMaxXMinYMaxY[3], QUAD_TREE_MAX_DEPTH);
            }
        }

        if (profiler != null) {
            profiler.addPoint("Generating JSON desc for " + numElements + " elements");
        }

        updateMap(new Runnable() {
            @Override
            public void run() {
                // The bundle may have been deactivated while its data was being prepared. In that
                // case the prepared groups are dropped.
                if (mBundleStore.isBundleActive(bundle)) {
                    if (profiler != null) {
                        profiler.addPoint("Waiting for UI thread");
                    }

                    // Groups of the previous load that this one no longer has are taken off the
                    // map, since they drop out of the tracking here.
                    Set<String> oldGroupIds = mBundleGroups.put(bundle, groups.keySet());
                    if (oldGroupIds != null) {
                        for (String groupId : oldGroupIds) {
                            if (!groups.containsKey(groupId)) {
                                removeGroup(groupId);
                            }
                        }
                    }
                    for(String groupId : groups.keySet()) {
                        GroupInfo group = groups.get(groupId);
                        // An already shown group keeps its GroupInfo, and with it its options and
                        // current map elements, and only gets the new trees. drawGroup can then
                        // remove the old elements before adding the new ones.
                        GroupInfo existingGroup = mElements.get(groupId);
                        if (existingGroup != null) {
                            existingGroup.pointsTree = group.pointsTree;
                            existingGroup.geometryTree = group.geometryTree;
                            group = existingGroup;
                        }
                        else {
                            mElements.put(groupId, group);
                        }
                        // failOnError is false, so a single bad element is logged and skipped
                        // instead of aborting the redraw.
                        drawGroup(group, false, true, true);
                    }

                    if (profiler != null) {
                        profiler.addPoint("Drawing bundle");
                        Log.d(LOG_TAG, profiler.getResult());
                    }
                }
            }
        });
    }

    /**
     * Point markers are rebuilt only when the visible view exactly matches the target and the map
     * is stable. While an animation runs, the work is deferred through mTopElementsDirty.
     * Intermediate geometry is redrawn on any zoom change, even mid-animation.
     */
    private void onViewChanged() {
        boolean updateTopElements = false;
        boolean redrawIntermediateElements = false;

        MapView visibleView = mMap.getVisibleView();
        MapView targetView = mMap.getTargetView();
        double newZoom = targetView.getZoom();
        Point newCenter = targetView.getCenter();
        // Only a change from the last recorded zoom or center counts. A repeated notification for
        // the same view falls through to the dirty check below.
        if (newZoom != mCurrentZoom || !newCenter.equals(mCurrentCenter)) {
            if (newZoom != mCurrentZoom) {
                redrawIntermediateElements = true;
            }

            mCurrentZoom = newZoom;
            mCurrentCenter = newCenter;

            boolean stable = mMap.inStableView();

            if (visibleView.equalsExactly(targetView)) {
                if (stable) {
                    updateTopElements = true;
                } else {
                    mTopElementsDirty = true;

                    if (mViewChangedHandler == null) {
                        mViewChangedHandler = new Handler();
                        mViewChangedRunnable = new Runnable() {
                            @Override
                            public void run() {
                                onViewChanged();
                            }
                        };
                    }

                    mViewChangedHandler.postDelayed(mViewChangedRunnable, 0);
                }
            } else {
                // The visible view is still moving towards the target, so the rebuild waits for a
                // later notification where the two match.
                mTopElementsDirty = true;
            }
        } else if (mTopElementsDirty && visibleView.equalsExactly(targetView)) {
            mTopElementsDirty = false;
            updateTopElements = true;
        }

        if (updateTopElements || redrawIntermediateElements) {
            // Bulk mode wraps the whole redraw, and the finally clause ends it even when
            // updateGroups throws.
            mMap.startBulkMode();
            try {
                updateGroups(updateTopElements, redrawIntermediateElements);
            }
            finally {
                mMap.endBulkMode();
            }
        }
    }

    /**
     * Redraws both markers and geometry of every group, e.g. after the intermediate layer has been
     * replaced.
     */
    public void onVectorMapLayerChanged() {
        updateGroups(true, true);
    }

    /**
     * Removes both map elements of the group and forgets it. An unknown id is ignored. Callers
     * also pass ids from mBundleGroups that may already be gone.
     */
    public void removeGroup(String groupId) {
        Util.assertUiThread();

        GroupInfo groupInfo = mElements.get(groupId);
        if (groupInfo == null) {
            return;
        }

        GroupElement vectorLayerGroupElement = groupInfo.vectorLayerGroupElement;
        if (vectorLayerGroupElement != null) {
            mVectorLayer.remove(groupInfo.vectorLayerGroupElement);
        }

        QuadTreeRenderElement quadTreeRenderElement = groupInfo.quadTreeRenderElement;
        if (quadTreeRenderElement != null) {
            getIntermediateVectorLayer().remove(quadTreeRenderElement);
        }

        mElements.remove(groupId);
    }

    /**
     * Runs on the UI thread. A null or unknown id does nothing. The bounding box of all points and
     * geometry coordinates is sent to the delegate, together with the widest marker overhang in
     * pixels on each side.
     */
    public void fitGroup(final String groupId) {
        updateMap(new Runnable() {
            @Override
            public void run() {
                if (groupId == null) {
                    return;
                }

                GroupInfo groupInfo = mElements.get(groupId);
                if (groupInfo == null) {
                    return;
                }

                // Marker offsets from symbol definitions are in density-independent units and are
                // scaled to pixels with this factor.
                final float density = mContext.getResources().getDisplayMetrics().density;

                // step 1: get bounding rect
                final double[] minXMaxXMinYMaxY = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
                final double[] borderLeftRightTopBottom = {0., 0., 0., 0.};

                // The tree is walked at zoom 0 over tile 0, 0 with border zoom 0. Every hit widens
                // the running min/max box and the border maxima.
                groupInfo.pointsTree.walk(0, 0, 0, 0, 0, new QuadTree.QuadTreeCallback<JSONObject>() {
                    // Caches drawable sizes per symbol name for this one walk, so each resource is
                    // loaded once.
                    HashMap<String, Point> imageSizes = new HashMap<String, Point>();

                    @Override
                    public void handleElement(JSONObject config, int treeZoom, int treeX, int treeY) {
                        try {
                            String symbolName = config.getString("symbol");

                            JSONObject variants = mBundleElementFactory.findDefinitionForZoom(symbolName, 0);
                            // A symbol without definition gets the empty object.
                            // getString("resource") then throws, and the wrapped exception ends
                            // this fit inside updateMap's catch.
                            if (variants == null) {
                                variants = EMPTY_JSON_OBJECT;
                            }

                            Point imageSize = imageSizes.get(symbolName);
                            if (imageSize == null) {
                                String resourceName = variants.getString("resource");
                                Drawable d = mContext.getResources().getDrawable(Util.getDrawableIdByName(resourceName));
                                imageSize = new Point(d.getIntrinsicWidth(), d.getIntrinsicHeight());
                                imageSizes.put(symbolName, imageSize);
                            }

                            double offsetX = 0.5 * imageSize.getX();
                            double offsetY = 0.5 * imageSize.getY();

                            double xOfs = variants.optDouble("x", 0);
                            double yOfs = variants.optDouble("y", 0);
                            xOfs *= density;
                            yOfs *= density;

                            // Overhang of the image beyond its anchor. For example, a
                            // 32-pixel-wide image with x offset 4 at density 2 gives offsetX 16
                            // and xOfs 8, so the left border is 8 and the right border is 24.
                            double leftBorder = offsetX - xOfs;
                            double rightBorder = offsetX + xOfs;
                            double topBorder = offsetY - yOfs;
                            double bottomBorder = offsetY + yOfs;

                            Point coords = (Point) config.get("coords");
                            double x = coords.x; double y = coords.y;
                            // NaN marks a bound that is still unset, so the first coordinate
                            // always sets all four bounds.
                            if (Double.isNaN(minXMaxXMinYMaxY[0]) || x < minXMaxXMinYMaxY[0]) {
                                minXMaxXMinYMaxY[0] = x;
                            }
                            if (Double.isNaN(minXMaxXMinYMaxY[1]) || x > minXMaxXMinYMaxY[1]) {
                                minXMaxXMinYMaxY[1] = x;
                            }
                            if (Double.isNaN(minXMaxXMinYMaxY[2]) || y < minXMaxXMinYMaxY[2]) {
                                minXMaxXMinYMaxY[2] = y;
                            }
                            if (Double.isNaN(minXMaxXMinYMaxY[3]) || y > minXMaxXMinYMaxY[3]) {
                                minXMaxXMinYMaxY[3] = y;
                            }

                            // The borders start at 0 and only grow, so a negative overhang never
                            // shrinks the margin below zero.
                            if (leftBorder > borderLeftRightTopBottom[0]) {
                                borderLeftRightTopBottom[0] = leftBorder;
                            }
                            if (rightBorder > borderLeftRightTopBottom[1]) {
                                borderLeftRightTopBottom[1] = rightBorder;
                            }
                            if (topBorder > borderLeftRightTopBottom[2]) {
                                borderLeftRightTopBottom[2] = topBorder;
                            }
                            if (bottomBorder > borderLeftRightTopBottom[3]) {
                                borderLeftRightTopBottom[3] = bottomBorder;
                            }
                        }
                        catch(Exception exc) {
                            throw new RuntimeException("Unexpected Exception", exc);
                        }
                    }
                });

                // Geometries add all their vertices to the box, but no border, since they have no
                // image.
                groupInfo.geometryTree.walk(0, 0, 0, 0, 0, new QuadTree.QuadTreeCallback<JSONObject>() {
                    @Override
                    public void handleElement(JSONObject config, int treeZoom, int treeX, int treeY) {
                        try {
                            @SuppressWarnings("unchecked")
                            List<Point> coordsList = (List<Point>) config.get("coords");
                            for(Point coords : coordsList) {
                                double x = coords.x; double y = coords.y;
                                if (Double.isNaN(minXMaxXMinYMaxY[0]) || x < minXMaxXMinYMaxY[0]) {
                                    minXMaxXMinYMaxY[0] = x;
                                }
                                if (Double.isNaN(minXMaxXMinYMaxY[1]) || x > minXMaxXMinYMaxY[1]) {
                                    minXMaxXMinYMaxY[1] = x;
                                }
                                if (Double.isNaN(minXMaxXMinYMaxY[2]) || y < minXMaxXMinYMaxY[2]) {
                                    minXMaxXMinYMaxY[2] = y;
                                }
                                if (Double.isNaN(minXMaxXMinYMaxY[3]) || y > minXMaxXMinYMaxY[3]) {
                                    minXMaxXMinYMaxY[3] = y;
                                }
                            }
                        }
                        catch(Exception exc) {
                            throw new RuntimeException("Unexpected Exception", exc);
                        }
                    }
                });

                // step 2: set rect for zoomin
                double x = minXMaxXMinYMaxY[0];
                // y is the minimum y of the box. The Rectangle is built from its lower bound plus
                // width and height.
                double y = minXMaxXMinYMaxY[2];
                double width = minXMaxXMinYMaxY[1] - minXMaxXMinYMaxY[0];
                double height = minXMaxXMinYMaxY[3] - minXMaxXMinYMaxY[2];
                // Nothing is fitted when no coordinate was seen, or when the box is flat. That
                // covers a single point, or all points sharing one x or one y.
                if (!Double.isNaN(minXMaxXMinYMaxY[0]) && width > 0 && height > 0) {
                    // The border array is kept in left, right, top, bottom order, while setRect
                    // takes left, top, right, bottom, hence the index order 0, 2, 1, 3.
                    mDelegate.setRect(new Rectangle(x, y, width, height),
                            borderLeftRightTopBottom[0],
                            borderLeftRightTopBottom[2],
                            borderLeftRightTopBottom[1],
                            borderLeftRightTopBottom[3]);
                }
            }
        });
    }

    /**
     * Adds elements from the caller to the group named in options, on the UI thread. The options
     * are stored only when the group is first created; a later call keeps the first options.
     * failOnError is true here, so a bad element makes the exception reach the caller.
     */
    public void addElement(JSONArray elementArray, JSONObject options) throws JSONException {
        Util.assertUiThread();

        String groupId = options.getString("groupId");

        GroupInfo groupInfo = mElements.get(groupId);
        if (groupInfo == null) {
            groupInfo = new GroupInfo();
            groupInfo.options = options;
            mElements.put(groupId, groupInfo);
        }

        QuadTree<JSONObject> groupPointsTree = null;
        QuadTree<JSONObject> groupGeometryTree = null;
        boolean changedIntermediateLayer = false;
        int length = elementArray.length();
        for(int i = 0; i < length; i++) {
            JSONObject element = elementArray.getJSONObject(i);
            // Util.normalizeCoords decides the kind. A Point goes to pointsTree, a List goes to
            // geometryTree, and anything else is skipped.
            Object normalizedCoords = Util.normalizeCoords(element);
            if (normalizedCoords instanceof Point) {
                if (groupPointsTree == null) {
                    // On the first point of this call, the group gets a new tree from
                    // cloneStructure. All later points of the same call go into that one new tree.
                    groupPointsTree = groupInfo.pointsTree.cloneStructure();
                    groupInfo.pointsTree = groupPointsTree;
                }
                groupPointsTree.addElementSU(element, (Point)normalizedCoords, QUAD_TREE_MAX_DEPTH);
            }
            else if (normalizedCoords instanceof List<?>) {
                if (groupGeometryTree == null) {
                    groupGeometryTree = groupInfo.geometryTree.cloneStructure();
                    groupInfo.geometryTree = groupGeometryTree;
                }
                // Only geometry marks the intermediate layer for redraw. Points alone leave the
                // existing QuadTreeRenderElement untouched.
                changedIntermediateLayer = true;
                @SuppressWarnings("unchecked")
                List<Point> pointList = (List<Point>) normalizedCoords;
                groupGeometryTree.addElementSUList(element, pointList, QUAD_TREE_MAX_DEPTH);
            }
        }

        drawGroup(groupInfo, true, true, changedIntermediateLayer);
    }

    /**
     * Finds or creates the group for a bundle and priority offset in the caller's map. A new
     * group's options hold only priorityOffset, which drawGroup later uses as render priority.
     */
    private GroupInfo getGroup(Map<String, GroupInfo> groups, String bundle, int priorityOffset) {
        String groupId = bundle + "-" + priorityOffset;

        GroupInfo group = groups.get(groupId);
        if (group == null) {
            group = new GroupInfo();
            try {
                // put with an int key value does not fail here, so a JSONException is treated as
                // impossible.
                group.options = new JSONObject().put("priorityOffset", priorityOffset);
            }
            catch(JSONException exc) {
                throw new IllegalStateException("Unexpected JSONException", exc);
            }
            groups.put(groupId, group);
        }

        return group;
    }

    /**
     * Rebuilds the group's markers and/or geometry element for the target view. failOnError
     * chooses between throwing and logging when an element cannot be created.
     */
    private void drawGroup(final GroupInfo groupInfo, final boolean failOnError, boolean updateTopElements, boolean redrawIntermediateElements) {
        MapView targetView = mMap.getTargetView();
        Point centerSU = targetView.getCenter();
        double tileWidthSU = CoordUtil.getTileWidth(targetView.getZoom());
        int width = mMap.getDrawWidth();
        int height = mMap.getDrawHeight();
        // This is the quad-tree zoom whose tile width matches the current one. For example, a tile
        // width of SMART_MAX_X / 1024 gives log2(1024) = 10 and 1024 tiles per axis.
        int matchingQuadTreeZoom = (int) Math.round(Math.log(CoordUtil.SMART_MAX_X / tileWidthSU) / Math.log(2));
        int numTiles = 1 << matchingQuadTreeZoom;

        // visible tile range around the center
        double centerXTiles = centerSU.x / CoordUtil.SMART_MAX_X * numTiles;
        // The y axis is flipped, so tile rows count from the top. A center at half of SMART_MAX_X
        // with 1024 tiles gives column 512.
        double centerYTiles = (1.0 - centerSU.y / CoordUtil.SMART_MAX_Y) * numTiles;
        // Half the draw size measured in tiles. A width of four tile widths gives 2, so with
        // center column 512 the range is columns 510 to 514.
        double diagWidthTiles = 0.5 * width / CoordUtil.TILE_WIDTH;
        double diagHeightTiles = 0.5 * height / CoordUtil.TILE_WIDTH;

        int startXTile = (int) Math.floor(centerXTiles - diagWidthTiles);
        int endXTile =   (int) Math.floor(centerXTiles + diagWidthTiles);
        int startYTile = (int) Math.floor(centerYTiles - diagHeightTiles);
        int endYTile =   (int) Math.floor(centerYTiles + diagHeightTiles);

        // The old GroupElement is removed and a fresh one is added before the walk. Markers from
        // the previous view never linger.
        if (updateTopElements) {
            GroupElement vectorLayerGroupElement = groupInfo.vectorLayerGroupElement;
            if (vectorLayerGroupElement != null) {
                mVectorLayer.remove(vectorLayerGroupElement);
            }
            vectorLayerGroupElement = new GroupElement();
            groupInfo.vectorLayerGroupElement = vectorLayerGroupElement;

            mVectorLayer.add(vectorLayerGroupElement);

            groupInfo.pointsTree.walk(matchingQuadTreeZoom, startXTile, endXTile, startYTile, endYTile, QUAD_TREE_BORDER_ZOOM, new QuadTree.QuadTreeCallback<JSONObject>() {
                @Override
                public void handleElement(JSONObject config, int treeZoom, int treeX, int treeY) {
                    VectorElement element;
                    try {
                        element = mBundleElementFactory.createVectorElement(groupInfo.options, config, mCurrentZoom);
                        // A null from the factory means the element is not shown, which is not an
                        // error.
                        if (element == null) {
                            return;
                        }
                    }
                    catch(Exception exc) {
                        String errorMsg = "Creating element failed: " + config;
                        if (failOnError) {
                            throw new RuntimeException(errorMsg, exc);
                        }
                        else {
                            Log.e(LOG_TAG, errorMsg, exc);
                            return;
                        }
                    }

                    groupInfo.vectorLayerGroupElement.add(element);
                }
            });
        }

        // An existing render element is always replaced so it picks up the current tree, options
        // and zoom. A new one is added only when the group has geometry.
        if (redrawIntermediateElements) {
            VectorLayer intermediateVectorLayer = getIntermediateVectorLayer();
            boolean doAdd = false;

            QuadTreeRenderElement quadTreeRenderElement = groupInfo.quadTreeRenderElement;
            if (quadTreeRenderElement != null) {
                intermediateVectorLayer.remove(quadTreeRenderElement);
                doAdd = true;
            }
            else if (!groupInfo.geometryTree.isEmpty()) {
                doAdd = true;
            }

            if (doAdd) {
                quadTreeRenderElement = new QuadTreeRenderElement(groupInfo.geometryTree, mBundleElementFactory, groupInfo.options, failOnError, mCurrentZoom, QUAD_TREE_BORDER_ZOOM);
                // Groups with a higher priorityOffset get a higher render priority. Groups made by
                // addElement use whatever priorityOffset their options carry, or 0.
                quadTreeRenderElement.setPriority(groupInfo.options.optInt("priorityOffset"));
                intermediateVectorLayer.add(quadTreeRenderElement);
                groupInfo.quadTreeRenderElement = quadTreeRenderElement;
            }
        }
    }

    /**
     * Used from view changes with failOnError false, so one broken element cannot stop the other
     * groups from drawing.
     */
    private void updateGroups(boolean updateTopElements, boolean redrawIntermediateElements) {
        for(GroupInfo groupInfo : mElements.values()) {
            drawGroup(groupInfo, false, updateTopElements, redrawIntermediateElements);
        }
    }

    /**
     * Every map change from outside the UI thread goes through here. It runs in bulk mode, and any
     * exception is logged and not rethrown.
     */
    private void updateMap(final Runnable action) {
        mDelegate.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMap.startBulkMode();
                try {
                    action.run();
                }
                catch(Exception exc) {
                    Log.e(LOG_TAG, "Updating map failed", exc);
                }
                finally {
                    mMap.endBulkMode();
                }
            }
        });
    }

    /**
     * Looked up on each call, not cached, so a replaced "intermediateVector" layer is picked up.
     */
    private VectorLayer getIntermediateVectorLayer() {
        return (VectorLayer)mMap.getLayer("intermediateVector");
    }

    /**
     * Per-group state. The two trees hold the data, options hold the group settings passed to the
     * factory, and the two element fields point to what is currently on the map, or are null when
     * nothing has been added.
     */
    private class GroupInfo {
        public QuadTree<JSONObject> pointsTree = new QuadTree<JSONObject>();
        public QuadTree<JSONObject> geometryTree = new QuadTree<JSONObject>();
        public JSONObject options = null;
        public GroupElement vectorLayerGroupElement = null;
        public QuadTreeRenderElement quadTreeRenderElement = null;
    }
}
