/*
 * Bridges a JavaScript client in a Cordova WebView to a native vector map. Each call arrives in
 * execute, which tries the background actions on the calling thread and posts every other action
 * name to the UI thread. Results go back through the Cordova callback, while events such as loader
 * state, spinner, marker taps and map center changes are pushed to JavaScript with sendJavascript.
 * initialize wires a bundle presenter and a vectormap loader that forward events to each other.
 * When a left sidebar border is set, the center sent to and taken from the client is shifted by
 * half that border's width.
 */
package com.js.kamobil.plugin;

import android.graphics.Rect;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.js.kamobil.KAMobil;
import com.js.kamobil.RefreshManager;
import com.js.kamobil.Util;
import com.js.kamobil.controller.BundlePresenter;
import com.js.kamobil.controller.VectormapLoader;
import com.js.kamobil.data.BundleItem;
import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.asynchttp.AsyncResponseHandler;
import com.garteren.android.asynchttp.AsyncResponseProcessor;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.core.MapViewChangedListener;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.geometry.Rectangle;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.vectormap.VectorMap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vectormap extends CordovaPlugin {
	/**
	 * Gates only the debug log of each action in execute.
	 */
	private static boolean LOG_DEBUG = false;
	/**
	 * Created lazily together with mImageUrlPattern on the first loadImage call and then reused
	 * for every image request.
	 */
	private AsyncHttpClient mHttpClient;
	/**
	 * Set by the first execute call, so the map's clip rectangle is sent to JavaScript only once
	 * per plugin instance.
	 */
	private boolean mClientInitialized = false;
	private Pattern mImageUrlPattern;
	private BundlePresenter mBundlePresenter;
	private RefreshManager mRefreshManager;
	private VectormapLoader mVectormapLoader;


    @Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		mRefreshManager = new RefreshManager();
		// The loader and the presenter are cross-wired: the loader forwards layer changes to the
		// presenter, and the presenter forwards vectormap updates (hash and size) back to the
		// loader.
		mVectormapLoader = new VectormapLoader(getApp(), getMapView(), new VectormapLoader.Delegate() {
			@Override
			public void onStateChange(VectormapLoader.LocalMapState newMapState, VectormapLoader.LoadingState newLoadingState) {
				// The enum names are inserted inside single quotes, producing a call such as
				// onLoaderStateChange('A', 'B').
				getApp().sendJavascript("ka('vectormapLoader').onLoaderStateChange('"+newMapState.name() + "', '" + newLoadingState.name()+"')");
			}

			@Override
			public void onVectorMapLayerChanged() {
				mBundlePresenter.onVectorMapLayerChanged();
			}
		});

		mBundlePresenter = new BundlePresenter(getApp(), getMapView(), mRefreshManager, new BundlePresenter.Delegate() {
			@Override
			public void onLoadStart() {
				getApp().sendJavascript("ka('spinner')(true)");
			}

			@Override
			public void onLoadEnd() {
				getApp().sendJavascript("ka('spinner')(false)");
			}

			@Override
			public void runOnUiThread(Runnable action) {
				getApp().runOnUiThread(action);
			}

			@Override
			public void setRect(Rectangle rect, double borderLeft, double borderTop, double borderRight, double borderBottom) {
                // The qualified call reaches the plugin's private pixel-border overload rather
                // than recursing into this delegate method.
                Vectormap.this.setRect(rect, borderLeft, borderTop, borderRight, borderBottom);
			}

			@Override
			public void onMarkerTap(String elemType, String layer, String id) {
				// String.valueOf turns a null argument into the text "null", and JSONObject.quote
				// escapes each value so it forms a valid JavaScript string literal.
				getApp().sendJavascript("kamobi.get('vectormap').onMarkerTap(" + JSONObject.quote(String.valueOf(elemType)) + ", "
						+ JSONObject.quote(String.valueOf(layer)) + ", " + JSONObject.quote(String.valueOf(id)) + ")");
			}

			@Override
			public void onVectormapUpdate(String hash, int size) {
				mVectormapLoader.onVectormapUpdate(hash, size);
			}
		});


		// Listen to MapView changes to trigger map center change behaviour

		getMapView().getTargetView().addMapViewChangedListener(new MapViewChangedListener() {
			@Override
			public void onMapViewChanged(int changesMask) {
				// bit 4: map center changed
				if ((changesMask & 4) != 0) {
					notifyMapCenterChange();
				}
			}
		});
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// The flag is set before the clip rectangle is read, so a failure below does not cause a
		// retry on the next call.
		if (!mClientInitialized) {
			mClientInitialized = true;

			// Initialize map size information for JavaScript client

			Rectangle clipRect = getMapView().getTargetView().getClipRect();
			JSONArray clipRectJson;
			try {
				clipRectJson = new JSONArray()
						.put(new JSONArray().put(clipRect.getMinX()).put(clipRect.getMinY()))
						.put(new JSONArray().put(clipRect.getMaxX()).put(clipRect.getMaxY()));
			} catch (JSONException exc) {
				// must not happen
				throw new IllegalStateException("Unexpected JSONException", exc);
			}
			// The client receives the box as [[minX, minY], [maxX, maxY]].
			getApp().sendJavascript("ka.bbox = " + clipRectJson);
		}

		if (LOG_DEBUG) Log.d("KA mobil", "Executing plugin action: " + action + "(" + args + ")");

		// Starts as true so that when executeBgAction throws, the error is reported once and the
		// action is not retried on the UI thread.
		boolean actionHandled = true;
		try {
			actionHandled = executeBgAction(action, args, callbackContext);
		} catch (Exception exc) {
			Log.e("KA mobil", "Executing background action failed: " + action, exc);
			callbackContext.error(exc.getMessage());
		}
		if (!actionHandled) {
			// UI actions run later on the UI thread, so their callbacks complete asynchronously
			// after execute has already returned.
			getApp().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						executeUiAction(action, args, callbackContext);
					} catch (Exception exc) {
						Log.e("KA mobil", "Executing UI action failed: " + action, exc);
						callbackContext.error(exc.getMessage());
					}
				}
			});
		}
		// Always true, so Cordova never treats an action name as unknown; unknown names only reach
		// the warning in executeUiAction.
		return true;
	}

	/**
	 * Returns true when the action name matched one of the background actions, false otherwise so
	 * execute can forward it to the UI thread.
	 */
	public boolean executeBgAction(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("log")) {
			Log.d("KA Mobil", "[JavaScript] " + args.getString(0));
		} else if (action.equals("loadImage")) {
			loadImage(args.getString(0), callbackContext);
		} else if (action.equals("getBundleItems")) {
			// The store answers through the callback itself, so no success call follows here.
			mBundlePresenter.getBundleStore().getBundleItems(callbackContext, args.getString(0));
		} else if (action.equals("getBundleItemDetails")) {
			mBundlePresenter.getBundleStore().getItemDetails(callbackContext, args.getString(0), args.getString(1), args.getString(2));
		} else if (action.equals("getUpdateTimes")) {
			mBundlePresenter.getBundleStore().getUpdateTimes(callbackContext);
		} else if (action.equals("getVectormapLoaderState")) {
			callbackContext.success(mVectormapLoader.getVectormapState());
		} else if (action.equals("startVectormapUpdate")) {
			mVectormapLoader.startUpdate();
			callbackContext.success();
		} else if (action.equals("pauseVectormapUpdate")) {
			mVectormapLoader.pauseUpdate();
			callbackContext.success();
		} else if (action.equals("cancelVectormapUpdate")) {
			mVectormapLoader.cancelUpdate();
			callbackContext.success();
		} else if (action.equals("deleteLocalVectormap")) {
			mVectormapLoader.deleteLocalMap();
			callbackContext.success();
		}  else {
			return false;
		}
		return true;
	}

	/**
	 * Runs on the UI thread; Util.assertUiThread enforces this before any map access.
	 */
	public void executeUiAction(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Util.assertUiThread();
		if (action.equals("updateBounds")) {
			getApp().updateBounds(args);
			notifyMapCenterChange();
			callbackContext.success();
		} else if (action.equals("addElement")) {
			addElement(args, callbackContext);
		} else if (action.equals("removeGroup")) {
			String groupId = args.getString(0);
			mBundlePresenter.removeGroup(groupId);
			callbackContext.success();
		} else if (action.equals("setRect")) {
			// optJSONObject returns null for a missing or non-object argument; setRect then leaves
			// the map unchanged.
			setRect(args.optJSONObject(0), args.optJSONObject(1));
			callbackContext.success();
		} else if (action.equals("fitGroup")) {
			mBundlePresenter.fitGroup(args.optString(0, null));
			callbackContext.success();
		} else if (action.equals("fitNearest")) {
			JSONObject positionJson = args.getJSONObject(0);
			Point position = new Point(positionJson.getDouble("x"), positionJson.getDouble("y"));
			String bundle = null;
			// Nearest items are taken only from the parkingdecks bundle and only while it is
			// active; otherwise fitNearest just centers on the position.
			if ( mBundlePresenter.getBundleStore().isBundleActive("parkingdecks") ){
				bundle = "parkingdecks";
			}
			fitNearest(position, bundle);
			callbackContext.success();
		}  else if (action.equals("getMapCenterZoom")) {
			getMapCenterZoom(callbackContext);
		}  else if (action.equals("setMapCenterAndZoom")) {
			setMapCenterAndZoom(args.optJSONObject(0));
			callbackContext.success();
		} else if (action.equals("getKeyboardHeight")) {
			getKeyboardHeight(callbackContext);
		} else if ( action.equals("setActiveBundles") ) {
			JSONArray bundlesJson = args.getJSONArray(0);
			List<String> bundles = new ArrayList<String>(bundlesJson.length());
			for (int i=0; i < bundlesJson.length(); i++) {
				// Each entry is read with optString, so the list keeps the same order and length
				// as the JSON array.
				bundles.add(i, bundlesJson.optString(i));
			}
			mBundlePresenter.setActiveBundles(bundles, callbackContext);
		} else {
			// For an unknown action, no result is sent to the callback.
			Log.w("KA mobil", "Executing unknown action failed: " + action);
		}
	}

	/** Notifies the JavaScript client that the map center position has changed */
	private void notifyMapCenterChange() {
		Util.assertUiThread();
		try {
			// The position object is inlined as a JavaScript object literal, e.g.
			// {"x":..,"y":..,"zoom":..}.
			getApp().sendJavascript("ka('vectormap').onMapCenterChanged("+getMapPosition().toString()+")");
		} catch (JSONException exc) {
			Log.e("KA mobil", "Calling onMapCenterChanged failed", exc);
		}


	}

	/** Loads an image from the web and returns it as a data URL */
	private void loadImage(final String url, final CallbackContext callbackContext) {
		loadImage(url, callbackContext, false);
	}

	/**
	 * isIndirect is true when the URL came from a JSON response; a second JSON indirection is then
	 * reported as an error instead of being followed.
	 */
	private void loadImage(final String url, final CallbackContext callbackContext, final boolean isIndirect) {
		if (mHttpClient == null) {
			mHttpClient = new AsyncHttpClient("kamobil");
			// Captures the value of a "url" key in a JSON body, in its escaped form.
			mImageUrlPattern = Pattern.compile("\\\"url\\\":\"([^\"]+)\\\"");
		}

		AsyncResponseHandler handler = new AsyncResponseHandler() {

			@Override
			public void handleResponse(AsyncHttpRequest req, HttpResponse res, Object content) throws Exception {
				if (content != null) {
					if (content instanceof String) {
						// Pointer to further URL
						if (isIndirect) {
							Log.d("KA Mobil", "Duplicate indirection when loading image");
							handleError(req, null);
							return;
						} else {
							loadImage((String) content, callbackContext, true);
						}
					} else {
						// The prefix is fixed to image/jpeg whatever Content-Type the server sent.
						callbackContext.success("data:image/jpeg;base64,"+Base64.encodeToString((byte[]) content, Base64.DEFAULT));
					}
				} else {
					handleError(req, null);
				}
			}

			@Override
			public void handleError(AsyncHttpRequest req, Exception exc) throws Exception {
				callbackContext.error("Failed to load image '"+url+"'");
			}
		};

		// The "Referer" header is set to the requested URL itself
		HttpUriRequest req = new HttpGet(url);
		req.addHeader("Referer", url);

		mHttpClient.execute(new AsyncHttpRequest(req, new AsyncResponseProcessor() {

			@Override
			public Object processResponse(AsyncHttpRequest req, HttpResponse res, InputStream contentStream, byte[] content) throws Exception {
				Object result = null;
				// Any status other than 200 reports the error and returns a null result.
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					try {
						byte[] body = IOUtils.toByteArray(contentStream);
						Header contentType = res.getFirstHeader("Content-Type");
						// A body whose Content-Type lacks application/json is taken as raw image
						// bytes; a JSON body is searched for an image URL.
						if (contentType == null || contentType.getValue().indexOf("application/json") == -1) {
							// Image data
							result = body;
						} else {
							// Image (URL) location
							Matcher matcher = mImageUrlPattern.matcher(new String(body));
							if (matcher.find()) {
								result = matcher.group(1).replace("\\", "");
							}
						}
					} finally {
						// The stream is closed even if reading or matching throws.
						IOUtils.closeQuietly(contentStream);
					}
				} else {
					Log.d("KA Mobil", "Unsupported status code for image loading request");
					handler.handleError(req, null);
				}
				return result;
			}
		}, handler));
	}

	/** Moves the map to the given rectangle, keeping the given borders free. */
	private void setRect(JSONObject mapBounds, JSONObject borders) {
		Util.assertUiThread();

		// The map moves only when both mapBounds and borders are given; a missing key in either
		// defaults to 0.
		if (mapBounds != null) {
			double mapLeft = mapBounds.optDouble("left", 0);
			double mapRight = mapBounds.optDouble("right", 0);
			double mapTop = mapBounds.optDouble("top", 0);
			double mapBottom = mapBounds.optDouble("bottom", 0);

			if (borders != null) {
				getMapView().startAnimation();

                // The rectangle is anchored at its bottom-left corner: left 10, right 30, top 50,
                // bottom 20 gives Rectangle(10, 20, 20, 30).
                setRect(new Rectangle(mapLeft, mapBottom, mapRight-mapLeft, mapTop-mapBottom), borders.optDouble("left", 0), borders.optDouble("top", 0),
                        borders.optDouble("right", 0), borders.optDouble("bottom", 0));
			}
		}
	}

    /**
     * Moves the map to the given rectangle with borders
     *
     * @param borderLeft      left border in pixels
     * @param borderTop       top border in pixels
     * @param borderRight     right border in pixels
     * @param borderBottom    bottom border in pixels
     */
    private void setRect(Rectangle rect, double borderLeft, double borderTop, double borderRight, double borderBottom) {
        Util.assertUiThread();

        // The current bounds mark the visible part of the map inside the view, and the insets are
        // offset by them so the rectangle fits that part.
        Rect bounds = getApp().getCurrentBounds();
        VectorMap map = getMapView();
        double mapWidth = map.getWidth();
        double mapHeight = map.getHeight();

        if (bounds == null) {
            bounds = new Rect(0, 0, (int) mapWidth, (int) mapHeight);
        }

        // The right and bottom insets are measured from the map's edges: borderRight + (mapWidth -
        // bounds.right). For example, a 1080 px wide map with bounds 0..800 and borderRight 60
        // gives a right inset of 340. A null bounds is treated as the whole map.
        getMapView().getTargetView().setRect(rect, bounds.left + borderLeft, bounds.top + borderTop, borderRight - bounds.left - bounds.width() + mapWidth, borderBottom - bounds.top - bounds.height() + mapHeight, false);

    }

	/**
	 * Focuses on the given position. If a bundle is given, the view is fitted to the position and
	 * the nearest items of that bundle; otherwise the map is centered on the position.
	 */
	private void fitNearest(Point position, String bundle) {
		Util.assertUiThread();

		List<BundleItem> bundleItems = null;
		if (bundle != null) {
			bundleItems = mBundlePresenter.getBundleStore().getBundleItems(bundle);
		}

		// With a null bundle, or with no items returned for an active bundle, the method falls
		// back to centering at zoom 3.
		if (bundleItems != null) {
			List<Point> locations = Util.sortByDistance(bundleItems, position);
			// Keeps at most the three nearest item locations; with five items, three are kept and
			// the position is added, giving four points.
			locations = locations.subList(0, Math.min(3, locations.size()));
			locations.add(position);

			// The fitted box spans the per-axis minimum and maximum of those points, with pixel
			// borders of 15 left, 60 top, 60 right and 15 bottom.
			setRect(Rectangle.fromPoints(Util.min(locations), Util.max(locations)), 15, 60, 60, 15);
		} else {
			JSONObject json;
			try {
				json = new JSONObject()
						.put("x", position.getX())
						.put("y", position.getY())
						.put("zoom", 3);
			} catch (JSONException exc) {
				// must not happen
				throw new IllegalStateException("Unexpected JSONException", exc);
			}
			setMapCenterAndZoom(json);
		}
	}

	/** Adds elements to the current map */
	private void addElement(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		Util.assertUiThread();
		try {
			// Any argument count other than two reports success without adding anything.
			if (args.length() == 2) {
				JSONArray elements = args.getJSONArray(0);
				JSONObject options = args.getJSONObject(1);
				mBundlePresenter.addElement(elements, options);
				callbackContext.success();
			} else {
				callbackContext.success();
			}
		} catch (Exception exc) {
			String message = "Failed to add element(s)";
			callbackContext.error(message);
			Log.e("KA Mobil", message, exc);
		}
	}

	/** Returns the current map position as (cordova) result */
	private void getMapCenterZoom(CallbackContext callbackContext) {
		Util.assertUiThread();

		JSONObject result;
		try {
			result = getMapPosition();
		} catch (JSONException e) {
			// The exception is rethrown unchecked and turned into a callback error by the UI
			// runnable in execute.
			throw new RuntimeException("Unexpected JSONException", e);
		}

		callbackContext.success(result);
	}

	/** JSON for the current map center position */
	private JSONObject getMapPosition() throws JSONException {
		Util.assertUiThread();

		JSONObject result = new JSONObject();
		MapView targetView = getMapView().getTargetView();
		Point center = targetView.getCenter();

		float borderLeft = getApp().getBorderLeft();
		double zoom = targetView.getZoom();
		// The center is shifted right by half the border in pixels at the current zoom, e.g. a 300
		// px border moves it by 150 px; setMapCenterAndZoom applies the opposite shift, so reading
		// and setting the center agree.
		if (borderLeft > 0) {
			// Sidebar active, reposition center accordingly
			Point centerPix = CoordUtil.smartUnit2Pixel(center, zoom);
			Point centerPix1 = new Point(centerPix.getX() + borderLeft / 2.0f, centerPix.getY());
			center = CoordUtil.pixel2SmartUnit(centerPix1, zoom);
		}
		result.put("x", center.getX());
		result.put("y", center.getY());
		result.put("zoom", zoom);
		return result;
	}

	/** Returns the keyboard height (rounded) after a short delay */
	private void getKeyboardHeight(final CallbackContext callbackContext) {
		// We need to wait a short time to get some chance for seeing the keyboard
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 243.6 becomes
				// 244.
				callbackContext.success((int) (getApp().getKeyboardHeight() + 0.5));
			}
		}, 50);
	}

	/** Moves the center to the given position and zooms in/out to the given level (both parameters are optional) */
	private void setMapCenterAndZoom(JSONObject centerAndZoom) {
		Util.assertUiThread();

		MapView targetView = getMapView().getTargetView();

		// optDouble without a fallback yields NaN for a missing or non-numeric key, and NaN marks
		// a value as not given.
		double x = centerAndZoom.optDouble("x");
		double y = centerAndZoom.optDouble("y");
		double zoom = centerAndZoom.optDouble("zoom");

		boolean setCenter = !Double.isNaN(x) && !Double.isNaN(y);
		boolean setZoom = !Double.isNaN(zoom);

		if (setZoom || setCenter) {
			getMapView().startAnimation();

			// When only zoom is given, this point holds NaN coordinates but is never applied,
			// because setCenter is false.
			Point center = new Point(x, y);
			float borderLeft = getApp().getBorderLeft();
			// Without a new zoom, the current zoom is used so the sidebar shift is measured at the
			// scale the map keeps.
			if (!setZoom) {
				zoom = targetView.getZoom();
			}
			if (setCenter && borderLeft > 0) {
				// Sidebar active, reposition center accordingly
				Point centerPix = CoordUtil.smartUnit2Pixel(center, zoom);
				Point centerPix1 = new Point(centerPix.getX() - borderLeft / 2.0f, centerPix.getY());
				center = CoordUtil.pixel2SmartUnit(centerPix1, zoom);
			}
			// Bulk mode groups the center and zoom changes so they are applied together inside the
			// animation started above.
			targetView.startBulkMode();
			if (setCenter) {
				targetView.setCenter(center);
			}
			if (setZoom) {
				targetView.setZoom(zoom);
			}
			targetView.endBulkMode();
		}
	}

	private KAMobil getApp() {
		// Assumes the hosting Cordova activity is a KAMobil; any other activity makes this cast
		// throw.
		return (KAMobil) cordova.getActivity();
	}

	private VectorMap getMapView() {
		return getApp().getMapView();
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		// Stops map refreshing while the activity is paused; onResume restarts it.
		mRefreshManager.pause();
	}

	/**
	 * Called when the activity will start interacting with the user.
	 * @param multitasking		Flag indicating if multitasking is turned on for app
	 */
	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		mRefreshManager.resume();
	}
}
