/*
 * Answers device questions from system services and resources: whether a phone radio exists,
 * whether a package is installed, the status bar height in pixels, and whether the screen size
 * counts as a pad.
 */
package com.lorvenia.crazysight.pad.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;

public class DeviceUtil {
	/**
	 * A device with a phone radio can place the dial request.
	 */
	public static boolean canCall(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public static boolean existsPackage(Context context, String packageName) {
		try {
			// If the lookup succeeds the package is installed; NameNotFoundException means it is
			// not.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static int getStatusBarHeight(Context context) {
		// Looks up the platform's own dimen by name. An id of 0 means the resource is absent, and
		// the method then returns 0.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * Large and extra-large screens count as a pad.
	 */
	public static boolean isPad(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
