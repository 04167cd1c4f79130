// Stand-in for the map SDK's RectangleInt class, written for this project (the SDK itself is not available).
package com.garteren.android.map.geometry;

/**
 * A rectangle in view-local pixels (y pointing down).
 */
public class RectangleInt {
	private final int mLeft;
	private final int mTop;
	private final int mRight;
	private final int mBottom;

	private RectangleInt(int left, int top, int right, int bottom) {
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
	}

	/**
	 * Returns the area of a view of the given size that is left when the insets are taken away.
	 */
	public static RectangleInt fromInsets(Insets insets, int width, int height) {
		return new RectangleInt(insets.left, insets.top, width - insets.right, height - insets.bottom);
	}

	public Point getCenter() {
		return new Point((mLeft + mRight) / 2.0, (mTop + mBottom) / 2.0);
	}
}
