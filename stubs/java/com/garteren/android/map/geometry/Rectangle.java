// Stand-in for the map SDK's Rectangle class, written for this project (the SDK itself is not available).
package com.garteren.android.map.geometry;

/**
 * An axis-parallel rectangle in smart units. The origin (x, y) is the minimum
 * corner; since the smart unit y axis points north, that is the bottom left.
 */
public class Rectangle {
	private final double mX;
	private final double mY;
	private final double mWidth;
	private final double mHeight;

	public Rectangle(double x, double y, double width, double height) {
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Creates the rectangle spanned by two opposite corners, given in any order.
	 */
	public static Rectangle fromPoints(Point p1, Point p2) {
		double minX = Math.min(p1.x, p2.x);
		double minY = Math.min(p1.y, p2.y);
		return new Rectangle(minX, minY, Math.max(p1.x, p2.x) - minX, Math.max(p1.y, p2.y) - minY);
	}

	public double getMinX() {
		return mX;
	}

	public double getMinY() {
		return mY;
	}

	public double getMaxX() {
		return mX + mWidth;
	}

	public double getMaxY() {
		return mY + mHeight;
	}
}
