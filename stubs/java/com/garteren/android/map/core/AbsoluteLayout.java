// Stand-in for the map SDK's AbsoluteLayout class, written for this project (the SDK itself is not available).
package com.garteren.android.map.core;

import android.content.Context;

/**
 * A container that places its children at absolute pixel positions
 * (AbsoluteLayout.LayoutParams x and y), each with its measured size.
 */
@SuppressWarnings("deprecation")
public class AbsoluteLayout extends android.widget.AbsoluteLayout {
	public AbsoluteLayout(Context context) {
		super(context);
	}
}
