/*
 * Stand-in for the Baidu location SDK's LocationClient (the device's position). It reports the
 * newest fix that Android's LocationManager holds, or TypeCriteriaException when there is none,
 * to its listeners on the main thread, as the SDK does.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private LocationManager mLocationManager;
	private List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private boolean mStarted;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public LocationClient(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void start() {
		mStarted = true;
		requestLocation();
	}

	public void requestLocation() {
		if (!mStarted) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BDLocation location = currentLocation();
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	private BDLocation currentLocation() {
		Location newest = null;
		for (String provider : mLocationManager.getAllProviders()) {
			Location l = mLocationManager.getLastKnownLocation(provider);
			if (l != null && (newest == null || l.getTime() > newest.getTime())) {
				newest = l;
			}
		}
		if (newest == null) {
			return new BDLocation(BDLocation.TypeCriteriaException, 0, 0);
		}
		// Every fix reports type 61 (GPS), whatever provider gave it; the real SDK reports network
		// fixes as 161.
		return new BDLocation(BDLocation.TypeGpsLocation, newest.getLatitude(), newest.getLongitude());
	}
}
