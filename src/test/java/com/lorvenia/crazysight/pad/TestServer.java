package com.lorvenia.crazysight.pad;

import android.net.Uri;

import com.lorvenia.crazysight.pad.util.ProfileConstant;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/**
 * Runs the replacement API server at the address of the app's api_url setting, and waits for
 * replies by letting the main looper run.
 */
public class TestServer {
	private static ApiServer sServer;

	public static synchronized void start() {
		if (sServer == null) {
			sServer = ApiServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_url)).getPort());
		}
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop();
			sServer = null;
		}
	}

	/**
	 * A new test gets a new application, so the profile singleton is built again from it.
	 */
	public static void resetProfile() throws Exception {
		Field instance = ProfileConstant.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
