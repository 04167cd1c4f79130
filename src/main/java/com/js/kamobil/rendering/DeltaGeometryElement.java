/*
 * Draws and measures shapes given as strings of delta-encoded integer coordinates in tenths of a
 * map unit. Each value starts with a letter: 'A'..'J' give a first digit of 0..9, while 'K'..'S'
 * give 1..9 and also flip that axis's running sign, which persists for later values. Decimal
 * digits follow the letter. Each decoded value is added to the previous coordinate, and x and y
 * alternate. In paint, any character other than 'A'..'S' ends the current path; paint turns each
 * run of coordinates into a Path, optionally shifted sideways, then fills and/or strokes it.
 * fillMinXMaxXMinYMaxY decodes the same format into a bounding box.
 */
package com.js.kamobil.rendering;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.vector.VectorElement;

public class DeltaGeometryElement extends VectorElement {

	private String mGeometry;
	private boolean mFill;
	private float mStrokeWidth;
	private int mStrokeColor = Color.TRANSPARENT;
	private int mFillColor = Color.TRANSPARENT;
	private double mDisplacement = 0;

	/**
	 * Decoded integers are divided by this, so 15 means 1.5 map units.
	 */
	private static final double GEOMETRY_SCALE = 10.0;

	public DeltaGeometryElement(String geometry, boolean doFill,
			float strokeWidth) {
		mGeometry = geometry;
		mFill = doFill;
		mStrokeWidth = strokeWidth;
	}

	public void setStrokeColor(int strokeColor) {
		mStrokeColor = strokeColor;
	}

	public void setFillColor(int fillColor) {
		mFillColor = fillColor;
	}

	public void setDisplacement(double displacement) {
		mDisplacement = displacement;
	}

	@Override
	public void paint(Canvas canvas, double scale, Point viewOffset) {
		// Nothing can be drawn without a stroke or a fill.
		if (mStrokeWidth <= 0 && !mFill) {
			return;
		}

		Paint strokePaint = null;
		if (mStrokeWidth > 0) {
			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeJoin(Paint.Join.ROUND);
			strokePaint.setStrokeCap(Paint.Cap.ROUND);
			strokePaint.setStrokeWidth(mStrokeWidth);
			strokePaint.setColor(mStrokeColor);
		}

		Paint fillPaint = null;
		if (mFill) {
			fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(mFillColor);
		}

		Path p = null;
		// Decoding state (previous integers and sign flags) is not reset at path separators, so
		// deltas continue across paths. For example, "B5C0" gives (15, 20), and a following "K3B"
		// gives x = 15 - 13 = 2 and y = 20 + 1 = 21.
		boolean pathStarted = true;
		double prevX = 0, prevY = 0;
		int prevIntX = 0, prevIntY = 0;
		double prevAltX = 0, prevAltY = 0;
		boolean prevNegX = false, prevNegY = false;

		int pos = 0, l = mGeometry.length();
		while (pos < l) {
			char ch = mGeometry.charAt(pos);
			pos++;
			// any character outside 'A'..'S' ends the current path
			boolean haveCommand = false;
			if ('A' <= ch && ch <= 'S') {
				boolean neg = ch > 'J';
				int intX = ch - (neg ? 'J' : 'A');
				while (pos < l) {
					ch = mGeometry.charAt(pos);
					if ('0' <= ch && ch <= '9') {
						intX = 10 * intX + (ch - '0');
						pos++;
					} else {
						break;
					}
				}
				if (neg) { // toggle
					if (!prevNegX)
						prevNegX = true;
					else
						prevNegX = false;
				}
				if (prevNegX)
					intX = -intX;
				intX += prevIntX;

				if (pos == l)
					break;
				ch = mGeometry.charAt(pos);
				pos++;
				if ('A' <= ch && ch <= 'S') {
					neg = ch > 'J';
					int intY = ch - (neg ? 'J' : 'A');
					while (pos < l) {
						ch = mGeometry.charAt(pos);
						if ('0' <= ch && ch <= '9') {
							intY = 10 * intY + (ch - '0');
							pos++;
						} else {
							break;
						}
					}
					if (neg) { // toggle
						if (!prevNegY)
							prevNegY = true;
						else
							prevNegY = false;
					}
					if (prevNegY)
						intY = -intY;
					intY += prevIntY;

					// calculate draw position
					double x = intX / GEOMETRY_SCALE * scale + viewOffset.x; // viewX
					double y = -intY / GEOMETRY_SCALE * scale + viewOffset.y; // viewY

					// Vertices are emitted one step late: each coordinate outputs the previous
					// vertex, so that vertex can be displaced using the normals of both adjacent
					// segments.
					if (p == null) {
						// first coordinate
						p = new Path();
						pathStarted = true;
						prevAltX = 0;
						prevAltY = 0;
					} else {
						double dX = x-prevX, dY = y-prevY;
						double lenSq = dX*dX + dY*dY;

						// For stroked-only shapes, a vertex less than one pixel away is skipped
						// when another coordinate follows directly. Its integers are still stored
						// so later deltas stay correct, but prevX/prevY are not, so the next
						// distance is measured from the last kept vertex.
						if (!mFill && (pos < l)) {
							// check if coordinate can be omitted to simplify shape
							ch = mGeometry.charAt(pos);
							if ('A' <= ch && ch <= 'S' && lenSq < 1.0) {
								// distance is negligible => ignore current coordinate
								prevIntX = intX;
								prevIntY = intY;
								continue;
							}
						}

						double actX = prevX, actY = prevY;
						
						// Each segment's unit normal is (-dY, dX)/len. The previous vertex moves
						// along the normalised sum of the previous and current normals; at the
						// first vertex the previous normal is zero, so only this segment's normal
						// applies. For example, a segment with dX = 10 and dY = 0 has normal (0,
						// 1), and a displacement of 3 moves the vertex 3 px down.
						if (mDisplacement != 0) {
							// calculate displacement
							if (lenSq == 0)
								lenSq = 1; // avoid div by zero
							double len = Math.sqrt(lenSq);
							double altX = -dY / len;
							double altY = dX / len;

							prevAltX += altX;
							prevAltY += altY;
							lenSq = prevAltX * prevAltX + prevAltY * prevAltY;
							if (lenSq != 0) {
			                	len = Math.sqrt(lenSq);
			                	prevAltX /= len;
			                	prevAltY /= len;
			                }
							
							actX += mDisplacement * prevAltX;
							actY += mDisplacement * prevAltY;

							prevAltX = altX;
							prevAltY = altY;
						}
						
						if (pathStarted) {
							p.moveTo((float) actX, (float) actY);
							pathStarted = false;
						} else {
							p.lineTo((float) actX, (float) actY);
						}
					}
					prevIntX = intX;
					prevIntY = intY;
					prevX = x;
					prevY = y;
				} else {
					break;
				}
			} else {
				haveCommand = true;
			}

			// At a command character or at the end, the last vertex is added using the last
			// segment's normal, and the path is drawn. A path with only one coordinate is never
			// drawn and is dropped.
			if ((haveCommand || pos == l) && p != null && !pathStarted) {
				double actX = prevX, actY = prevY;
				if (mDisplacement != 0) {
					actX += mDisplacement * prevAltX;
					actY += mDisplacement * prevAltY;
				}
				p.lineTo((float) actX, (float) actY);
				if (fillPaint != null) {
					canvas.drawPath(p, fillPaint);
				}
				if (strokePaint != null) {
					canvas.drawPath(p, strokePaint);
				}
				p = null;
				pathStarted = true;
			} else if (haveCommand) {
				// A lone coordinate is dropped, so it does not start the next path.
				p = null;
			}
		}
	}

	/**
	 * Decodes every coordinate, ignoring path separators, and writes minX, maxX, minY, maxY in map
	 * units into result[0..3] without negating y. It returns false for input with no coordinates,
	 * for an x value at the end of the string, or for an x value followed by a non-letter.
	 */
	public static boolean fillMinXMaxXMinYMaxY(String geom, double[] result) {
		boolean firstCoord = true;
		int prevIntX = 0, prevIntY = 0;
		boolean prevNegX = false, prevNegY = false;

		int minX = 0, maxX = 0;
		int minY = 0, maxY = 0;

		int pos = 0, l = geom.length();
		while (pos < l) {
			char ch = geom.charAt(pos);
			pos++;
			if ('A' <= ch && ch <= 'S') {
				boolean neg = ch > 'J';
				int intX = ch - (neg ? 'J' : 'A');
				while (pos < l) {
					ch = geom.charAt(pos);
					if ('0' <= ch && ch <= '9') {
						intX = 10 * intX + (ch - '0');
						pos++;
					} else {
						break;
					}
				}
				if (neg)
					prevNegX ^= true; // toggle
				if (prevNegX)
					intX = -intX;
				intX += prevIntX;

				if (pos == l)
					return false;
				ch = geom.charAt(pos);
				pos++;
				if ('A' <= ch && ch <= 'S') {
					neg = ch > 'J';
					int intY = ch - (neg ? 'J' : 'A');
					while (pos < l) {
						ch = geom.charAt(pos);
						if ('0' <= ch && ch <= '9') {
							intY = 10 * intY + (ch - '0');
							pos++;
						} else {
							break;
						}
					}
					if (neg)
						prevNegY ^= true; // toggle
					if (prevNegY)
						intY = -intY;
					intY += prevIntY;

					if (firstCoord) {
						minX = maxX = intX;
						minY = maxY = intY;
						firstCoord = false;
					} else {
						// The else-if is enough because the first coordinate sets both bounds, and
						// no value can be both below the minimum and above the maximum.
						if (intX < minX)
							minX = intX;
						else if (intX > maxX)
							maxX = intX;
						if (intY < minY)
							minY = intY;
						else if (intY > maxY)
							maxY = intY;
					}

					prevIntX = intX;
					prevIntY = intY;
				} else {
					return false;
				}
			}
		}
		if (firstCoord) {
			return false;
		} else {
			result[0] = minX / GEOMETRY_SCALE;
			result[1] = maxX / GEOMETRY_SCALE;
			result[2] = minY / GEOMETRY_SCALE;
			result[3] = maxY / GEOMETRY_SCALE;
			return true;
		}

	}
}
