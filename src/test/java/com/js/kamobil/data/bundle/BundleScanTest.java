/*
 * Feeds JSON documents through Bundle.switchDataFile, as the store does, and reads the result back
 * through the walks over symbols and geometries. The symbol walk and the geometry walk each return
 * one sorted, printable string per element, so that expected output can be compared as a list. The
 * tests cover which items are indexed and under which style, how a failed switch leaves the old
 * data readable, which item shapes are refused, and how the LOS values bundle draws over the
 * segments bundle once it is given them. All work runs inline on the test thread, so every error
 * is known when load returns.
 */
package com.js.kamobil.data.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.js.kamobil.data.style.StyleFactory;

import de.syreria.promise.Promise;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bundles' scan handlers, run through switchDataFile as the store does, read back by the walks. */
@RunWith(RobolectricTestRunner.class)
public class BundleScanTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StyleFactory mStyles;

	@Before
	public void setUp() throws Exception {
		// Runs promise callbacks in place (an earlier MainActivity may have set the UI executor).
		Promise.setDefaultExecutor(null);
		// Density 2 and maximum OSM zoom 18, read from the app's own style asset, as the app
		// builds its style factory.
		mStyles = new StyleFactory(2, 18, new String(Files.readAllBytes(
				Paths.get("src/main/assets/elementProperties.json")), StandardCharsets.UTF_8));
	}

	/** Scans the JSON into the bundle; returns the scan error, or null. */
	private Throwable load(Bundle bundle, String json) throws Exception {
		// The download file and the work file both live in the temporary folder, named after the
		// bundle; the work file is what a later switch replaces.
		File download = new File(folder.getRoot(), bundle.getName() + "_download.json");
		Files.write(download.toPath(), json.getBytes(StandardCharsets.UTF_8));
		final Throwable[] error = new Throwable[1];
		// Runnable::run and the inline promise executor make the scan and onError complete before
		// this call returns, so error[0] is already set below.
		bundle.switchDataFile(download, new File(folder.getRoot(), bundle.getName() + ".json"), mStyles, Runnable::run, null)
				.onError(e -> error[0] = e);
		return error[0];
	}

	private static List<String> symbols(Bundle bundle, int depth) {
		final List<String> result = new ArrayList<String>();
		// The tile index range at the given depth, for example depth 10 gives 0 to 1023, so the
		// walk covers every tile.
		int last = (1 << depth) - 1;
		bundle.walkMapSymbols(depth, 0, last, 0, last, -1, symbol -> result.add(symbol.tapType + " "
				+ symbol.styleId + " " + symbol.tapData.optString("layer") + " " + symbol.locationSu.x + "," + symbol.locationSu.y));
		// Sorting makes the comparison independent of the order in which the walk visits items.
		Collections.sort(result);
		return result;
	}

	private static List<String> geometries(Bundle bundle) {
		final List<String> result = new ArrayList<String>();
		// Each geometry prints as its style id, area or line, then its encoded data.
		bundle.walkMapGeometries(0, 0, 0, -1, (styleId, isPolygon, data) ->
				result.add(styleId + (isPolygon ? " area " : " line ") + data.getString()));
		Collections.sort(result);
		return result;
	}

	@Test
	public void itemsAreIndexedBySymbolMinZoomAndGeometryType() throws Exception {
		DiskCacheBundle parkings = new DiskCacheBundle("parkings");
		assertNull(load(parkings, "{\"layers\": [\"parkmeters\", \"discparkings\", \"parkzones\"], \"items\": [\n"
				+ "{\"layer\": 0, \"type\": \"parkmeter\", \"name\": \"M\u00fchlburg\", \"location\": [4390108.5, 5508076.5]},\n"
				+ "{\"layer\": 1, \"type\": \"discparking\", \"location\": [4390294.5, 5508040.5]},\n"
				+ "{\"layer\": 2, \"geometry\": {\"type\": \"area\", \"data\": \"E3899450F5082008J32AAQ11S32AAQ11\"}},\n"
				+ "{\"layer\": 2, \"geometry\": {\"type\": \"line\", \"data\": \"A1A1B1B1\"}}]}"));
		// parkings has no line style: its line is left out and not counted.
		assertEquals(3, parkings.getItemCount());
		// Every parkings symbol style starts at OSM zoom 10; the layer index becomes its name.
		assertEquals(Collections.emptyList(), symbols(parkings, 9));
		// Both symbols appear at depth 10 but not at depth 9, which matches the minimum zoom of
		// the parkings styles.
		assertEquals(Arrays.asList(
				"parkings:discparking symbol_discparking discparkings 4390294.5,5508040.5",
				"parkings:parkmeter symbol_parkmeter parkmeters 4390108.5,5508076.5"), symbols(parkings, 10));
		assertEquals(Collections.singletonList("line_parkarea area E3899450F5082008J32AAQ11S32AAQ11"), geometries(parkings));

		// In events the geometry's fields come in the other order, data before type, and the line
		// is kept because events has a line style.
		DiskCacheBundle events = new DiskCacheBundle("events");
		assertNull(load(events, "{\"layers\": [\"events\"], \"items\": [\n"
				+ "{\"layer\": 0, \"geometry\": {\"data\": \"E3897353F5081652B631N61\", \"type\": \"line\"}}]}"));
		assertEquals(Collections.singletonList("line_eventroute line E3897353F5081652B631N61"), geometries(events));
	}

	@Test
	public void aSwitchThatFailsAfterTheScanKeepsReadingTheOldData() throws Exception {
		DiskCacheBundle parkings = new DiskCacheBundle("parkings");
		// A successful first load, so a work file with one symbol exists.
		assertNull(load(parkings, "{\"layers\": [\"parkmeters\"], \"items\": ["
				+ "{\"layer\": 0, \"type\": \"parkmeter\", \"location\": [4390108.5, 5508076.5]}]}"));
		// The old work file cannot be deleted: a folder with a file in it takes its place.
		File work = new File(folder.getRoot(), "parkings.json");
		// The old work file is replaced by a directory that holds a file, so deleting it fails
		// during the next switch.
		assertTrue(work.delete());
		assertTrue(new File(work, "file").mkdirs());

		// The new, empty document scans without error, yet the switch reports an error, and the
		// walk below still finds the old parkmeter.
		assertNotNull(load(parkings, "{\"layers\": [\"parkmeters\"], \"items\": []}"));
		assertEquals(Collections.singletonList("parkings:parkmeter symbol_parkmeter parkmeters 4390108.5,5508076.5"),
				symbols(parkings, 10));
	}

	@Test
	public void anItemNeedsALocationOrAGeometryButNotBoth() throws Exception {
		// The refused shapes are: both location and geometry; neither; a location with one or
		// three numbers; an unknown geometry type; and area data without a complete pair.
		String[] badItems = {
				"{\"location\": [1, 2], \"geometry\": {\"type\": \"area\", \"data\": \"B1B1\"}}",
				"{\"name\": \"nowhere\"}",
				"{\"location\": [1]}",
				"{\"location\": [1, 2, 3]}",
				"{\"geometry\": {\"type\": \"point\", \"data\": \"B1B1\"}}",
				"{\"geometry\": {\"type\": \"area\", \"data\": \"B1\"}}",
		};
		for (String item : badItems) {
			// A new bundle each time keeps an earlier failure from affecting the next case; the
			// item text is the message if the assertion fails.
			assertNotNull(item, load(new DiskCacheBundle("parkings"), "{\"layers\": [], \"items\": [" + item + "]}"));
		}
	}

	@Test
	public void losValuesAreDrawnOverTheLosSegmentsWithTheirLevel() throws Exception {
		LosSegmentsBundle segments = new LosSegmentsBundle("lossegments");
		// Only the entries of "losSegments" and "losValues" count.
		assertNull(load(segments, "{\"meta\": {\"9\": \"A1A1\"}, \"losSegments\": {\"1\": \"E3897353F5081652B631N61\","
				+ " \"2\": \"E3898984F5081191C260K78\", \"3\": \"E3901244F5081013B654Q1\", \"4\": \"E3902898F5080942B585M6\"}}"));
		// Only the four entries of losSegments count; the meta entry is ignored.
		assertEquals(4, segments.getItemCount());

		LosValuesBundle values = new LosValuesBundle("losvalues");
		// Three values are indexed, including -1; only the meta entry is left out.
		assertNull(load(values, "{\"meta\": {\"4\": 1}, \"losValues\": {\"1\": 0, \"2\": 5, \"3\": -1}}"));
		assertEquals(3, values.getItemCount());
		// Nothing is drawn before the segments are known.
		assertEquals(Collections.emptyList(), geometries(values));

		// Once the segments are passed in, values are matched to segments by key: 1 to 0, 2 to 5
		// (drawn as 3), 3 to -1 (not drawn). Segment 4 has no value.
		values.onLosSegmentsUpdate(segments);
		// Levels above 3 draw as 3; -1 and segments without a value are not drawn.
		assertEquals(Arrays.asList("line_los_0 line E3897353F5081652B631N61", "line_los_3 line E3898984F5081191C260K78"),
				geometries(values));

		// A segment whose data has no complete pair makes the scan fail.
		assertNotNull(load(new LosSegmentsBundle("lossegments"), "{\"losSegments\": {\"1\": \"B1\"}}"));
	}
}
