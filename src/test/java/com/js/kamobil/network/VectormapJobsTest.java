/*
 * Starts MainActivity against the stub server and drives the offline map jobs over the bridge:
 * start, pause, cancel and delete of the map download. The tests read the loader state from
 * getVectormapLoaderState and from the onVectormapLoaderStateChange scripts sent to the page, and
 * they inspect files and preferences. awaitFirstSummary must run before awaitStates, because it
 * records how many state scripts came earlier, and awaitStates counts only later ones.
 * holdMapAfter stops the stub server's map response after a given number of bytes, so the LOADING
 * and PAUSED states can be seen; releaseServer releases it after every test so no transfer stays
 * blocked.
 */
package com.js.kamobil.network;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.android.map.core.MapLayer;
import com.garteren.android.vectormap.VectorMap;
import com.js.kamobil.AppHarness;
import com.js.kamobil.ui.WebMapStackView;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The offline map jobs, run from MainActivity through the bridge against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class VectormapJobsTest {
	private static final File ZIP = new File("stubs/data/vectormap/vectormap.zip");
	/**
	 * Preference key of the installed map's hash; a map directory is used only while a hash is
	 * stored.
	 */
	private static final String HASH = "VectormapLoader.localMapHash";
	private static final String COPIED = "kamobil_internal.mapCopied";
	/** A multiple of the stand-in's 4096-byte writes, so the app has read all it was sent when held */
	private static final int HOLD = 32768;
	/**
	 * State strings in the form that sentStates builds: local map state, then loading state.
	 */
	private static final String NI_NL = "NOT_INSTALLED,NOT_LOADING";
	private static final String NI_L = "NOT_INSTALLED,LOADING";
	private static final String NI_I = "NOT_INSTALLED,INSTALLING";
	private static final String UTD_NL = "UP_TO_DATE,NOT_LOADING";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppHarness app;
	/** State changes sent before the test's own actions */
	private int mEarlierStates;

	@After
	public void releaseServer() {
		if (app != null) {
			// Releases a held map transfer even when the test failed before its own release.
			app.server.releaseMap();
		}
	}

	@Test
	public void startVectormapUpdateDownloadsAndInstallsTheMap() throws Exception {
		app = new AppHarness();
		final VectorMap map = map();
		// Waits until local detection is done before reading the state.
		JSONObject state = awaitFirstSummary();
		// The page hears the first state unless it came before the web view was set up
		List<String> first = sentStates();
		assertTrue(first.toString(), first.isEmpty() || first.equals(asList(NI_NL)));
		assertEquals("NOT_INSTALLED", state.getString("localMapState"));
		assertEquals("NOT_LOADING", state.getString("loadingState"));
		assertEquals(ZIP.length(), state.getLong("serverMapSize"));
		// loadedSize is present only while there is something loaded or held.
		assertFalse(state.has("loadedSize"));

		// A bundle with geometries, drawn in the tile layer's intermediate layer
		app.call("setActiveBundles", "[[\"events\"]]");
		// The events bundle adds one geometry to the intermediate layer of the current tile layer.
		AppHarness.await(() -> geometries(map) == 1);
		// Kept to check later that the map got a new layer object.
		final MapLayer oldLayer = map.getLayer("intermediateVector");

		app.server.holdMapAfter(HOLD);
		// "null,null" is no error and no result; the download goes on in the background.
		assertEquals("null,null", app.call("startVectormapUpdate", "[]"));
		// Polls until at least HOLD bytes are reported, which is where the server holds.
		state = AppHarness.await(() -> {
			JSONObject s = state();
			return s.optLong("loadedSize") >= HOLD ? s : null;
		});
		assertEquals("LOADING", state.getString("loadingState"));
		app.server.releaseMap();

		// LOADING, then INSTALLING, then UP_TO_DATE with no loading.
		assertEquals(asList(NI_L, NI_I, UTD_NL), awaitStates(3));
		final File dir = new File(app.activity.getFilesDir(), "cache/vectordata");
		assertTrue(new File(dir, "map.json").isFile());
		assertEquals(98304, new File(dir, "tiles/karlsruhe.bin").length());
		// The stored hash is the MD5 of the served zip.
		assertEquals(md5(ZIP), prefs().getString(HASH, null));
		// The downloaded zip is removed after installation.
		assertFalse(new File(app.activity.getCacheDir(), "vectormap.zip").exists());
		// The map is switched to the new data, and the geometries go to the new tile layer
		AppHarness.await(() -> dir.equals(field(map, "mDataPath")));
		assertNotSame(oldLayer, map.getLayer("intermediateVector"));
		AppHarness.await(() -> geometries(map) == 1);
	}

	@Test
	public void pauseKeepsThePartFileAndStartResumesWithARange() throws Exception {
		app = new AppHarness();
		awaitFirstSummary();
		// Holding at HOLD gives the pause a known state: everything sent has already been read.
		app.server.holdMapAfter(HOLD);
		app.call("startVectormapUpdate", "[]");
		AppHarness.await(() -> state().optLong("loadedSize") >= HOLD);

		app.call("pauseVectormapUpdate", "[]");
		JSONObject state = state();
		assertEquals("PAUSED", state.getString("loadingState"));
		long loaded = state.getLong("loadedSize");
		// Pausing keeps exactly the loaded bytes in the part file.
		assertEquals(loaded, new File(app.activity.getCacheDir(), "vectormap.zip.part").length());

		app.server.releaseMap();
		// Clearing the log leaves only the resumed request.
		app.server.clearRequests();
		app.call("startVectormapUpdate", "[]");
		assertEquals(asList(NI_L, "NOT_INSTALLED,PAUSED", NI_L, NI_I, UTD_NL), awaitStates(5));
		// The resume asks for the rest, from the part file's length.
		assertEquals(asList("GET /vectormap/vectormap.zip Range: bytes=" + loaded + "-"), mapRequests());
		assertEquals(98304, new File(app.activity.getFilesDir(), "cache/vectordata/tiles/karlsruhe.bin").length());
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		app = new AppHarness();
		awaitFirstSummary();
		// A zip left by an earlier download stays; the cancelled download's part file goes
		final File stale = new File(app.activity.getCacheDir(), "vectormap.zip");
		final File part = new File(app.activity.getCacheDir(), "vectormap.zip.part");
		// A 10-byte zip left from before; it must outlive the cancel.
		Files.write(stale.toPath(), new byte[10]);
		app.server.holdMapAfter(HOLD);
		app.call("startVectormapUpdate", "[]");
		AppHarness.await(() -> state().optLong("loadedSize") >= HOLD);

		app.call("cancelVectormapUpdate", "[]");
		// Cancelling goes straight back to NOT_LOADING; the local map stays NOT_INSTALLED.
		assertEquals(asList(NI_L, NI_NL), awaitStates(2));
		assertFalse(state().has("loadedSize"));
		// The part file is removed in the background, so the test waits for it.
		AppHarness.await(() -> !part.exists());
		assertTrue(stale.exists());
	}

	@Test
	public void deleteLocalVectormapRemovesTheMap() throws Exception {
		// The map directory and a hash equal to the served zip's MD5 are prepared before the app
		// starts, so it starts with an up-to-date map.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache/vectordata");
		assertTrue(new File(dir, "tiles").mkdirs());
		Files.write(new File(dir, "tiles/a.bin").toPath(), new byte[10]);
		prefs().edit().putString(HASH, md5(ZIP)).commit();
		app = new AppHarness();
		final VectorMap map = map();
		// With a hash stored, the map is given the directory at start.
		assertEquals(dir, field(map, "mDataPath"));
		assertEquals("UP_TO_DATE", awaitFirstSummary().getString("localMapState"));

		assertEquals("null,null", app.call("deleteLocalVectormap", "[]"));
		assertEquals(asList(NI_NL), awaitStates(1));
		// Deletion removes the whole directory and the hash.
		assertFalse(dir.exists());
		assertNull(prefs().getString(HASH, null));
		AppHarness.await(() -> field(map, "mDataPath") == null);
	}

	@Test
	public void appVersionUpdateGivesAMapCopiedByAnOldAppAHashThatNeedsUpdate() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache/vectordata");
		assertTrue(dir.mkdirs());
		// Stored version 14 with the copied flag runs the version hook at start.
		prefs().edit().putInt("kamobil_internal.versionCode", 14).putBoolean(COPIED, true).commit();
		app = new AppHarness();
		// The hook stores this marker hash, which never equals the server's hash.
		assertEquals("-obsolete-", prefs().getString(HASH, null));
		assertFalse(prefs().contains(COPIED));
		// The stored version code becomes 44 once the hook has run.
		assertEquals(44, prefs().getInt("kamobil_internal.versionCode", 0));
		// The marker hash counts as a hash, so the map gets its directory.
		assertEquals(dir, field(map(), "mDataPath"));
		// The summary's map hash is not the local one
		assertEquals("NEEDS_UPDATE", awaitFirstSummary().getString("localMapState"));
	}

	@Test
	public void versionHookRunsOncePerVersionAndOnlyAHashGivesTheMapItsDirectory() throws Exception {
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache/vectordata").mkdirs());
		// The stored version equals the one written after an update (44), so the hook does not run
		// at start.
		prefs().edit().putInt("kamobil_internal.versionCode", 44).putBoolean(COPIED, true).commit();
		app = new AppHarness();
		assertTrue(prefs().getBoolean(COPIED, false));
		// The directory exists but no hash is stored, so the map gets no data path.
		assertNull(field(map(), "mDataPath"));

		// Copied by app versions 15 to 27: the hash of the map they shipped; from 28 on: none
		assertEquals("d5f76cc67f493eaf06b4d1af2ac960d0", versionUpdate(15));
		assertFalse(prefs().contains(COPIED));
		// The hash from the call above is removed and the flag set again, so the next call starts
		// from the same state.
		prefs().edit().remove(HASH).putBoolean(COPIED, true).commit();
		assertNull(versionUpdate(28));
		assertFalse(prefs().contains(COPIED));
	}

	@Test
	public void aPausedDownloadIsRestoredAtStartAndResumedFromItsPartFile() throws Exception {
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		// The first 1000 bytes of the real zip, so resuming from byte 1000 completes a valid
		// archive.
		Files.write(new File(cache, "vectormap.zip.part").toPath(), Arrays.copyOf(Files.readAllBytes(ZIP.toPath()), 1000));
		// A PAUSED state and the matching loading hash make the app restore the paused download.
		prefs().edit().putString("VectormapLoader.loadingState", "PAUSED")
				.putString("VectormapLoader.loadingMapHash", md5(ZIP)).commit();
		app = new AppHarness();
		JSONObject state = awaitFirstSummary();
		assertEquals("PAUSED", state.getString("loadingState"));
		assertEquals(1000, state.getLong("loadedSize"));

		app.server.clearRequests();
		app.call("startVectormapUpdate", "[]");
		assertEquals(asList(NI_L, NI_I, UTD_NL), awaitStates(3));
		// The resume asks only for the bytes after the part file's 1000.
		assertEquals(asList("GET /vectormap/vectormap.zip Range: bytes=1000-"), mapRequests());
	}

	@Test
	public void anInstallationCutOffByTheAppsEndIsRestoredAsFailed() throws Exception {
		// An install that was running when the app ended is reported as FAILED at the next start.
		prefs().edit().putString("VectormapLoader.loadingState", "INSTALLING").commit();
		app = new AppHarness();
		assertEquals("FAILED", awaitFirstSummary().getString("loadingState"));
	}

	@Test
	public void aZipWithAnEntryOutsideTheTargetAndARefusedDownloadFail() throws Exception {
		// The data folder is served in place of the stubs, so its zip can be built and later
		// deleted.
		File data = tmp.newFolder("data");
		File zip = new File(data, "vectormap/vectormap.zip");
		assertTrue(zip.getParentFile().mkdirs());
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("map.json"));
		out.write("{}".getBytes("UTF-8"));
		// Extracted from the target directory, this entry would land beside it as cache/x.
		out.putNextEntry(new ZipEntry("../x"));
		out.write("x".getBytes("UTF-8"));
		out.close();
		app = new AppHarness(data);
		awaitFirstSummary();

		app.call("startVectormapUpdate", "[]");
		// The download succeeds and installation fails.
		assertEquals(asList(NI_L, NI_I, "NOT_INSTALLED,FAILED"), awaitStates(3));
		File filesCache = new File(app.activity.getFilesDir(), "cache");
		assertFalse(new File(filesCache, "vectordata").exists());
		// Neither the target directory nor the escaped file is left behind.
		assertFalse(new File(filesCache, "x").exists());
		assertNull(prefs().getString(HASH, null));

		// No zip on the server: 404
		assertTrue(zip.delete());
		// Without the file the server answers 404, and the state goes from LOADING straight to
		// FAILED with no INSTALLING.
		app.call("startVectormapUpdate", "[]");
		assertEquals(asList(NI_L, NI_I, "NOT_INSTALLED,FAILED", NI_L, "NOT_INSTALLED,FAILED"), awaitStates(5));
		assertFalse(new File(filesCache, "vectordata").exists());
	}

	private static SharedPreferences prefs() {
		// The application's default preferences, usable before any harness exists, as the setups
		// above need.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String versionUpdate(int installedVersion) {
		// The hook writes through the editor it is given, so the commit is needed before the hash
		// can be read back.
		SharedPreferences.Editor editor = prefs().edit();
		VectormapLoader.onAppVersionUpdate(installedVersion, prefs(), editor);
		editor.commit();
		return prefs().getString(HASH, null);
	}

	private VectorMap map() {
		// The web view sits inside a WebMapStackView, which holds the vector map.
		return ((WebMapStackView) app.webView().getParent()).getVectorMap();
	}

	/** The loader state as the page gets it from getVectormapLoaderState */
	private JSONObject state() throws Exception {
		// The reply has the form "null,<state JSON>"; the error part is cut off before parsing.
		return new JSONObject(app.call("getVectormapLoaderState", "[]").substring("null,".length()));
	}

	/**
	 * Waits for the first summary's state. MainActivity drops scripts sent before its web view is
	 * set up, so the page may or may not have heard it; later state changes are counted from here.
	 */
	private JSONObject awaitFirstSummary() {
		JSONObject state = AppHarness.await(() -> {
			JSONObject s = state();
			// DETECTING means local detection has not finished, so polling continues.
			return "DETECTING".equals(s.getString("localMapState")) ? null : s;
		});
		// Every state script sent up to now is earlier; awaitStates counts from this index.
		mEarlierStates = sentStates().size();
		return state;
	}

	/** Waits for at least count state changes after the first summary and returns them, as "LOCAL,LOADING" */
	private List<String> awaitStates(final int count) {
		return AppHarness.await(() -> {
			List<String> states = sentStates();
			states = states.subList(mEarlierStates, states.size());
			// At least count states are needed; more can be returned if more arrived.
			return states.size() >= count ? states : null;
		});
	}

	private static List<String> sentStates() {
		List<String> states = new ArrayList<String>();
		for (String script : AppHarness.sent("kamobil.onVectormapLoaderStateChange(")) {
			// Quotes, spaces and parentheses are dropped from the argument list, so a call with
			// 'NOT_INSTALLED' and 'LOADING' becomes NOT_INSTALLED,LOADING.
			states.add(script.substring(script.indexOf('(')).replaceAll("[' ()]", ""));
		}
		return states;
	}

	private List<String> mapRequests() {
		List<String> result = new ArrayList<String>();
		for (String request : app.server.getRequests()) {
			// Requests for the summary and the bundles are left out.
			if (request.contains("/vectormap/")) {
				result.add(request);
			}
		}
		return result;
	}

	/** The number of elements in the map's intermediate vector layer (the stand-in has no accessor) */
	private static int geometries(VectorMap map) throws Exception {
		// Reaches the list of child elements through the layer's root node by reflection.
		return ((List<?>) field(field(map.getLayer("intermediateVector"), "mRoot"), "mChildren")).size();
	}

	private static Object field(Object obj, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, not inherited
		// ones.
		java.lang.reflect.Field field = obj.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(obj);
	}

	private static String md5(File file) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
		// BigInteger with signum 1 reads the digest as positive, and %032x keeps leading zeros, so
		// the hash is always 32 hex digits.
		return String.format("%032x", new BigInteger(1, digest));
	}
}
