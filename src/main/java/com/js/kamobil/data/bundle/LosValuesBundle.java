/*
 * Holds an integer line-of-sight value per segment ID, read from a top-level "losValues" object,
 * and draws those segments by combining the values with a linked LosSegmentsBundle.
 * onLosSegmentsUpdate sets the link and switchToScanResult installs the scanned map.
 * walkMapGeometries does nothing until both are present. Each segment that the segments bundle
 * finds in a tile is looked up by ID and passed on with a style named after its value.
 */
package com.js.kamobil.data.bundle;

import android.util.SparseIntArray;

import com.js.kamobil.data.style.StyleFactory;
import com.js.kamobil.util.json.JsonHandler;
import com.js.kamobil.util.json.JsonHandlerImpl;
import com.js.kamobil.util.json.ValueReader;

public class LosValuesBundle extends Bundle {

    public LosValuesBundle(String name) {
        super(name);
    }

    private LosSegmentsBundle mLosSegmentsBundle;
    /**
     * Null until the first scan is switched in.
     */
    private SparseIntArray mLosValueBySegmentId;

    public void onLosSegmentsUpdate(LosSegmentsBundle losSegmentsBundle) {
        synchronized (mLock) {
            mLosSegmentsBundle = losSegmentsBundle;
        }
    }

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
        return ((ScanHandler) handler).mLosValueBySegmentId.size() + " LOS values";
    }

    @Override
    protected void switchToScanResult(JsonHandler handler) {
        synchronized (mLock) {
            ScanHandler scanHandler = (ScanHandler) handler;
            mLosValueBySegmentId = scanHandler.mLosValueBySegmentId;
        }
    }

    @Override
    public int getItemCount() {
        synchronized (mLock) {
            return mLosValueBySegmentId != null ? mLosValueBySegmentId.size() : 0;
        }
    }

    @Override
    public void walkMapGeometries(int tileZoom, int tileX, int tileY, int treeBorderZoom, final MapGeometryHandler handler) {
        synchronized (mLock) {
            if (mLosSegmentsBundle == null || mLosValueBySegmentId == null) {
                return;
            }
            // This bundle's lock stays held while walkLosGeometries takes the segments bundle's
            // lock inside it.
            mLosSegmentsBundle.walkLosGeometries(tileZoom, tileX, tileY, treeBorderZoom, new LosSegmentsBundle.LosGeometryHandler() {
                @Override
                public void onLosGeometry(int segmentId, ValueReader valueReader) {
                    // -1 marks an ID with no value, so such segments are not drawn; a stored value
                    // of -1 is skipped the same way.
                    int losValue = mLosValueBySegmentId.get(segmentId, -1);
                    if (losValue == -1) {
                        return;
                    }
                    // Values above 3 share the top style, so 5 gives "line_los_3", while 0 gives
                    // "line_los_0".
                    if (losValue > 3) {
                        losValue = 3;
                    }
                    handler.onMapGeometry("line_los_" + losValue, false, valueReader);
                }
            });
        }
    }

    @Override
    public boolean supportsMapGeometries() {
        return true;
    }

    private class ScanHandler extends JsonHandlerImpl {

        int mDepth = 0;
        boolean mInLosValues = false;

        SparseIntArray mLosValueBySegmentId = new SparseIntArray();

        String mSegmentId;

        Throwable mError;

        @Override
        public void onObjectStart(long position) {
            ++mDepth;
        }

        @Override
        public void onObjectEnd(long position) {
            --mDepth;
            // Closing the losValues object clears the flag and the pending key, so later top-level
            // entries are ignored.
            if (mDepth == 1) {
                mInLosValues = false;
                mSegmentId = null;
            }
        }

        @Override
        public void onKey(long position, String key) {
            if (mDepth == 1 && "losValues".equals(key)) {
                mInLosValues = true;
            } else if (mDepth == 2 && mInLosValues) {
                mSegmentId = key;
            }
        }

        @Override
        public void onValue(long position, ValueReader vr) {
            if (mDepth == 2 && mInLosValues) {
                // Keys must be decimal integers, or parseInt throws; append is cheapest when IDs
                // arrive in ascending order.
                int segmentId = Integer.parseInt(mSegmentId);
                mLosValueBySegmentId.append(segmentId, vr.getInt());
            }
        }

        @Override
        public void onError(long position, String message) {
            if (mError == null) {
                mError = new Exception("Parsing LOS segments bundle failed: " + message);
            }
        }

    }

}
