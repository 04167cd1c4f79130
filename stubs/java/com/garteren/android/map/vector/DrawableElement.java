// Stand-in for the map SDK's DrawableElement class, written for this project (the SDK itself is not available).
package com.garteren.android.map.vector;

import android.content.Context;
import android.widget.ImageView;

import com.garteren.android.map.geometry.Point;

/**
 * A drawable resource shown centred on a location.
 */
public class DrawableElement extends AbstractTopLevelViewElement {
	/**
	 * @throws android.content.res.Resources.NotFoundException
	 *             if there is no drawable with this id
	 */
	@SuppressWarnings("deprecation")
	public DrawableElement(Context context, int drawableResId, Point locationSu) {
		super(locationSu);
		ImageView view = new ImageView(context);
		view.setImageDrawable(context.getResources().getDrawable(drawableResId));
		setMeasurementView(view);
		setTopLevelView(view, false);
	}
}
