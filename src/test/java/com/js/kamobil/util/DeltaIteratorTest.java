/*
 * Checks how DeltaIterator decodes letter-and-digit delta strings into running sums, one per
 * dimension. It also checks the optional start value and sign flip, and how an iterator
 * interleaves values with command chars, defaults and seek.
 */
package com.js.kamobil.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;

public class DeltaIteratorTest {

	@Test
	public void decodesDeltasPerDimension() throws Exception {
		// 'A'..'J' start 0..9, 'K'..'S' start -1..-9, digits follow.
		assertEquals(Arrays.asList(25, 2, 3), DeltaIterator.deltaDecode("C5L3B"));
		assertEquals(Arrays.asList(11, 22, 22, 44), DeltaIterator.deltaDecode("B1C2B1C2", 2));
		assertEquals(101, new DeltaIterator("B", 1, false, 100).nextValue());
		// With useDeltaNegative a negative delta flips the sign of the later ones.
		assertEquals(Arrays.asList(2, 0, -2), DeltaIterator.deltaDecode("CLC", 1, true));
	}

	@Test
	public void commandsKeepTheDimensionAndSeekStartsOver() throws Exception {
		DeltaIterator it = new DeltaIterator("B1xC2yB1", 2);
		assertEquals(11, it.nextValue());
		assertEquals('x', it.nextCommand());
		assertEquals(22, it.nextValue());
		assertThrows(Exception.class, it::nextValue);
		// The default takes the value's turn but leaves the command to be read.
		assertEquals(7, it.nextValue(7));
		assertEquals('y', it.nextCommand());
		// The default took dimension 0's turn, so B1 goes to dimension 1: 22 + 11 = 33.
		assertEquals(33, it.nextValue());
		it.seek(0);
		assertEquals(11, it.nextValue());
		assertThrows(Exception.class, () -> DeltaIterator.deltaDecode("B1x"));
	}
}
