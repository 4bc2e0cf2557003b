/*
 * Checks that a favourites list whose third page timed out asks for that page again on the next
 * load-more. The test first favourites 21 sights through the app's own request path. It then
 * reaches the shared static HTTP client by reflection and puts an interceptor first in its chain;
 * the interceptor counts favourite-list requests and throws a socket timeout for page 3 while its
 * flag is on. The interceptor is removed in a finally block, so the static client no longer
 * carries it once the test ends.
 */
package com.lorvenia.crazysight.pad;

import android.app.Application;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.http.MBRestClient;
import com.lorvenia.crazysight.pad.widget.MBListView;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;

import static org.junit.Assert.assertEquals;

/** The favourites: favourite sights a page at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FavListActivityTest {
	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
	}

	/** Counts the requests for favourite sights, and times out page 3 while it is on. */
	private static class TimeOutPage3 implements HttpRequestInterceptor {
		/**
		 * Volatile because the interceptor runs on the HTTP client's request threads while the
		 * test thread polls these fields inside waitFor.
		 */
		volatile boolean on = true;
		volatile int requests = 0;

		@Override
		public void process(HttpRequest request, HttpContext context) throws IOException {
			String uri = request.getRequestLine().getUri();
			// Only favourite-list requests are counted, so other traffic cannot satisfy the waits
			// on the request count.
			if (uri.contains("/sight/list/favorite")) {
				requests++;
				if (on && uri.contains("page=3")) {
					throw new SocketTimeoutException("read timed out");
				}
			}
		}
	}

	/**
	 * Leaves header and footer views out of the count, so only sight rows are counted; for
	 * example, 20 sights plus one footer gives 20.
	 */
	private static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void aLoadMoreThatTimesOutIsAskedForAgainByTheNextOne() throws Exception {
		AccountTest.newUser();
		Application app = RuntimeEnvironment.getApplication();
		// Ids 1001 to 1021 make 21 favourites: the first two pages show 20, so the last one can
		// only arrive with page 3.
		for (long id = 1001; id <= 1021; id++) {
			final boolean[] done = new boolean[1];
			Params params = new Params(app);
			params.put("sight_id", String.valueOf(id));
			params.put("fav", "1");
			HTTPREQ.USER_FAVORITE_SIGHT.execute("", params, new MBJsonHttpResponseHandler(app) {
				@Override
				protected void onMBRequestFinish() {
					done[0] = true;
				}
			});
			// Each request finishes before the next starts, so all 21 favourites exist on the
			// server before the list opens.
			TestServer.waitFor(() -> done[0]);
		}
		Field field = MBRestClient.class.getDeclaredField("sClient");
		field.setAccessible(true);
		DefaultHttpClient client = (DefaultHttpClient) ((AsyncHttpClient) field.get(null)).getHttpClient();
		TimeOutPage3 timeOut = new TimeOutPage3();
		// Index 0 runs this interceptor before any other, so page 3 fails before it is sent.
		client.addRequestInterceptor(timeOut, 0);
		try {
			FavListActivity fav = Robolectric.buildActivity(FavListActivity.class).setup().get();
			final MBListView list = (MBListView) fav.findViewById(R.id.fav_sight_container).findViewById(R.id.fav_list);
			// Page 1, then page 2, which a pad asks for at once.
			TestServer.waitFor(() -> rows(list) == 20);
			TestServer.settle(300);
			// Taken after the first two pages have settled, so the next counted request is the
			// page-3 attempt that times out.
			final int before = timeOut.requests;
			list.tryLoadMore();
			TestServer.waitFor(() -> timeOut.requests > before);
			TestServer.settle(500);
			// With the flag off, the next load can succeed. Ending with 21 rows shows it asked for
			// page 3 again rather than moving past it.
			timeOut.on = false;
			list.tryLoadMore();
			TestServer.waitFor(() -> timeOut.requests > before + 1);
			TestServer.settle(500);
			assertEquals(21, rows(list));
		} finally {
			client.removeRequestInterceptorByClass(TimeOutPage3.class);
		}
	}
}
