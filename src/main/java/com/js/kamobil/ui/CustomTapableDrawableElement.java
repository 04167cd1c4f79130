/*
 * Wraps a drawable in an ImageButton with no background, inside an AbsoluteLayout that the map
 * positions at a point. Images smaller than 32 dp get padding that makes the tap area at least
 * that size. The button is registered as the measurement view and the container as the top-level
 * view. Clicks go to the optional TapDelegate. setLabelText can later add or replace one TextView
 * in the same container, offset by the same image padding.
 */
package com.js.kamobil.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garteren.android.map.core.AbsoluteLayout;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.vector.AbstractTopLevelViewElement;

/**
 * Extends {@link AbstractTopLevelViewElement} so we can position views.
 * Taps on the 'measurement view' will be forwarded to the element's {@link TapDelegate}.
 */
public class CustomTapableDrawableElement extends AbstractTopLevelViewElement {
	public interface TapDelegate {
		void elementTapped(CustomTapableDrawableElement element);
	}
	
	/**
	 * Minimum edge of the tappable area in dp; the image padding is derived from it.
	 */
	private static int MIN_SIZE_DP = 32;
	private Context mContext;
	private AbsoluteLayout mContainer;
	private TextView mLabel;
	private int mImagePaddingX;
	private int mImagePaddingY;
	
	private TapDelegate mTapDelegate = null;

	public CustomTapableDrawableElement(Context context, int resId, Point location) {
		super(location);
		mContext = context;
		float density = context.getResources().getDisplayMetrics().density;
		Drawable drawable = context.getResources().getDrawable(resId);
		// Pads each side by half the shortfall to MIN_SIZE_DP. At density 2 with a 20 px wide
		// image: floor(20/2)=10 dp, (32-10)/2=11 dp, so 22 px per side and 64 px (32 dp) in total.
		// Images 32 dp or wider would give a negative value, so it is clamped to 0.
		mImagePaddingX = Math.max(0, (int) Math.ceil((MIN_SIZE_DP - Math.floor(drawable.getIntrinsicWidth() / density)) / 2 * density	));
		mImagePaddingY = Math.max(0, (int) Math.ceil((MIN_SIZE_DP - Math.floor(drawable.getIntrinsicHeight() / density)) / 2 * density	));
		
		mContainer = new AbsoluteLayout(context);
		ImageButton button = new ImageButton(context);
		button.setPadding(mImagePaddingX, mImagePaddingY, mImagePaddingX, mImagePaddingY);
		button.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
		// Removes the default button background so only the drawable and its transparent padding
		// show.
		button.setBackgroundResource(0);
		button.setImageDrawable(drawable);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no delegate set, taps are ignored.
				if (mTapDelegate != null) {
					mTapDelegate.elementTapped(CustomTapableDrawableElement.this);
				}				
			}
		});
		setMeasurementView(button);
		mContainer.addView(button);
		
		setTopLevelView(mContainer, false);
	}
	
	/**
	 * Adds a text label to the element. A previous label is removed, if called twice.
	 * @param backgroundColor May be Color.TRANSPARENT.
	 * @param isCentered The label is centered horizontally and vertically on its position,	
	 *   otherwise its top left corner is placed there.
	 */
	public void setLabelText(String text, int paddingX, int paddingY, int textColor, int backgroundColor, boolean isCentered) {
		// Removing first keeps at most one label in the container.
		if (mLabel != null) {
			mContainer.removeView(mLabel);
			mLabel = null;
		}
		// Passing null text only removes the existing label.
		if (text != null) {
			float density = mContext.getResources().getDisplayMetrics().density;
			mLabel = new TextView(mContext);
			mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * density);
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				mImagePaddingX + paddingX, mImagePaddingY + paddingY);
			mLabel.setLayoutParams(params);
			mLabel.setBackgroundColor(backgroundColor);
			mLabel.setTextColor(textColor);
			mLabel.setText(text);
			mLabel.setPadding((int) (3 * density), 0, (int) (3 * density), 0);
			if (isCentered) {
				// The label is measured here because it is not laid out yet. Shifting params by
				// half its size centres it on the position: a 40x16 px label moves 20 px left and
				// 8 px up.
				mLabel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				params.x -= mLabel.getMeasuredWidth() / 2;
				params.y -= mLabel.getMeasuredHeight() / 2;
			}
			mContainer.addView(mLabel);
		}
	}
	
	public TapDelegate getTapDelegate() {
		return mTapDelegate;
	}

	public void setTapDelegate(TapDelegate tapDelegate) {
		this.mTapDelegate = tapDelegate;
	}
}
