/*
 * Reads the app's version name and the UMENG_CHANNEL manifest meta-data through the package
 * manager. Each method returns an empty string when the package lookup throws
 * NameNotFoundException.
 */
package com.lorvenia.crazysight.pad.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The app's version and distribution channel, sent with orders.
 */
public class ConfigUtil {
	public static String getVersionName(Context context) {
		try {
			// Flags 0 request only the basic package info, which already includes versionName.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The UMENG_CHANNEL meta-data of the manifest.
	 */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
