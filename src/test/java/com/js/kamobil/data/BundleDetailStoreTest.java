/*
 * Drives getBundleItemDetails through the bridge of a live app harness and counts, in the stub
 * server's request log, how often the detail file was fetched. Robolectric's clock is moved
 * between calls to check when a cached detail is reused and when it is fetched again. A second
 * case hides the file on disk to check that a failed load is not cached.
 */
package com.js.kamobil.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.js.kamobil.AppHarness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * BundleDetailStore's expiry, through the bridge. The class is instrumented so that its
 * System.currentTimeMillis() is Robolectric's clock, which the test moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class, instrumentedPackages = "com.js.kamobil.data.BundleDetailStore")
public class BundleDetailStoreTest {

	/**
	 * Bridge arguments as a JSON array; both tests ask for the same item, so every fetch hits the
	 * one URL counted below.
	 */
	private static final String ARGS = "[\"events\", \"events\", \"ev-1\"]";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private static int requests(AppHarness app) {
		// Counts only exact matches of this log line, so requests for other files never add to the
		// total.
		return Collections.frequency(app.server.getRequests(), "GET /bundles/details/events/ev-1.json");
	}

	@Test
	public void detailsAreLoadedAgainOnlyMoreThanTenMinutesAfterTheirRequest() {
		AppHarness app = new AppHarness();
		String details = app.call("getBundleItemDetails", ARGS);
		// Exactly ten minutes later the cached details must still be served, without a second
		// request.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
		assertEquals(details, app.call("getBundleItemDetails", ARGS));
		assertEquals(1, requests(app));

		// One millisecond past the ten minutes, the next lookup fetches the file again, and the
		// reply is unchanged because the file is unchanged.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		assertEquals(details, app.call("getBundleItemDetails", ARGS));
		assertEquals(2, requests(app));
	}

	@Test
	public void aFailedLoadIsTriedAgainAtTheNextLookup() throws Exception {
		File data = temp.newFolder("data");
		// The stub data is copied so that renaming the detail file does not touch the shared stubs
		// folder that other tests read.
		FileUtils.copyDirectory(new File("stubs/data"), data);
		File file = new File(data, "bundles/details/events/ev-1.json");
		File away = new File(data, "ev-1.json");
		assertTrue(file.renameTo(away));
		AppHarness app = new AppHarness(data);
		// The reply has the form "error,value"; with the file missing, the value part is null.
		assertTrue(app.call("getBundleItemDetails", ARGS).endsWith(",null"));

		assertTrue(away.renameTo(file));
		// Once the file is back, the error part is null and the value equals the file's JSON, so a
		// second fetch happened: 2 requests in all.
		assertEquals("null," + new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8)),
				app.call("getBundleItemDetails", ARGS));
		assertEquals(2, requests(app));
	}
}
