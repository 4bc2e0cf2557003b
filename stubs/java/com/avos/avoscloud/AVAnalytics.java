/*
 * Stand-in for AVOS Cloud analytics (an analytics service, not rebuilt): it only logs.
 */
package com.avos.avoscloud;

import android.content.Context;
import android.util.Log;

public class AVAnalytics {
	private static final String TAG = "AVAnalytics";

	public static void onResume(Context context) {
		Log.d(TAG, "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "pause " + context.getClass().getSimpleName());
	}

	public static void onFragmentStart(String name) {
		Log.d(TAG, "fragment start " + name);
	}

	public static void onFragmentEnd(String name) {
		Log.d(TAG, "fragment end " + name);
	}
}
