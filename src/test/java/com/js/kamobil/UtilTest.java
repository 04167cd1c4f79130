/*
 * Checks the bounds scan of Util against geometry strings, delivered the way the app delivers
 * them: as one string value reported by the SAX-style JSON parser. The helper returns null when
 * the scan refuses the input, so the tests can check both the four bounds and the rejection of
 * incomplete coordinate pairs.
 */
package com.js.kamobil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.js.kamobil.util.json.JsonHandlerImpl;
import com.js.kamobil.util.json.StringJsonSaxParser;
import com.js.kamobil.util.json.ValueReader;

import org.junit.Test;

/** Util.fillMinXMaxXMinYMaxY, fed as the bundle scans feed it: a string value of the JSON parser. */
public class UtilTest {

	private static double[] bounds(String geometry) {
		// One-element arrays act as mutable holders, because the anonymous handler can only
		// capture final locals.
		final double[] result = new double[4];
		final boolean[] ok = new boolean[1];
		// Wrapping the geometry in quotes makes the whole document a single JSON string, so
		// onValue fires once with a reader positioned on it.
		new StringJsonSaxParser("\"" + geometry + "\"").parse(new JsonHandlerImpl() {
			@Override
			public void onValue(long position, ValueReader reader) {
				ok[0] = Util.fillMinXMaxXMinYMaxY(reader, result);
			}
		});
		// ok stays false when the scan fails, and also when onValue never ran.
		return ok[0] ? result : null;
	}

	@Test
	public void boundsOfDeltaPairsWithStickySigns() {
		// x: 43899450, +932, +0, -932, -0; y: 55082008, +0, -711, -0, +711 (the second Q turns the
		// sign back); chars between pairs are skipped.
		assertArrayEquals(new double[] {4389945.0, 4390038.2, 5508129.7, 5508200.8},
				bounds("E3899450F5082008J32A AQ11S32A,AQ11"), 1e-9);
	}

	@Test
	public void inputWithoutACompletePairIsRejected() {
		assertNull(bounds(""));
		assertNull(bounds("B2"));
		assertNull(bounds("B2,C3"));
	}
}
