/*
 * Draws a bundle's vector geometries onto the map canvas. On each paint, the view's scale and
 * offset are turned into one tile zoom, column and row, and the bundle's quad tree is walked for
 * that tile. Each geometry that has a style is decoded from its compact coordinate text into an
 * Android Path, then filled, stroked or both. mPath is reused across geometries: it is reset
 * before each one and after each drawn part. Whether a failed walk throws or only logs is fixed at
 * construction.
 */
package com.js.kamobil.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.js.kamobil.data.bundle.Bundle;
import com.js.kamobil.data.style.MapGeometryStyle;
import com.js.kamobil.data.style.StyleFactory;
import com.js.kamobil.util.json.ValueReader;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.vector.VectorElement;

public class BundleGeometryElement extends VectorElement {

    private Bundle mBundle;
    private StyleFactory mStyleFactory;
    /**
     * When true, an exception while walking geometries is rethrown wrapped in a RuntimeException;
     * when false it is only logged, and the rest of that tile is not painted for the frame.
     */
    private boolean mFailOnError;
    /**
     * Passed unchanged to Bundle.walkMapGeometries as its border-zoom argument.
     */
    private int mTreeBorderZoom;
    /**
     * Shared scratch path; each drawn part is built into it and reset afterwards, so nothing
     * carries over between geometries.
     */
    private Path mPath;

    // debugging
    private int mLoadedGeometries;
    /**
     * Per-paint counters: loaded counts geometries the walk delivers, painted counts those for
     * which the style factory returns a style; both are reset to zero at the start of paint.
     */
    private int mPaintedGeometries;

    public BundleGeometryElement(Bundle bundle, StyleFactory styleFactory, boolean failOnError, int treeBorderZoom) {
        mBundle = bundle;
        mStyleFactory = styleFactory;
        mFailOnError = failOnError;
        mTreeBorderZoom = treeBorderZoom;
        mPath = new Path();
    }

    @Override
    public void paint(final Canvas canvas, final double scaleFactor, final Point viewOffset) {
        // Number of tiles across the world at this scale: the world width divided by the map width
        // one tile covers. Example: if SMART_MAX_X / TILE_WIDTH is 4 and scaleFactor is 256,
        // tileCount is 1024.
        int tileCount = (int) Math.round(CoordUtil.SMART_MAX_X / (CoordUtil.TILE_WIDTH / scaleFactor));
        // log2 of tileCount, rounded, so a count that is not a power of two snaps to the nearest
        // zoom; 1024 gives 10.
        final int tileZoom = (int) Math.round(Math.log(tileCount) / Math.log(2));
        // The row is tileCount minus the offset in tiles, so rows count the opposite way from view
        // y.
        final int x = (int) Math.round(-viewOffset.x / CoordUtil.TILE_WIDTH);
        final int y = tileCount - (int) Math.round(viewOffset.y / CoordUtil.TILE_WIDTH);
        // debugging
        mLoadedGeometries = 0;
        mPaintedGeometries = 0;
        // The walk visits only the geometries of this one tile, and each is painted inside the
        // callback, so an exception from paintGeometry ends the walk and lands in the catch below.
        try {
            mBundle.walkMapGeometries(tileZoom, x, y, mTreeBorderZoom, new Bundle.MapGeometryHandler() {
                @Override
                public void onMapGeometry(String osmTags, boolean isClosed, ValueReader coordinates) {
                    mLoadedGeometries++;
                    paintGeometry(canvas, scaleFactor, viewOffset, tileZoom, osmTags, isClosed, coordinates);
                }
            });
        } catch (Exception e) {
            String message = "Painting geometries in tile " + tileZoom + "/" + x + "/" + y
                    + " for bundle " + mBundle.getName() + " failed";
            if (mFailOnError) {
                throw new RuntimeException(message, e);
            } else {
                Log.e("KA mobil", message, e);
            }
        }
    }

    private void paintGeometry(Canvas canvas, double scaleFactor, Point viewOffset, int tileZoom, String osmTags, boolean isClosed, ValueReader coordinates) {
        // The style is looked up for the vector-map zoom converted from the tile zoom; a null
        // style means the geometry is not drawn at this zoom and is not counted as painted.
        int zoomVm = (int) mStyleFactory.zoomOsmToZoomVectormap(tileZoom);
        MapGeometryStyle style = mStyleFactory.getGeometryStyle(osmTags, isClosed, zoomVm);
        if (style == null) {
            return;
        }
        mPaintedGeometries++;
        paintGeometry(canvas, scaleFactor, viewOffset, style, coordinates);
    }

    private void paintGeometry(Canvas canvas, double scaleFactor, Point viewOffset, MapGeometryStyle style, ValueReader coordinates) {
        // Without a positive stroke width and without fill there is nothing to draw.
        if (!(style.strokeWidth > 0) && !style.fill) {
            return;
        }
        mPath.reset();
        Paint strokePaint;
        // A stroke paint exists only for a positive width and a fill paint only when fill is set;
        // a null paint later skips that drawing pass.
        if (style.strokeWidth > 0) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeWidth(style.strokeWidth);
            strokePaint.setColor(style.strokeColor);
        } else {
            strokePaint = null;
        }
        Paint fillPaint;
        if (style.fill) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(style.fillColor);
        } else {
            fillPaint = null;
        }

        // Decoder state: x and y accumulate deltas in tenths, and the sign flags persist from pair
        // to pair. The lastPoint fields hold the last kept point, which is emitted one step late
        // so displacement can use the following segment. The lastLine fields hold the previous
        // segment's unit normal.
        boolean xSign = false;
        int x = 0;
        boolean ySign = false;
        int y = 0;
        boolean hasLastPoint = false;
        double lastPointX = 0;
        double lastPointY = 0;
        boolean needsMoveTo = true;
        double lastLineDx = 0;
        double lastLineDy = 0;

        // Each pair is an x part then a y part; a part is a letter A–S followed by decimal digits.
        // A–J give a leading digit 0–9, while K–S give 1–9 and first flip that axis's sticky sign.
        // Example with both signs positive: 'B5K2' gives x += 15, then the y sign flips and y -=
        // 12; a later y part 'C' gives y -= 2, since the sign stays flipped.
        int ch = coordinates.getNextChar();
        while (ch != ValueReader.DONE) {
            // nextCh is read ahead each round: after a letter it starts the digit run, after a
            // separator it becomes the next ch.
            int nextCh = coordinates.getNextChar();
            boolean isSeparator;
            double pointY;
            // ch starts the next coordinate pair
            if ('A' <= ch && ch <= 'S') {
                // letters after 'J' toggle the sign of the following deltas
                boolean isXToggle = 'J' < ch;
                int num = ch - (isXToggle ? 'J' : 'A');
                int yStartCh;
                for (yStartCh = nextCh; yStartCh != ValueReader.DONE && '0' <= yStartCh && yStartCh <= '9'; yStartCh = coordinates.getNextChar()) {
                    num = num * 10 + yStartCh - '0';
                }
                if (isXToggle) {
                    xSign = !xSign;
                }
                if (xSign) {
                    num = -num;
                }
                x += num;
                // If the stream ends after an x part, or a y part does not start with a letter,
                // decoding stops and the part still held in mPath is not drawn.
                if (yStartCh == ValueReader.DONE) {
                    return;
                }
                int afterYStartCh = coordinates.getNextChar();
                if (yStartCh < 'A' || yStartCh > 'S') {
                    return;
                }
                boolean isYToggle = 'J' < yStartCh;
                num = yStartCh - (isYToggle ? 'J' : 'A');
                // After this loop, ch holds the first character after the y digits, which the rest
                // of the round checks for another pair, a separator or the end.
                for (ch = afterYStartCh; ch != ValueReader.DONE && '0' <= ch && ch <= '9'; ch = coordinates.getNextChar()) {
                    num = num * 10 + ch - '0';
                }
                if (isYToggle) {
                    ySign = !ySign;
                }
                if (ySign) {
                    num = -num;
                }
                y += num;

                // Tenths are scaled to screen units and shifted by the view offset, with y
                // negated. Example: y = 25, scaleFactor 2 and offset y 100 give 100 - 5 = 95.
                double pointX = x / 10.0 * scaleFactor + viewOffset.x;
                pointY = viewOffset.y + -y / 10.0 * scaleFactor;
                // The first point of a part is only remembered; moveTo waits for a second point,
                // and the previous normal is cleared so the first displacement uses this segment's
                // normal alone.
                if (!hasLastPoint) {
                    hasLastPoint = true;
                    needsMoveTo = true;
                    lastLineDx = 0;
                    lastLineDy = 0;
                } else {
                    double dx = pointX - lastPointX;
                    double dy = pointY - lastPointY;
                    double squareLength = dx * dx + dy * dy;
                    // skip points too close to the previous one, unless a fill or the end of the line follows
                    if (!style.fill && ch != ValueReader.DONE && 'A' <= ch && ch <= 'S' && squareLength < 1) {
                        // Continuing skips the lastPoint updates, so the next distance is measured
                        // from the last kept point, while x and y keep their accumulated deltas.
                        continue;
                    }
                    if (style.displacement != 0) {
                        // A zero-length segment divides by 1 instead, giving a zero normal rather
                        // than NaN.
                        double len = squareLength != 0 ? Math.sqrt(squareLength) : 1;
                        // (-dy, dx) / len is the segment's unit normal, a quarter turn from its
                        // direction.
                        double lineDx = -dy / len;
                        double lineDy = dx / len;

                        // The previous point is shifted along the normalised sum of the previous
                        // and current normals, so at a bend it moves along the bisector; if the
                        // normals cancel, the sum stays zero and the point is not moved.
                        double displaceX = lastLineDx + lineDx;
                        double displaceY = lastLineDy + lineDy;
                        double displaceLength = displaceX * displaceX + displaceY * displaceY;
                        if (displaceLength != 0) {
                            displaceLength = Math.sqrt(displaceLength);
                            displaceX /= displaceLength;
                            displaceY /= displaceLength;
                        }

                        lastPointX += displaceX * style.displacement;
                        lastPointY += displaceY * style.displacement;

                        lastLineDx = lineDx;
                        lastLineDy = lineDy;
                    }

                    // The previous point is emitted only now, once its outgoing segment is known.
                    if (needsMoveTo) {
                        mPath.moveTo((float) lastPointX, (float) lastPointY);
                        needsMoveTo = false;
                    } else {
                        mPath.lineTo((float) lastPointX, (float) lastPointY);
                    }
                }

                lastPointX = pointX;
                isSeparator = false;
            }
            // any other character ends the current line
            else {
                // A separator carries no coordinates: pointY keeps the last kept y, so the closing
                // lineTo below uses the last point.
                pointY = lastPointY;
                ch = nextCh;
                isSeparator = true;
            }

            // A part is closed at a separator or at the end, but only after it reached a second
            // point; a part with a single point draws nothing.
            if ((isSeparator || ch == ValueReader.DONE) && !mPath.isEmpty() && !needsMoveTo) {
                if (style.displacement != 0) {
                    // The final point has no following segment, so it is shifted along the last
                    // segment's normal alone.
                    lastPointX += style.displacement * lastLineDx;
                    pointY += style.displacement * lastLineDy;
                }

                mPath.lineTo((float) lastPointX, (float) pointY);

                // Fill is drawn before stroke so the outline stays on top.
                if (fillPaint != null) {
                    canvas.drawPath(mPath, fillPaint);
                }
                if (strokePaint != null) {
                    canvas.drawPath(mPath, strokePaint);
                }
                // Each part is drawn once; the next part starts from an empty path.
                mPath.reset();

                // The next letter then starts a fresh part with moveTo.
                hasLastPoint = false;
            }
            // Stored at the end of every round not skipped, pairing with lastPointX for the next
            // segment.
            lastPointY = pointY;
        }
    }

}
