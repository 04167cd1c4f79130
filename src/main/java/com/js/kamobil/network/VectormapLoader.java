/*
 * Keeps an offline vector map on the device and in step with the map the server offers, using hash
 * strings to tell map versions apart. onVectormapUpdate must run first: it records the server hash
 * and size and restores the local hash, loading hash and loading state from the default shared
 * preferences. Until then the loader stays in DETECTING, and the public calls that change state
 * throw IllegalStateException. A Download writes the zip to the cache directory. A background task
 * unzips it into the files directory and records its hash, and the UI thread then points the
 * VectorMap at the new data. Every state change is written back to the preferences and reported to
 * the Delegate.
 */
package com.js.kamobil.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.js.kamobil.Globals;
import com.js.kamobil.Util;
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

public class VectormapLoader {
	/**
	 * DETECTING lasts until the first onVectormapUpdate; after that the state comes from comparing
	 * the local hash with the server hash.
	 */
	public enum LocalMapState {
		DETECTING,
		NOT_INSTALLED,
		UP_TO_DATE,
		NEEDS_UPDATE;
	}
	
	/**
	 * The loading state is stored in the preferences, and an INSTALLING value read back from them
	 * becomes FAILED.
	 */
	public enum LoadingState {
		NOT_LOADING,
		LOADING,
		INSTALLING,
		PAUSED,
		FAILED
	}
	
	public static void onAppVersionUpdate(int installedAppVersion, SharedPreferences preferences, SharedPreferences.Editor preferencesEditor) {
		// If an earlier app version has copied the map to /cache/vectordata,
		// record a local map hash for it
		if (preferences.getBoolean("kamobil_internal.mapCopied", false)) {
			// Versions before 28 get a fixed hash for the copied map. Versions before 15 get a
			// marker string instead, which is not null, so the map counts as installed but is
			// NEEDS_UPDATE unless the server reports that same string.
			if (installedAppVersion < 28) {
				String hash = installedAppVersion < 15 ? "-obsolete-" : "d5f76cc67f493eaf06b4d1af2ac960d0";
				preferencesEditor.putString("VectormapLoader.localMapHash", hash);
			}
			
			// Removing the flag makes this migration run only once.
			preferencesEditor.remove("kamobil_internal.mapCopied");
		}
	}
	
	public static void initMapDataPath(Context context, VectorMap map) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Only whether a hash is stored matters here, not its value.
		boolean hasLocalMap = preferences.getString("VectormapLoader.localMapHash", null) != null;
		try {
			File mapDir = hasLocalMap ? getLocalMapDir(context) : null;
			map.setDataPath(mapDir);
		} catch (Exception e) {
			Log.e("KA mobil", "Initializing vectormap failed", e);
			map.setDataPath(null);
		}
		CoordUtil.useOSMZoomLevels(10, 16);
	}
	
	private static File getLocalMapDir(Context context) {
		return new File(context.getFilesDir(), "/cache/vectordata");
	}
	
	private Context mContext;
	private VectorMap mMap;
	private Delegate mDelegate;
	
	private LocalMapState mLocalMapState;
	private String mLocalMapHash;
	private LoadingState mLoadingState;
	private String mLoadingMapHash;
	private String mServerMapHash;
	private int mServerMapSize;
	private File mLocalMapDir;
	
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
	 * Gets the current local map state, the loading state and, when a map is downloading,
	 * the number of loaded and the total number of downloaded bytes (i.e., the compressed data size).
	 */
	public synchronized JSONObject getVectormapState() throws JSONException {
		JSONObject obj = new JSONObject()
				.put("localMapState", mLocalMapState.name())
				.put("loadingState", mLoadingState.name())
				.put("serverMapSize", mServerMapSize);
		
		if (mLoadingState != LoadingState.NOT_LOADING) {
			// When no Download is held, for example after onMapDownloadFail has cleared it,
			// loadedSize reports the full server size.
			obj.put("loadedSize", mMapDownload != null ? mMapDownload.getBytesRead() : mServerMapSize);
		}
		
		return obj;
	}
	
	/**
	 * Updates the server map state with the given values; on the first call, also
	 * restores the local state from the preferences.
	 */
	public synchronized void onVectormapUpdate(String mapHash, int mapSize) {
		mServerMapHash = mapHash;
		mServerMapSize = mapSize;
		
		if (mLocalMapState != LocalMapState.DETECTING) {
			updateState();
		} else {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			mLocalMapHash = preferences.getString("VectormapLoader.localMapHash", null);
			mLoadingMapHash = preferences.getString("VectormapLoader.loadingMapHash", null);
			LoadingState loadingState = LoadingState.valueOf(preferences.getString("VectormapLoader.loadingState", LoadingState.NOT_LOADING.name()));
			// An installation that the app's end cut off runs no more, so it counts as failed.
			if (loadingState == LoadingState.INSTALLING) {
				loadingState = LoadingState.FAILED;
			}
			// Clearing the state lets setLoadingState pass assertInitDone, and null never equals a
			// detected state, so the delegate is always told about the restored state.
			mLocalMapState = null;
			setLoadingState(loadingState);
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
	
	private synchronized void updateState() {
		// Re-applying the current loading state recomputes the local state after a hash change and
		// persists it.
		setLoadingState(mLoadingState);
	}
	
	private synchronized void setLoadingState(LoadingState loadingState) {
		assertInitDone();
		// The local state is detected before the download is touched and is only applied if it
		// differs at the end.
		LocalMapState newLocalMapState = detectLocalMapState();
		
		// Stopping or failing also forgets the loading hash, so a later start does not resume.
		if ((loadingState == LoadingState.NOT_LOADING || loadingState == LoadingState.FAILED) && mMapDownload != null) {
			mMapDownload.cancel();
			mMapDownload = null;
			mLoadingMapHash = null;
		}
		
		if (loadingState == LoadingState.LOADING || loadingState == LoadingState.PAUSED) {
			// If the server hash changed during a download, the old one is dropped. Its hash is
			// still in mLoadingMapHash, so the resume check below fails and the new map is loaded
			// from the start, e.g. loading "A" while the server now says "B" gives resume false.
			if (mMapDownload != null && !mLoadingMapHash.equals(mServerMapHash)) {
				mMapDownload.cancel();
				mMapDownload = null;
			}
			boolean paused = loadingState == LoadingState.PAUSED;
			
			if (mMapDownload == null) {
				// Resumes only when the server hash equals the hash that was already being loaded,
				// e.g. a loading state restored from the preferences.
				boolean resume = mServerMapHash.equals(mLoadingMapHash);
				mLoadingMapHash = mServerMapHash;
				// Every download uses this one cache file, which is what lets a restored download
				// pick up where it stopped.
				File cacheFile = new File(mContext.getCacheDir(), "vectormap.zip");
				mMapDownload = new Download(Globals.OFFLINE_MAP_URL, Globals.OFFLINE_MAP_AUTH, cacheFile, resume, paused) {
					@Override public void onDone(File data) { onMapDownloadDone(data); }
					@Override public void onFail(Exception e) { onMapDownloadFail(e); }
				};
			} else {
				if (paused) {
					mMapDownload.pause();
				} else {
					mMapDownload.resume();
				}
			}
		}
		
		// The delegate is called only when at least one of the two states actually changes.
		if (mLocalMapState != newLocalMapState || this.mLoadingState != loadingState) {
			mLocalMapState = newLocalMapState;
			mLoadingState = loadingState;
			mDelegate.onStateChange(newLocalMapState, loadingState);
		}
		
		// commit writes synchronously, so the next onVectormapUpdate after a restart restores
		// exactly this hash and state.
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
	
	/**
	 * Extraction runs on the background executor, and only the final switch of the map data path
	 * runs on the UI executor.
	 */
	private void onMapDownloadDone(final File data) {
		Util.getBackgroundExecutor().execute(new Runnable() {
			@Override public void run() {
				setLoadingState(LoadingState.INSTALLING);
				// The old map is removed before unzipping, so the target directory holds only the
				// new entries.
				doDeleteLocalMap();
				boolean failed = false;
				
				try {
					Log.i("KA mobil", "Extracting new vectormap");
					unzip(data, mLocalMapDir);
					// The local hash is set and stored only after every entry has been extracted.
					mLocalMapHash = mLoadingMapHash;
					PreferenceManager.getDefaultSharedPreferences(mContext).edit()
							.putString("VectormapLoader.localMapHash", mLocalMapHash)
							.commit();
				} catch (Exception e) {
					Log.e("KA mobil", "Extracting new vectormap failed", e);
					failed = true;
					
					doDeleteLocalMap();
				} finally {
					// Runs on success and failure: the zip is deleted and the loading hash cleared
					// before the final state is set, under the lock that startUpdate and pauseUpdate
					// hold, so they never see the hash cleared while the download is still set.
					synchronized (VectormapLoader.this) {
						mLoadingMapHash = null;
						data.delete();
						setLoadingState(failed ? LoadingState.FAILED : LoadingState.NOT_LOADING);
					}
				}
				
				// The map is pointed at the new directory only after a successful install.
				if (!failed) {
					Util.getUiExecutor().execute(new Runnable() {
						@Override public void run() {
							try {
								mMap.changeDataPath(mLocalMapDir);
							} catch (Exception e) {
								Log.e("KA mobil", "Switching to new vectormap failed", e);
								// If the switch fails, the map falls back to no data path, the
								// extracted files are removed and the state becomes FAILED.
								mMap.changeDataPath(null);
								doDeleteLocalMap();
								setLoadingState(LoadingState.FAILED);
							} finally {
								// Runs whether or not the switch succeeded, so the delegate always
								// refreshes its layer.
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
		// Clearing the download first means the FAILED branch of setLoadingState has nothing to
		// cancel.
		mMapDownload = null;
		setLoadingState(LoadingState.FAILED);
	}
	
	/**
	 * Example: local "A" with server "A" gives UP_TO_DATE, local "A" with server "B" gives
	 * NEEDS_UPDATE, and no local hash gives NOT_INSTALLED.
	 */
	private LocalMapState detectLocalMapState() {
		if (mLocalMapHash == null) {
			return LocalMapState.NOT_INSTALLED;
		}
		if (mLocalMapHash.equals(mServerMapHash)) {
			return LocalMapState.UP_TO_DATE;
		}
		return LocalMapState.NEEDS_UPDATE;
	}

	private void doDeleteLocalMap() {
		Util.assertBackgroundThread();
		// When the directory does not exist, the stored local hash is left as it is.
		if (mLocalMapDir.exists()) {
			// The map is detached from the data on the UI thread, while the files themselves are
			// deleted on this thread.
			Util.getUiExecutor().execute(new Runnable() {
				@Override public void run() {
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
	
	/**
	 * Deletes depth first so each directory is empty before its own delete. listFiles returns null
	 * for a non-directory or on an I/O error, and then nothing is deleted.
	 */
	private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteContents(file);
                }
                file.delete();
            }
        }
    }
	
	private static void unzip(File zip, File dir) throws IOException {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		ZipInputStream zipInput = null;
		try {
			zipInput = new ZipInputStream(new FileInputStream(zip));
			ZipEntry entry = zipInput.getNextEntry();
			// Canonical paths resolve "..", so an entry such as "../x" falls outside dirPath and
			// aborts the extraction with an IOException.
			String dirPath = dir.getCanonicalPath();
			
			while (entry != null) {
				File file = new File(dir, entry.getName());
				String filePath = file.getCanonicalPath();
				if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
					throw new IOException("Zip entry outside target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdir();
				} else {
					FileOutputStream fileOutput = null;
					try {
						fileOutput = new FileOutputStream(file);
						// ZipInputStream reports end of stream at the end of the current entry, so
						// this copies just one file.
						IOUtils.copy(zipInput, fileOutput);
					} finally {
						IOUtils.closeQuietly(fileOutput);
					}
				}
				
				zipInput.closeEntry();
				entry = zipInput.getNextEntry();
			}
			
		} finally {
			IOUtils.closeQuietly(zipInput);
		}
	}
	
	/**
	 * The loader calls onStateChange under its lock, and calls onVectorMapLayerChanged on the UI
	 * executor.
	 */
	public interface Delegate {
		void onStateChange(LocalMapState localMapState, LoadingState loadingState);
		void onVectorMapLayerChanged();
	}
}
