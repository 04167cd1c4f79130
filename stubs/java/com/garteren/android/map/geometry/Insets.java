// Stand-in for the map SDK's Insets class, written for this project (the SDK itself is not available).
package com.garteren.android.map.geometry;

/**
 * Pixel distances from the four edges of a view.
 */
public class Insets {
	public static final Insets ZERO_INSETS = new Insets(0, 0, 0, 0);

	final int left;
	final int top;
	final int right;
	final int bottom;

	private Insets(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Insets)) {
			return false;
		}
		Insets i = (Insets) o;
		return left == i.left && top == i.top && right == i.right && bottom == i.bottom;
	}

	@Override
	public int hashCode() {
		return ((left * 31 + top) * 31 + right) * 31 + bottom;
	}
}
