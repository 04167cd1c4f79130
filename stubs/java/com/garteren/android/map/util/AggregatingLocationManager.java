// Stand-in for the map SDK's AggregatingLocationManager class, written for this project (the SDK itself is not available).
package com.garteren.android.map.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.garteren.android.map.geometry.Point;

import java.util.ArrayList;

/**
 * Joins the GPS and network providers of Android's LocationManager into one
 * stream of locations in smart units. A provider is started only while its
 * permission is granted; onLocationPermissionGranted starts the ones that
 * were waiting for it. Listeners are told on the main thread.
 */
public class AggregatingLocationManager {
	/** Minimum time between updates of one provider, in milliseconds */
	private static final long MIN_UPDATE_TIME = 1000;
	/** Age after which a location of another provider replaces a more accurate one */
	private static final long MAX_LOCATION_AGE = 30000;

	private final Context mContext;
	private final LocationManager mLocationManager;
	private final ArrayList<AggregatedLocationListener> mListeners = new ArrayList<AggregatedLocationListener>();
	private final ArrayList<String> mRunningProviders = new ArrayList<String>();
	private boolean mCompassEnabled;
	/** Whether location updates are wanted (between start and stop) */
	private boolean mUpdating = false;
	private Location mLastLocation;

	private final LocationListener mProviderListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onProviderLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public AggregatingLocationManager(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Kept for the SDK's contract; this stand-in reports no compass headings */
	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public void startUpdatingLocation() {
		mUpdating = true;
		startProviders();
	}

	public void stopUpdatingLocation() {
		mUpdating = false;
		if (!mRunningProviders.isEmpty()) {
			mRunningProviders.clear();
			mLocationManager.removeUpdates(mProviderListener);
		}
	}

	/** Starts the providers that were waiting for the location permission */
	public void onLocationPermissionGranted() {
		if (mUpdating) {
			startProviders();
		}
	}

	public void requestLocationUpdates(AggregatedLocationListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	private void startProviders() {
		boolean fine = isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
		boolean coarse = fine || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
		if (fine) {
			startProvider(LocationManager.GPS_PROVIDER);
		}
		if (coarse) {
			startProvider(LocationManager.NETWORK_PROVIDER);
		}
	}

	private void startProvider(String provider) {
		if (mRunningProviders.contains(provider)) {
			return;
		}
		try {
			mLocationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME, 0, mProviderListener, Looper.getMainLooper());
			mRunningProviders.add(provider);
			Location last = mLocationManager.getLastKnownLocation(provider);
			if (last != null) {
				onProviderLocation(last);
			}
		} catch (SecurityException e) {
			Log.w("map", "Location provider " + provider + " not permitted", e);
		} catch (IllegalArgumentException e) {
			Log.w("map", "Location provider " + provider + " not available", e);
		}
	}

	private boolean isGranted(String permission) {
		return mContext.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	private void onProviderLocation(Location location) {
		if (!mUpdating || !isBetter(location)) {
			return;
		}
		mLastLocation = location;
		Point su = CoordUtil.geoDecimal2SmartUnit(new Point(location.getLongitude() * 1e5, location.getLatitude() * 1e5));
		LocationEvent event = new LocationEvent(1, su);
		ArrayList<AggregatedLocationListener> listeners = new ArrayList<AggregatedLocationListener>(mListeners);
		for (AggregatedLocationListener listener : listeners) {
			listener.onLocationChanged(event);
		}
	}

	/**
	 * A location replaces the last one if it comes from the same provider, is
	 * at least as accurate, or the last one has grown old.
	 */
	private boolean isBetter(Location location) {
		if (mLastLocation == null) {
			return true;
		}
		if (location.getProvider() != null && location.getProvider().equals(mLastLocation.getProvider())) {
			return true;
		}
		if (!location.hasAccuracy() || !mLastLocation.hasAccuracy() || location.getAccuracy() <= mLastLocation.getAccuracy()) {
			return true;
		}
		return location.getTime() - mLastLocation.getTime() > MAX_LOCATION_AGE;
	}
}
