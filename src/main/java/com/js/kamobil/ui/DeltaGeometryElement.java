/*
 * Draws a compact text-encoded geometry as paths relative to an anchor point, stroked and/or
 * filled, and optionally shifted sideways along the segment normals. Each point is an x then a y
 * value, and each value is a delta added to a running total. A value is a letter A..S giving the
 * leading digit, followed by decimal digits. Any other character where an x is expected ends the
 * current part. fillMinXMaxXMinYMaxY parses the same encoding to get the bounding box of the
 * accumulated coordinates, without the y negation that paint applies.
 */
package com.js.kamobil.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.vector.VectorElement;

public class DeltaGeometryElement extends VectorElement {
  
  /**
   * Encoded integers are tenths of a unit: a total of 15 becomes 1.5 before scaling.
   */
  private static final double GEOMETRY_SCALE = 10.0;

  private String mGeometry;
  private boolean mFill;
  private float mStrokeWidth;
  private int mStrokeColor = Color.TRANSPARENT;
  private int mFillColor = Color.TRANSPARENT;
  /**
   * Added directly to pixel coordinates, so it is a pixel offset; the sign selects the side of the
   * line.
   */
  private double mDisplacement = 0;
  
  public DeltaGeometryElement(String deltaGeometry, boolean fill, float strokeWidth) {
    mGeometry = deltaGeometry;
    mFill = fill;
    mStrokeWidth = strokeWidth;
  }
  
  public void setStrokeColor(int color) {
    mStrokeColor = color;
  }

  public void setFillColor(int color) {
    mFillColor = color;
  }
  
  public void setDisplacement(double displacement) {
    mDisplacement = displacement;
  }

  @Override
  public void paint(Canvas canvas, double scaleFactor, Point anchor) {
    // Nothing to draw without a positive stroke width or a fill.
    if (!(mStrokeWidth > 0) && !mFill) {
      return;
    }
    Paint strokePaint = null;
    Paint fillPaint = null;
    if (mStrokeWidth > 0) {
      strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      strokePaint.setStyle(Paint.Style.STROKE);
      strokePaint.setStrokeJoin(Paint.Join.ROUND);
      strokePaint.setStrokeCap(Paint.Cap.ROUND);
      strokePaint.setStrokeWidth(mStrokeWidth);
      strokePaint.setColor(mStrokeColor);
    }
    if (mFill) {
      fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      fillPaint.setStyle(Paint.Style.FILL);
      fillPaint.setColor(mFillColor);
    }

    int length = mGeometry.length();

    // The sign persists across values: once a K..S letter flips it, later A..J values stay
    // negative until another K..S letter.
    int xSign = 0;
    int ySign = 0;
    int xd = 0;
    int yd = 0;

    double priorPx = 0;
    double priorPy = 0;
    double px, py;
    Path path = null;
    // Stays true until the first segment of a part has been emitted; paths start with moveTo.
    boolean moveTo = true;

    // displacement calculation: unit normal of the prior segment
    double priorNx = 0;
    double priorNy = 0;
    
    for (int idx = 0; idx < length;) {
      boolean partEnds = true;
      char c = mGeometry.charAt(idx++);
      if ('A' <= c && c <= 'S') {
        // parse easting (x); letters K..S toggle the sign, the letter gives the leading digit
        boolean flipsSign = 'J' < c;
        // A..J give 0..9 and K..S give 1..9. "K5" gives 15 and flips the sign; if it was positive,
        // the delta is -15.
        int xDelta = c - (flipsSign ? 'J' : 'A');
        for (;;) {
          if (idx >= length) {
            break;
          }
          char d = mGeometry.charAt(idx);
          if (!('0' <= d && d <= '9')) {
            break;
          }
          idx++;
          xDelta = xDelta * 10 + (d - '0');
        }
        if (flipsSign) {
          xSign ^= 1;
        }
        if (xSign != 0) {
          xDelta = -xDelta;
        }
        xd += xDelta;
        // An x value with no y at the end stops painting; the pending part is not drawn.
        if (idx >= length) {
          return;
        }
        // parse northing (y)
        c = mGeometry.charAt(idx++);
        if ('A' <= c && c <= 'S') {
          flipsSign = 'J' < c;
          int yDelta = c - (flipsSign ? 'J' : 'A');
          for (;;) {
            if (idx >= length) {
              break;
            }
            char d = mGeometry.charAt(idx);
            if (!('0' <= d && d <= '9')) {
              break;
            }
            idx++;
            yDelta = yDelta * 10 + (d - '0');
          }
          if (flipsSign) {
            ySign ^= 1;
          }
          if (ySign != 0) {
            yDelta = -yDelta;
          }
          yd += yDelta;
        } else {
          return;
        }
        // Units to pixels: xd = 15 at scale factor 2 lies 3 px right of the anchor. y is negated because
        // northing grows upward while canvas y grows downward.
        px = anchor.x + scaleFactor * (xd / GEOMETRY_SCALE);
        py = anchor.y + scaleFactor * (-yd / GEOMETRY_SCALE);
        
        double ny;
        // The first point of a part is only stored. Drawing lags one point behind because a
        // point's displacement needs the normal of the segment after it.
        if (path == null) {
          path = new Path();
          moveTo = true;
          priorNx = 0;
          ny = 0;
        } else {
          double dx = px - priorPx;
          double dy = py - priorPy;
          double squareDist = dx * dx + dy * dy;
          // without fill, skip points closer than one pixel to the prior one (unless last of the part)
          if (!mFill && idx < length) {
            char d = mGeometry.charAt(idx);
            if ('A' <= d && d <= 'S' && squareDist < 1.0) {
              continue;
            }
          }
          if (mDisplacement != 0) {
            // A zero-length segment divides by 1 instead, giving a zero normal.
            double len = squareDist != 0 ? Math.sqrt(squareDist) : 1.0;
            // The normal is (-dy, dx) normalised. A rightward segment (dx=1, dy=0) gets (0, 1),
            // which is downward on the canvas.
            double nx = -dy / len;
            ny = dx / len;
            // displace the prior point along the mean of both segment normals:
            double x0 = priorNx + nx;
            double y0 = priorNy + ny;
            double norm = x0 * x0 + y0 * y0;
            // Opposite normals sum to zero; the vector stays zero and that point is not shifted.
            if (norm != 0) {
              norm = Math.sqrt(norm);
              x0 /= norm;
              y0 /= norm;
            }
            priorNx = nx;
            priorPx += x0 * mDisplacement;
            priorPy += y0 * mDisplacement;
          } else {
            // Without displacement the normals are unused, so the prior value is carried over.
            ny = priorNy;
          }
          // the prior point is drawn, the current one is kept for the next step
          if (moveTo) {
            path.moveTo((float) priorPx, (float) priorPy);
            moveTo = false;
          } else {
            path.lineTo((float) priorPx, (float) priorPy);
          }
        }
        priorNy = ny;
        priorPx = px;
        priorPy = py;
        partEnds = false;
      }
      // part ends?
      if ((partEnds || idx == length) && path != null && !moveTo) {
        if (mDisplacement != 0) {
          priorPx += priorNx * mDisplacement;
          priorPy += mDisplacement * priorNy;
        }
        path.lineTo((float) priorPx, (float) priorPy);
        if (fillPaint != null) {
          canvas.drawPath(path, fillPaint);
        }
        if (strokePaint != null) {
          canvas.drawPath(path, strokePaint);
        }
        path = null;
      } else if (partEnds) {
        // A part with a single point is dropped, so the point does not join the next part.
        path = null;
      }
    }
  }

  /**
   * Returns false when no point is found, or when a pair is truncated or has a non-letter in y
   * position. In those cases the array is left unchanged. On success the first four entries
   * receive minX, maxX, minY, maxY divided by GEOMETRY_SCALE.
   */
  public static boolean fillMinXMaxXMinYMaxY(String deltaGeometry, double[] minXMaxXMinYMaxY) {
    int minX = 0, maxX = 0, minY = 0, maxY = 0;
    int length = deltaGeometry.length();
    char c;

    boolean first = true;
    int idx = 0;
    int xSign = 0;
    int ySign = 0;
    int xd = 0;
    int yd = 0;
    for (;;) {
      // Characters other than A..S in x position are skipped without producing a point.
      if (idx >= length) {
        break;
      }
      // parse easting (x)
      c = deltaGeometry.charAt(idx++);
      if ('A' <= c && c <= 'S') {
        boolean flipsSign = 'J' < c;
        int xDelta = c - (flipsSign ? 'J' : 'A');
        for (;;) {
          if (idx >= length) {
            break;
          }
          c = deltaGeometry.charAt(idx);
          if (!('0' <= c && c <= '9')) {
            break;
          }
          idx++;
          xDelta = xDelta * 10 + (c - '0');
        }
        if (flipsSign) {
          xSign ^= 1;
        }
        if (xSign != 0) {
          xDelta = -xDelta;
        }
        xd += xDelta;
        if (idx >= length) {
          return false;
        }
        // parse northing (y)
        c = deltaGeometry.charAt(idx++);
        if ('A' <= c && c <= 'S') {
          flipsSign = 'J' < c;
          int yDelta = c - (flipsSign ? 'J' : 'A');
          for (;;) {
            if (idx >= length) {
              break;
            }
            c = deltaGeometry.charAt(idx);
            if (!('0' <= c && c <= '9')) {
              break;
            }
            idx++;
            yDelta = yDelta * 10 + (c - '0');
          }
          if (flipsSign) {
            ySign ^= 1;
          }
          if (ySign != 0) {
            yDelta = -yDelta;
          }
          yd += yDelta;
          // The first point seeds all four bounds, so no value can be both below min and above
          // max, which is why the else-if is enough.
          if (first) {
            minX = xd;
            maxX = minX;
            minY = yd;
            maxY = minY;
            first = false;
          } else {
            if (xd < minX) {
              minX = xd;
            } else if (xd > maxX) {
              maxX = xd;
            }
            if (yd < minY) {
              minY = yd;
            } else if (yd > maxY) {
              maxY = yd;
            }
          }
        } else {
          return false;
        }
      }
    }
    if (first) {
      return false;
    }
    minXMaxXMinYMaxY[0] = minX / GEOMETRY_SCALE;
    minXMaxXMinYMaxY[1] = maxX / GEOMETRY_SCALE;
    minXMaxXMinYMaxY[2] = minY / GEOMETRY_SCALE;
    minXMaxXMinYMaxY[3] = maxY / GEOMETRY_SCALE;
    return true;
  }
}
