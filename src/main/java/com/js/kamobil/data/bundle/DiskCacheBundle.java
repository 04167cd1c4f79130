/*
 * Indexes a JSON bundle file of map items by file offset so that symbols and geometries can be
 * read back on demand for a map area. During the scan that Bundle.switchDataFile drives,
 * ScanHandler tracks nesting depth to find each object in the top-level "items" array and each
 * string in "layers". It puts an item's start offset into a quad tree chosen by the item's minimum
 * zoom, or the offset of its geometry "data" value into a polygon or polyline tree.
 * switchToScanResult copies these results into the bundle's fields. The walk methods query the
 * trees under mLock and re-parse each hit through the shared parser: whole objects become
 * MapSymbols, and geometry strings go to a MapGeometryHandler through GeometryJsonHandler.
 */
package com.js.kamobil.data.bundle;

import android.util.Log;

import com.js.kamobil.Util;
import com.js.kamobil.data.style.MapSymbol;
import com.js.kamobil.data.style.StyleFactory;
import com.js.kamobil.util.json.JsonHandler;
import com.js.kamobil.util.json.JsonHandlerImpl;
import com.js.kamobil.util.json.JsonObjectHandler;
import com.js.kamobil.util.json.ValueReader;
import com.garteren.android.map.util.quadtree.IntQuadTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DiskCacheBundle extends Bundle {

	/**
	 * Reused for every symbol parsed in walkMapSymbols; sharing one instance works because walks
	 * run under mLock.
	 */
	private JsonObjectHandler mJsonObjectHandler = new JsonObjectHandler();

	/**
	 * Layer names in file order; a symbol's numeric "layer" value is an index into this list.
	 */
	private List<String> mLayers;
	private int mSymbolCount = 0;
	/**
	 * Symbol trees keyed by the minimum OSM zoom from StyleFactory; stays null when the file held
	 * no symbols, and a walk then finds nothing.
	 */
	private Map<Integer, IntQuadTree> mSymbolPositionTreeByMinZoomOsm;

	/**
	 * Fixed at construction by whether StyleFactory has a polygon or polyline style for this
	 * bundle name; the geometry handler and callback exist only when it is true.
	 */
	private boolean mSupportsGeometries;
	private GeometryJsonHandler mGeometryJsonHandler;
	private IntQuadTree.IntQuadTreeCallback mGeometryQuadTreeCallback;
	private int mGeometryCount = 0;
	/**
	 * Null when the scan found no item of this type or the type has no style.
	 */
	private IntQuadTree mPolygonPositionTree;
	private IntQuadTree mPolylinePositionTree;

	public DiskCacheBundle(String name) {
		super(name);
		boolean hasPolygons = StyleFactory.getGeometryStyleId(name, true) != null;
		boolean hasPolylines = StyleFactory.getGeometryStyleId(name, false) != null;
		mSupportsGeometries = hasPolygons || hasPolylines;
		if (mSupportsGeometries) {
			mGeometryJsonHandler = new GeometryJsonHandler();
			mGeometryQuadTreeCallback = new IntQuadTree.IntQuadTreeCallback() {
				@Override public void handleElement(int position, int z, int x, int y) {
					// Each tree element is the offset of a geometry "data" string, so parsing from
					// there fires one onValue, which GeometryJsonHandler passes to the handler set
					// by reset.
					mJsonParser.parseValueAt(position, mGeometryJsonHandler);
					// Any event other than a string leaves mError set; throwing ends the whole
					// tree walk and leaves walkMapGeometries with the exception.
					if (mGeometryJsonHandler.mError != null) {
						throw new RuntimeException("Handling geometry at " + position + " failed", mGeometryJsonHandler.mError);
					}
				}
			};
		}
	}

	@Override protected JsonHandler createScanHandler(StyleFactory styleFactory) {
		return new ScanHandler(mName, styleFactory);
	}

	@Override protected Throwable getScanError(JsonHandler handler) {
		return ((ScanHandler) handler).mError;
	}

	/**
	 * For 12 symbols and no geometries this gives "12 symbols"; with 3 geometries it gives "12
	 * symbols and 3 geometries".
	 */
	@Override protected String getScanResultMessage(JsonHandler handler) {
		ScanHandler scanHandler = (ScanHandler) handler;
		if (scanHandler.mGeometryCount == 0) {
			return scanHandler.mSymbolCount + " symbols";
		} else {
			return scanHandler.mSymbolCount + " symbols and " + scanHandler.mGeometryCount + " geometries";
		}
	}

	@Override protected void switchToScanResult(JsonHandler handler) {
		ScanHandler scanHandler = (ScanHandler) handler;
		// Bundle.switchDataFile calls this while already holding mLock; Java monitors are
		// reentrant, so the nested lock does not block.
		synchronized (mLock) {
			mLayers = scanHandler.mLayers;
			mSymbolCount = scanHandler.mSymbolCount;
			mGeometryCount = scanHandler.mGeometryCount;
			mSymbolPositionTreeByMinZoomOsm = scanHandler.mSymbolPositionTreeByMinZoomOsm;
			mPolygonPositionTree = scanHandler.mPolygonPositionTree;
			mPolylinePositionTree = scanHandler.mPolylinePositionTree;
		}
	}

	@Override
	public int getItemCount() {
		return mSymbolCount + mGeometryCount;
	}

	@Override
	public void walkMapSymbols(final int depth, int minX, int maxX, int minY, int maxY, int zoomDeltaForBorder, final MapSymbolsHandler handler) {
		// Synchronized so that the trees and the parser are not switched while they are walked.
		synchronized (mLock) {
			if (mSymbolPositionTreeByMinZoomOsm != null) {
				for (Map.Entry<Integer, IntQuadTree> entry : mSymbolPositionTreeByMinZoomOsm.entrySet()) {
					// Only trees whose minimum zoom is at or below the requested depth are walked:
					// with depth 14 a tree keyed 15 is skipped and a tree keyed 12 is walked.
					if (depth >= entry.getKey()) {
						entry.getValue().walk(depth, minX, maxX, minY, maxY, zoomDeltaForBorder, new IntQuadTree.IntQuadTreeCallback() {
							@Override public void handleElement(int position, int z, int x, int y) {
								try {
									// position is where the item's object starts, so this parses
									// exactly that one item into a JSONObject.
									mJsonParser.parseValueAt(position, mJsonObjectHandler);
									JSONObject json = mJsonObjectHandler.getJsonObject();
									if (json.has("layer")) {  // TODO Don't map layer names here
										int layerIndex = json.getInt("layer");
										// Replaces the stored index with the layer name, e.g. with
										// layers ["a","b"] a value of 1 becomes "b".
										json.put("layer", mLayers.get(layerIndex));
									}
									MapSymbol symbol = StyleFactory.createBundleSymbol(DiskCacheBundle.this, json);
									if (symbol != null) {
										handler.onMapSymbol(symbol);
									}
								} catch (Exception e) {
									// A failing item is logged and skipped so the rest of the walk
									// still delivers its symbols.
									Log.e("KA mobil", "Parsing MapSymbol from bundle " + getName() + " at " + position + " failed", e);
								}
							}
						});
					}
				}
			}
		}
	}

	@Override
	public boolean supportsMapGeometries() {
		return mSupportsGeometries;
	}

	@Override
	public void walkMapGeometries(int tileZoom, int tileX, int tileY, int treeBorderZoom, MapGeometryHandler handler) {
		// Synchronized so that the trees and the parser are not switched while they are walked.
		synchronized (mLock) {
			if (mPolygonPositionTree != null) {
				String styleId = StyleFactory.getGeometryStyleId(mName, true);
				// reset sets the style and polygon flag read by the shared callback and clears any
				// earlier error, so the two trees are walked one after the other with the right
				// flag.
				mGeometryJsonHandler.reset(styleId, true, handler);
				// The same tileX and tileY are passed as both minimum and maximum, so the queried
				// range covers a single tile.
				mPolygonPositionTree.walk(tileZoom, tileX, tileX, tileY, tileY, treeBorderZoom, mGeometryQuadTreeCallback);
			}
			if (mPolylinePositionTree != null) {
				String styleId = StyleFactory.getGeometryStyleId(mName, false);
				mGeometryJsonHandler.reset(styleId, false, handler);
				mPolylinePositionTree.walk(tileZoom, tileX, tileX, tileY, tileY, treeBorderZoom, mGeometryQuadTreeCallback);
			}
		}
	}

	@Override
	public boolean supportsMapSymbols() {
		return true;
	}

	/**
	 * Receives the events from parsing one geometry value; a valid element is exactly one string,
	 * and every other event is recorded in mError for the tree callback to raise.
	 */
	private static class GeometryJsonHandler implements JsonHandler {
		private String mStyle;
		private boolean mIsPolygon;
		private Exception mError;
		private MapGeometryHandler mGeometryHandler;

		void reset(String style, boolean isPolygon, MapGeometryHandler geometryHandler) {
			mStyle = style;
			mIsPolygon = isPolygon;
			mGeometryHandler = geometryHandler;
			mError = null;
		}

		@Override public void onObjectStart(long position) {
			fireNoString(position);
		}

		@Override public void onObjectEnd(long position) {
			fireNoString(position);
		}

		@Override public void onArrayStart(long position) {
			fireNoString(position);
		}

		@Override public void onArrayEnd(long position) {
			fireNoString(position);
		}

		@Override public void onKey(long position, String string) {
			fireNoString(position);
		}

		@Override public void onValue(long position, ValueReader value) {
			if (value.getType() != ValueReader.Type.STRING) {
				fireNoString(position);
			} else {
				mGeometryHandler.onMapGeometry(mStyle, mIsPolygon, value);
			}
		}

		private void fireNoString(long position) {
			onError(position, "Expected string at " + position);
		}

		/**
		 * Reaching the end of input is not an error, so it is ignored.
		 */
		@Override public void onEnd(long position) {}

		@Override
		public void onError(long position, String message) {
			mError = new Exception(message);
		}
	}

	/**
	 * Builds the index in one pass by counting nesting: the root object is depth 1, the "items"
	 * and "layers" arrays depth 2, each item object depth 3, and values inside an item's nested
	 * array or object depth 4.
	 */
	private static class ScanHandler extends JsonHandlerImpl {
		enum State {OTHER, IN_ITEMS, IN_LAYERS}

		State mState = State.OTHER;
		Throwable mError;
		int mDepth = 0;

		StyleFactory mStyleFactory;
		String mBundleName;

		List<String> mLayers = new ArrayList<>();
		int mSymbolCount = 0;
		Map<Integer, IntQuadTree> mSymbolPositionTreeByMinZoomOsm;

		int mGeometryCount = 0;
		boolean mCollectPolygons;
		boolean mCollectPolylines;
		IntQuadTree mPolygonPositionTree;
		IntQuadTree mPolylinePositionTree;

		/**
		 * Per-item state, filled while an item's object is open and reset when it closes; NaN, -1
		 * and null mean not seen yet.
		 */
		int mCurrentItemPosition = -1;
		double mCurrentItemX = Double.NaN, mCurrentItemY = Double.NaN;
		boolean mCurrentItemIsParkRide = false;
		String mCurrentItemMainMode = null;
		int mCurrentItemGeometryPosition = -1;
		double[] mCurrentItemGeometryMinXMaxXMinYMaxY = new double[4];
		String mCurrentItemGeometryType = null;

		String mCurrentItemMainKey;
		String mCurrentItemSubKey;

		public ScanHandler(String bundleName, StyleFactory styleFactory) {
			mBundleName = bundleName;
			mStyleFactory = styleFactory;
			mCollectPolygons = StyleFactory.getGeometryStyleId(bundleName, true) != null;
			mCollectPolylines = StyleFactory.getGeometryStyleId(bundleName, false) != null;
		}

		@Override public void onObjectStart(long position) {
			mDepth++;
			if (mState == State.IN_ITEMS) {
				if (mDepth == 3) {
					// Saved as the item's tree element; walkMapSymbols later parses the item from
					// this offset.
					mCurrentItemPosition = (int) position;
				}
			}
		}

		@Override public void onObjectEnd(long position) {
			if (mState == State.IN_ITEMS) {
				if (mDepth == 3) {
					// A location makes the item a symbol and geometry data makes it a geometry;
					// both, neither, or only one coordinate are reported as errors.
					if (!Double.isNaN(mCurrentItemX)) {
						if (Double.isNaN(mCurrentItemY)) {
							onError(position, "Found more only one location coordinate in " + getDebugItemPosition());
						} else if (mCurrentItemGeometryPosition != -1) {
							onError(position, "Found item with location and geometry in " + getDebugItemPosition());
						} else {
							// Add symbol
							if (mSymbolPositionTreeByMinZoomOsm == null) {
								mSymbolPositionTreeByMinZoomOsm = new HashMap<>();
							}
							// Items with the same minimum zoom share one tree, created on first
							// use.
							int minZoomOsm = mStyleFactory.getMinZoomOsmOfSymbol(mBundleName, mCurrentItemIsParkRide, mCurrentItemMainMode);
							IntQuadTree symbolTree = mSymbolPositionTreeByMinZoomOsm.get(minZoomOsm);
							if (symbolTree == null) {
								symbolTree = new IntQuadTree();
								mSymbolPositionTreeByMinZoomOsm.put(minZoomOsm, symbolTree);
							}
							symbolTree.addElementSU(mCurrentItemPosition, mCurrentItemX, mCurrentItemY, QUAD_TREE_MAX_DEPTH);
							mSymbolCount++;
						}
					} else if (mCurrentItemGeometryPosition != -1) {
						// Add geometry
						IntQuadTree geometryTree = null;
						if ("area".equals(mCurrentItemGeometryType)) {
							// If the type is not collected, geometryTree stays null and the item is
							// skipped without being counted.
							if (mPolygonPositionTree == null && mCollectPolygons) {
								mPolygonPositionTree = new IntQuadTree();
							}
							geometryTree = mPolygonPositionTree;
						} else if ("line".equals(mCurrentItemGeometryType)) {
							if (mPolylinePositionTree == null && mCollectPolylines) {
								mPolylinePositionTree = new IntQuadTree();
							}
							geometryTree = mPolylinePositionTree;
						} else {
							onError(mCurrentItemPosition, "Invalid geometry type for bundle item at " + position + ": " + mCurrentItemGeometryType);
						}
						if (geometryTree != null) {
							// The element is stored with its bounding box in the order minX, maxX,
							// minY, maxY rather than as a point.
							geometryTree.addElementSU(mCurrentItemGeometryPosition, mCurrentItemGeometryMinXMaxXMinYMaxY[0], mCurrentItemGeometryMinXMaxXMinYMaxY[1], mCurrentItemGeometryMinXMaxXMinYMaxY[2], mCurrentItemGeometryMinXMaxXMinYMaxY[3], QUAD_TREE_MAX_DEPTH);
							mGeometryCount++;
						}
					} else {
						onError(position, "Found item without location or geometry in " + getDebugItemPosition());
					}
					// Cleared so the next item starts from the not-seen values that the checks
					// above rely on.
					mCurrentItemPosition = -1;
					mCurrentItemX = mCurrentItemY = Double.NaN;
					mCurrentItemIsParkRide = false;
					mCurrentItemMainMode = null;
					mCurrentItemGeometryPosition = -1;
					mCurrentItemGeometryType = null;
					mCurrentItemMainKey = mCurrentItemSubKey = null;
				}
			}
			// Runs for every object, not only items, so the depth stays matched with
			// onObjectStart.
			onStructureEnd();
		}

		@Override public void onArrayStart(long position) {
			mDepth++;
		}

		@Override public void onArrayEnd(long position) {
			onStructureEnd();
		}

		private void onStructureEnd() {
			mDepth--;
			// Falling back to depth 1 means a top-level array or object just closed, so values
			// after it are not taken as items or layers.
			if (mDepth == 1) {
				mState = State.OTHER;
			}
		}

		@Override public void onKey(long position, String string) {
			if (mDepth == 1) {
				// Only the root keys "items" and "layers" change the state.
				if (string.equals("items")) {
					mState = State.IN_ITEMS;
				} else if (string.equals("layers")) {
					mState = State.IN_LAYERS;
				}
			} else if (mDepth == 3 && mState == State.IN_ITEMS) {
				// A new item key clears the sub key so a stale one is not matched inside the next
				// nested value.
				mCurrentItemMainKey = string;
				mCurrentItemSubKey = null;
				// For the two stop bundles, the mere presence of a parkRideCapacity key marks the
				// item, whatever its value.
				if (("stops-other".equals(mBundleName) || "stops-bus".equals(mBundleName)) && "parkRideCapacity".equals(string)) {
					mCurrentItemIsParkRide = true;
				}
			} else if (mDepth == 4 && mState == State.IN_ITEMS) {
				mCurrentItemSubKey = string;
			}
		}

		@Override public void onValue(long position, ValueReader value) {
			if (mState == State.IN_LAYERS && mDepth == 2) {
				mLayers.add(value.getString());
			} else if (mState == State.IN_ITEMS && mDepth == 4 && mCurrentItemMainKey.equals("location")) {
				// The first number of the location array is x and the second is y; a third is an
				// error.
				if (Double.isNaN(mCurrentItemX)) {
					mCurrentItemX = value.getDouble();
				} else if (Double.isNaN(mCurrentItemY)) {
					mCurrentItemY = value.getDouble();
				} else {
					onError(position, "Found more than two location coordinates in " + getDebugItemPosition());
				}
			} else if (mState == State.IN_ITEMS && mDepth == 4 && mCurrentItemMainKey.equals("geometry")) {
				if (mCurrentItemSubKey.equals("data")) {
					// The offset of the data string itself is stored, so the geometry walk later
					// parses just this string.
					mCurrentItemGeometryPosition = (int) position;
					if (!Util.fillMinXMaxXMinYMaxY(value, mCurrentItemGeometryMinXMaxXMinYMaxY)) {
						onError(position, "Invalid geometry for bundle item at " + position);
					}
				} else if (mCurrentItemSubKey.equals("type")) {
					mCurrentItemGeometryType = value.getString();
				}
			} else if (mState == State.IN_ITEMS && mDepth == 4 && ("stops-other".equals(mBundleName) || "stops-bus".equals(mBundleName)) && mCurrentItemMainKey.equals("modes") && mCurrentItemMainMode == null) {
				mCurrentItemMainMode = value.getString();
			}
		}

		private String getDebugItemPosition() {
			// Counts the items added so far, which is the current item's index among the valid
			// ones.
			return "item #" + (mSymbolCount + mGeometryCount) + " at " + mCurrentItemPosition;
		}

		@Override public void onError(long position, String message) {
			// Only the first error is kept; getScanError returns it to Bundle, which then rejects
			// the switch.
			if (mError == null) {
				mError = new Exception("Parsing disk-cache bundle failed: " + message);
			}
		}
	}
}
