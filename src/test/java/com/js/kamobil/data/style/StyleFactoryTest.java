/*
 * Exercises StyleFactory in two ways. The static symbol factory maps a bundle name and item fields
 * to a style id and a label. The instance methods read the app's style asset for per-zoom style
 * entries, minimum zooms, geometry colours and widths. Vector zooms are passed where the helper
 * names say so, and are compared with OSM zooms in the comments. Colour strings are parsed into
 * ARGB integers, and a string that cannot be parsed yields 0.
 */
package com.js.kamobil.data.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.js.kamobil.data.bundle.DiskCacheBundle;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** StyleFactory on the app's own elementProperties.json, density 2 and the map's max OSM zoom 18. */
@RunWith(RobolectricTestRunner.class)
public class StyleFactoryTest {

	private StyleFactory mStyles;

	@Before
	public void setUp() throws Exception {
		// Density 2 and maximum OSM zoom 18, the same values the scan tests use.
		mStyles = new StyleFactory(2, 18, new String(Files.readAllBytes(
				Paths.get("src/main/assets/elementProperties.json")), StandardCharsets.UTF_8));
	}

	private static MapSymbol symbol(String bundle, String itemFields) throws Exception {
		// Every item gets the location [1, 2], and itemFields is spliced in after it, so each
		// caller's fields start with a comma.
		return StyleFactory.createBundleSymbol(new DiskCacheBundle(bundle),
				new JSONObject("{\"location\": [1, 2]" + itemFields + "}"));
	}

	@Test
	public void symbolStyleIdsAndLabelsPerBundleAndItem() throws Exception {
		assertEquals("symbol_event", symbol("events", "").styleId);
		// preview decides before blockageCode: full with preview is still symbol_bauvor.
		assertEquals("symbol_bauvor", symbol("roadworks", ", \"preview\": true, \"blockageCode\": \"full\"").styleId);
		assertEquals("symbol_vollsperr", symbol("roadworks", ", \"blockageCode\": \"full\"").styleId);
		assertEquals("symbol_teilsperr", symbol("roadworks", ", \"blockageCode\": \"partly\"").styleId);
		// An explicit null blockageCode falls through to the plain roadworks symbol.
		assertEquals("symbol_bau", symbol("roadworks", ", \"blockageCode\": null").styleId);

		// With zero free spaces the deck shows as full, and the count 0 is still its label.
		MapSymbol full = symbol("parkingdecks", ", \"capacity\": {\"free\": 0}");
		assertEquals("symbol_park_voll", full.styleId);
		assertEquals("0", full.label);
		assertEquals("symbol_park_zahl", symbol("parkingdecks", ", \"capacity\": {\"free\": 12}").styleId);
		// Without a free count the deck gets the plain symbol and no label.
		MapSymbol unknown = symbol("parkingdecks", ", \"capacity\": {}");
		assertEquals("symbol_park", unknown.styleId);
		assertNull(unknown.label);

		// A stop is P+R by the key alone, else its first mode decides; an unknown mode makes no symbol.
		assertEquals("symbol_pr", symbol("stops-bus", ", \"parkRideCapacity\": 0, \"modes\": [\"bus\"]").styleId);
		// The first mode, metro, chooses the style; bus later in the list is ignored.
		MapSymbol stop = symbol("stops-bus", ", \"name\": \"Marktplatz\", \"modes\": [\"metro\", \"bus\"]");
		assertEquals("symbol_stop_trammetro", stop.styleId);
		assertEquals("Marktplatz", stop.label);
		// ferry as first mode yields null, although bus follows it.
		assertNull(symbol("stops-bus", ", \"modes\": [\"ferry\", \"bus\"]"));
	}

	@Test
	public void zoomIntervalsPickTheFirstMatchingEntryAndSetTheMinZoom() throws Exception {
		// Vector zoom 4 is OSM 14, where both intervals of symbol_event meet: the first one wins.
		assertEquals("icon", mStyles.findStylePropertiesForZoom("symbol_event", 4).getString("type"));
		// Vector zoom 5, OSM 15, lies only in the second interval.
		assertEquals("circle", mStyles.findStylePropertiesForZoom("symbol_event", 5).getString("type"));
		// Vector zoom 9 is OSM 19, past every interval of symbol_event, so no entry is found.
		assertNull(mStyles.findStylePropertiesForZoom("symbol_event", 9));

		// With true the minimum is 10 even for the mode ferry; with false, below, ferry has no
		// style.
		assertEquals(10, mStyles.getMinZoomOsmOfSymbol("stops-bus", true, "ferry"));
		// A stop without a style: the max OSM zoom.
		assertEquals(18, mStyles.getMinZoomOsmOfSymbol("stops-bus", false, "ferry"));
		// An entry without zoomInterval is valid at every zoom, from 0 on.
		StyleFactory noInterval = new StyleFactory(2, 18, "{\"symbol_event\": [{\"type\": \"circle\"}]}");
		assertEquals("circle", noInterval.findStylePropertiesForZoom("symbol_event", 9).getString("type"));
		// A style valid from zoom 0 gives the minimum OSM zoom 0.
		assertEquals(0, noInterval.getMinZoomOsmOfSymbol("events", false, null));
	}

	@Test
	public void geometryStylesOfAreasAndLines() {
		MapGeometryStyle area = mStyles.getGeometryStyle("line_parkarea", true, 0);
		assertTrue(area.fill);
		// The fill colour shares the stroke's RGB with alpha 0x40, while the stroke is fully
		// opaque.
		assertEquals(0x401E64C8, area.fillColor);
		assertEquals(0xFF1E64C8, area.strokeColor);
		assertEquals(3, area.strokeWidth, 0);

		// A line is as wide as the circle radius at its OSM zoom (15: radius 5) times its width.
		MapGeometryStyle line = mStyles.getGeometryStyle("line_eventroute", false, 3);
		assertFalse(line.fill);
		assertEquals(0xFF8C3CB4, line.strokeColor);
		// 7.5 is the radius 5 times 1.5.
		assertEquals(7.5, line.strokeWidth, 1e-6);

		// No entry for the zoom, or an entry without a colour: no style.
		assertNull(mStyles.getGeometryStyle("line_eventroute", false, -5));
		// The symbol_event entry for vector zoom 4 is the icon entry, which has no colour.
		assertNull(mStyles.getGeometryStyle("symbol_event", true, 4));
	}

	@Test
	public void parseColorString() {
		// 38, 122 and 222 are 0x26, 0x7A and 0xDE; rgb gives full alpha 0xFF.
		assertEquals(0xFF267ADE, StyleFactory.parseColorString("rgb(38, 122, 222)"));
		// The alpha 0.35 × 255 = 89.25 becomes 89, which is 0x59.
		assertEquals(0x59267ADE, StyleFactory.parseColorString("rgba(38, 122, 222, 0.35)"));
		// Only the rgb and rgba forms are parsed: a hex string, or rgb with two numbers, gives 0.
		assertEquals(0, StyleFactory.parseColorString("#267ADE"));
		assertEquals(0, StyleFactory.parseColorString("rgb(38, 122)"));
	}
}
