// Stand-in for the map SDK's PolylineElement class, written for this project (the SDK itself is not available).
package com.garteren.android.map.vector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.garteren.android.map.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through smart unit points, drawn with a pixel width and colour. The
 * displacement moves each vertex that many pixels along the averaged unit
 * normal (-dy, dx) of its adjacent segments, in canvas coordinates.
 */
public abstract class PolylineElement extends VectorElement {
	private float mWidth = 1;
	private float mDisplacement = 0;
	private int mColor = Color.BLACK;
	private int mAlpha = 255;
	private List<Point> mPoints = new ArrayList<Point>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();

	PolylineElement() {
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setWidth(float px) {
		mWidth = px;
	}

	public void setDisplacement(float px) {
		mDisplacement = px;
	}

	public void setColor(int argb) {
		mColor = argb;
	}

	/** 0..255, replaces the alpha of the colour */
	public void setAlpha(int alpha) {
		mAlpha = alpha;
	}

	public void setPoints(List<Point> pointsSu) {
		mPoints = pointsSu != null ? new ArrayList<Point>(pointsSu) : new ArrayList<Point>();
	}

	/** Whether the line is cut to the canvas clip before it is drawn */
	boolean clipsToCanvas() {
		return false;
	}

	@Override
	public void paint(Canvas canvas, double scaleFactor, Point viewOffset) {
		int n = mPoints.size();
		if (n < 2 || mAlpha == 0) {
			return;
		}

		/* Canvas coordinates, in double precision */
		double[] xs = new double[n];
		double[] ys = new double[n];
		for (int i = 0; i < n; i++) {
			Point p = mPoints.get(i);
			xs[i] = viewOffset.x + p.x * scaleFactor;
			ys[i] = viewOffset.y - p.y * scaleFactor;
		}
		if (mDisplacement != 0) {
			displace(xs, ys);
		}

		mPath.reset();
		Rect clip = new Rect();
		if (clipsToCanvas() && canvas.getClipBounds(clip)) {
			double margin = mWidth + 2;
			addClipped(xs, ys, clip.left - margin, clip.top - margin, clip.right + margin, clip.bottom + margin);
		} else {
			mPath.moveTo((float) xs[0], (float) ys[0]);
			for (int i = 1; i < n; i++) {
				mPath.lineTo((float) xs[i], (float) ys[i]);
			}
		}
		if (mPath.isEmpty()) {
			return;
		}

		mPaint.setStrokeWidth(mWidth);
		mPaint.setColor(mColor);
		mPaint.setAlpha(mAlpha);
		canvas.drawPath(mPath, mPaint);
	}

	/** Moves every vertex along the averaged unit normal of its adjacent segments */
	private void displace(double[] xs, double[] ys) {
		int n = xs.length;
		double[] nx = new double[n - 1];
		double[] ny = new double[n - 1];
		for (int i = 0; i < n - 1; i++) {
			double dx = xs[i + 1] - xs[i];
			double dy = ys[i + 1] - ys[i];
			double length = Math.sqrt(dx * dx + dy * dy);
			if (length == 0) {
				length = 1;
			}
			nx[i] = -dy / length;
			ny[i] = dx / length;
		}
		for (int i = 0; i < n; i++) {
			double sx = (i > 0 ? nx[i - 1] : 0) + (i < n - 1 ? nx[i] : 0);
			double sy = (i > 0 ? ny[i - 1] : 0) + (i < n - 1 ? ny[i] : 0);
			double length = Math.sqrt(sx * sx + sy * sy);
			if (length != 0) {
				xs[i] += sx / length * mDisplacement;
				ys[i] += sy / length * mDisplacement;
			}
		}
	}

	/** Adds the parts of the line inside the rectangle to the path (Liang-Barsky per segment) */
	private void addClipped(double[] xs, double[] ys, double left, double top, double right, double bottom) {
		boolean open = false;
		for (int i = 0; i < xs.length - 1; i++) {
			double x0 = xs[i];
			double y0 = ys[i];
			double dx = xs[i + 1] - x0;
			double dy = ys[i + 1] - y0;
			double[] t = { 0, 1 };
			if (!clipEdge(-dx, x0 - left, t) || !clipEdge(dx, right - x0, t) || !clipEdge(-dy, y0 - top, t)
					|| !clipEdge(dy, bottom - y0, t)) {
				open = false;
				continue;
			}
			if (!open || t[0] > 0) {
				mPath.moveTo((float) (x0 + t[0] * dx), (float) (y0 + t[0] * dy));
			}
			mPath.lineTo((float) (x0 + t[1] * dx), (float) (y0 + t[1] * dy));
			open = t[1] == 1;
		}
	}

	private static boolean clipEdge(double p, double q, double[] t) {
		if (p == 0) {
			return q >= 0;
		}
		double r = q / p;
		if (p < 0) {
			if (r > t[1]) {
				return false;
			}
			if (r > t[0]) {
				t[0] = r;
			}
		} else {
			if (r < t[0]) {
				return false;
			}
			if (r < t[1]) {
				t[1] = r;
			}
		}
		return true;
	}
}
