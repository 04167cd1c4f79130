package com.garteren.android.map.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.garteren.android.map.geometry.Insets;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.geometry.Rectangle;
import com.garteren.android.map.geometry.RectangleInt;
import com.garteren.android.map.remote.io.MapRPCClient;
import com.garteren.android.map.remote.io.MapServerSettings;
import com.garteren.android.map.remote.io.RequestBuilder;
import com.garteren.android.map.util.CoordUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This view class consists of a MapView, which provides the basic
 * interaction methods to control the displayed view portion (pan, zoom and
 * rotation). It is based on a stack of MapLayer objects. The bottommost layer
 * in this stack has the lowest layer index and will be painted first.<br>
 * <br>
 * Each such layer provides functions to draw content.<br>
 * All layers in the stack have an associated name. Only one layer within the
 * stack may have the 'active' property, which gets the focus of all UI
 * interaction primitives (clicks, drags etc.).<br>
 * If no layer is active, all layers in the stack are notified of the event
 * from top to bottom until one reports that the event was handled (or the
 * bottom layer is reached).<br>
 * <br>
 * It supports two content display modes: <br>
 * <ul>
 * <li>The canvas based mode paints all layers into the canvas of this view.
 * <li>The sub-view based mode adds the views of the layers as child views,
 * which move with the Android views matrix capabilities. The draw order of
 * these views follows the order of the layers.
 * </ul>
 */
public class LayeredMapView extends RelativeLayout implements LayeredMap {
	/**
	 * Default duration of an animation between two views, in
	 * miliseconds.
	 */
	private static final double ANIMATION_DURATION = 300;
	/**
	 * How long you have to wait between refreshes, in miliseconds (eg.
	 * 8ms -> max 125fps).
	 */
	private static final long MIN_REFRESH_DELAY = 8;
	/** User delegate object for various events */
	private MapViewDelegate mDelegate = null;
	/** List of top-level views that are independent from the map viewport */
	private ArrayList<View> mTopLevelViews = new ArrayList<View>();
	/** Priority of top-level views for ordering */
	private ArrayList<Integer> mTopLevelViewPriorities = new ArrayList<Integer>();
	/** Top-level view container */
	private AbsoluteLayout mTopLevelViewContainer;
	/** Border of the view that will not be covered by top level view elements */
	protected Insets mCoveredBorder = Insets.ZERO_INSETS;
	/** Cached uncovered rectangle, null if it has to be recomputed */
	protected RectangleInt mUncoveredRect;
	/** Indicates if the content of the rendered view is valid */
	protected boolean mRenderedViewValid = false;
	/** Whether mInitialRect should be applied the next time the map is laid out */
	protected boolean mApplyInitialRect = true;
	/** Whether the map has been initialized (set up, ready to display data) */
	protected boolean mInitialized = false;
	/**
	 * Changes mask to fire view-changed event after the next layout pass, or 0
	 * if no changes shall be fired after layout
	 */
	protected int mSizeChangesMaskToFireAfterLayout = 0;
	/** App/dev delegate to fire when the map becomes initialized */
	protected MapInitializedDelegate mMapInitializedDelegate;
	/** Initial map rectangle */
	protected Rectangle mInitialRect = new Rectangle(4.293961E06, 5.400533E06, 208847.0, 279034.0);
	/** Zoom level to apply in addition to the initial rectangle */
	private int mInitialZoomDelta = 0;
	/** The rendering mode that is set for this map */
	protected RenderingMode mRenderingMode;
	/** The target view, which contains the client's goals */
	protected MapView mTargetView;
	/** The visible view, which is the currently visible part of the data */
	protected MapView mVisibleView;
	/** The rendered view, which is the last rendered visible view */
	protected MapView mRenderedView;
	/** The currently selected layer, which receives the touch events */
	protected MapLayer activeLayer;
	/** Ordered list of layers */
	protected ArrayList<MapLayer> layerList;
	/** Layers associated with their respective name */
	protected HashMap<String, MapLayer> layerMap;
	/** The visible view at the start of the current animation */
	protected MapView anmStartView;
	/** The current animation's start time, or -1 if no animation runs */
	protected long anmStartTime = -1;
	/** Bit mask with event types ORred on it during bulk mode */
	protected int bulkChangesMask;
	/** RPC client used by the request builders */
	protected MapRPCClient mRPCClient;
	/** Whether this view has been closed */
	private boolean mClosed = false;
	private Runnable mUnhandledTapRunnable = new Runnable() {
		@Override
		public void run() {
			// Cleared first, so a new tap can be posted. Nothing is reported after close.
			mUnhandledTapPosted = false;
			if (!mClosed && mDelegate != null) {
				mDelegate.unhandledTap();
			}
		}
	};
	/** Whether a "unhandledTap" runnable has been posted but not yet executed */
	boolean mUnhandledTapPosted = false;
	/** Whether the current event sequence entitles its user to trigger "unhandled tap" and "unhandled long press" events */
	boolean mHasFocusForEvent = true;
	/** whether a delegate fired on the current event */
	boolean mEventHandled;
	/** whether the delegate chain handled or consumed the current event */
	boolean mEventHandledOrConsumed;
	/** whether to use onInterceptTouchEvent/mEventHandled/mEventHandledOrConsumed instead of onTouchEvent */
	boolean mUseInterceptedTouchEvents = false;
	/** The TouchEventManager that receives event from this view */
	protected TouchEventManager mTouchEventManager;
	/** The count of bulk modes which were started but not ended */
	protected int bulkModeStackSize = 0;
	/** Whether onViewChanged should automatically manage bulk mode */
	private boolean mUseAutoBulkMode = false;
	/** Whether we are currently inside a fireViewChanged call */
	private boolean mFiringBulkEvent = false;
	/** Ends automatic bulk mode as soon as all events have been processed */
	private Runnable mAutoBulkModeRunnable = new Runnable() {
		@Override
		public void run() {
			/* Only end the bulk mode if we didn't close yet */
			if (!mClosed) {
				// Runs after the events of the current message have been processed, closing the
				// bulk opened in onViewChanged.
				endBulkMode();
			}
		}
	};
	/** Scheduling the animation */
	protected Handler mHandler = new Handler();
	/** The last time we started either drawing to canvas or snapshotting the rendered view */
	protected long mLastRefreshTime = -1;
	/** Whether a refresh run has been requested but not yet started */
	private boolean mRefreshPlanned = false;
	/** Set until the refresh runnable is executed */
	private boolean mRefreshDelayed = false;
	/** Perform animation runs and trigger refreshes to display next animation step */
	private Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshRunnableRun();
		}
	};
	/** Whether the top-level views need a layout at the next refresh */
	private boolean mNeedTopLevelViewLayout;
	/** Side length of the square drawing area, at least the view diagonal */
	protected int mDrawWidth = -1;

	/** Whether the visible view equals the target view and no animation runs */
	protected boolean mInStableView = true;

	/** Whether the visible zoom has stayed equal to the target zoom since the view became stable */
	protected boolean mZoomStable = true;

	/** Whether there's a refresh event because we should enter stable view in this refresh run */
	protected boolean mTransitionToStableView = false;
	
	/**
	 * Delegate that is fired to indicate to a client app that an unhandled
	 * tap or long press occurred
	 */
	public interface MapViewDelegate {
		/**
		 * Fired when a long press occurs that was not handled by any layer
		 * 
		 * @param evt
		 *            the touch event of the long press
		 */
		public void unhandledLongPress(TouchEvent evt);
		
		/**
		 * Fired when a single tap occurs that was not handled by any layer
		 */
		public void unhandledTap();
	}

	/**
	 * Delegate that is fired to indicate to a client app that the map control
	 * was initialized, that is, the first layout with a known size happened.
	 */
	public interface MapInitializedDelegate {
		/**
		 * Fired to indicate that the map control was initialized, that is, the
		 * first layout with a known size happened.
		 */
		public void onMapInitialized();
	}

	/**
	 * Creates a new map view.
	 * 
	 * @param context
	 *            The application context, forwarded to the superclass.
	 */
	public LayeredMapView(Context context) {
		super(context);
		init();
	}

	/**
	 * Creates a new map view.
	 * 
	 * @param context
	 *            The application context, forwarded to the superclass.
	 * @param attrs
	 *            From layout files, forwarded to the superclass.
	 */
	public LayeredMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Lets child views draw beyond this view's bounds.
		setClipChildren(false);

		mRenderingMode = supportsViewMatrix() ? RenderingMode.SUB_VIEWS : RenderingMode.CANVAS;
		
		/* top-level view container */
		mTopLevelViewContainer = new AbsoluteLayout(getContext());
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The container is added first. Layer views are inserted at or after index 0 in front of
		// it, so they always draw below the top-level views.
		addView(mTopLevelViewContainer, containerParams);

		mTargetView = new MapView(this);
		mVisibleView = new MapView(this);
		mRenderedView = new MapView(this);

		layerList = new ArrayList<MapLayer>();
		layerMap = new HashMap<String, MapLayer>();

		/* Register change listeners for the views */
		mTargetView.addMapViewChangedListener(new MapViewChangedListener() {
			@Override
			public void onMapViewChanged(int changesMask) {
				onTargetViewChanged(changesMask);
			}
		});

		mVisibleView.addMapViewChangedListener(new MapViewChangedListener() {
			@Override
			public void onMapViewChanged(int changesMask) {
				onVisibleViewChanged(changesMask);
			}
		});

		mRenderedView.addMapViewChangedListener(new MapViewChangedListener() {
			@Override
			public void onMapViewChanged(int changesMask) {
				onRenderedViewChanged(changesMask);
			}
		});

		mTouchEventManager = new TouchEventManager(getContext(), new TouchEventManager.TouchEventDelegate() {
			@Override
			public void onTouchEvent(TouchEvent evt) {
				fireTouchEvent(evt);
			}
		});
	}

	@Override
	public void close() {
		// Layers are closed before the lists are cleared. mClosed then stops the pending refresh,
		// tap and auto-bulk runnables.
		for (int i = 0; i < layerList.size(); i++) {
			MapLayer layer = layerList.get(i);

			layer.close();
		}

		activeLayer = null;
		layerList.clear();
		layerMap.clear();

		mClosed = true;
	}

	private boolean supportsViewMatrix() {
		boolean hasViewMatrix;
		try {
			// Older platform versions lack getTranslationX, and the call then throws an Error
			// rather than an Exception, hence Throwable. That case selects canvas mode.
			getTranslationX();
			hasViewMatrix = true;
		} catch (Throwable t) {
			hasViewMatrix = false;
		}
		return hasViewMatrix;
	}

	@Override
	public RenderingMode getRenderingMode() {
		return mRenderingMode;
	}
	
	@Override
	public Insets getCoveredBorder() {
		return mCoveredBorder;
	}
	
	@Override
	public void setCoveredBorder(Insets border) {
		setCoveredBorder(border, false);
	}
	
	/**
	 * Sets the side margins the map will not cover using top-level child views.
	 * Painting on these margins is possible but the drawn content may be
	 * invisible for the user.
	 * This is a useful tool to make room for an action bar, bottom bar etc.
	 * 
	 * @param border
	 *            the border insets of the map border to keep unoccupied
	 * @param animate
	 *            if the current position is animated to be in the center of the uncovered area, or if the center remains the same on screen
	 */
	public void setCoveredBorder(Insets border, boolean animate) {
		if (!border.equals(mCoveredBorder)) {
			if (animate) {
				RectangleInt newUncoveredRect = RectangleInt.fromInsets(border, getWidth(), getHeight());

				MapView mapView = getTargetView();
				Point targetCenter = mapView.getCenter();
				// The target first moves to the point currently shown at the center of the new
				// uncovered area. The animation, which starts from a clone of the visible view,
				// then runs from there back to the original center. Everything is bundled into one
				// bulk so the layers see a single event.
				Point intermediateCenter = mapView.viewPix2SmartUnits(newUncoveredRect.getCenter());

				startBulkMode();

				try {
					mapView.setCenter(intermediateCenter);
					startAnimation(ANIMATION_DURATION);
					mapView.setCenter(targetCenter);
				} finally {
					endBulkMode();
				}
			}

			mCoveredBorder = border;
			// Drops the cached uncovered rectangle so getUncoveredRect recomputes it with the new
			// border.
			mUncoveredRect = null;
			
			/* fire view changed event */
			onViewChanged(256);
		}
	}

	@Override
	public MapView getTargetView() {
		return mTargetView;
	}

	@Override
	public MapView getVisibleView() {
		return mVisibleView;
	}

	@Override
	public MapView getRenderedView() {
		return mRenderedView;
	}

	@Override
	public boolean isRenderedViewValid() {
		return mRenderedViewValid;
	}

	@Override
	public void setRenderedViewValid(boolean valid) {
		mRenderedViewValid = valid;
	}

	private void onTargetViewChanged(int changesMask) {
		/*
		 * It is important that all the following actions are placed inside a
		 * bulk mode
		 */

		startBulkMode();

		/*
		 * During an animation, collect the visible view changes in bulk mode
		 */
		boolean inAnimation = inAnimation();
		if (inAnimation) {
			// Visible-view changes during an animation are collected so its listeners fire once,
			// at the matching endBulkMode below.
			mVisibleView.startBulkMode();
		}

		// Target changes map onto map events as follows: heading 2, center 4, zoom 1. During an
		// animation the visible view is left to performAnimation; otherwise it follows the target
		// at once.
		if ((changesMask & 2) != 0) {
			onViewChanged(2);
			if (!inAnimation()) {
				mVisibleView.setHeading(mTargetView.getHeading());
			}
		}

		if ((changesMask & 4) != 0) {
			/* An explicitly set center replaces the initial rect */
			mApplyInitialRect = false;
			onViewChanged(4);
			if (!inAnimation()) {
				Point center = mTargetView.getCenter();
				mVisibleView.setCenter(center);
			}
		}

		if ((changesMask & 1) != 0) {
			/* See above */
			mApplyInitialRect = false;
			onViewChanged(1);
			if (!inAnimation()) {
				double zoom = mTargetView.getZoom();
				mVisibleView.setZoom(zoom);
			}
		}

		if (inAnimation) {
			mVisibleView.endBulkMode();
		}

		endBulkMode();
	}

	private void onVisibleViewChanged(int changesMask) {
		// Heading differences alone never leave the stable view; only center or zoom differences
		// do.
		if (mInStableView && !mVisibleView.equalsExactlyExcludingHeading(mTargetView)) {
			setInStableView(false);
		}

		if (mZoomStable && mVisibleView.getZoom() != mTargetView.getZoom()) {
			mZoomStable = false;
		}

		// Visible-view changes map onto their own event bits: heading 16, center 32, zoom 8.
		if ((changesMask & 2) != 0) {
			onViewChanged(16);
		}

		if ((changesMask & 4) != 0) {
			onViewChanged(32);
		}

		if ((changesMask & 1) != 0) {
			onViewChanged(8);
		}
	}

	private void onRenderedViewChanged(int changesMask) {
		onViewChanged(2048);
	}

	private boolean checkInStableView() {
		return mVisibleView.equalsExactlyExcludingHeading(mTargetView) &&
		!inAnimation();
	}

	@Override
	public boolean inStableView() {
		return mInStableView;
	}

	/**
	 * Call this in the event that the application set something that probably ended a non-stable state
	 */
	private void trySetInStableView() {
		if (!mInStableView && checkInStableView()) {
			/*
			 * in canvas mode, the stable view is entered at the next
			 * refresh run
			 */
			if (mRenderingMode == RenderingMode.CANVAS) {
				mTransitionToStableView = true;
				refreshView(null);
			} else {
				setInStableView(true);
			}
		}
	}

	private void setInStableView(boolean inStableView) {
		if (inStableView) {
			// Event 1024 fires only on the transition into the stable view. mZoomStable is reset
			// with it, because it tracks zoom equality since that moment.
			if (!mInStableView) {
				mInStableView = true;
				mZoomStable = true;
				onViewChanged(1024);
			}
		} else {
			if (mInStableView) {
				mInStableView = false;
			}
		}
		
		// Any explicit call settles the state, so a pending transition flag is dropped.
		mTransitionToStableView = false;
	}
	
	/**
	 * Adds a new layer to the top of the layer stack.
	 * 
	 * @param layerName
	 *            The name of the layer, which must not yet exist in this
	 *            map view.
	 * @param layer
	 *            The MapLayer instance to be added to the layer stack.
	 * @throws IllegalArgumentException
	 *             If the layer name is already taken.
	 */
	@Override
	public MapLayer addLayer(MapLayer layer, String layerName) {
		return addLayer(layer, layerName, null);
	}

	@Override
	public MapLayer addLayer(MapLayer layer, String layerName, MapLayer insertBefore) {
		// Duplicate names and an unknown insertBefore both throw before anything is changed.
		if (layerMap.get(layerName) != null) {
			throw new IllegalArgumentException("There is already a layer called '" + layerName + "' in the map");
		}

		int layerIdx;
		if (insertBefore != null) {
			layerIdx = layerList.indexOf(insertBefore);
			if (layerIdx == -1) {
				throw new IllegalArgumentException("Layer to insert before not found in the map");
			}
		} else {
			layerIdx = layerList.size();
		}

		layerList.add(layerIdx, layer);
		layerMap.put(layerName, layer);

		// open runs before getView is queried.
		layer.open(this);

		if (mRenderingMode == RenderingMode.SUB_VIEWS) {
			final View layerView = layer.getView();
			if (layerView != null) {
				// The view goes right after the nearest lower layer that has a view, or at index
				// 0. Child order therefore follows layer order.
				View layerViewBefore = null;
				for (int i = layerIdx - 1; i >= 0; i--) {
					layerViewBefore = layerList.get(i).getView();
					if (layerViewBefore != null) {
						break;
					}
				}

				final int i;
				if (layerViewBefore == null) {
					i = 0;
				} else {
					i = indexOfChild(layerViewBefore) + 1;
				}

				final LayoutParams layerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				addView(layerView, i, layerParams);
			}
		}

		onViewChanged(512);
		return layer;
	}

	/**
	 * Removes an existing layer from the layer stack.
	 * 
	 * @param layerName
	 *            The name of the layer to remove.
	 */
	@Override
	public void removeLayer(String layerName) {
		MapLayer layer = layerMap.get(layerName);
		// An unknown name is ignored.
		if (layer != null) {
			View layerView = layer.getView();
			if (layerView != null) {
				removeView(layerView);
			}

			layerList.remove(layer);
			layerMap.remove(layerName);

			layer.close();

			onViewChanged(512);
		}
	}

	/**
	 * Returns the layer that has a specified name.
	 * 
	 * @param layerName
	 *            The layer's name.
	 * @return The corresponding layer object, or null if not found.
	 */
	@Override
	public MapLayer getLayer(String layerName) {
		/* The intermediate vector layer belongs to the vector tile layer */
		if ("intermediateVector".equals(layerName)) {
			// This name is resolved through the layer registered as "vectortiles" rather than
			// through layerMap.
			return layerMap.get("vectortiles").getIntermediateVectorLayer();
		} else {
			return layerMap.get(layerName);
		}
	}

	/**
	 * Returns the currently active layer.
	 * 
	 * @return The active MapLayer object or null if not found.
	 */
	@Override
	public MapLayer getActiveLayer() {
		return activeLayer;
	}

	/**
	 * Sets the (single) active layer of this map view. Note that this layer
	 * must already have been added to this map via addLayer().
	 * 
	 * @param layer
	 *            The layer object, or 'null' if no layer shall be active.
	 */
	@Override
	public void setActiveLayer(MapLayer layer) {
		activeLayer = layer;

		if (activeLayer == null) {
			/* Map may have completed */
			trySetInStableView();
		}
	}

	@Override
	public void onLayerNeedsRepaint(MapLayer layer) {
		if (mRenderingMode != RenderingMode.CANVAS) {
			Log.w("map", "onLayerNeedsRepaint was called outside canvas rendering mode", new Exception("stack"));
		} else {
			refreshView(null);
		}
	}

	/*
	 * Animation
	 */
	/**
	 * Starts an animation from the currently visible view to the target view.
	 * The animation will take the specified time.
	 * 
	 * @param duration
	 *            The time to take for the animation in milliseconds. Values
	 *            &lt;= 0 indicate the default duration of 300ms.
	 */
	@Override
	public void startAnimation(double duration) {
		anmStartTime = System.currentTimeMillis();
		anmStartView = mVisibleView.clone();

		// Durations of zero or less fall back to 300 ms.
		if (duration > 0) {
			mAnimationDuration = duration;
		} else {
			mAnimationDuration = ANIMATION_DURATION;
		}

		/* Leave stable view */
		setInStableView(false);

		/* Refresh view */
		refreshView(null);
	}

	/**
	 * Starts an animation with the default animation duration
	 */
	@Override
	public void startAnimation() {
		startAnimation(-1);
	}

	/**
	 * Stops the active animation.
	 */
	@Override
	public void stopAnimation() {
		// The visible view stays where the animation left it.
		anmStartTime = -1;
	}

	/**
	 * Returns the current animation state.
	 * 
	 * @return true if there runs an animation in the map, false otherwise.
	 */
	@Override
	public boolean inAnimation() {
		return anmStartTime != -1;
	}

	/** The duration of the current animation, if one is running. */
	private double mAnimationDuration;

	protected void performAnimation() {
		// A running gesture cancels the animation at once. The visible view keeps its last
		// interpolated state and is not moved to the target.
		if (mTouchEventManager.inGesture()) {
			// Abort animation immediately
			stopAnimation();
		} else if (inAnimation()) {
			// Progress is elapsed time divided by duration. For example, 150 ms into a 300 ms
			// animation gives 0.5, and the center is then halfway between the start and target
			// centers.
			double anmProgress = (System.currentTimeMillis() - anmStartTime) / mAnimationDuration;

			if (anmProgress < 1.0) {
				Point anmCenter = anmStartView.getCenter();
				Point targetCenter = mTargetView.getCenter();

				Point newCenter = new Point(anmCenter.getX() + (targetCenter.getX() - anmCenter.getX()) * anmProgress, anmCenter.getY()
						+ (targetCenter.getY() - anmCenter.getY()) * anmProgress);

				double newZoom = mTargetView.getZoom();
				double startZoom = anmStartView.getZoom();

				if (startZoom != newZoom) {
					// If we have to interpolate w/ different zoom levels do that by tile width
					double anmTileWidth = CoordUtil.getTileWidth(startZoom);
					double targetTileWidth = CoordUtil.getTileWidth(newZoom);
					newZoom = CoordUtil.getLevelForTileWidth(anmTileWidth + (targetTileWidth - anmTileWidth) * anmProgress);
				}

				/* Interpolate heading in range -180..180 */
				double headingDelta = mTargetView.getHeading() - anmStartView.getHeading();
				// The heading delta is folded into -180..180 so the rotation takes the short way
				// round. For example, start -170 and target 170 give 340, which folds to -20, so
				// the heading passes through -180 instead of through 0. Only one turn is removed,
				// so this assumes the raw delta lies within -540..540.
				if (headingDelta < -180) {
					headingDelta += 360;
				}
				if (headingDelta > 180) {
					headingDelta -= 360;
				}
				double newHeading = anmStartView.getHeading() + headingDelta * anmProgress;

				/* Apply and fire event */
				startBulkMode();
				// Snapping to the pixel grid only happens when the zoom is unchanged from the
				// animation start. During a zoom animation the center stays unsnapped.
				if (newZoom == startZoom) {
					/* Snap the center to the pixel grid */
					newCenter = CoordUtil.pixel2SmartUnit(CoordUtil.smartUnit2Pixel(newCenter, newZoom, true), newZoom);
				}
				mVisibleView.setCenter(newCenter);
				mVisibleView.setZoom(newZoom);
				mVisibleView.setHeading(newHeading);
				endBulkMode();

			} else {
				// When the duration has elapsed, the visible view copies the target exactly, so
				// the stable-view check (equal views, no animation) can succeed on the next
				// refresh.
				stopAnimation();
				mVisibleView.setTo(mTargetView);
			}
		}
	}

	/*
	 * Bulk mode management
	 */
	/**
	 * Informs the map view (and its layers) that a bulk of changes is
	 * about to be sent. View change events are collected until the bulk mode
	 * is left via {@link #endBulkMode()} and are fired then.
	 * 
	 * A startBulkMode() call <b>must</b> be coupled with a subsequent
	 * endBulkMode() call, preferably in a finally block.
	 */
	@Override
	public void startBulkMode() {
		boolean bulkModeStarted;

		// Bulk modes nest as a counter. Layers are told about entering and leaving only at the
		// outermost level, and the collected mask is fired once when the count returns to zero.
		if (bulkModeStackSize == 0) {
			bulkModeStarted = true;
		} else {
			bulkModeStarted = false;
		}

		bulkModeStackSize++;

		if (bulkModeStarted) {
			for (MapLayer layer : layerList) {
				layer.onEnterBulkMode();
				if (layer.getIntermediateVectorLayer() != null) {
					layer.getIntermediateVectorLayer().onEnterBulkMode();
				}
			}
		}
	}

	/**
	 * Leaves the bulk mode and fires map changes for all recently gained
	 * updates. Use this in pair with startBulkMode()!
	 */
	@Override
	public void endBulkMode() {
		bulkModeStackSize--;

		if (bulkModeStackSize < 0) {
			// The count is reset before throwing, so later correctly paired calls still work.
			bulkModeStackSize = 0;
			/*
			 * If you reached this point somehow, check for a startBulkMode call
			 * that was not enclosed by a finally block, or a missing
			 * startBulkMode call before a following endBulkMode().
			 */
			throw new IllegalStateException("Bulk mode was more often ended as started");
		}

		if (bulkModeStackSize == 0) {
			for (MapLayer layer : layerList) {
				layer.onLeaveBulkMode();
				if (layer.getIntermediateVectorLayer() != null) {
					layer.getIntermediateVectorLayer().onLeaveBulkMode();
				}
			}

			/*
			 * Don't dispatch empty changes
			 */
			if (bulkChangesMask != 0) {
				/*
				 * Dispatch all changes and reset the bitmask
				 */
				int changesMask = bulkChangesMask;
				// Cleared before firing, so changes that a listener makes in a bulk mode of its
				// own are collected anew and not lost or fired twice.
				bulkChangesMask = 0;
				fireViewChanged(changesMask);
			}
		}
	}

	@Override
	public boolean inBulkMode() {
		return bulkModeStackSize != 0;
	}

	protected boolean getUseAutoBulkMode() {
		return mUseAutoBulkMode;
	}

	protected void setUseAutoBulkMode(boolean useAutoBulkMode) {
		mUseAutoBulkMode = useAutoBulkMode;
	}

	/**
	 * Manages all change event propagation in the map. In bulk mode the
	 * changes are collected, otherwise they are fired to the layers at once.
	 * 
	 * Call this whenever any change affects display, this way it will be
	 * distributed to all other components of the map.
	 * 
	 * @param changesMask
	 *            The event type bitmask.
	 */
	protected void onViewChanged(int changesMask) {
		// Auto bulk mode opens a bulk and posts its end, so all changes made while handling the
		// current message are merged into one event. No new auto bulk is started while an event is
		// being fired, so changes made by listeners are not postponed.
		if (mUseAutoBulkMode && !mFiringBulkEvent && !inBulkMode()) {
			startBulkMode();
			mHandler.post(mAutoBulkModeRunnable);
		}

		if (inBulkMode()) {
			bulkChangesMask |= changesMask;
		} else {
			fireViewChanged(changesMask);
		}
	}

	/**
	 * Distributes events to the layers and refreshes the view
	 * 
	 * @param changesMask
	 *            event type mask
	 */
	protected void fireViewChanged(int changesMask) {
		// The previous flag value is saved and restored, so nested firing keeps the outer state.
		boolean firingBulkEvent = mFiringBulkEvent;
		mFiringBulkEvent = true;
		
		MapChangedEvent evt = new MapChangedEvent(changesMask);

		/* Distribute the event to all layers */
		for (MapLayer layer : layerList) {
			layer.onViewChanged(evt);
		}

		refreshView(evt);

		/* Restore "firing view changed" flag */
		mFiringBulkEvent = firingBulkEvent;
	}

	/**
	 * Updates the draw width and schedules the size change events for the next layout pass.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (w != 0 && h != 0) {
			// The drawing area is a square whose side is at least the view diagonal, so it covers
			// the view at any heading. For example, 480x800 gives a diagonal of 932.95, rounded up
			// to 933. Since 933 - 480 = 453 is odd, the side becomes 934, and the 454-pixel
			// surplus splits evenly into 227 pixels on each side.
			mDrawWidth = (int) Math.ceil(Math.hypot(w, h));
			/* keep the difference to the width even so the drawing area can be centered */
			if ((mDrawWidth - w) % 2 != 0) {
				mDrawWidth += 1;
			}
		}
		
		boolean hasSize = w != 0 && h != 0;

		// Width changes add 64 and height changes add 128. Zero sizes fire nothing, and the events
		// wait for onLayout, which requestLayout forces.
		int changesMask = (w == oldw ? 0 : 64) | (h == oldh ? 0 : 128);

		/*
		 * Add to changes masks to be fired after the next layout pass. This
		 * forces a layout run in order to fire the event.
		 */
		if (hasSize && changesMask != 0) {
			requestLayout();
			mSizeChangesMaskToFireAfterLayout |= changesMask;
		}
	}

	/**
	 * Performs pending view changed calls (caused by size change events)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (mSizeChangesMaskToFireAfterLayout != 0) {
			int changesMask = mSizeChangesMaskToFireAfterLayout;
			mSizeChangesMaskToFireAfterLayout = 0;
			// The uncovered rectangle depends on the view size, so the cache is dropped whenever a
			// size change is processed.
			mUncoveredRect = null;

			// The initial rectangle is applied at most once per setInitialRect. Its changes are
			// fired together with the size changes in a single bulk.
			if (mApplyInitialRect) {
				mApplyInitialRect = false;
				
				/*
				 * Fire the size changes together with the changes caused by
				 * the initial rect
				 */
				startBulkMode();
				try {
					onViewChanged(changesMask);
					mTargetView.setRect(mInitialRect);
					if (mInitialZoomDelta != 0) {
						mTargetView.setZoom(mTargetView.getZoom() + mInitialZoomDelta);
					}
				} finally {
					endBulkMode();
				}
			} else {
				onViewChanged(changesMask);
			}
			
			// The initialized delegate fires only once, after the first layout that follows a
			// non-zero size change.
			if (!mInitialized) {
				mInitialized = true;
				if (mMapInitializedDelegate != null) {
					mMapInitializedDelegate.onMapInitialized();
				}
			}
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

		if (gainFocus) {
			/* Hide the soft keyboard when the map gains focus */
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// In intercept mode the down event has already been passed to the manager by
		// onInterceptTouchEvent, so it is skipped here to avoid delivering it twice.
		if (!mUseInterceptedTouchEvents || (evt.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN) {
			/*
			 * request focus on each event; if we did not have it, the
			 * current event sequence does not trigger unhandled events.
			 */
			if (mHasFocusForEvent && !hasFocus()) {
				mHasFocusForEvent = false;
			}

			requestFocus();
			mTouchEventManager.onTouchEvent(evt);
		}
		
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent evt) {
		if (mUseInterceptedTouchEvents) {
			/*
			 * request focus on each event; if we did not have it, the
			 * current event sequence does not trigger unhandled events.
			 */
			if (mHasFocusForEvent && !hasFocus()) {
				mHasFocusForEvent = false;
			}

			requestFocus();
			mEventHandledOrConsumed = false;
			mTouchEventManager.onTouchEvent(evt);
			// Returning true takes the rest of the gesture from the child views.
			return mEventHandledOrConsumed;
		} else {
			return false;
		}
	}

	/**
	 * Notify this view that the current event was handled, so that no
	 * unhandled tap or long press is reported for it.
	 */
	@Override
	public void eventHandled() {
		mEventHandled = true;
	}

	private void fireTouchEvent(TouchEvent evt) {
		mEventHandled = false;

		MapLayer skip = null;
		boolean consumed = false;

		/* Forward to layers */
		if (activeLayer != null) {
			skip = activeLayer;
			consumed = activeLayer.onTouchEvent(evt);
		}

		// With an active layer, only that layer sees the event. Otherwise the stack is walked top
		// down, and the first enabled layer that consumes the event stops the walk.
		if (activeLayer == null && !consumed) {
			/* Walk the layer stack from top to bottom */
			for (int i = layerList.size() - 1; i >= 0; i--) {
				final MapLayer layer = layerList.get(i);
				/* Skip the active layer as we already informed it before */
				if (layer != skip && layer.isEnabled() && layer.onTouchEvent(evt)) {
					consumed = true;
					break;
				}
			}
		}

		/* Notify unhandled events if the event remained unhandled */
		int action = evt.getAction();
		// A gesture end (action 5) restores the right to unhandled events. Any other event
		// cancels a pending unhandled tap.
		if (action == 5) {
			mHasFocusForEvent = true;
		} else if (mUnhandledTapPosted) {
			/* Any further event cancels a pending unhandled tap */
			mHandler.removeCallbacks(mUnhandledTapRunnable);
			mUnhandledTapPosted = false;
		}

		switch (action) {
			case 2:
				/* tap */
				if (consumed) {
					mTouchEventManager.clearTapCount();
				} else if (evt.getTapCount() == 1 && mHasFocusForEvent && !mEventHandled) {
					// The tap is reported 400 ms later, so a following event within that time
					// cancels it.
					mHandler.postDelayed(mUnhandledTapRunnable, TouchEventManager.MAX_TOUCH_SERIES_DELAY);
					mUnhandledTapPosted = true;
				}
				break;
			case 6:
				/* long press */
				if (!consumed && mHasFocusForEvent && !mEventHandled && mDelegate != null) {
					mDelegate.unhandledLongPress(evt);
				}
				break;
			default:
				break;
		}

		// mEventHandled is reset per event and set by eventHandled() during dispatch. Combined
		// with consumption, it is what onInterceptTouchEvent returns.
		mEventHandledOrConsumed = mEventHandled || consumed;
	}

	protected void refreshView(MapChangedEvent evt) {
		/*
		 * Start a refresh run unless one is already planned or delayed
		 */
		if (!mRefreshPlanned && !mRefreshDelayed) {
			mRefreshPlanned = true;

			/*
			 * Respect the minimum delay between two refresh runs
			 */
			long delay = MIN_REFRESH_DELAY - (System.currentTimeMillis() - mLastRefreshTime);
			// The delay is the remainder of the 8 ms minimum since the last refresh start. For
			// example, a refresh 3 ms ago gives a 5 ms wait. Only a change event may refresh
			// synchronously; a null event is always posted, at least 1 ms later.
			if (delay <= 0 && evt != null) {
				/*
				 * Minimum delay has passed and a change event caused this, refresh at once
				 */
				refreshAsap();
			} else {
				/*
				 * Schedule the refresh run, at least 1ms later
				 */
				if (delay <= 0) {
					delay = 1;
				}
				mRefreshDelayed = true;
				mHandler.postDelayed(mRefreshRunnable, delay);
			}
		} else if (mNeedTopLevelViewLayout && !mRefreshDelayed) {
			/* Perform the pending top-level view layout */
			mNeedTopLevelViewLayout = false;
			mTopLevelViewContainer.requestLayout();
		}
	}
	
	private void refreshRunnableRun() {
		/* If we closed in the meantime don't do anything */
		if (!mClosed) {
			if (mTransitionToStableView) {
				/* Switch to stable view early for canvas-based renderer */
				setInStableView(true);
			}
			
			performAnimation();
			// The delayed flag is cleared before refreshAsap so that refreshes requested from this
			// run can schedule the next step.
			mRefreshDelayed = false;
			refreshAsap();
		}
	}
	
	/**
	 * Refresh the map to reflect changes: invalidate in canvas mode, otherwise finish the refresh run at once
	 */
	private void refreshAsap() {
		if (mNeedTopLevelViewLayout) {
			mNeedTopLevelViewLayout = false;
			mTopLevelViewContainer.requestLayout();
		}

		if (mRenderingMode == RenderingMode.CANVAS) {
			// In canvas mode the refresh run finishes in onDraw.
			invalidate();
		} else {
			/* no drawing needed in sub-view mode */
			onRefreshStart();
			onRefreshDone(false);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mRenderingMode == RenderingMode.CANVAS) {
			onRefreshStart();
			
			/* Whether one of the drawn layers wants another refresh run */
			boolean layerRequestedRefresh = false;
			
			/* Paint all layers */
			for (MapLayer layer : layerList) {
				if (layer.isEnabled()) {
					boolean needsRefresh = layer.paint(canvas);
					if (needsRefresh) {
						layerRequestedRefresh = true;
					}
				}
			}

			onRefreshDone(layerRequestedRefresh);
		}
	}

	/**
	 * Clears the planned flag so refreshView can schedule again. The start time is the reference
	 * point for the 8 ms minimum delay.
	 */
	private void onRefreshStart() {
		mRefreshPlanned = false;
		mLastRefreshTime = System.currentTimeMillis();
	}
	
	/**
	 * @param forceRefresh
	 *            Whether another refresh run is desired anyway.
	 */
	private void onRefreshDone(boolean forceRefresh) {
		boolean needAnotherRefresh = forceRefresh || inAnimation();
		
		// The stable view is never entered while a layer is active. setActiveLayer(null) retries
		// via trySetInStableView.
		if (!mInStableView && activeLayer == null) {
			if (checkInStableView()) {
				// Entering the stable view is deferred to the next refresh run, which calls
				// setInStableView(true) before animating and painting.
				mTransitionToStableView = true;
				needAnotherRefresh = true;
			}
		}
		
		if (needAnotherRefresh) {
			refreshView(null);
		}
	}

	/* Top-level view management */

	@Override
	public void addTopLevelView(View view, int priority) {
		final int count = mTopLevelViews.size();
		for (int i = 0; i < count; i++) {
			int existingPriority = mTopLevelViewPriorities.get(i);
			// Views are kept sorted by ascending priority. Because the comparison is strict, a
			// view with an equal priority goes after the existing ones and draws above them. The
			// container index equals the list index.
			if (priority < existingPriority) {
				mTopLevelViews.add(i, view);
				mTopLevelViewPriorities.add(i, priority);
				mTopLevelViewContainer.addView(view, i);
				return;
			}
		}

		/* Nothing with higher priority found, add at tail */
		mTopLevelViews.add(view);
		mTopLevelViewPriorities.add(priority);
		mTopLevelViewContainer.addView(view);
	}

	@Override
	public void removeTopLevelView(View view) {
		final int count = mTopLevelViews.size();
		for (int i = 0; i < count; i++) {
			// Views are matched by identity, and unknown views are ignored.
			if (mTopLevelViews.get(i) == view) {
				mTopLevelViews.remove(i);
				mTopLevelViewPriorities.remove(i);
				mTopLevelViewContainer.removeViewAt(i);
				break;
			}
		}
	}

	@Override
	public void requestTopLevelViewLayout() {
		if (mRenderingMode == RenderingMode.CANVAS) {
			/*
			 * Lay out the top-level views at the next refresh run
			 */
			mNeedTopLevelViewLayout = true;
		} else {
			/*
			 * Trigger a layout of the top-level views container
			 */
			mTopLevelViewContainer.requestLayout();
		}
	}
	
	/* Map control interfaces */

	@Override
	public void setRPCClient(MapRPCClient rpcClient) {
		mRPCClient = rpcClient;
	}

	@Override
	public MapRPCClient getRPCClient() {
		return mRPCClient;
	}

	@Override
	public RequestBuilder createForegroundRequestBuilder(MapServerSettings serverSettings) {
		// A request builder cannot be created before setRPCClient.
		if (mRPCClient == null) {
			throw new IllegalStateException("You must set an RPC client before creating a request builder");
		}

		RequestBuilder builder = new RequestBuilder(serverSettings, false, mRPCClient);
		/* Foreground: show the "Town" layer on a transparent background */
		builder.setLayerVisible("Town", true);
		builder.setTransparent(true);
		return builder;
	}

	@Override
	public RequestBuilder createBackgroundRequestBuilder(MapServerSettings serverSettings) {
		if (mRPCClient == null) {
			throw new IllegalStateException("You must set an RPC client before creating a request builder");
		}
		RequestBuilder builder = new RequestBuilder(serverSettings, true, mRPCClient);
		/* Background: hide the "Town" layer */
		builder.setLayerVisible("Town", false);
		return builder;
	}

	/*
	 * Getter / Setter for properties
	 */

	/**
	 * Returns the paint width in pixels. Do not confuse with the view
	 * width, which is smaller.
	 */
	@Override
	public int getDrawWidth() {
		return mDrawWidth;
	}

	/**
	 * Returns the paint height in pixels, which equals the paint width.
	 */
	@Override
	public int getDrawHeight() {
		// The drawing area is square.
		return mDrawWidth;
	}
	
	/**
	 * Returns the uncovered rectangle in view-local pixel coordinates.
	 */
	@Override
	public RectangleInt getUncoveredRect() {
		if (mUncoveredRect == null) {
			/* Set the full area minus the covered border as uncovered */
			mUncoveredRect = RectangleInt.fromInsets(mCoveredBorder, getWidth(), getHeight());
		}

		return mUncoveredRect;
	}

	/**
	 * Returns the delegate that was previously set to receive events fired from
	 * the map control.
	 * 
	 * @return LayeredMapView.MapViewDelegate previously stored delegate or
	 *         null if none was set
	 */
	public MapViewDelegate getDelegate() {
		return mDelegate;
	}

	/**
	 * Sets the delegate that will receive unhandled tap and long press events
	 * fired from the map control
	 * 
	 * @param delegate
	 *            new delegate object, or null
	 */
	public void setDelegate(MapViewDelegate delegate) {
		mDelegate = delegate;
	}
	
	/**
	 * Sets the delegate that is fired once the map control was initialized.
	 * 
	 * @param delegate delegate to receive the event fired by the map control once it was initialized
	 */
	public void setMapInitializedDelegate(MapInitializedDelegate delegate) {
		mMapInitializedDelegate = delegate;
	}
	
	/** Returns the rectangle that is applied when the map is laid out with a new size */
	public Rectangle getInitialRect() {
		return mInitialRect;
	}

	/**
	 * Sets the rectangle the map should show. It is applied at the next
	 * layout pass after a size change of this view, unless the center or
	 * zoom of the target view is set before.
	 * 
	 * @param initialRect
	 *            rectangle in smartunits
	 */
	public void setInitialRect(Rectangle initialRect) {
		mInitialRect = initialRect;
		mApplyInitialRect = true;
	}
	
	/** Returns the zoom level delta that will be applied on the initial rect */
	public int getInitialZoomDelta() {
		return mInitialZoomDelta;
	}

	/** Set a zoom level delta that will be applied additionally to the initial rect */
	public void setInitialZoomDelta(int initialZoomDelta) {
		mInitialZoomDelta = initialZoomDelta;
	}

	/**
	 * @return whether layered map view relies on onInterceptTouchEvent to
	 *         process touch interactions
	 */
	public boolean getUseInterceptedTouchEvents() {
		return mUseInterceptedTouchEvents;
	}

	/**
	 * Call this to enable or disable touch interaction processing
	 * through onInterceptTouchEvent.
	 * 
	 * @param useInterceptedTouchEvents
	 *            whether LayeredMapView should process touch interactions
	 *            through onInterceptTouchEvent
	 */
	public void setUseInterceptedTouchEvents(boolean useInterceptedTouchEvents) {
		mUseInterceptedTouchEvents = useInterceptedTouchEvents;
	}

	/**
	 * Dumps the view tree for debugging purposes
	 * 
	 * @param view
	 *            the root of the view tree to be traversed for dumping
	 */
	public static void dumpViewTree(View view) {
		final StringBuilder dump = new StringBuilder();

		dumpViewTree(view, dump, "+- ");
		Log.d("map", "View tree:\n" + dump);
	}

	private static void dumpViewTree(View view, StringBuilder dump, String prefix) {
		dump.append(prefix + view.getClass().getName() + ", x: " + view.getX() + ", y: " + view.getY() + ", width: " + view.getWidth() + ", height: "
				+ view.getHeight() + "\n");
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			// Each nesting level adds "|  " in front of the prefix.
			final String subPrefix = "|  " + prefix;
			int il = group.getChildCount();
			for (int i = 0; i < il; i++) {
				dumpViewTree(group.getChildAt(i), dump, subPrefix);
			}
		}
	}
}
