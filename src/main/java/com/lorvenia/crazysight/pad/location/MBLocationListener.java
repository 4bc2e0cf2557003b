package com.lorvenia.crazysight.pad.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.lorvenia.crazysight.pad.util.ProfileConstant;

/**
 * Hears one answer of the location client: a fix is stored in ProfileConstant's lat/lng, then
 * onLocationChanged runs; no fix gives onLocationFaile, any other failure onLocationError.
 */
public class MBLocationListener implements BDLocationListener {
	/**
	 * BaiduLocationProxy.startListening fills this in; it is package-private so the proxy can
	 * reach it.
	 */
	Context mContext;

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Only a GPS fix is stored. Every type other than TypeCriteriaException, including fixes
		// of other kinds, goes to onLocationError.
		if (location.getLocType() == BDLocation.TypeGpsLocation) {
			ProfileConstant.getInstance(mContext).setLat(location.getLatitude());
			ProfileConstant.getInstance(mContext).setLng(location.getLongitude());
			onLocationChanged(location);
		} else if (location.getLocType() == BDLocation.TypeCriteriaException) {
			onLocationFaile();
		} else {
			onLocationError();
		}
	}

	public void onLocationChanged(BDLocation location) {
	}

	public void onLocationFaile() {
	}

	public void onLocationError() {
	}
}
