/*
 * Thin wrappers over android.util.Log. d and debug log at debug level and print logs at info
 * level, each only when BuildConfig.DEBUG is true.
 */
package com.lorvenia.crazysight.pad.util;

import android.util.Log;

import com.lorvenia.crazysight.pad.BuildConfig;

/**
 * Debug logging; silent unless BuildConfig.DEBUG.
 */
public class MB {
	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void print(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, msg);
		}
	}

	public static void debug(String msg) {
		d("MBDebug", msg);
	}
}
