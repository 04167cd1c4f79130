/*
 * Hosts the app in one activity that stacks a web client over a native vector map. onCreate first
 * installs the thread delegate used by Util and promises, and runs a migration when the app
 * version changes. It then builds the map, a ClientRpcService whose delegate calls back into this
 * activity, and the view stack, which loads the bundled client page behind a splash dialog. The
 * client's onClientReady callback drops the splash and starts location updates. Lifecycle
 * callbacks pause and resume refreshes and location, pass the back key to JavaScript, and turn
 * contact picker results into promise outcomes.
 */
package com.js.kamobil;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import com.js.kamobil.network.VectormapLoader;
import com.js.kamobil.ui.WebMapStackView;
import com.js.kamobil.webrpc.RpcServiceJavascriptInterface;
import com.garteren.android.map.core.MapView;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.geometry.Rectangle;
import com.garteren.android.map.util.AggregatingLocationManager;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.vectormap.VectorMap;

import de.syreria.promise.Deferred;
import de.syreria.promise.Promise;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code that ties onActivityResult back to the contact picker launched by
     * pickContactAddress.
     */
    private static int PICK_CONTACT_ADDRESS_RESULT = 1;

    private Dialog splashDialog;
    private WebMapStackView webMapStackView;
    private RefreshManager mRefreshManager;
    private AggregatingLocationManager locationManager;
    /**
     * Holds at most one pending contact pick; a new request replaces it, and onActivityResult
     * settles and clears it.
     */
    private Deferred<JSONObject> pendingPickContactAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before anything touches Util or Promise: Util's executors forward to this
        // delegate, so using them before init would hit a null delegate.
        Util.init(new Util.Delegate() {
            @Override
            public boolean isUiThread() {
                return Looper.getMainLooper().getThread() == Thread.currentThread();
            }

            @Override
            public void runOnUiThread(Runnable action) {
                MainActivity.this.runOnUiThread(action);
            }

            @Override
            public void runOnBackgroundThread(final Runnable action) {
                // Off the UI thread the action runs inline and synchronously; on the UI thread it
                // is handed to an AsyncTask.
                if (!isUiThread()) {
                    action.run();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            action.run();
                            return null;
                        }
                    };
                    task.execute();
                } else {
                    // From Honeycomb on, plain execute() runs tasks one at a time, so the thread
                    // pool executor is named to let background actions run in parallel; older
                    // versions use execute() in the branch above.
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            action.run();
                            return null;
                        }
                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        // Promise callbacks without an explicit executor are delivered on the UI thread.
        Promise.setDefaultExecutor(Util.getUiExecutor());

        super.onCreate(savedInstanceState);

        if (!isTablet()) {
            // Only allow portrait on small devices
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        PackageInfo pi;
        try {
            pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // This shouldn't happen since we are querying our own package.
            throw new IllegalStateException("Unexpected NameNotFoundException", e);
        }

        int appVersionCode = pi.versionCode;
        // The default of 0 makes a fresh install count as a version change too: stored 0 against
        // e.g. 12 runs the migration with 0, then 12 is stored and later launches skip this block.
        int storedAppVersionCode = prefs.getInt("kamobil_internal.versionCode", 0);

        if (appVersionCode != storedAppVersionCode) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // The migration gets the old version and the shared editor, so its changes are
            // committed by the same apply() as the new version code.
            VectormapLoader.onAppVersionUpdate(storedAppVersionCode, prefs, prefsEditor);
            prefsEditor.putInt("kamobil_internal.versionCode", appVersionCode);
            prefsEditor.apply();
        }

        mRefreshManager = new RefreshManager();
        locationManager = new AggregatingLocationManager(this);
        locationManager.setCompassEnabled(false);

        // The same map instance goes to the RPC service and to the view stack, so both act on one
        // map.
        final VectorMap map = createVectorMap(this);
        ClientRpcService clientRpcService = new ClientRpcService(this, map, mRefreshManager, locationManager, new ClientRpcService.Delegate() {
            @Override
            public void sendJavascript(String script) {
                // webMapStackView is assigned only after this delegate is created and is nulled in
                // onDestroy, so scripts sent outside that window are dropped.
                if (webMapStackView != null) {
                    webMapStackView.sendJavascript(script);
                }
            }

            @Override
            public void onClientReady() {
                // The splash stays up until the client reports readiness; location permission and
                // updates also wait until this point.
                removeSplashScreen();
                requestLocationPermission();
                locationManager.startUpdatingLocation();
            }

            @Override
            public void updateBounds(final Rect bounds, final Rect[] excludedBounds) {
                // Posted so the view change happens on the UI thread, whichever thread calls this.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webMapStackView.updateBounds(bounds, excludedBounds);
                    }
                });
            }

            @Override
            public Rect getCurrentBounds() {
                return webMapStackView.getCurrentBounds();
            }

            @Override
            public double getKeyboardHeight() {
                return webMapStackView.getKeyboardHeight();
            }

            @Override
            public Promise<JSONObject> pickContactAddress() {
                // Replaces any earlier pending request; the returned promise settles in
                // onActivityResult with the address object, with null on cancel, or with an error.
                pendingPickContactAddress = new Deferred<>();
                Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // The MIME type narrows the picker to postal address entries, whose columns the
                // projection in onActivityResult reads.
                i.setType(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE);
                MainActivity.this.startActivityForResult(i, PICK_CONTACT_ADDRESS_RESULT);
                return pendingPickContactAddress.getPromise();
            }
        });

        webMapStackView = new WebMapStackView(this, map);

        // Connects clientRpcService to the web view's JavaScript under the two given names before
        // the client page is loaded.
        new RpcServiceJavascriptInterface(webMapStackView.getWebView(), "nativeRpcService", "nativeRpcClient", clientRpcService);

        setContentView(webMapStackView);

        // The client learns the layout and build from query parameters, e.g.
        // index.html?isTablet=false&version=null when the version name cannot be read.
        webMapStackView.getWebView().loadUrl("file:///android_asset/client/index.html?isTablet=" + isTablet() + "&version=" + getVersion());

        // Shown after the content view is set, so it covers the page while it loads; onClientReady
        // dismisses it.
        showSplashScreen();
    }

    private boolean isTablet() {
        // Read from a boolean resource, so the value can differ by device configuration.
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Returns null instead of throwing when the lookup fails; the failure is logged.
     */
    private String getVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            Log.e(Globals.LOG_ID, "Failed to get app version name", e);
            return null;
        }
    }

    @Override
    public void onDestroy() {
        // Nulling the field makes the delegate's sendJavascript and the back key handler skip the
        // destroyed view.
        if (webMapStackView != null) {
            webMapStackView.onDestroy();
            webMapStackView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stop refreshes and location updates while not visible
        super.onPause();
        // Global pause cancels every registered refresh timer; on resume, only handlers that were
        // not paused individually restart.
        mRefreshManager.pause();
        locationManager.stopUpdatingLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mRefreshManager.resume();
        locationManager.startUpdatingLocation();
        if (webMapStackView != null) {
            // Force the web view to redraw on resume.
            webMapStackView.getWebView().invalidate();
        }
    }

    @Override
    public void onBackPressed() {
        // Let the web client handle the back button.
        if (webMapStackView != null) {
            // super is not called, so back never finishes the activity by itself; the web client
            // decides what back means.
            webMapStackView.sendJavascript("kamobil.onBackPressed()");
        }
    }

    public void requestLocationPermission() {
        // Below API level M permissions are granted at install time, and no request is made when
        // fine location is already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Request code 0; the result reaches onRequestPermissionsResult, which ignores the code
        // and matches by permission name.
        requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the fine location entry matters: the loop stops at its first occurrence, and a
        // denial leaves the location manager untouched.
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    locationManager.onLocationPermissionGranted();
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or with no pending pick, are ignored.
        if (requestCode == PICK_CONTACT_ADDRESS_RESULT && pendingPickContactAddress != null) {
            if (resultCode == RESULT_OK) {
                String[] projection = { ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                        ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                        ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY };

                // data.getData() is the URI of the chosen postal entry; name and address columns
                // are read from its first row.
                Cursor cursor = getContentResolver().query(data.getData(), projection, null, null, null);
                // A null or empty cursor rejects the promise instead of resolving it.
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        JSONObject obj = new JSONObject()
                            .put("displayName", cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)))
                            .put("street", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)))
                            .put("postalCode", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)))
                            .put("city", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)))
                            .put("country", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)));
                        pendingPickContactAddress.resolve(obj);
                    } catch (JSONException e) {
                        pendingPickContactAddress.reject(e);
                    }
                } else {
                    pendingPickContactAddress.reject(new Exception("Contact picker provided empty result"));
                }
                // Closed on every OK path once the promise has been settled.
                if (cursor != null) {
                    cursor.close();
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Cancel is not an error: the client receives null.
                pendingPickContactAddress.resolve((JSONObject) null);
            } else {
                pendingPickContactAddress.reject(new Exception("Contact picker intent provided result code " + resultCode));
            }
            // Cleared so a later result cannot settle the same promise a second time.
            pendingPickContactAddress = null;
        }
    }

    private static VectorMap createVectorMap(Context ctx) {
        // A static setting, applied before the map instance is created.
        VectorMap.setBitmapCacheEnabled(false);
        VectorMap map = new VectorMap(ctx);
        map.setBackgroundColor(Color.parseColor("#FF666666"));
        map.setUseInterceptedTouchEvents(true);

        VectormapLoader.initMapDataPath(ctx, map);

        map.setExternalServerURL("https://map-server.example/vectormaps");

        MapView targetView = map.getTargetView();
        // Both corners go through the same conversion to map units before they form the rectangle.
        Rectangle clipRect = Rectangle.fromPoints(
                CoordUtil.geoDecimal2SmartUnit(new Point(667970, 4961070)),
                CoordUtil.geoDecimal2SmartUnit(new Point(984380, 4798990)));
        targetView.setClipRect(clipRect);
        // The same clip is set on the target view and the visible view so both are limited to one
        // area.
        map.getVisibleView().setClipRect(clipRect);
        // Raises the maximum zoom two levels above its current value.
        map.setMaxOSMZoom(map.getMaxOSMZoom() + 2);
        // This lies inside the clip rectangle (x 667970..984380, y 4798990..4961070).
        targetView.setCenter(CoordUtil.geoDecimal2SmartUnit(new Point(840000, 4900000)));
        targetView.setZoom(4.0);

        return map;
    }

    private void showSplashScreen() {
        // Translucent, title-less theme so the splash overlays the activity window.
        splashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

        // Keep fullscreen mode for the splash dialog
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            // The dialog has its own window, so the activity's fullscreen flag is copied to it.
            splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        splashDialog.setContentView(R.layout.splash);
        // Not cancelable, so back cannot dismiss it before the client is ready.
        splashDialog.setCancelable(false);
        splashDialog.show();
    }

    public void removeSplashScreen() {
        // Repeated calls do nothing once the dialog is gone.
        if (splashDialog != null) {
            splashDialog.dismiss();
            splashDialog = null;
        }
    }
}
