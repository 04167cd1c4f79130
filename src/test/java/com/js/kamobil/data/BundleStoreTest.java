/*
 * Runs MainActivity through the app harness and drives bundle activation with setActiveBundles
 * over the bridge. It watches the bundles' time and hash preferences, the setBundlesLoading
 * scripts sent to the page and the stub server's request log. Tests remove preference keys before
 * an action, so that the following await sees only what that action writes. The second test
 * restarts the activity to check how the on-disk cache is reused across launches.
 */
package com.js.kamobil.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.js.kamobil.AppHarness;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * BundleStore's needsUpdate and propagation rules beyond the first load, run from MainActivity
 * through the bridge. A bundle is published when its time-NAME preference is written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class BundleStoreTest {

	private static final String PARKINGS = "GET /bundles/parkings.json.gz";

	private static int count(AppHarness app, String request) {
		return Collections.frequency(app.server.getRequests(), request);
	}

	private static boolean loadingEnded() {
		// Only the last setBundlesLoading script counts; the loading has ended when that script
		// passed false.
		List<String> loading = AppHarness.sent("kamobil.setBundlesLoading");
		return !loading.isEmpty() && loading.get(loading.size() - 1).equals("kamobil.setBundlesLoading(false)");
	}

	private static void reactivateParkings(AppHarness app, final SharedPreferences prefs) {
		// Removing the time key first makes the await below wait for a new publication, not the
		// earlier one.
		prefs.edit().remove("time-parkings").commit();
		// An empty active list followed by the one bundle deactivates parkings and then activates
		// it again.
		app.call("setActiveBundles", "[[]]");
		app.call("setActiveBundles", "[[\"parkings\"]]");
		AppHarness.await(() -> prefs.contains("time-parkings"));
	}

	@Test
	public void aReactivatedBundleIsPublishedAgainAndDownloadedOnlyWithoutItsFile() {
		AppHarness app = new AppHarness();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.activity);
		// A bundle the summary does not list is not asked for, and its failed load still ends.
		app.call("setActiveBundles", "[[\"parkings\", \"nosuch\"]]");
		AppHarness.await(() -> prefs.contains("time-parkings") && loadingEnded());
		// No request at all is made for the unlisted bundle.
		assertEquals(0, count(app, "GET /bundles/nosuch.json.gz"));
		assertEquals(1, count(app, PARKINGS));

		reactivateParkings(app, prefs);
		// The cache file from the first load still exists, so reactivation publishes it without a
		// second download.
		assertEquals(1, count(app, PARKINGS));

		File cacheFile = new File(app.activity.getCacheDir(), "parkings.json");
		assertTrue(cacheFile.delete());
		reactivateParkings(app, prefs);
		// With the cache file gone, reactivation downloads again (2 requests) and writes the file
		// back.
		assertEquals(2, count(app, PARKINGS));
		assertTrue(cacheFile.exists());
	}

	@Test
	public void afterARestartAnUpToDateCacheIsUsedAndAStaleOneRefreshed() {
		AppHarness first = new AppHarness();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(first.activity);
		first.call("setActiveBundles", "[[\"parkings\", \"events\"]]");
		AppHarness.await(() -> prefs.contains("time-parkings") && prefs.contains("time-events"));
		// The hash of the good download, kept to check that it is restored after the stale one.
		final String eventsHash = prefs.getString("hash-events", null);
		// The first activity is fully torn down before the preferences are altered, so it cannot
		// write them back.
		first.controller.pause().stop().destroy();
		// A wrong hash makes the events cache stale. The times and varying-bundles are removed so
		// that each await below sees what the second app writes.
		prefs.edit().putString("hash-events", "stale").remove("time-parkings").remove("time-events")
				.remove("varying-bundles").commit();

		AppHarness second = new AppHarness();
		// As in the app, the page sets its bundles once the first summary is in (it writes varying-bundles).
		AppHarness.await(() -> prefs.contains("varying-bundles"));
		second.call("setActiveBundles", "[[\"parkings\", \"events\"]]");
		// The stale events file is published first, then downloaded again and its hash stored.
		AppHarness.await(() -> prefs.contains("time-parkings") && prefs.contains("time-events")
				&& eventsHash.equals(prefs.getString("hash-events", null)));
		// Parkings keeps its hash, so its cache is up to date and no request is made; only events
		// is fetched again.
		assertEquals(0, count(second, PARKINGS));
		assertEquals(1, count(second, "GET /bundles/events.json.gz"));
	}
}
