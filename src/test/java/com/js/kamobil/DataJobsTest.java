/*
 * Exercises the app's bundle data jobs end to end. RPC calls go through AppHarness into
 * MainActivity, and the StubServer serves stubs/data or a temporary copy of it. Results are read
 * back from the server's request log, the scripts sent to the page, shared preferences, the cache
 * directory and the vector map's layers. start() waits for the first summary to be handled, and
 * awaitLoaded() and awaitCount() poll through AppHarness.await(). idle() advances Robolectric's
 * clock so that the polling ticks fire. Tests that change served files work on a copy in a
 * temporary folder, so the shared data stays as it is.
 */
package com.js.kamobil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import com.garteren.android.map.vector.GroupElement;
import com.garteren.android.map.vector.VectorElement;
import com.garteren.android.vectormap.VectorMap;
import com.js.kamobil.data.style.StyleFactory;
import com.js.kamobil.ui.BundleGeometryElement;
import com.js.kamobil.ui.CustomTapableDrawableElement;
import com.js.kamobil.ui.WebMapStackView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The data jobs, run from MainActivity through the bridge against the server stand-in. The data
 * package is instrumented so that its System.currentTimeMillis (summary age, details age, update
 * times) follows Robolectric's clock, which the polling ticks (Handler) follow too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class, instrumentedPackages = "com.js.kamobil.data")
public class DataJobsTest {
	private static final File DATA = new File("stubs/data");
	/**
	 * Requested first on start and again on each poll that finds the last success too old, so its
	 * count tracks the polls.
	 */
	private static final String SUMMARY = "/bundles/summary.json.gz";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setWallClock() {
		// Robolectric's clock starts near 0; the app's "never loaded" marker is 0.
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
	}

	@Test
	public void setActiveBundlesLoadsCachesAndDrawsBundlesAndTapsSendMarkerTap() throws Exception {
		AppHarness app = start(DATA);
		// "null,null" is a null error and a null result; loading is awaited separately below.
		assertEquals("null,null", app.call("setActiveBundles", "[[\"parkings\",\"events\",\"roadworks\"]]"));
		VectorMap map = map(app);
		// The symbols in the start view: ev-1, rw-1 and rw-3 lie outside it
		awaitCount(map, "vector", 4);
		awaitCount(map, "intermediateVector", 2);
		awaitLoaded(app, 1, "parkings", "events", "roadworks");

		List<String> requests = app.server.getRequests();
		// Checked before sorting because the summary must be the very first request; sorting makes
		// the bundle order after it irrelevant.
		assertEquals("GET " + SUMMARY, requests.get(0));
		Collections.sort(requests);
		assertEquals(Arrays.asList("GET /bundles/events.json.gz", "GET /bundles/parkings.json.gz",
				"GET /bundles/roadworks.json.gz", "GET " + SUMMARY), requests);
		// Loading is reported to the page once on and once off for all three bundles together.
		assertEquals(Arrays.asList("kamobil.setBundlesLoading(true)", "kamobil.setBundlesLoading(false)"),
				AppHarness.sent("kamobil.setBundlesLoading"));
		SharedPreferences prefs = prefs(app);
		for (String name : new String[] {"parkings", "events", "roadworks"}) {
			File served = new File(DATA, "bundles/" + name + ".json");
			// Each bundle's cache file holds the served bytes unchanged.
			assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(cacheFile(app, name).toPath()));
			// The stored hash is the lower-case hex MD5 of the served file, the form md5() builds.
			assertEquals(md5(served), prefs.getString("hash-" + name, null));
			assertTrue(prefs.contains("time-" + name));
		}
		for (VectorElement element : elements(map, "intermediateVector")) {
			assertTrue(element instanceof BundleGeometryElement);
		}
		// A tap on a symbol's button
		for (VectorElement element : elements(map, "vector")) {
			assertTrue(element instanceof CustomTapableDrawableElement);
			((View) ReflectionHelpers.getField(element, "mMeasurementView")).performClick();
		}
		// Four taps for the four symbols in view. Parkings items report bundle:layer as their
		// type, roadworks the bare bundle name.
		assertEquals(Arrays.asList("parkings:discparking dp-1", "parkings:parkmeter pm-1",
				"parkings:parkmeter pm-2", "roadworks rw-2"), taps());

		app.call("setActiveBundles", "[[\"events\",\"roadworks\"]]");
		// Dropping parkings removes its three symbols and its geometry without waiting: 4 - 3 = 1
		// and 2 - 1 = 1.
		assertEquals(1, elements(map, "vector").size());
		assertEquals(1, elements(map, "intermediateVector").size());
	}

	@Test
	public void losValuesLoadSegmentsFirstAndDrawWithLosStyles() throws Exception {
		AppHarness app = start(DATA);
		app.call("setActiveBundles", "[[\"losvalues\"]]");
		VectorMap map = map(app);
		awaitCount(map, "intermediateVector", 1);
		List<String> requests = app.server.getRequests();
		// The segments bundle is requested before the values drawn on it.
		assertTrue(requests.indexOf("GET /bundles/lossegments.json.gz")
				< requests.indexOf("GET /bundles/losvalues.json.gz"));

		// Values 1, 2, 3 and 5 (drawn as 3) on the four segments: line_los_1 to line_los_3
		TreeSet<Integer> colors = new TreeSet<Integer>();
		// Robolectric's legacy canvas shadow records the paint of each drawn path, which the loop
		// below collects.
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.getLayer("intermediateVector").paint(canvas);
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++) {
			colors.add(drawn.getDrawnPathPaint(i).getColor());
		}
		assertEquals(new TreeSet<Integer>(Arrays.asList(color("rgb(240, 200, 0)"), color("rgb(245, 130, 0)"),
				color("rgb(220, 30, 30)"))), colors);
	}

	@Test
	public void aBundleActiveAgainWhileItsSymbolsAreWalkedWaitsForItsUpdate() throws Exception {
		AppHarness app = start(DATA);
		app.call("setActiveBundles", "[[\"stops-bus\"]]");
		awaitLoaded(app, 1, "stops-bus");
		// Service, populator and store are reached through private fields, so renaming those
		// fields breaks this test.
		Object service = ReflectionHelpers.getField(shadowOf(app.webView()).getJavascriptInterface("nativeRpcService"), "rpcService");
		Object populator = ReflectionHelpers.getField(service, "mBundleMapPopulator");
		Map<String, Object> bundles = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mBundleStore"), "mBundleByName");
		// Holding the bundle's own lock on another thread blocks whatever needs that bundle until
		// the release.
		Object bundleLock = ReflectionHelpers.getField(bundles.get("stops-bus"), "mLock");
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		Thread holder = new Thread(() -> {
			synchronized (bundleLock) {
				held.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// ends the hold
				}
			}
		});
		holder.start();
		assertTrue(held.await(10, TimeUnit.SECONDS));
		// The symbol walk of a view change waits for the bundle.
		app.call("setMapCenterAndZoom", "[{x:4390000,y:5508000}]");
		// Gives the view change's symbol walk time to start and block on the held lock.
		Thread.sleep(200);
		// The off-and-on switch and the release of the bundle lock all happen under the
		// populator's lock. The bundle is therefore active again while its symbols are still being
		// walked.
		synchronized (ReflectionHelpers.getField(populator, "mLock")) {
			// Off and on again: active in the store at once, known to the populator at its next update.
			app.call("setActiveBundles", "[[]]");
			app.call("setActiveBundles", "[[\"stops-bus\"]]");
			release.countDown();
			holder.join();
			Thread.sleep(200);
			// Runs the main-looper tasks already due, still under the populator's lock.
			idle(Duration.ZERO);
		}
		Map<String, Object> infos = ReflectionHelpers.getField(populator, "mBundleInfoByName");
		// The bundle counts as updated once its populator entry has a symbols group.
		AppHarness.await(() -> infos.get("stops-bus") != null && ReflectionHelpers.getField(infos.get("stops-bus"), "symbolsGroup") != null);
		// A failed update only shows in the log, so the test makes sure no such message was
		// written.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KA mobil")) {
			assertFalse(item.msg, item.msg.startsWith("Updating bundle symbols failed"));
		}
	}

	@Test
	public void changedLosSegmentsAreDownloadedBeforeNonVaryingValues() throws Exception {
		File data = tmp.newFolder("data");
		FileUtils.copyDirectory(DATA, data);
		// The copy's varying.txt is replaced to list only parkingdecks, leaving both los bundles
		// out of it.
		FileUtils.writeStringToFile(new File(data, "bundles/varying.txt"), "parkingdecks\n", StandardCharsets.UTF_8);
		AppHarness app = start(data);
		app.call("setActiveBundles", "[[\"losvalues\"]]");
		awaitLoaded(app, 1, "losvalues");

		// Both change; the outdated segments in the cache must not stand in for the new ones.
		for (String bundle : new String[] { "lossegments", "losvalues" }) {
			// Appending a newline changes each file's bytes, and so its hash, while keeping the
			// JSON valid.
			FileUtils.writeStringToFile(new File(data, "bundles/" + bundle + ".json"), "\n", StandardCharsets.UTF_8, true);
		}
		// Ten minutes make the last success old enough; the next 30 s tick then polls the summary.
		idle(Duration.ofMinutes(10));
		idle(Duration.ofSeconds(30));
		awaitLoaded(app, 2, "losvalues");
		// A second segments download shows the outdated cached copy was not reused.
		assertEquals(2, count(app, "GET /bundles/lossegments.json.gz"));
	}

	@Test
	public void getPoisAnswersPoisWithXyLocations() throws Exception {
		AppHarness app = start(DATA);
		JSONArray pois = new JSONArray(result(app.call("getPois", "[]")));
		assertEquals(3, pois.length());
		JSONObject poi = pois.getJSONObject(0);
		assertEquals("Schloss Karlsruhe", poi.getString("name"));
		// Locations are plain x,y numbers compared with zero tolerance.
		assertEquals(4390140.7, poi.getJSONObject("location").getDouble("x"), 0);
		assertEquals(5508268.3, poi.getJSONObject("location").getDouble("y"), 0);
		assertFalse(poi.has("id") || poi.has("layer"));
	}

	@Test
	public void getBundleItemDetailsAnswersServerDetailsOnceAndNullWithoutServerDetails() throws Exception {
		AppHarness app = start(DATA);
		String details = new String(Files.readAllBytes(new File(DATA, "bundles/details/events/ev-1.json").toPath()),
				StandardCharsets.UTF_8);
		String args = "[\"events\",\"events\",\"ev-1\"]";
		// Both sides are parsed and written again, so whitespace in the served file does not
		// matter.
		assertEquals(new JSONObject(details).toString(), result(app.call("getBundleItemDetails", args)));
		// stops-bus has no server details: the answer is "null,null", and the count below shows no
		// request was made for them.
		assertEquals("null,null", app.call("getBundleItemDetails", "[\"stops-bus\",\"stops\",\"st-1\"]"));
		// The repeated call is answered without a second request, as the count of one shows.
		assertEquals(new JSONObject(details).toString(), result(app.call("getBundleItemDetails", args)));
		assertEquals(1, count(app, "GET /bundles/details/events/ev-1.json"));
		assertEquals(0, count(app, "GET /bundles/details/stops/st-1.json"));
	}

	@Test
	public void getUpdateTimesAnswersTheTimeOfEachLoadedBundle() throws Exception {
		AppHarness app = start(DATA);
		// uptimeMillis follows the same Robolectric clock that the instrumented data package
		// reads, so the stored times fall between before and after.
		long before = SystemClock.uptimeMillis();
		app.call("setActiveBundles", "[[\"events\",\"roadworks\"]]");
		awaitLoaded(app, 1, "events", "roadworks");
		long after = SystemClock.uptimeMillis();
		JSONObject times = new JSONObject(result(app.call("getUpdateTimes", "[]")));
		assertEquals(2, times.length());
		for (String bundle : new String[] { "events", "roadworks" }) {
			assertTrue(before <= times.getLong(bundle) && times.getLong(bundle) <= after);
		}
	}

	@Test
	public void pollingReloadsChangedBundlesAfterTenMinutesAndKeepsOldDataOnCorruptFiles() throws Exception {
		File data = tmp.newFolder("data");
		FileUtils.copyDirectory(DATA, data);
		File events = new File(data, "bundles/events.json");
		AppHarness app = start(data);
		app.call("setActiveBundles", "[[\"events\"]]");
		VectorMap map = map(app);
		awaitCount(map, "intermediateVector", 1);
		awaitLoaded(app, 1, "events");
		// The geometry is drawn, but with ev-1 outside the start view there is no symbol.
		assertEquals(0, elements(map, "vector").size());

		// Ticks every 30 s; the summary is fetched again once the last success is over 10 minutes old.
		// ev-4 lies in the start view (ev-1 does not)
		String changed = new String(Files.readAllBytes(events.toPath()), StandardCharsets.UTF_8).replace("\"items\": [",
				"\"items\": [\n    {\"layer\": 0, \"id\": \"ev-4\", \"location\": [4390294.5, 5508040.9], \"name\": \"Fest\"},");
		FileUtils.writeStringToFile(events, changed, StandardCharsets.UTF_8);
		idle(Duration.ofMinutes(10));
		// At exactly ten minutes no poll has fetched the summary yet; the next 30 s tick does.
		assertEquals(1, count(app, "GET " + SUMMARY));
		idle(Duration.ofSeconds(30));
		awaitLoaded(app, 2, "events");
		awaitCount(map, "vector", 1);
		assertEquals(2, count(app, "GET " + SUMMARY));
		assertEquals(changed, FileUtils.readFileToString(cacheFile(app, "events"), StandardCharsets.UTF_8));
		// Cache and hash both follow the changed file.
		assertEquals(md5(events), prefs(app).getString("hash-events", null));

		// This file is the corrupt case: the download is counted, yet the cache keeps the earlier
		// text and the map keeps the ev-4 symbol.
		FileUtils.writeStringToFile(events, "{\"layers\": [\"events\"], \"items\": [{\"layer\": 0, \"id\": \"ev-9\"}]}",
				StandardCharsets.UTF_8);
		idle(Duration.ofMinutes(10));
		idle(Duration.ofSeconds(30));
		awaitLoaded(app, 3, "events");
		assertEquals(changed, FileUtils.readFileToString(cacheFile(app, "events"), StandardCharsets.UTF_8));
		// The failed update leaves no temporary download file in the cache directory.
		assertFalse(new File(app.activity.getCacheDir(), "events_download.json").exists());
		assertEquals(1, elements(map, "vector").size());
		assertEquals(3, count(app, "GET " + SUMMARY));
	}

	private static VectorMap map(AppHarness app) {
		return ((WebMapStackView) app.webView().getParent()).getVectorMap();
	}

	private static SharedPreferences prefs(AppHarness app) {
		return PreferenceManager.getDefaultSharedPreferences(app.activity);
	}

	private static File cacheFile(AppHarness app, String bundle) {
		return new File(app.activity.getCacheDir(), bundle + ".json");
	}

	/** The result part of an "error,result" answer, which must have no error. */
	private static String result(String answer) {
		// A failed call shows its whole answer in the assertion message.
		assertTrue(answer, answer.startsWith("null,"));
		return answer.substring("null,".length());
	}

	private static int count(AppHarness app, String request) {
		return Collections.frequency(app.server.getRequests(), request);
	}

	private static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/**
	 * Starts the app on the data and waits until it has handled its first summary, which ends by
	 * storing the offline map's loading state (its script to the page is dropped if the summary
	 * comes before the page view exists).
	 */
	private static AppHarness start(File data) {
		AppHarness app = new AppHarness(data);
		AppHarness.await(() -> prefs(app).contains("VectormapLoader.loadingState"));
		return app;
	}

	/**
	 * Waits until the bundles were downloaded n times each and published once, and the last loading
	 * state sent is false.
	 */
	private static void awaitLoaded(AppHarness app, int n, String... bundles) {
		AppHarness.await(() -> {
			List<String> loading = AppHarness.sent("kamobil.setBundlesLoading");
			for (String bundle : bundles) {
				// Every bundle needs both its download count and its stored update time before the
				// loading flag is checked.
				if (count(app, "GET /bundles/" + bundle + ".json.gz") != n || !prefs(app).contains("time-" + bundle)) {
					return false;
				}
			}
			// Only the last setBundlesLoading script counts, so a false from an earlier round does
			// not end the wait while a new load runs.
			return !loading.isEmpty() && loading.get(loading.size() - 1).endsWith("(false)");
		});
	}

	private static void awaitCount(VectorMap map, String layer, int n) {
		AppHarness.await(() -> elements(map, layer).size() == n);
	}

	/** The elements of a map layer, groups resolved. */
	private static List<VectorElement> elements(VectorMap map, String layer) {
		List<VectorElement> out = new ArrayList<VectorElement>();
		// mRoot and mChildren are read by reflection, which ties these helpers to the layer's
		// private field names.
		collect(ReflectionHelpers.getField(map.getLayer(layer), "mRoot"), out);
		return out;
	}

	private static void collect(Object group, List<VectorElement> out) {
		for (VectorElement element : ReflectionHelpers.<List<VectorElement>>getField(group, "mChildren")) {
			// Groups are flattened recursively, so nesting does not change the counts.
			if (element instanceof GroupElement) {
				collect(element, out);
			} else {
				out.add(element);
			}
		}
	}

	/** The marker taps sent, as "type id", sorted. */
	private static List<String> taps() throws Exception {
		List<String> taps = new ArrayList<String>();
		for (String script : AppHarness.sent("kamobil.onMarkerTap('")) {
			// Each script reads onMarkerTap('type', json): the type ends at "', ", and the item
			// JSON runs from there to just before the closing parenthesis.
			String type = script.substring("kamobil.onMarkerTap('".length(), script.indexOf("', "));
			JSONObject item = new JSONObject(script.substring(script.indexOf("', ") + 3, script.length() - 1));
			taps.add(type + " " + item.getString("id"));
		}
		Collections.sort(taps);
		return taps;
	}

	private static int color(String css) {
		return StyleFactory.parseColorString(css);
	}

	private static String md5(File file) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
			// Two lower-case hex digits per byte give the 32-character form.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
