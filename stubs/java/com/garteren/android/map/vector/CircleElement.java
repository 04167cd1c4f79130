// Stand-in for the map SDK's CircleElement class, written for this project (the SDK itself is not available).
package com.garteren.android.map.vector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.garteren.android.map.geometry.Point;

/**
 * A filled circle of a fixed pixel radius around a location, with an optional
 * halo (stroke) of the given width around it.
 */
public class CircleElement extends VectorElement {
	private final Point mCenter;
	private final float mRadius;
	private int mFillColor = Color.BLACK;
	private int mStrokeColor = Color.TRANSPARENT;
	private float mStrokeWidth = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * @param centerSu
	 *            the center in smart units
	 * @param radiusPx
	 *            the radius in pixels
	 */
	public CircleElement(Point centerSu, float radiusPx) {
		mCenter = centerSu;
		mRadius = radiusPx;
	}

	public void setFillColor(int argb) {
		mFillColor = argb;
	}

	public void setStrokeColor(int argb) {
		mStrokeColor = argb;
	}

	public void setStrokeWidth(float px) {
		mStrokeWidth = px;
	}

	@Override
	public void paint(Canvas canvas, double scaleFactor, Point viewOffset) {
		float x = (float) (viewOffset.x + mCenter.x * scaleFactor);
		float y = (float) (viewOffset.y - mCenter.y * scaleFactor);
		if (Color.alpha(mFillColor) != 0) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mFillColor);
			canvas.drawCircle(x, y, mRadius, mPaint);
		}
		if (mStrokeWidth > 0 && Color.alpha(mStrokeColor) != 0) {
			/* The halo is a ring around the fill */
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(mStrokeWidth);
			mPaint.setColor(mStrokeColor);
			canvas.drawCircle(x, y, mRadius + mStrokeWidth / 2, mPaint);
		}
	}
}
