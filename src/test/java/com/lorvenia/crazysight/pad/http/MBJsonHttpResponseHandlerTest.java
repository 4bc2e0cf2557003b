/*
 * Sends real requests through HTTPREQ to the test server and records which
 * MBJsonHttpResponseHandler callback runs and in what order: success, failure or error, then
 * finish. Covers a config reply storing the session id, a reply whose status is not 200, a stopped
 * server, and a request held inside the HTTP client while a second request is sent and answered.
 */
package com.lorvenia.crazysight.pad.http;

import android.app.Application;

import com.loopj.android.http.AsyncHttpClient;
import com.lorvenia.crazysight.pad.TestServer;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.model.MyConfig;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MBJsonHttpResponseHandlerTest {
	private Application mApp;
	/**
	 * send clears this list before each request.
	 */
	private final List<String> mEvents = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
		mApp = RuntimeEnvironment.getApplication();
	}

	/**
	 * Success parses the config reply and stores its session id in the profile.
	 */
	private MBJsonHttpResponseHandler recorder(final List<String> events) {
		return new MBJsonHttpResponseHandler(mApp) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				events.add("success");
				MyConfig config = PojoParser.parseMyConfig(response.toString());
				ProfileConstant.getInstance(mApp).setSessionId(config.getSession_id());
			}

			@Override
			protected void onMBRequestFailure(JSONObject response) {
				// A failure records the status message the server sent with it.
				events.add("failure:" + PojoParser.parseStatus(response.toString()).getMsg());
			}

			@Override
			protected void onMBRequestError() {
				events.add("error");
			}

			@Override
			protected void onMBRequestFinish() {
				events.add("finish");
			}
		};
	}

	private void send(HTTPREQ req, Params params) {
		mEvents.clear();
		req.execute("", params, recorder(mEvents));
		// finish is the last callback, so once it is recorded the list is complete.
		TestServer.waitFor(() -> mEvents.contains("finish"));
	}

	@Test
	public void configReplyStoresTheSessionAndASecondRequestKeepsIt() {
		send(HTTPREQ.CONFIG, new Params(mApp));
		assertEquals(Arrays.asList("success", "finish"), mEvents);
		String session = ProfileConstant.getInstance(mApp).getSessionid();
		// The config reply carried a non-empty session id.
		assertFalse(session.isEmpty());

		send(HTTPREQ.CONFIG, new Params(mApp));
		// The session stays the same after a second config request.
		assertEquals(session, ProfileConstant.getInstance(mApp).getSessionid());
	}

	@Test
	public void aStatusOtherThan200IsAFailureWithItsMessage() {
		Params params = new Params(mApp);
		params.put("phone", "13800138000");
		params.put("passwd", "wrong-password");
		// The wrong password makes the server reply with a non-200 status.
		params.put("client_id", "3");
		send(HTTPREQ.USER_LOGIN, params);
		assertEquals(Arrays.asList("failure:手机号或密码错误", "finish"), mEvents);
	}

	@Test
	public void anUnreachableServerIsAnError() {
		// The restart in finally keeps the server running for later tests even if send times out.
		TestServer.stop();
		try {
			send(HTTPREQ.CONFIG, new Params(mApp));
		} finally {
			TestServer.start();
		}
		assertEquals(Arrays.asList("error", "finish"), mEvents);
	}

	/** Holds the first request among its interceptors, as a thread the system sets aside, until it is let go. */
	private static class HoldFirst implements HttpRequestInterceptor {
		/**
		 * held is released when the first request reaches this interceptor; go releases that
		 * request.
		 */
		final CountDownLatch held = new CountDownLatch(1), go = new CountDownLatch(1);

		@Override
		public void process(HttpRequest request, HttpContext context) {
			// Only the first request waits; once held reaches zero, later requests pass straight
			// through.
			if (held.getCount() > 0) {
				held.countDown();
				try {
					// Waits at most 5 seconds, so a test that never calls go cannot hang.
					go.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that await cleared.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** A request held up while another is sent and answered still gets its own reply. */
	@Test
	public void aRequestHeldUpWhileAnotherRunsWholeGetsItsReply() throws Exception {
		// Reads the shared client through reflection to reach its underlying DefaultHttpClient.
		Field field = MBRestClient.class.getDeclaredField("sClient");
		field.setAccessible(true);
		DefaultHttpClient client = (DefaultHttpClient) ((AsyncHttpClient) field.get(null)).getHttpClient();
		HoldFirst hold = new HoldFirst();
		// Index 0 puts the interceptor ahead of any others.
		client.addRequestInterceptor(hold, 0);
		final List<String> first = new ArrayList<String>(), second = new ArrayList<String>();
		try {
			HTTPREQ.CONFIG.execute("", new Params(mApp), recorder(first));
			// Waits until the first request is parked inside the interceptor.
			assertTrue(hold.held.await(5, TimeUnit.SECONDS));
			HTTPREQ.CONFIG.execute("", new Params(mApp), recorder(second));
			// The second request must finish while the first is still held.
			TestServer.waitFor(() -> second.contains("finish"));
			hold.go.countDown();
			TestServer.waitFor(() -> first.contains("finish"));
		} finally {
			// Calling countDown again on a latch already at zero has no effect; this releases the
			// held thread if an earlier wait failed.
			hold.go.countDown();
			// Removes the interceptor so requests in other tests are not held.
			client.removeRequestInterceptorByClass(HoldFirst.class);
		}
		assertEquals(Arrays.asList("success", "finish"), first);
		assertEquals(Arrays.asList("success", "finish"), second);
	}
}
