/*
 * Bridges a JavaScript client and the native vector map. The constructor wires the bundle stores,
 * the map populators and the vectormap loader to delegate callbacks, which report back to the
 * client as JavaScript strings through Delegate.sendJavascript. Each call enters through execute.
 * On the first call it sends the map clip rectangle as kamobil.bbox. It then tries the background
 * action table and, if the action is not listed there, posts the UI action table to the UI
 * executor. informCallback turns promise results into callback success or error. Reading and
 * writing the map position both correct for a non-zero left content bound, so the reported center
 * sits in the middle of the visible area.
 */
package com.js.kamobil;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.js.kamobil.data.BundleDetailStore;
import com.js.kamobil.data.BundleStore;
import com.js.kamobil.data.bundle.Bundle;
import com.js.kamobil.data.style.StyleFactory;
import com.js.kamobil.network.ServiceClientImpl;
import com.js.kamobil.network.VectormapLoader;
import com.js.kamobil.ui.BundleMapPopulator;
import com.js.kamobil.ui.UiMapPopulator;
import com.js.kamobil.ui.VectorElementFactory;
import com.js.kamobil.util.Profiler;
import com.js.kamobil.webrpc.CallbackContext;
import com.js.kamobil.webrpc.RpcService;
import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.asynchttp.AsyncResponseHandler;
import com.garteren.android.asynchttp.AsyncResponseProcessor;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.core.MapViewChangedListener;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.geometry.Rectangle;
import com.garteren.android.map.util.AggregatedLocationListener;
import com.garteren.android.map.util.AggregatingLocationManager;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.map.util.LocationEvent;
import com.garteren.android.vectormap.VectorMap;

import de.syreria.promise.Promise;
import de.syreria.promise.PromiseErrorHandler;
import de.syreria.promise.PromiseValueHandler;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface between the Javascript client and the native part of the application
 */
public class ClientRpcService implements RpcService {
  /**
   * Host-side hooks the service calls back into: JavaScript injection, client readiness, keyboard
   * height, content bounds and contact picking.
   */
  interface Delegate {
    void sendJavascript(String code);
    void onClientReady();
    double getKeyboardHeight();
    void updateBounds(Rect contentRect, Rect[] maskRects);
    Rect getCurrentBounds();
    Promise<JSONObject> pickContactAddress();
  }

  private Context mContext;
  /**
   * Set on the first execute call, so kamobil.bbox is sent only once per service instance.
   */
  private boolean mClientInitialized = false;
  private VectorMap mVectorMap;
  private RefreshManager mRefreshManager;
  private SharedPreferences mPreferences;
  private BundleStore mBundleStore;
  private BundleDetailStore mBundleDetailStore;
  private AggregatingLocationManager mLocationManager;
  private Delegate mDelegate;
  /**
   * Stays null until the first loadImage call, which creates it together with mImageUrlPattern.
   */
  private AsyncHttpClient mHttpClient;
  private Pattern mImageUrlPattern;
  private BundleMapPopulator mBundleMapPopulator;
  private UiMapPopulator mUiMapPopulator;
  /**
   * Assigned after the BundleStore delegate is built; that delegate's onVectormapUpdate reads this
   * field when it is called, not when it is created.
   */
  private VectormapLoader mVectormapLoader;

  public ClientRpcService(Context context, VectorMap vectorMap,
                          RefreshManager refreshManager,
                          AggregatingLocationManager locationManager,
                          Delegate delegate) {
    mContext = context;
    mVectorMap = vectorMap;
    mRefreshManager = refreshManager;
    mLocationManager = locationManager;
    mDelegate = delegate;

    // One service client is shared by BundleStore and BundleDetailStore.
    ServiceClientImpl serviceClient = new ServiceClientImpl();
    float displayDensity = mContext.getResources().getDisplayMetrics().density;

    // Asset loading throws RuntimeException on any failure, so construction fails if
    // elementProperties.json cannot be read.
    String elementPropertiesJson = loadElementPropertiesJson(context);
    // The same style factory goes to the element factory, the bundle store and both populators, so
    // every map element uses one density and one zoom limit.
    final StyleFactory styleFactory = new StyleFactory(displayDensity,
        mVectorMap.getMaxOSMZoom(), elementPropertiesJson);
    VectorElementFactory vectorElementFactory = new VectorElementFactory(context, styleFactory,
        new VectorElementFactory.Delegate() {
          @Override
          public void onMarkerTap(String id, JSONObject userData) {
            // The id is wrapped in single quotes and userData is inserted as its JSON text, so the
            // client receives a string and an object literal.
            mDelegate.sendJavascript(
                "kamobil.onMarkerTap('" + id + "', " + userData + ")");
          }
        }
    );
    File cachePath = mContext.getCacheDir();
    mPreferences = PreferenceManager
        .getDefaultSharedPreferences(context);
    // The store keeps its state in the default shared preferences through this delegate and
    // reports updates back into this service.
    mBundleStore = new BundleStore(cachePath, serviceClient, styleFactory,
        new BundleStore.Delegate() {
          @Override
          public String getPreferencesString(String key, String defaultValue) {
            return mPreferences.getString(key, defaultValue);
          }

          @Override
          public void putPreferencesString(String key, String value) {
            // commit writes synchronously, unlike setSetting, which uses apply.
            mPreferences.edit().putString(key, value).commit();
          }

          @Override
          public long getPreferencesLong(String key, long defaultValue) {
            return mPreferences.getLong(key, defaultValue);
          }

          @Override
          public void putPreferencesLong(String key, long value) {
            mPreferences.edit().putLong(key, value).commit();
          }

          @Override
          public void pollWhileAppInForeground(Runnable runnable, long interval) {
            // Polling is handed to the RefreshManager with the given interval in foreground-only
            // mode.
            mRefreshManager.start(runnable, interval, true);
          }

          @Override
          public void onBundleUpdate(Bundle bundle, Profiler profiler) {
            // mBundleMapPopulator is read when the callback fires; the field is assigned further
            // down in this constructor.
            mBundleMapPopulator.onBundleUpdate(bundle, profiler);
          }

          @Override
          public void onVectormapUpdate(String url, int size) {
            mVectormapLoader.onVectormapUpdate(url, size);
          }

          @Override
          public void onLoadStart() {
            // Lets the client show a loading state while bundles are fetched; onLoadEnd clears it.
            mDelegate.sendJavascript("kamobil.setBundlesLoading(true)");
          }

          @Override
          public void onLoadEnd() {
            mDelegate.sendJavascript("kamobil.setBundlesLoading(false)");
          }
        });
    mBundleDetailStore = new BundleDetailStore(serviceClient);
    mBundleMapPopulator = new BundleMapPopulator(mVectorMap, mBundleStore,
        styleFactory, vectorElementFactory);
    mUiMapPopulator = new UiMapPopulator(context, mVectorMap, styleFactory,
        vectorElementFactory, new UiMapPopulator.Delegate() {
          @Override
          public void setRect(Rectangle mapRect, double leftMargin,
                              double topMargin, double rightMargin,
                              double bottomMargin) {
            // Routes to the Rectangle overload, which turns margins relative to the content bounds
            // into margins relative to the whole map view.
            ClientRpcService.this.setRect(mapRect, leftMargin, topMargin,
                rightMargin, bottomMargin);
          }
        });

    // Init Vectormap API
    mVectormapLoader = new VectormapLoader(mContext, mVectorMap,
        new VectormapLoader.Delegate() {
          @Override
          public void onStateChange(VectormapLoader.LocalMapState localMapState,
                                    VectormapLoader.LoadingState loadingState) {
            // Sends both enum constant names as quoted strings, for example
            // kamobil.onVectormapLoaderStateChange('NAME1', 'NAME2').
            mDelegate.sendJavascript("kamobil.onVectormapLoaderStateChange('" +
                localMapState.name() + "', '" + loadingState.name() + "')");
          }

          @Override
          public void onVectorMapLayerChanged() {
            // Lets the bundle populator react when the vectormap layer is replaced.
            mBundleMapPopulator.onVectorMapLayerChanged();
          }
        });

    // Init the map view changed listener
    mVectorMap.getTargetView().addMapViewChangedListener(
        new MapViewChangedListener() {
          @Override
          public void onMapViewChanged(int what) {

            // Only map view changes with the center flag (4) set trigger a center notification; all
            // other change kinds are ignored here.
            if ((what & 4) != 0) {
              ClientRpcService.this.notifyMapCenterChange();
            }
          }
        });
  }

  /**
   * Always returns true, even for unknown actions; results and failures reach the client only
   * through callbackContext.
   */
  @Override
  public boolean execute(final String action, final JSONArray args,
                         final CallbackContext callbackContext)
      throws JSONException {
    // Send client starting conditions
    if (!mClientInitialized) {
      mClientInitialized = true;
      // The clip rectangle is sent as [[minX, minY], [maxX, maxY]] in map units.
      Rectangle bbox = mVectorMap.getTargetView().getClipRect();
      JSONArray bboxArray;
      try {
        bboxArray = new JSONArray()
            .put(new JSONArray()
                .put(bbox.getMinX()).put(bbox.getMinY()))
            .put(new JSONArray()
                .put(bbox.getMaxX()).put(bbox.getMaxY()));
      } catch (JSONException e) {
        // org.json put throws for NaN or infinite doubles, so this only happens if the clip rect
        // holds such a value.
        throw new IllegalStateException("Unexpected JSONException", e);
      }
      mDelegate.sendJavascript("kamobil.bbox = " + bboxArray);
    }

    // Try to execute background operation first
    boolean success;
    try {
      // A background handler that throws is treated as handled: success is set to true so the UI
      // table is not tried for the same action.
      success = executeBgAction(action, args, callbackContext);
    } catch (Exception e) {
      Log.e("KA mobil", "Executing background action failed: " + action, e);
      callbackContext.error(e.getMessage());
      success = true;
    }

    // If not successful, try the ui operations
    if (!success) {
      // UI actions run later on the UI thread, so execute returns before they finish.
      Util.getUiExecutor().execute(new Runnable() {
        @Override
        public void run() {

          try {
            executeUiAction(action, args, callbackContext);
          } catch (Exception e) {
            Log.e("KA mobil", "Executing UI action failed: " + action, e);
            callbackContext.error(e.getMessage());
          }
        }
      });
    }

    return true;
  }

  /**
   * Executes background actions that should not happen on the UI threads
   * @return True if the action was found, false otherwise
   */
  private boolean executeBgAction(final String action, final JSONArray args,
                                  final CallbackContext callbackContext)
      throws JSONException {
    // Every branch answers the callback itself or hands a promise to informCallback.
    boolean found = true;
    if (action.equals("log")) {
      Log.d("KA Mobil", "[JavaScript] " + args.getString(0));
      callbackContext.success();
    } else if (action.equals("getSetting")) {
      String setting = args.getString(0);
      // Client settings live under a "client." key prefix; a missing key passes null to success.
      String result = mPreferences.getString("client." + setting, null);
      callbackContext.success(result);
    } else if (action.equals("setSetting")) {
      String setting = args.getString(0);
      // optString returns an empty string when the value is missing, so setSetting with one
      // argument stores "".
      String value = args.optString(1);
      mPreferences.edit().putString("client." + setting, value).apply();
      callbackContext.success();
    } else if (action.equals("loadImage")) {
      loadImage(args.getString(0), callbackContext);
    } else if (action.equals("getPois")) {
      informCallback(action, callbackContext, mBundleStore.getPois());
    } else if (action.equals("getBundleItemDetails")) {
      // Takes three string arguments; the fourth parameter is passed as null.
      informCallback(action, callbackContext, null,
          mBundleDetailStore.getBundleItemDetails(args.getString(0),
              args.getString(1), args.getString(2), null));
    } else if (action.equals("getUpdateTimes")) {
      callbackContext.success(mBundleStore.getUpdateTimes());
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
    } else {
      found = false;
    }
    return found;
  }

  /**
   * Executes all actions that should happen on the UI thread
   */
  private void executeUiAction(final String action, final JSONArray args,
                               final CallbackContext callbackContext)
      throws JSONException {
    // Reached only through the UI executor in execute.
    Util.assertUiThread();

    if (action.equals("onClientReady")) {
      // Now that the client is initialized, let the delegate know
      mDelegate.onClientReady();

      // Forward location events
      mLocationManager.requestLocationUpdates(
          new AggregatedLocationListener() {
            @Override
            public void onLocationChanged(LocationEvent locationEvent) {
              // Only events for which includes(1) holds are forwarded to the client.
              if (locationEvent.includes(1)) {
                Point location = locationEvent.getLocation();
                // Produces a call such as kamobil.onLocationChanged({x:12.5, y:3.0}) in map
                // coordinates.
                mDelegate.sendJavascript("kamobil.onLocationChanged" +
                    "({x:" + location.x + ", y:" + location.y + "})");
              }
            }
          }
      );

      callbackContext.success();
    } else if (action.equals("updateBounds")) {
      // The first argument is the content rect in density-independent units; a missing object
      // yields a null Rect.
      Rect contentRect = rectForBounds(args.optJSONObject(0));
      List<Rect> maskRects = new ArrayList<Rect>();
      // Arguments from index 1 on are mask rects; null entries are skipped, so the array only
      // holds real rects.
      for (int i=1; i<args.length(); i++) {
        if (!args.isNull(i)) {
          maskRects.add(rectForBounds(args.optJSONObject(i)));
        }
      }

      mDelegate.updateBounds(contentRect,
          maskRects.toArray(new Rect[maskRects.size()]));
      // The reported center depends on the left bound, so it is sent again after the bounds
      // change.
      notifyMapCenterChange();

      // Invoke success method. Not sure if necessary for this method
      callbackContext.success();
    } else if (action.equals("addElement")) {
      addElement(args, callbackContext);
    } else if (action.equals("removeGroup")) {
      String group = args.getString(0);
      mUiMapPopulator.removeGroup(group);
      callbackContext.success();
    } else if (action.equals("setRect")) {
      setRect(args.optJSONObject(0), args.optJSONObject(1));
      callbackContext.success();
    } else if (action.equals("fitGroup")) {
      // A missing group name is passed on as null.
      mUiMapPopulator.fitMapToGroup(args.optString(0, null));
      callbackContext.success();
    } else if (action.equals("getMapCenterZoom")) {
      getMapCenterZoom(callbackContext);
    } else if (action.equals("setMapCenterAndZoom")) {
      // Animation is off unless the second argument is true.
      setMapCenterAndZoom(args.optJSONObject(0), args.optBoolean(1, false));
      callbackContext.success();
    } else if (action.equals("getKeyboardHeight")) {
      getKeyboardHeight(callbackContext);
    } else if (action.equals("setActiveBundles")) {
      // getJSONArray throws if the first argument is missing; optString turns non-string entries
      // into text and null entries into "".
      JSONArray bundleArray = args.getJSONArray(0);
      List<String> bundles = new ArrayList<String>(bundleArray.length());
      for (int i=0; i<bundleArray.length(); i++) {
        bundles.add(bundleArray.optString(i));
      }
      // The store is updated before the populator, and the populator's promise decides the
      // callback result.
      mBundleStore.setActiveBundles(bundles, null);
      informCallback(action, callbackContext, null,
          mBundleMapPopulator.onActiveBundlesChanged(bundles, null));
    } else if (action.equals("pickContactAddress")) {
      informCallback(action, callbackContext, mDelegate.pickContactAddress());
    } else {
      // An unknown UI action is only logged; no callback response is sent.
      Log.w("KA mobil", "Executing unknown action failed: " + action);
    }
  }

  /**
   * Shorthand for the overload with no profiler.
   */
  private <ValueType> void informCallback(final String action,
      final CallbackContext callbackContext, Promise<ValueType> promise) {
    informCallback(action, callbackContext, null, promise);
  }

  /**
   * Converts a promise value into the matching success overload on the background executor; a
   * rejected promise becomes error with its message.
   */
  private <ValueType> void informCallback(final String action,
      final CallbackContext callbackContext, final Profiler profiler,
      Promise<ValueType> promise) {
    promise.onValue(Util.getBackgroundExecutor(), new PromiseValueHandler<ValueType>() {
      @Override
      public void onValue(ValueType result) {
        if (result instanceof String) {
          callbackContext.success((String) result);
        } else if (result instanceof JSONObject) {
          callbackContext.success((JSONObject) result);
        } else if (result instanceof JSONArray) {
          callbackContext.success((JSONArray) result);
        } else if (result instanceof Integer) {
          // Only Integer numbers are supported; a Long, Double or Boolean result falls to the
          // error branch, for example naming java.lang.Boolean.
          callbackContext.success((Integer) result);
        } else if (result == null) {
          // A null value still counts as success and sends a null string.
          callbackContext.success((String) null);
        } else {
          String errorMessage = "Promise of " + action +
              " returned unsupported value type: " + result.getClass().getName();
          Log.e("KA mobil", errorMessage);
          callbackContext.error(
              "Calling Cordova success handler failed: " + errorMessage);
        }
      }
    })
        .onError(Util.getBackgroundExecutor(), new PromiseErrorHandler() {
          @Override
          public void onError(Throwable error) {
            Log.e("KA mobil", "Calling " + action + " failed", error);
            callbackContext.error(error.getMessage());
          }
        });

    // The profiler result is logged only when a profiler was given, after the promise completes.
    if (profiler != null) {
      promise.always(new Runnable() {
        @Override
        public void run() {
          Log.d("KA mobil", profiler.getResult());
        }
      });
    }
  }

  private void notifyMapCenterChange() {
    // Called from the UI table and from the map view listener; both must be on the UI thread.
    Util.assertUiThread();

    try {
      // Sends the position JSON, for example
      // kamobil.onMapCenterChanged({"x":1.5,"y":2,"zoom":12}).
      mDelegate.sendJavascript("kamobil.onMapCenterChanged(" +
        getMapPosition().toString() + ")");
    } catch (JSONException e) {
      Log.e("KA mobil", "Calling onMapCenterChanged failed", e);
    }
  }

  /**
   * Reads the whole asset as UTF-8 text; the finally block closes the stream on both paths and
   * handles a stream that was never opened.
   */
  private static String loadElementPropertiesJson(Context context) {
    InputStream stream = null;
    try {
      stream = context.getAssets().open("elementProperties.json");
      StringWriter result = new StringWriter();
      IOUtils.copy(new InputStreamReader(stream, "utf-8"), result);
      return result.toString();
    } catch (Exception e) {
      throw new RuntimeException("Reading elementProperties.json failed", e);
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }

  private void loadImage(final String url, final CallbackContext callbackContext) {
    loadImage(url, callbackContext, false);
  }

  private void loadImage(final String url, final CallbackContext callbackContext,
                         final boolean isIndirectLoad) {
    // The client and the pattern are created together on first use and reused by later loads.
    if (mHttpClient == null) {
      mHttpClient = new AsyncHttpClient("kamobil");

      // Extracts the value of the "url" property from a json response
      mImageUrlPattern = Pattern.compile("\\\"url\\\":\"([^\"]+)\\\"");
    }

    AsyncResponseHandler handler = new AsyncResponseHandler() {
      @Override
      public void handleResponse(AsyncHttpRequest request, HttpResponse response, Object result) throws Exception {
        // The processor returns null for a non-200 status or for JSON with no url, so both end up
        // as errors here.
        if (result != null) {
          // Sometimes, we get a json response that refers to the actual image url.
          // If that is the case, load the actual image instead, but only if
          // the current load was not already made to load the actual image
          // (that means prevent endless loop).
          if (result instanceof String) {
            // Only one level of indirection is allowed: a second JSON answer while following an
            // image URL is reported as an error.
            if (isIndirectLoad) {
              Log.d("KA Mobil", "Duplicate indirection when loading image");
              handleError(request, null);
              return;
            }

            loadImage((String) result, callbackContext, true);
          } else {
            // The bytes are always labelled as JPEG in the data URI, whatever type the server
            // sent.
            String imageSrc = "data:image/jpeg;base64," +
                Base64.encodeToString((byte[]) result, Base64.DEFAULT);
            callbackContext.success(imageSrc);
          }
        } else {
          handleError(request, null);
        }
      }

      @Override
      public void handleError(AsyncHttpRequest request, Exception error) throws Exception {
        // Fail
        callbackContext.error("Failed to load image '" + url + "'");
      }
    };

    // The Referer header is set to the requested URL itself.
    HttpUriRequest httpRequest = new HttpGet(url);
    httpRequest.addHeader("Referer", url);

    mHttpClient.execute(new AsyncHttpRequest(httpRequest, new AsyncResponseProcessor() {
      @Override
      public Object processResponse(AsyncHttpRequest request, HttpResponse response, InputStream content, byte[] requestContent) throws Exception {
        // Check status code and content type and extract the image url
        // only if this is a simple json request. Otherwise the content
        // is returned as image data.
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
          Log.d("KA Mobil", "Unsupported status code for image loading request");
          handler.handleError(request, null);
          return null;
        }

        try {
          // Read the content into a byte array
          byte[] bytes = IOUtils.toByteArray(content);

          // Check response type
          Header type = response.getFirstHeader("Content-Type");
          // A substring check, so a type such as "application/json; charset=utf-8" also counts as
          // JSON.
          if (type != null && type.getValue().indexOf("application/json") != -1) {
            // This is a json search query, so extract image url
            Matcher matcher = mImageUrlPattern.matcher(new String(bytes));
            if (matcher.find()) {
              return matcher.group(1).replace("\\", "");
            } else return null;

          } else {
            // Any non-JSON body is returned as raw bytes and encoded as image data by the handler.
            return bytes;
          }
        } finally {
          IOUtils.closeQuietly(content);
        }
      }
    }, handler));
  }

  /**
   * Edge values are in map units with top above bottom. For example, left 10, right 30, top 50 and
   * bottom 20 give Rectangle(10, 20, 20, 30). The map is only moved when a mask is given.
   */
  private void setRect(JSONObject mapRect, JSONObject mask) {
    Util.assertUiThread();

    if (mapRect == null) {
      // TODO: Error handling
      return;
    }

    // Missing edges default to 0.
    double left = mapRect.optDouble("left", 0);
    double right = mapRect.optDouble("right", 0);
    double top = mapRect.optDouble("top", 0);
    double bottom = mapRect.optDouble("bottom", 0);

    if (mask != null) {
      // Started before setRect so the change is animated.
      mVectorMap.startAnimation();

      Rectangle visibleArea = new Rectangle(left, bottom,
          right-left, top-bottom);
      setRect(visibleArea,
          mask.optDouble("left", 0),
          mask.optDouble("top", 0),
          mask.optDouble("right", 0),
          mask.optDouble("bottom", 0));
    }
  }

  /**
   * Margins arrive relative to the content bounds and are widened to the whole view. For example,
   * with map width 1000 and bounds left 200 and width 800, left 10 becomes 210 and right 10
   * becomes 10 + 1000 - 1000 = 10.
   */
  private void setRect(Rectangle mapRect, double left, double top, double right, double bottom) {
    Util.assertUiThread();

    Rect currentBounds = mDelegate.getCurrentBounds();
    double mapWidth = mVectorMap.getWidth();
    double mapHeight = mVectorMap.getHeight();

    // Before the first bounds update the whole map counts as the bounds.
    if (currentBounds == null) {
      // The map size is truncated to int for the Rect.
      currentBounds = new Rect(0, 0, (int) mapWidth, (int) mapHeight);
    }

    MapView mapView = mVectorMap.getTargetView();
    mapView.setRect(mapRect,
        left + currentBounds.left, top + currentBounds.top,
        right - currentBounds.left
            - currentBounds.width() + mapWidth,
        bottom - currentBounds.top
            - currentBounds.height() + mapHeight, false);
  }

  /**
   * Requires exactly two arguments, points and style; any failure, including a wrong count,
   * answers with a generic error and is logged.
   */
  private void addElement(JSONArray args, CallbackContext callbackContext) throws JSONException {
    Util.assertUiThread();

    try {
      if (args.length() != 2) {
        throw new IllegalArgumentException(
            "Expected two arguments, but received " + args.length());
      }

      JSONArray points = args.getJSONArray(0);
      JSONObject style = args.getJSONObject(1);

      mUiMapPopulator.addElement(points, style);

      // TODO: Better error handling
      callbackContext.success();
    } catch (Exception e) {
      callbackContext.error("Failed to add element(s)");
      Log.e("KA Mobil", "Failed to add element(s)", e);
    }
  }

  private void getMapCenterZoom(CallbackContext callbackContext) {
    Util.assertUiThread();

    JSONObject result;
    try {
      result = getMapPosition();
    } catch (JSONException e) {
      // Rethrown unchecked; in execute it is caught and reported through callbackContext.error.
      throw new RuntimeException("Unexpected JSONException", e);
    }

    callbackContext.success(result);
  }

  /**
   * Returns x and y in map units plus zoom, adjusted for the left bound so the point matches the
   * visible content.
   */
  private JSONObject getMapPosition() throws JSONException {
    Util.assertUiThread();

    JSONObject result = new JSONObject();
    MapView mapView = mVectorMap.getTargetView();
    Point mapCenter = mapView.getCenter();
    Rect currentBounds = mDelegate.getCurrentBounds();
    float leftBound = 0;

    if (currentBounds != null) {
      leftBound = currentBounds.left;
    }

    // When the left bound is greater than 0, report a shifted
    // map center that lies in the middle of the visible map area
    double mapZoom = mapView.getZoom();
    // Example: with a left bound of 200 px, the pixel center moves 100 px right, into the middle
    // of the area not covered on the left.
    if (leftBound > 0) {
      Point pixelCenter = CoordUtil.smartUnit2Pixel(
          mapCenter, mapZoom);
      mapCenter = CoordUtil.pixel2SmartUnit(
          new Point(pixelCenter.getX() + leftBound / 2, pixelCenter.getY()),
          mapZoom);
    }

    result.put("x", mapCenter.getX());
    result.put("y", mapCenter.getY());
    result.put("zoom", mapZoom);

    return result;
  }

  /**
   * Get the current keyboard height.
   *
   * This waits 1/20th of a second before returning the keyboard height.
   */
  private void getKeyboardHeight(final CallbackContext callbackContext) {
    // The keyboard height may not be up to date yet, so delay the
    // invocation of the callback
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // Rounds half up, so a height of 311.6 is reported as 312.
        int keyboardHeight = (int) (mDelegate.getKeyboardHeight() + 0.5);
        // The Handler is bound to the calling thread's looper, and this action runs on the UI
        // thread, so the callback also fires there after 50 ms.
        callbackContext.success(keyboardHeight);
      }
    }, 50);
  }

  /**
   * Set the map center and/or zoom. If no zoom is present, the
   * current zoom is maintained. If no center is present, the
   * current center is maintained.
   */
  private void setMapCenterAndZoom(JSONObject options, boolean smooth) {
    Util.assertUiThread();

    MapView mapView = mVectorMap.getTargetView();
    // optDouble yields NaN when a key is missing or not numeric, which is how a missing center or
    // zoom is detected.
    double x = options.optDouble("x");
    double y = options.optDouble("y");
    double zoom = options.optDouble("zoom");
    // A center needs both x and y; a lone x or y is ignored.
    boolean hasCenter = !Double.isNaN(x) && !Double.isNaN(y);
    boolean hasZoom = !Double.isNaN(zoom);

    if (!hasZoom && !hasCenter) {
      return;
    }

    if (smooth) {
      mVectorMap.startAnimation();
    }

    // Built even when no center was given, but it is only used when hasCenter is true.
    Point mapCenter = new Point(x, y);
    Rect currentBounds = mDelegate.getCurrentBounds();
    float leftBound = 0;

    if (currentBounds != null) {
      leftBound = currentBounds.left;
    }

    // The requested zoom is used for the shift, so the correction matches the zoom the map will
    // end at.
    double mapZoom = (hasZoom ? zoom : mapView.getZoom());

    // When the left bound is greater than 0, shift the requested
    // center so that it lies in the middle of the visible map area
    if (hasCenter && leftBound > 0) {
      Point pixelCenter = CoordUtil.smartUnit2Pixel(mapCenter,
          mapZoom);
      // The inverse of getMapPosition: subtracting half the left bound means a position read back
      // with getMapPosition round-trips to the same requested center.
      mapCenter = CoordUtil.pixel2SmartUnit(
          new Point(pixelCenter.getX() - leftBound / 2, pixelCenter.getY()),
          mapZoom);
    }

    // Apply center and zoom in one bulk update
    mapView.startBulkMode();
    // Inside bulk mode, center and zoom changes are applied together when endBulkMode is called.
    if (hasCenter) {
      mapView.setCenter(mapCenter);
    }
    if (hasZoom) {
      mapView.setZoom(mapZoom);
    }
    mapView.endBulkMode();
  }

  private Rect rectForBounds(JSONObject bounds) {
    // Return null if bounds is null
    if (bounds == null) {
      return null;
    }

    // Converts density-independent values to pixels. For example, at density 2, left 10 and width
    // 100 give left 20 and right 220.
    float factor = mContext.getResources().getDisplayMetrics().density;

    // Missing keys count as 0, and each product is truncated toward zero.
    int left = (int) (bounds.optInt("left") * factor);
    int top = (int) (bounds.optInt("top") * factor);
    int width = (int) (bounds.optInt("width") * factor);
    int height = (int) (bounds.optInt("height") * factor);

    return new Rect(left, top, left + width, top + height);
  }
}
