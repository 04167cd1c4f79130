/*
 * Checks where QuadTree puts elements and what walk reports for a tile range. An element given by
 * smart-unit point or box lands in the deepest quad that still holds it, up to its max zoom.
 * Elements added by tile go straight to that quad. walk reports each element with its own zoom and
 * tile whenever that quad is an ancestor of, inside, or (with a border) next to the requested
 * tiles.
 */
package com.js.kamobil.util;

import static org.junit.Assert.assertEquals;

import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class QuadTreeTest {

	/**
	 * JUnit builds a new test instance per test method, so each test starts with an empty tree.
	 */
	private final QuadTree<String> tree = new QuadTree<String>();

	/** Smart units for a normalized position, rows counted from the top */
	private static Point su(double xNorm, double yNormFromTop) {
		// Smart y grows upward, so a row counted from the top is flipped: 0.1 from the top becomes
		// 0.9 of SMART_MAX_Y.
		return new Point(xNorm * CoordUtil.SMART_MAX_X, (1 - yNormFromTop) * CoordUtil.SMART_MAX_Y);
	}

	/** "element z/x/y" for each element the walk reports */
	private List<String> walk(int z, int xMin, int xMax, int yMin, int yMax, int zoomDeltaForBorder) {
		final List<String> found = new ArrayList<String>();
		tree.walk(z, xMin, xMax, yMin, yMax, zoomDeltaForBorder, new QuadTree.QuadTreeCallback<String>() {
			@Override
			public void handleElement(String element, int z, int x, int y) {
				found.add(element + " " + z + "/" + x + "/" + y);
			}
		});
		return found;
	}

	@Test
	public void pointsAndBoxesLandInTheDeepestQuadThatHoldsThem() {
		// At zoom 2 the grid is 4 tiles wide: x 0.7 * 4 = 2.8 gives tile 2 and y 0.1 * 4 = 0.4
		// gives row 0, hence 2/2/0.
		tree.addElementSU("point", su(0.7, 0.1), 2);
		// x 0.6..0.9 and y 0.1..0.2 share the quad 1/1/0, but not one at zoom 2
		tree.addElementSU("box", 0.6 * CoordUtil.SMART_MAX_X, 0.9 * CoordUtil.SMART_MAX_X,
				su(0, 0.1).y, su(0, 0.2).y, 5);
		// x 0.4..0.6 crosses the middle at 0.5, so only the root quad holds it, whatever the max
		// zoom.
		tree.addElementSU("straddling", 0.4 * CoordUtil.SMART_MAX_X, 0.6 * CoordUtil.SMART_MAX_X,
				su(0, 0.1).y, su(0, 0.2).y, 5);

		assertEquals(Arrays.asList("straddling 0/0/0", "box 1/1/0", "point 2/2/0"), walk(2, 2, 2, 0, 0, -1));
		// Tile 3/0 lies under 1/1/0 but not under 2/2/0, so the point drops out.
		assertEquals(Arrays.asList("straddling 0/0/0", "box 1/1/0"), walk(2, 3, 3, 0, 0, -1));
		// Tiles x 0..1 lie in the left half, under 1/0/0 and 1/0/1, so the box in 1/1/0 is not
		// reported.
		assertEquals(Arrays.asList("straddling 0/0/0"), walk(2, 0, 1, 0, 3, -1));
	}

	@Test
	public void walkWithBorderTakesOneTileAroundAtTheDeeperZoom() {
		// zoom 3 tile 2/2 is tiles 4..5 at zoom 4; the border widens that to 3..6
		tree.addElement("inside", 4, 5, 4);
		tree.addElement("low border", 4, 3, 3);
		tree.addElement("high border", 4, 6, 6);
		tree.addElement("outside", 4, 7, 4);

		assertEquals(Arrays.asList("low border 4/3/3", "inside 4/5/4", "high border 4/6/6"), walk(3, 2, 2, 2, 2, 1));
		// At -1 no border is added, so only tiles 4..5 in both axes count.
		assertEquals(Arrays.asList("inside 4/5/4"), walk(3, 2, 2, 2, 2, -1));

		// At the grid's edge the border reaches outside it; the walk keeps to the grid.
		tree.addElement("corner", 4, 0, 0);
		assertEquals(Arrays.asList("corner 4/0/0"), walk(3, 0, 0, 0, 0, 1));
		// Tile 3/3 spans 6..7 at zoom 4, widened to 5..8; inside (y 4) and outside (y 4) miss in
		// y.
		assertEquals(Arrays.asList("high border 4/6/6"), walk(3, 3, 3, 3, 3, 1));
	}

	@Test
	public void walkReportsWholeSubtreesBelowTheTargetDepth() {
		tree.addElement("deep", 6, 9, 40);
		tree.addElement("elsewhere", 6, 17, 40);

		// Tile 0/2 at zoom 2 covers x 0..15 and y 32..47 at zoom 6, so 9/40 is inside and 17/40 is
		// not.
		assertEquals(Arrays.asList("deep 6/9/40"), walk(2, 0, 0, 2, 2, -1));
	}
}
