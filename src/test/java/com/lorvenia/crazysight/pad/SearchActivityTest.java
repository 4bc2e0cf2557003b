/*
 * Rebuilds the search screen, a keyword result screen and a web page from saved state, and checks
 * that each container keeps the same number of children rather than adding its page a second time.
 * A search screen destroyed before its replies arrive must not fail when they come.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * The search screens and the web page made again from their saved state hold their page once; the
 * theme grid's reply to a search screen already left changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SearchActivityTest {
	@Before
	public void setUp() throws Exception {
		// Clears the profile singleton so this test's application builds it again.
		TestServer.resetProfile();
		TestServer.start();
	}

	/**
	 * The number of children in the given container of the controller's current activity.
	 */
	private static int children(ActivityController<?> controller, int container) {
		return ((ViewGroup) controller.get().findViewById(container)).getChildCount();
	}

	@Test
	public void screensMadeAgainHoldTheirPageOnce() {
		ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
		int shown = children(search, R.id.content);
		search.recreate();
		assertEquals(shown, children(search, R.id.content));
		// Lets the first screen's pending replies arrive before the next screen is built.
		TestServer.settle(1500);

		Intent keyword = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class)
				.putExtra("mode", "search").putExtra("keyword", "西湖");
		ActivityController<SearchResultActivity> result = Robolectric.buildActivity(SearchResultActivity.class, keyword).setup();
		result.recreate();
		// After the rebuild the container must hold exactly one fragment.
		assertEquals(1, children(result, R.id.fragment_container));

		Intent page = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("url", RuntimeEnvironment.getApplication().getString(R.string.api_url) + "/page/1");
		ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, page).setup();
		web.recreate();
		assertEquals(1, children(web, R.id.webview_content));
	}

	@Test
	public void aThemeReplyToASearchScreenLeftChangesNothing() {
		// Destroys the screen before the looper runs any reply.
		Robolectric.buildActivity(SearchActivity.class).create().start().stop().destroy();
		// The replies arrive after destroy; the test passes only if handling them throws nothing.
		TestServer.settle(1500);
	}
}
