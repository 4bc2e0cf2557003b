package com.lorvenia.crazysight.pad.http;

import android.app.Application;

import com.loopj.android.http.AsyncHttpClient;
import com.lorvenia.crazysight.pad.TestServer;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MBRestClientTest {
	private static final CountDownLatch sHeld = new CountDownLatch(1), sGo = new CountDownLatch(1);

	/** Holds the first request among its interceptors, as a thread the system sets aside, until it is let go. */
	public static class HoldFirst implements HttpRequestInterceptor {
		@Override
		public void process(HttpRequest request, HttpContext context) {
			if (sHeld.getCount() > 0) {
				sHeld.countDown();
				try {
					sGo.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private static MBJsonHttpResponseHandler recorder(Application app, final List<String> events) {
		return new MBJsonHttpResponseHandler(app) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				events.add("success");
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

	/** A request held up while another is sent and answered still gets its own reply. */
	@Test
	public void aRequestHeldUpWhileAnotherRunsWholeGetsItsReply() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Field field = MBRestClient.class.getDeclaredField("sClient");
		field.setAccessible(true);
		DefaultHttpClient client = (DefaultHttpClient) ((AsyncHttpClient) field.get(null)).getHttpClient();
		client.addRequestInterceptor(new HoldFirst(), 0);
		final List<String> first = new ArrayList<String>(), second = new ArrayList<String>();
		try {
			HTTPREQ.CONFIG.execute("", new Params(app), recorder(app, first));
			assertTrue(sHeld.await(5, TimeUnit.SECONDS));
			HTTPREQ.CONFIG.execute("", new Params(app), recorder(app, second));
			TestServer.waitFor(() -> second.contains("finish"));
			sGo.countDown();
			TestServer.waitFor(() -> first.contains("finish"));
		} finally {
			sGo.countDown();
			client.removeRequestInterceptorByClass(HoldFirst.class);
		}
		assertEquals(Arrays.asList("success", "finish"), first);
		assertEquals(Arrays.asList("success", "finish"), second);
	}
}
