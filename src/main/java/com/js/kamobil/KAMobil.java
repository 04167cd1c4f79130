package com.js.kamobil;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.js.kamobil.controller.VectormapLoader;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.geometry.Rectangle;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.vectormap.VectorMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that stacks a transparent Cordova web view over a VectorMap. Touches inside the bounds
 * reported by the page go to the map, all others go to the web view.
 */
public class KAMobil extends CordovaActivity 
{
  private VectorMap mapView;
  private CordovaWebView webView;
  private boolean isMapGestureActive = false;
  private Rect mInitialRect = null;
  private double mKeyboardHeight = 0;
  private Rect bounds = null, excludedBounds[] = null;
  private float borderLeft = 0;
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Let the map data loader react when the app's version code has changed.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    
    PackageInfo pi;
    try {
      pi = getPackageManager().getPackageInfo(getPackageName(), 0);
    } catch(final PackageManager.NameNotFoundException ex) {
      throw new IllegalStateException("Unexpected NameNotFoundException", ex);
    }
	int newVersionCode = pi.versionCode;
    // The default of 0 makes the first launch count as a version change.
    int oldVersionCode = prefs.getInt("kamobil_internal.versionCode", 0);
    if (newVersionCode != oldVersionCode)
    {
      SharedPreferences.Editor edit = prefs.edit();
      // The loader gets the old version code and the open editor, so its edits and the new version
      // code are committed together.
      VectormapLoader.onAppVersionUpdate(oldVersionCode, prefs, edit);
      edit.putInt("kamobil_internal.versionCode", newVersionCode);
      edit.commit();
    }
    
    makeMapView();
    
    // Phones are locked to portrait, and tablets may rotate.
    if (!isTablet()) {
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }
  
  private boolean isTablet() {
	  return getResources().getBoolean(R.bool.isTablet);
  }
  
  private String getVersion()
  {
    String version = null;
    try
    {
      PackageInfo packageInfo;
      packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      version = packageInfo.versionName;
    }
    catch (final Exception ex)
    {
      Log.e("KA mobil", "Failed to get app version name", ex);
    }
    // Returns null on failure, which ends up as "version=null" in the start URL.
    return version;
  }
  
  @Override
  public void onDestroy()
  {
    if (mapView != null)
    {
      mapView.close();
      // Clearing the field prevents a second close.
      mapView = null;
    }
    super.onDestroy();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    
    if (webView != null)
    {
      webView.invalidate();
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    
    if (webView != null)
    {
      // Transparency is applied again after rotation or another configuration change.
      makeTransparent();
    }
  }
  
  /* 
   * Gives the web view a transparent background so the map below shows through.
   */
  private void makeTransparent() 
  {
    boolean bugHc11_16 = false;
    int vSDK = Build.VERSION.SDK_INT;
    
    if (vSDK >= Build.VERSION_CODES.HONEYCOMB)
    {
      int transparent = Color.argb(0, 255, 255, 255);
      webView.setBackgroundColor(transparent);
      
      // Only API 14 and 15 get the software layer below.
      bugHc11_16 = (vSDK == Build.VERSION_CODES.ICE_CREAM_SANDWICH || vSDK == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
    }
    else
    {
      webView.setBackgroundColor(Color.TRANSPARENT);
    }
    
    if (bugHc11_16)
    {
      // On Android 4.0.x, switch the web view to a software layer (via reflection).
      try {
        View.class.getMethod("setLayerType", int.class, Paint.class).invoke(webView, View.LAYER_TYPE_SOFTWARE, null);
      } catch (Exception e) {
        // Failures are only logged, and the web view keeps its current layer type.
        e.printStackTrace();
      }
    }
  }
  
  @Override
  protected CordovaWebView makeWebView()
  {
    webView = new CordovaWebView(this) {
      
      public boolean onTouchEvent(MotionEvent evt)
      {
        // Touches on the map are not handled by the web view.
        return isMapGestureActive || isOnMap(evt) ? false : super.onTouchEvent(evt);
      }
      
      @Override
      public void sendJavascript(String statement)
      {
        // Drop the keyboard show/hide document events.
        
        if ("cordova.fireDocumentEvent('hidekeyboard');".equals(statement) || 
            "cordova.fireDocumentEvent('showkeyboard');".equals(statement))
        {
          // Stop sending javascript
          return;
        }
        
        super.sendJavascript(statement);
      }
    };
    makeTransparent();
    
    // Detect the soft keyboard by comparing the visible display frame with the initial one.
    webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        double oldKeyboardHeight = mKeyboardHeight;
        // The first layout pass only stores the reference frame, so the keyboard must be hidden at
        // that point to be measured later.
        if (mInitialRect == null)
        {
          mInitialRect = new Rect();
          webView.getWindowVisibleDisplayFrame(mInitialRect);
        }
        else
        {
          Rect r = new Rect();
          webView.getWindowVisibleDisplayFrame(r);
          int heightDiff = mInitialRect.height() - r.height();
          
          // A taller frame than the reference means the window itself grew, not that a keyboard
          // closed. A frame of another width comes from a rotation, not from a keyboard.
          if (heightDiff < 0 || r.width() != mInitialRect.width())
          {
            // Window has been resized => use updated rect as reference
            mInitialRect = r;
          }
          else
          {
            float density  = getResources().getDisplayMetrics().density;
            // Differences up to 150 dp count as no keyboard. With density 2 and a difference of
            // 400 px, 400 > 300, so the height becomes 200 dp.
            if (heightDiff > 150 * density)
            {
              mKeyboardHeight = heightDiff / density;
            }
            else if (mKeyboardHeight > 0)
            {
              mKeyboardHeight = 0; // has been hidden or is still hidden
            }
          }
        }
        
        // JavaScript is only called when the height changes, not on every layout pass.
        if (oldKeyboardHeight != mKeyboardHeight)
        {
          sendJavascript("kamobi.get('vectormap').onKeyboardHeightChanged(" + mKeyboardHeight + ")");
        }
      }
    });
    
    return webView;
  }
  
  public double getKeyboardHeight()
  {
    return mKeyboardHeight;
  }
  
  public VectorMap getMapView()
  {
    return mapView;
  }
  
  protected void makeMapView()
  {
    VectorMap.setBitmapCacheEnabled(false);
    
    mapView = new VectorMap(this);
    mapView.setBackgroundColor(Color.parseColor("#FF666666"));
    
    mapView.setUseInterceptedTouchEvents(true);	// necessary for onTouchEvent
    
    VectormapLoader.initMapDataPath(this, mapView);
    
    String url = "https://maps.example/vectormaps";
    mapView.setExternalServerURL(url);
    
    // Clip the content to the map area.
    MapView targetView = mapView.getTargetView();
    // Both corners are converted to the map's smart units before the clip rectangle is built.
    Point topLeft = CoordUtil.geoDecimal2SmartUnit(new Point(667970, 4961070));
    Point bottomRight = CoordUtil.geoDecimal2SmartUnit(new Point(984380, 4798990));
    Rectangle clipRect = Rectangle.fromPoints(topLeft, bottomRight);
    targetView.setClipRect(clipRect);
    mapView.getVisibleView().setClipRect(clipRect);
    
    // This allows two zoom levels beyond the map's default maximum.
    mapView.setMaxOSMZoom(mapView.getMaxOSMZoom() + 2);
    
    // set the initial center and zoom of the view.
    targetView.setCenter(CoordUtil.geoDecimal2SmartUnit(new Point(840000, 4900000)));
    targetView.setZoom(4);
    
    // loadUrl needs the web view that init sets up, so the order matters.
    super.init();
    
    this.loadUrl(Config.getStartUrl() + "?isTablet=" + isTablet() + "&version=" + this.getVersion());
  }
  
  @Override
  public void setContentView(View v)
  {
    ViewGroup webChild = (ViewGroup)v;
    
    // Move the web view into a stack on top of the map view
    webChild.removeView(appView);
    
    ViewGroup mapWrapper = new FrameLayout(this)
    {
      @Override
      public boolean onInterceptTouchEvent(MotionEvent ev)
      {
        int action = ev.getAction();
        // Remember whether the map has been touched, so that a running
        // gesture stays on the map until it ends.
        if (isMapGestureActive || isOnMap(ev))
        {
          // A gesture that starts on the map keeps the flag set until UP or CANCEL, so later moves
          // outside the bounds still reach the map and not the web view.
          isMapGestureActive = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) ? false : true;
        }
        return super.onInterceptTouchEvent(ev);
      }
    };
    
    // The map is added first so the web view is drawn on top of it.
    mapWrapper.addView(matchParent(mapView));
    mapWrapper.addView(matchParent(appView));
    webChild.addView(matchParent(mapWrapper));
    super.setContentView(webChild);
  }
  
  private View matchParent(View view)
  {
    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return view;
  }
  
  private Rect rectForBounds(final JSONObject bounds)
  {
    if (bounds == null)
      return null;
    float density  = getResources().getDisplayMetrics().density;
    // Input is in dp and output is in pixels, and truncation applies. Missing keys read as 0. With
    // left 10, width 100 and density 1.5, left is 15 and right is 165.
    int left   = (int)(bounds.optInt("left")   * density);
    int top    = (int)(bounds.optInt("top")    * density);
    int width  = (int)(bounds.optInt("width")  * density);
    int height = (int)(bounds.optInt("height") * density);
    return new Rect(left, top, left + width, top + height);
  }
  
  /**
   * Updates the area of the screen, where the map consumes the mouse movements
   * and is non-transparent. These bounds (in dp units) are derived from the UI
   * components overlying the map.
   */
  public void updateBounds(final JSONArray args)
  {
    // Apply the new bounds on the UI thread.
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        // Index 0 is the map area. Indices from 1 up are excluded areas on top of it, and JSON
        // null entries are skipped.
        bounds = rectForBounds(args.optJSONObject(0));
        // When no map area is given, borderLeft keeps its previous value. It is stored in pixels,
        // not dp.
        if (bounds != null)
          borderLeft = bounds.left;
        List<Rect> boundsList = new ArrayList<Rect>(); 
        for (int i=1; i<args.length(); ++i)
        {
          if (!args.isNull(i)) 
          {
            Rect rect = rectForBounds(args.optJSONObject(i));
            boundsList.add(rect);
          }
        }
        excludedBounds = boundsList.toArray(new Rect[boundsList.size()]);
      }
    });
  }
  
  public Rect getCurrentBounds()
  {
    return bounds;
  }
  
  public float getBorderLeft()
  {
    return borderLeft;
  }
  
  private boolean isOnMap(MotionEvent ev)
  {
    boolean isOnMap = false;
    // Without bounds, no touch counts as being on the map.
    if (bounds != null)
    {
      int count = ev.getPointerCount();
      // One pointer inside the map area and outside every excluded area is enough.
      for (int i = 0; i < count && !isOnMap; i ++)
      {
        int ix = (int)ev.getX(i);
        int iy = (int)ev.getY(i);
        isOnMap = bounds.contains(ix, iy);
        // A point within the bounds must not lie in any excluded area.
        if (isOnMap && excludedBounds != null)
        {
          for (int j = 0, len = excludedBounds.length; j < len; j++)
          {
            Rect rect = excludedBounds[j];
            isOnMap = isOnMap && !rect.contains(ix, iy);
            if (!isOnMap)
              break;  // no need to continue, already failed
          }
        }
      }
    }
    return isOnMap;
  }
  
  
  /* 
   * override method to eliminate white screen flash 
   * on loading UI
   */
  @Override
  protected void showSplashScreen(final int time) 
  {
    // Eliminate white flash Android
    final CordovaActivity mobil = this;
    
    // On tablets this override shows no splash at all.
    if (!isTablet()) {
    	Runnable runnable = new Runnable() 
    	{
    		public void run() 
    		{
    			// Create the orientation sensitive dialog used to 
    			// display the splash screen
    			splashDialog = new Dialog(mobil, android.R.style.Theme_Translucent_NoTitleBar);
    			// The splash dialog copies the activity's fullscreen flag.
    			if (( getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) 
    			{
    				splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    			}
    			splashDialog.setContentView(R.layout.splash);
    			splashDialog.setCancelable(false);
    			splashDialog.show();
    			
    			// Set Runnable to remove splash screen just in case
    			final Handler handler = new Handler();
    			handler.postDelayed(new Runnable() 
    			{
    				public void run() 
    				{
    					removeSplashScreen();
    				}
    			}, time);
    		}
    	};

    	this.runOnUiThread(runnable);
    }
  }
  
  @Override
  public void removeSplashScreen() {
     // Each call delays the real removal by 800 ms.
     final Handler handler = new Handler();
     handler.postDelayed(new Runnable() {

      public void run() {
       KAMobil.super.removeSplashScreen();
      }
     }, 800);
    }
  
  
}
