/*
 * Indexes line-of-sight segment geometries stored under a top-level "losSegments" object of a JSON
 * file, and hands back the ones that fall in a map tile. The scan handler reads the whole file
 * once. For each segment it computes a bounding box and stores the file offset of the segment's
 * key in a quad tree. switchToScanResult then swaps the new tree and count in under mLock.
 * walkLosGeometries queries the tree for one tile and re-parses each hit from its stored offset,
 * so geometry strings are not kept in memory.
 */
package com.js.kamobil.data.bundle;

import com.js.kamobil.Util;
import com.js.kamobil.data.style.StyleFactory;
import com.js.kamobil.util.json.JsonHandler;
import com.js.kamobil.util.json.JsonHandlerImpl;
import com.js.kamobil.util.json.ValueReader;
import com.garteren.android.map.util.quadtree.IntQuadTree;

public class LosSegmentsBundle extends Bundle {

    public LosSegmentsBundle(String name) {
        super(name);
    }

    /**
     * Called once per segment during walkLosGeometries; the ID is the segment's key parsed as an
     * int, and the reader sits on its geometry string.
     */
    public interface LosGeometryHandler {
        void onLosGeometry(int segmentId, ValueReader valueReader);
    }

    private int mSegmentCount = 0;
    /**
     * Null until the first scan is switched in; its elements are key offsets in the file, not
     * segment IDs.
     */
    private IntQuadTree mSegmentPositionTree;

    /**
     * Every walk reuses this one instance; walks run under mLock, and reset rebinds it to the
     * current walk's handler.
     */
    private LosGeometryJsonHandler mLosGeometryJsonHandler = new LosGeometryJsonHandler();

    @Override
    protected JsonHandler createScanHandler(StyleFactory styleFactory) {
        return new ScanHandler();
    }

    @Override
    protected Throwable getScanError(JsonHandler handler) {
        return ((ScanHandler) handler).mError;
    }

    @Override
    protected String getScanResultMessage(JsonHandler handler) {
        return ((ScanHandler) handler).mSegmentCount + " LOS segments";
    }

    @Override
    protected void switchToScanResult(JsonHandler handler) {
        synchronized (mLock) {
            ScanHandler scanHandler = (ScanHandler) handler;
            // Tree and count are replaced together under the lock, so readers never pair a count
            // from one scan with a tree from another.
            mSegmentPositionTree = scanHandler.mSegmentPositionTree;
            mSegmentCount = scanHandler.mSegmentCount;
        }
    }

    @Override
    public int getItemCount() {
        synchronized (mLock) {
            return mSegmentCount;
        }
    }

    /**
     * Walks every segment whose box the tree reports for the given tile. Each hit is
     * re-parsed from the file and passed to the handler with its integer ID. Does nothing before
     * the first scan has finished.
     */
    public void walkLosGeometries(int tileZoom, int tileX, int tileY, int treeBorderZoom, LosGeometryHandler losGeometryHandler) {
        synchronized (mLock) {
            if (mSegmentPositionTree == null) {
                return;
            }
            mLosGeometryJsonHandler.reset(losGeometryHandler);
            // Passing tileX twice and tileY twice narrows the query range to a single tile.
            mSegmentPositionTree.walk(tileZoom, tileX, tileX, tileY, tileY, treeBorderZoom, new IntQuadTree.IntQuadTreeCallback() {
                @Override
                public void handleElement(int position, int z, int x, int y) {
                    // Re-reads the key/value pair at the key offset recorded during the scan; the
                    // handler's onKey yields the ID and its onValue forwards the geometry.
                    mJsonParser.parseKeyValueAt(position, mLosGeometryJsonHandler);
                    // The handler only records errors, so each element is checked here and a
                    // failure is rethrown, which aborts the rest of the walk.
                    if (mLosGeometryJsonHandler.mError != null) {
                        throw new RuntimeException("Handling LOS segment at " + position + " failed", mLosGeometryJsonHandler.mError);
                    }
                }
            });
            // Drops the reference to the caller's handler once the walk ends.
            mLosGeometryJsonHandler.reset(null);
        }
    }

    /**
     * mDepth counts open objects: 1 is the root and 2 is inside "losSegments". For {"losSegments":
     * {"17": "..."}}, key "17" arrives at depth 2 and its string value is indexed; closing that
     * object returns depth to 1.
     */
    private class ScanHandler extends JsonHandlerImpl {

        int mDepth = 0;
        boolean mInLosSegments = false;

        IntQuadTree mSegmentPositionTree = new IntQuadTree();
        int mSegmentCount = 0;

        int mSegmentIdPosition;
        String mSegmentId;

        double[] mMinXMaxXMinYMaxY = new double[4]; // [min x, max x, min y, max y]

        Throwable mError;

        @Override
        public void onObjectStart(long position) {
            ++mDepth;
        }

        @Override
        public void onObjectEnd(long position) {
            --mDepth;
            // Leaving the losSegments object clears the flag so later top-level entries are not
            // taken as segments.
            if (mDepth == 1) {
                mInLosSegments = false;
                mSegmentIdPosition = -1;
            }
        }

        @Override
        public void onKey(long position, String key) {
            if (mDepth == 1 && "losSegments".equals(key)) {
                mInLosSegments = true;
            } else if (mDepth == 2 && mInLosSegments) {
                mSegmentId = key;
                // The offset is cast to int because the tree stores int elements, so offsets must
                // fit in an int.
                mSegmentIdPosition = (int) position;
            }
        }

        @Override
        public void onValue(long position, ValueReader vr) {
            if (mDepth == 2 && mInLosSegments) {
                // A value whose box cannot be computed is reported and left out of both the tree
                // and the count.
                if (!Util.fillMinXMaxXMinYMaxY(vr, mMinXMaxXMinYMaxY)) {
                    onError(position, "Invalid geometry for bundle item at " + position + " in " + getName());
                    return;
                }
                mSegmentPositionTree.addElementSU(mSegmentIdPosition, mMinXMaxXMinYMaxY[0], mMinXMaxXMinYMaxY[1],
                        mMinXMaxXMinYMaxY[2], mMinXMaxXMinYMaxY[3], QUAD_TREE_MAX_DEPTH);
                ++mSegmentCount;
            }
        }

        @Override
        public void onError(long position, String message) {
            // Only the first error is kept.
            if (mError == null) {
                mError = new Exception("Parsing LOS segments bundle failed: " + message);
            }
        }

    }

    /**
     * Accepts one key followed by one string value; any object or array event, or a non-string
     * value, records an error, and a later error overwrites an earlier one.
     */
    private static class LosGeometryJsonHandler implements JsonHandler {

        private LosGeometryHandler mGeometryHandler;
        private int mSegmentId;
        private Exception mError;

        void reset(LosGeometryHandler geometryHandler) {
            mGeometryHandler = geometryHandler;
            mError = null;
            mSegmentId = -1;
        }

        @Override
        public void onObjectStart(long position) {
            fireNoString(position);
        }

        @Override
        public void onObjectEnd(long position) {
            fireNoString(position);
        }

        @Override
        public void onArrayStart(long position) {
            fireNoString(position);
        }

        @Override
        public void onArrayEnd(long position) {
            fireNoString(position);
        }

        @Override
        public void onKey(long position, String key) {
            // Keys must be decimal integers; parseInt throws on anything else.
            mSegmentId = Integer.parseInt(key);
        }

        @Override
        public void onValue(long position, ValueReader vr) {
            if (vr.getType() != ValueReader.Type.STRING) {
                fireNoString(position);
                return;
            }
            mGeometryHandler.onLosGeometry(mSegmentId, vr);
            mSegmentId = -1;
        }

        private void fireNoString(long position) {
            onError(position, "Expected string at " + position);
        }

        @Override
        public void onError(long position, String message) {
            mError = new Exception(message);
        }

        @Override
        public void onEnd(long position) {
        }

    }

}
