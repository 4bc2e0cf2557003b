package com.lorvenia.crazysight.pad;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.http.MBRestClient;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the replacement API server at the address of the app's api_url setting, waits for replies
 * by letting the main looper run, and plays the device's part (its position, the activities
 * started).
 */
public class TestServer {
	private static ApiServer sServer;

	/**
	 * One server serves every test in the JVM. A second start does nothing, and the port is the
	 * one in api_url.
	 */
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
	 * A server that answers every request with 503, counting them by path in hits; the app's
	 * requests go to it until the caller stops it and MBRestClient.init points them back.
	 */
	public static HttpServer unavailable(final Map<String, Integer> hits) throws Exception {
		// Port 0 takes any free port.
		HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		down.createContext("/", ex -> {
			hits.merge(ex.getRequestURI().getPath(), 1, Integer::sum);
			// A length of -1 sends the status with no body.
			ex.sendResponseHeaders(503, -1);
			ex.close();
		});
		down.start();
		// The client's private base address is rewritten so that every request goes to this
		// server.
		Field base = MBRestClient.class.getDeclaredField("sBaseUrl");
		base.setAccessible(true);
		base.set(null, "http://127.0.0.1:" + down.getAddress().getPort());
		return down;
	}

	/**
	 * A new test gets a new application, so the profile singleton is built again from it.
	 */
	public static void resetProfile() throws Exception {
		// Runs before anything calls getInstance in the test; the next call builds the profile for
		// the current application.
		Field instance = ProfileConstant.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The shown texts of a view and the views in it, joined by " | ". */
	public static String text(View v) {
		// A view that is not visible adds nothing, and neither do the views inside it.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		String s = v instanceof TextView ? ((TextView) v).getText() + " | " : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += text(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	/** The fix Android's LocationManager holds, which the Baidu stand-in reports. */
	public static void setLocation(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** The next activity the app asked to start, waiting for it as the reply handlers run. */
	public static Intent nextStarted() {
		final Intent[] next = new Intent[1];
		// The intent is kept inside the condition because getNextStartedActivity removes it from
		// the queue.
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Lets the main looper and its clock run for ms, in real time too, so replies and delays come. */
	public static void settle(long ms) {
		// Works in 20 ms steps, so any ms above zero runs at least one step. The real sleep gives
		// the HTTP threads time to deliver.
		for (long t = 0; t < ms; t += 20) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void waitFor(BooleanSupplier condition) {
		// Fails after 15 seconds of real time.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Runs only the tasks already due; the looper's clock does not move.
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
