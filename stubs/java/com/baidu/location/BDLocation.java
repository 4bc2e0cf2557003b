/*
 * Stand-in for the Baidu location SDK's BDLocation (the device's position; the SDK is not served
 * by any registry). Holds a fix or the reason there is none.
 */
package com.baidu.location;

public class BDLocation {
	/** A fix from the device's GPS. */
	public static final int TypeGpsLocation = 61;
	/** No fix could be had. */
	public static final int TypeCriteriaException = 62;

	private int mLocType;
	private double mLatitude;
	private double mLongitude;

	public BDLocation(int locType, double latitude, double longitude) {
		mLocType = locType;
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
