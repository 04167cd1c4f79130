package com.js.kamobil.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.js.kamobil.Globals;
import com.js.kamobil.KAMobil;
import com.js.kamobil.Util;
import com.js.kamobil.util.Download;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.vectormap.VectorMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes care of downloading and updating the vectormap.
 */
public class VectormapLoader {
	public static enum LocalMapState {
		/** Current map state is detected after the initialization */
		DETECTING,
		/** No map file is currently installed */
		NOT_INSTALLED,
		/** Current map is up-to-date on the server */
		UP_TO_DATE,
		/** Current map is outdated on the server */
		NEEDS_UPDATE
	}

	public static enum LoadingState {
		/** No loading task, but map update is possible */
		NOT_LOADING,
		/** Loading is actively in progress */
		LOADING,
		/** When map is being disabled/extracted */
		INSTALLING,
		/** Loading is paused, can be resumed */
		PAUSED,
		/** Loading failed, can be retried without extra work */
		FAILED
	}

	public static interface Delegate {
		void onVectorMapLayerChanged();
		/** This is invoked when any of the the {@link #getVectormapState()} state values change */
		void onStateChange(LocalMapState localMapState, LoadingState loadingState);
	}



	private Context mContext;
	private VectorMap mMap;
	private Delegate mDelegate;

	// Maps current/target state -- published via delegate
	private LocalMapState mLocalMapState;
	private LoadingState mLoadingState;

	// Server/local map info -- only valid if mLocalMapState != DETECTING
	private String mServerMapHash;
	private int mServerMapSize;
	private String mLocalMapHash;
	/** Changed with mServerMapHash when user starts update, remains what it is otherwise */
	private String mLoadingMapHash;
	/** Directory where local map files reside */
	private File mLocalMapDir;

	/** Non-null if there is an update in progress */
	private Download mMapDownload;



	public VectormapLoader(Context context, VectorMap map, Delegate delegate) {
		mContext = context;
		mMap = map;
		mDelegate = delegate;
		mLocalMapState = LocalMapState.DETECTING;
		mLoadingState = LoadingState.NOT_LOADING;
		mLocalMapDir = getLocalMapDir(context);
	}

	/**
	 * Extra initialization logic that is to be run at app version updates.
	 */
	public static void onAppVersionUpdate(int oldVersion, SharedPreferences prefs, SharedPreferences.Editor prefsEditor) {
		if (prefs.getBoolean("kamobil_internal.mapCopied", false)) {
			if (oldVersion < 28) {
				String mapHash;
				// Installs older than 15 get a marker no server hash matches, so they show
				// NEEDS_UPDATE.
				if (oldVersion < 15) {
					// Marker that never matches a real hash
					mapHash = "-obsolete-";
				} else {
					mapHash = "d5f76cc67f493eaf06b4d1af2ac960d0";
				}

				prefsEditor.putString("VectormapLoader.localMapHash", mapHash);
			}
			// Removing the flag makes this migration run at most once.
			prefsEditor.remove("kamobil_internal.mapCopied");
		}
	}

	/**
	 * Configures the new vector map engine to show vectormap from any previous
	 * {@link VectormapLoader} installation, if available.
	 */
	public static void initMapDataPath(Context context, VectorMap map) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String localMapHash = prefs.getString("VectormapLoader.localMapHash", null);

		try {
			if (localMapHash == null) {
				// A null data path means no local vectormap is shown.
				map.setDataPath(null);
			} else {
				map.setDataPath(getLocalMapDir(context));
			}
		} catch (Exception e) {
			Log.e("KA mobil", "Initializing vectormap failed", e);
			map.setDataPath(null);
		}

		// Limits the map to OSM zoom levels 10 through 16.
		CoordUtil.useOSMZoomLevels(10, 16);
	}

	/**
	 * The map lives under the app's files directory rather than the platform cache directory,
	 * which the system may clear; only the downloaded zip goes to the cache directory.
	 */
	private static File getLocalMapDir(Context context) {
		return new File(context.getFilesDir(), "/cache/vectordata");
	}

	public synchronized JSONObject getVectormapState() throws JSONException {
		JSONObject state = new JSONObject()
			.put("localMapState", mLocalMapState.name())
			.put("loadingState", mLoadingState.name())
			.put("serverMapSize", mServerMapSize);
		if (mLoadingState != LoadingState.NOT_LOADING) {
			// With no download object, for example while INSTALLING or after a failed download,
			// the full server size is reported.
			state.put("loadedSize", mMapDownload != null ? mMapDownload.getBytesRead() : mServerMapSize);
		}
		return state;
	}

	public synchronized void onVectormapUpdate(String mapHash, int mapSize) {
		mServerMapHash = mapHash;
		mServerMapSize = mapSize;

		if (mLocalMapState != LocalMapState.DETECTING) {
			updateState();
		} else {
			// Initialize map information from local state
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			mLocalMapHash = prefs.getString("VectormapLoader.localMapHash", null);

			// Restore the previous loading state
			mLoadingMapHash = prefs.getString("VectormapLoader.loadingMapHash", null);
			String loadingStateName = prefs.getString("VectormapLoader.loadingState", LoadingState.NOT_LOADING.name());
			// Throws IllegalArgumentException if the stored name is not a current LoadingState
			// constant. A stored LOADING or PAUSED recreates the download here.
			LoadingState targetLoadingState = LoadingState.valueOf(loadingStateName);
			// An installation that the app's end cut off runs no more, so it counts as failed.
			if (targetLoadingState == LoadingState.INSTALLING) {
				targetLoadingState = LoadingState.FAILED;
			}
			// Null instead of DETECTING lets assertInitDone pass, and because null never equals a
			// detected state, the first setLoadingState call always notifies the delegate.
			mLocalMapState = null;
			setLoadingState(targetLoadingState);
		}
	}

	public synchronized void startUpdate() {
		setLoadingState(LoadingState.LOADING);
	}

	public synchronized void pauseUpdate() {
		setLoadingState(LoadingState.PAUSED);
	}

	public synchronized void cancelUpdate() {
		setLoadingState(LoadingState.NOT_LOADING);
	}

	public synchronized void deleteLocalMap() {
		assertInitDone();
		doDeleteLocalMap();
		updateState();
	}

	/** Updates the currently published mapState and loadingState */
	private synchronized void updateState() {
		setLoadingState(mLoadingState);
	}

	/** Sets value for mLocalMapState and mLoadingState and notifies {@link Delegate#onStateChange} on changes. */
	private synchronized void setLoadingState(LoadingState targetLoadingState) {
		assertInitDone();
		LocalMapState targetMapState = detectLocalMapState();

		// Cancel ongoing download (if need be)
		if (targetLoadingState == LoadingState.NOT_LOADING || targetLoadingState == LoadingState.FAILED) {
			if (mMapDownload != null) {
				mMapDownload.cancel();
				mMapDownload = null;
				mLoadingMapHash = null;
			}
		}

		// Make sure there is an active download
		if (targetLoadingState == LoadingState.LOADING || targetLoadingState == LoadingState.PAUSED) {
			// mMapDownload is only set together with mLoadingMapHash, so the hash is non-null
			// here. After this cancel, resume below is false and the partial file is discarded.
			if (mMapDownload != null && !mLoadingMapHash.equals(mServerMapHash)) {
				// If the hash has changed since the last download task, restart it
				mMapDownload.cancel();
				mMapDownload = null;
			}

			boolean startPaused = targetLoadingState == LoadingState.PAUSED;
			if (mMapDownload == null) {
				// A download restarted for the same server hash, for example a retry after
				// onMapDownloadFail kept mLoadingMapHash, continues from the bytes already in the
				// zip file.
				boolean resume = mServerMapHash.equals(mLoadingMapHash);
				mLoadingMapHash = mServerMapHash;

				File mapZipFile = new File(mContext.getCacheDir(), "vectormap.zip");

				mMapDownload = new Download("https://offline-maps.example/vectormap/vectormap.zip", Globals.OFFLINE_MAP_AUTH, mapZipFile, resume, startPaused) {
					@Override public void onDone(File file) {
						onMapDownloadDone(file);
					}
					@Override public void onFail(Exception e) {
						onMapDownloadFail(e);
					}
				};
			} else if (startPaused) {
				mMapDownload.pause();
			} else {
				mMapDownload.resume();
			}
		}

		// Broadcast the state update
		if (mLocalMapState != targetMapState || mLoadingState != targetLoadingState) {
			mLocalMapState = targetMapState;
			mLoadingState = targetLoadingState;
			mDelegate.onStateChange(targetMapState, targetLoadingState);
		}

		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString("VectormapLoader.loadingMapHash", mLoadingMapHash)
				.putString("VectormapLoader.loadingState", mLoadingState.name())
				.commit();
	}

	private void assertInitDone() {
		if (mLocalMapState == LocalMapState.DETECTING) {
			throw new IllegalStateException("Initialization is not finished");
		}
	}

	private void onMapDownloadDone(final File file) {
		Util.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				// INSTALLING cancels nothing, so mMapDownload stays set until the NOT_LOADING or
				// FAILED call in finally cancels and clears it.
				setLoadingState(LoadingState.INSTALLING);
				doDeleteLocalMap();

				// Extract the new vectormap in place of the removed one
				boolean failed = false;
				try {
					Log.i("KA mobil", "Extracting new vectormap");
					unzip(file, mLocalMapDir);

					// The hash is stored only after a complete extraction, so after a restart a
					// partly extracted map is never reported as installed.
					mLocalMapHash = mLoadingMapHash;
					PreferenceManager.getDefaultSharedPreferences(mContext).edit()
							.putString("VectormapLoader.localMapHash", mLocalMapHash)
							.commit();
				} catch (Exception e) {
					Log.e("KA mobil", "Extracting new vectormap failed", e);
					failed = true;
					doDeleteLocalMap();
				} finally {
					// Under the lock that startUpdate and pauseUpdate hold, so they never see the
					// hash cleared while the download is still set.
					synchronized (VectormapLoader.this) {
						mLoadingMapHash = null;
						file.delete();
						setLoadingState(failed ? LoadingState.FAILED : LoadingState.NOT_LOADING);
					}
				}

				// Switch the map view to use the new data
				if (!failed) {
					((KAMobil) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								mMap.changeDataPath(mLocalMapDir);
							} catch (Exception e) {
								Log.e("KA mobil", "Switching to new vectormap failed", e);
								mMap.changeDataPath(null);
								doDeleteLocalMap();
								setLoadingState(LoadingState.FAILED);
							} finally {
								// Update the map view
								mDelegate.onVectorMapLayerChanged();
							}
						}
					});
				}
			}
		});
	}

	private void onMapDownloadFail(Exception e) {
		Log.e("KA mobil", "Loading new vectormap failed", e);
		// Cleared before FAILED so setLoadingState has nothing to cancel and keeps
		// mLoadingMapHash, which lets a retry resume.
		mMapDownload = null;
		setLoadingState(LoadingState.FAILED);
	}

	/**
	 * Derives the LocalMapState by comparing the local and the server map hash.
	 */
	private LocalMapState detectLocalMapState() {
		if (mLocalMapHash == null) {
			return LocalMapState.NOT_INSTALLED;
		} else {
			return mLocalMapHash.equals(mServerMapHash) ? LocalMapState.UP_TO_DATE : LocalMapState.NEEDS_UPDATE;
		}
	}

	private void doDeleteLocalMap() {
		// Deletion does file I/O, so callers, including deleteLocalMap, must be off the UI thread.
		Util.assertBackgroundThread();
		if (mLocalMapDir.exists()) {
			((KAMobil) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Set the necessary state for the change to be effective in the UI
					mMap.changeDataPath(null);
					mDelegate.onVectorMapLayerChanged();
				}
			});
			mLocalMapHash = null;
			PreferenceManager.getDefaultSharedPreferences(mContext).edit()
			  .remove("VectormapLoader.localMapHash")
			  .commit();
			Log.i("KA mobil", "Removing local vectormap directory");
			deleteContents(mLocalMapDir);
			mLocalMapDir.delete();
		}
	}

	private static void deleteContents(File dir) {
		// listFiles returns null for a non-directory or on an I/O error; then nothing is deleted.
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0, l = files.length; i < l; ++i) {
				if (files[i].isDirectory()) {
					// Children are removed first because a non-empty directory cannot be deleted.
					deleteContents(files[i]);
				}
				files[i].delete();
			}
		}
	}

	private static void unzip(File zipSrc, File dstRoot) throws IOException {
		if (!dstRoot.exists()) {
			dstRoot.mkdirs();
		}

		FileInputStream zipIn = null;
		ZipInputStream zip = null;
		try {
			zipIn = new FileInputStream(zipSrc);
			zip = new ZipInputStream(zipIn);
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				File dstFile = new File(dstRoot, entry.getName());
				// Reject entries that would end up outside the target directory
				if (!dstFile.getCanonicalPath().startsWith(dstRoot.getCanonicalPath() + File.separator)) {
					throw new IOException("Zip entry outside target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					dstFile.mkdir();
				} else {
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(dstFile);
						IOUtils.copy(zip, out);
					} finally {
						IOUtils.closeQuietly(out);
					}
				}
				zip.closeEntry();
			}
		} finally {
			IOUtils.closeQuietly(zip);
			IOUtils.closeQuietly(zipIn);
		}
	}
}
