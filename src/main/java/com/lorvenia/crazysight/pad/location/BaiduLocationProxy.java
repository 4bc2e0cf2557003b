package com.lorvenia.crazysight.pad.location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.lorvenia.crazysight.pad.CrazySightApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the Baidu location client for the whole app: each startListening asks for a position, and
 * the next answer goes to every listener waiting for one.
 */
public class BaiduLocationProxy implements BDLocationListener {
	private CrazySightApplication mApp;
	private LocationClient mClient;
	private List<MBLocationListener> mListeners = new ArrayList<MBLocationListener>();

	public BaiduLocationProxy(CrazySightApplication app) {
		mApp = app;
		mClient = new LocationClient(app);
		mClient.registerLocationListener(this);
	}

	public void startListening(MBLocationListener listener) {
		listener.mContext = mApp;
		mListeners.add(listener);
		// A started client is asked again, and a stopped one is started; either way the waiting
		// listener gets the next answer.
		if (mClient.isStarted()) {
			mClient.requestLocation();
		} else {
			mClient.start();
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Only a GPS fix is kept app-wide; any other type reaches the listeners alone.
		if (location.getLocType() == BDLocation.TypeGpsLocation) {
			mApp.mBaiduLocation = location;
		}
		// The list is copied and cleared before the calls, so a listener that calls startListening
		// again waits for the next answer, not this one.
		List<MBLocationListener> listeners = new ArrayList<MBLocationListener>(mListeners);
		mListeners.clear();
		for (MBLocationListener listener : listeners) {
			listener.onReceiveLocation(location);
		}
	}
}
