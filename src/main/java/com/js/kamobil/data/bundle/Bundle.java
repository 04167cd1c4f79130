package com.js.kamobil.data.bundle;

import android.util.Log;

import com.google.j2objc.annotations.ObjectiveCName;
import com.js.kamobil.data.style.MapSymbol;
import com.js.kamobil.data.style.StyleFactory;
import com.js.kamobil.util.Profiler;
import com.js.kamobil.util.json.JsonHandler;
import com.js.kamobil.util.json.RandomAccessJsonSaxParser;
import com.js.kamobil.util.json.ValueReader;

import de.syreria.promise.Promise;
import de.syreria.promise.PromiseErrorHandler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Base for a data file that is scanned once and then read at stored file positions. mLock guards
 * mState and mJsonParser. A subclass's scan result is applied under the same lock.
 */
public abstract class Bundle {
	
	public enum BundleState {NO_DATA, LOADING, READY}

	/**
	 * Maximum depth passed to the quad trees when positions are added during a scan.
	 */
	public static final int QUAD_TREE_MAX_DEPTH = 17;

	protected RandomAccessJsonSaxParser mJsonParser;

	protected final Object mLock = new Object();

	protected String mName;
	private BundleState mState = BundleState.NO_DATA;

	public Bundle(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public boolean supportsMapSymbols() {
		return false;
	}

	/**
	 * Creates the handler that scans the bundle file.
	 * The scan result is applied by switchToScanResult().
	 */
	protected abstract JsonHandler createScanHandler(StyleFactory styleFactory);

	/**
	 * Returns the error found by the scan handler, or null.
	 */
	protected abstract Throwable getScanError(JsonHandler handler);

	/**
	 * Returns a one-line summary of what was scanned, added to the profiler.
	 */
	protected abstract String getScanResultMessage(JsonHandler handler);

	/**
	 * Applies the scan result once the bundle file is in place; the bundle is then ready.
	 */
	protected abstract void switchToScanResult(JsonHandler scanResult);

	/**
	 * Returns the number of items in the bundle.
	 */
	public abstract int getItemCount();

	public interface MapSymbolsHandler {
		/**
		 * Called for every symbol being walked.
		 */
		@ObjectiveCName("onMapSymbol:")
		void onMapSymbol(MapSymbol symbol);
	}

	/**
	 * Walks through the symbols stored in the bundle.
	 */
	@ObjectiveCName("walkMapSymbolsWithDepth:minX:maxX:minY:maxY:zoomDeltaForBorder:handler:")
	public void walkMapSymbols(int depth, int minX, int maxX, int minY, int maxY, int zoomDeltaForBorder, MapSymbolsHandler handler) {};

	public boolean supportsMapGeometries() {
		return false;
	}

	public interface MapGeometryHandler {
		@ObjectiveCName("onMapGeometryWithStyleId:isPolygon:geometryData:")
		void onMapGeometry(String styleId, boolean isPolygon, ValueReader geometryValue);
	}

	@ObjectiveCName("walkMapGeometriesWithTileZoom:tileX:tileY:treeBorderZoom:handler:")
	public void walkMapGeometries(int tileZoom, int tileX, int tileY, int treeBorderZoom, MapGeometryHandler handler) {};

	/**
	 * Switches the bundle to a new data file.
	 * Scans the file, moves it to the work file and then switches to it.
	 */
	public Promise<Bundle> switchDataFile(final File tempFile, final File workFile, final StyleFactory styleFactory, Executor background, final Profiler profiler) {
		// Only one switch may run at a time. A second call while LOADING throws rather than
		// queueing.
		synchronized (mLock) {
			if (mState == BundleState.LOADING) {
				throw new IllegalStateException("Bundle " + getName() + " is already loading");
			} else if (mState == BundleState.READY && tempFile.equals(mJsonParser.getFile())) {
				return Promise.resolvedPromise(this);
			} else {
				mState = BundleState.LOADING;
			}
		}

		return new Promise<Bundle>(background) {
			@Override
			protected void execute(Resolver<Bundle> resolver) throws Exception {
				// Scanning runs outside the lock, so walks on the current data can go on
				// meanwhile.
				RandomAccessJsonSaxParser newJsonParser = new RandomAccessJsonSaxParser(tempFile);
				JsonHandler scanHandler = createScanHandler(styleFactory);
				try {
					newJsonParser.parse(scanHandler);
				} catch (Exception e) {
					newJsonParser.close();
					throw e;
				}
				Throwable scanError = getScanError(scanHandler);
				if (scanError != null) {
					// A failed scan closes and deletes only the temp file. The work file and
					// current parser are left as they were.
					newJsonParser.close();
					if (!tempFile.delete()) {
						Log.e("KA mobil", "Deleting bundle file after parse error failed: " + tempFile.getAbsolutePath());
					}
					resolver.reject(new Exception("Parsing bundle file failed: " + tempFile.getAbsolutePath(), scanError));
				} else {
					if (profiler != null) {
						profiler.addPoint("Scaned bundle file " + mName + " with " + getScanResultMessage(scanHandler));
					}
					synchronized (mLock) {
						if (!tempFile.equals(workFile)) {
							if (workFile.exists() && !workFile.delete()) {
								newJsonParser.close();
								throw new IOException("Deleting old bundle file failed: " + workFile.getAbsolutePath());
							}
							// The new parser is closed before the rename and then reopened on the
							// work file, so the parser always points at the work file.
							newJsonParser.close();
							if (!tempFile.renameTo(workFile)) {
								throw new IOException("Renaming bundle file failed: " + tempFile.getAbsolutePath());
							}
							newJsonParser = new RandomAccessJsonSaxParser(workFile);
							if (profiler != null) {
								profiler.addPoint("Renamed bundle file");
							}
						}
						// The old parser is closed only once the new one is in place, so a failure
						// above leaves it reading the old data (a deleted work file stays readable
						// through it). The parser is set before the scan result, both under mLock,
						// so walkers never see trees whose positions belong to another file.
						if (mJsonParser != null) {
							mJsonParser.close();
						}
						mJsonParser = newJsonParser;
						switchToScanResult(scanHandler);
						mState = BundleState.READY;
					}
					resolver.resolve(Bundle.this);
				}
			}
		}.onError(new PromiseErrorHandler() {
			@Override
			public void onError(Throwable arg) {
				synchronized (mLock) {
					// After a failure, state returns to READY only if an older parser exists and
					// the work file was not the file being loaded. Otherwise it returns to
					// NO_DATA.
					if (mJsonParser == null || tempFile.equals(workFile)) {
						mState = BundleState.NO_DATA;
					} else {
						mState = BundleState.READY; // Keeping old file
					}
				}
			}
		});
	}

	@Override
	public String toString() {
		return getName();
	}
}
