// Stand-in for the map SDK's IntQuadTree class, written for this project (the SDK itself is not available).
package com.garteren.android.map.util.quadtree;

import com.garteren.android.map.geometry.Point;
import com.js.kamobil.util.QuadTree;

/**
 * A quad tree of int elements, kept in the app's own {@link QuadTree}; the
 * smart unit mapping, the walk and its border are those of QuadTree.
 */
public class IntQuadTree {
	/**
	 * Called for each element during a walk. A RuntimeException thrown here
	 * aborts the walk and reaches the caller of walk.
	 */
	public interface IntQuadTreeCallback {
		void handleElement(int element, int z, int x, int y);
	}

	private final QuadTree<Integer> mTree = new QuadTree<Integer>();

	/** Adds an element at a point (smart units), at depth maxZ */
	public void addElementSU(int element, double xSu, double ySu, int maxZ) {
		mTree.addElementSU(element, new Point(xSu, ySu), maxZ);
	}

	/**
	 * Adds an element over a box (smart units), at the deepest node (at most
	 * maxZ) whose quad holds the whole box.
	 */
	public void addElementSU(int element, double xMinSu, double xMaxSu, double yMinSu, double yMaxSu, int maxZ) {
		mTree.addElementSU(element, xMinSu, xMaxSu, yMinSu, yMaxSu, maxZ);
	}

	/**
	 * Walks the tiles xMin..xMax, yMin..yMax (inclusive, rows from the top) at
	 * zoom z. A border delta d >= 0 walks at z + d over the range scaled by 2^d
	 * and widened by one tile on each side. Reports the elements of every node
	 * on the way and of the whole subtrees below the target depth. Ranges
	 * reaching outside the tree are clipped to it.
	 */
	public void walk(int z, int xMin, int xMax, int yMin, int yMax, int zoomDeltaForBorder, final IntQuadTreeCallback callback) {
		mTree.walk(z, xMin, xMax, yMin, yMax, zoomDeltaForBorder, new QuadTree.QuadTreeCallback<Integer>() {
			@Override
			public void handleElement(Integer element, int z, int x, int y) {
				callback.handleElement(element, z, x, y);
			}
		});
	}
}
