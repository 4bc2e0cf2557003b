/*
 * Robolectric test of the start path against the local TestServer, with the profile reset and the
 * location set before each run. The splash starts the city selector on the first launch, picking a
 * city stores it in the profile and starts HDMainActivity, and a second splash starts the main
 * screen directly.
 */
package hd.com.lorvenia.crazysight.activitys;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.TestServer;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.woozzu.android.indexablelistview.ContentAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The start: the splash fetches the config, then the first launch goes through the city selector
 * to the main screen, and a later launch straight to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartTest {
	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
		// A point in Hangzhou; the selector is expected to show "杭州" at position 1 once its list
		// is ready.
		TestServer.setLocation(30.2741, 120.1551);
	}

	private static String item(ListView list, int position) {
		// The selector's rows are ContentAdapter.Item objects, read by their text.
		return ((ContentAdapter.Item) list.getAdapter().getItem(position)).text;
	}

	@Test
	public void firstLaunchPicksACityThenLaterLaunchesGoStraightToTheMainScreen() {
		Robolectric.buildActivity(HDSplashActivity.class).setup();
		Intent next = TestServer.nextStarted();
		ProfileConstant profile = ProfileConstant.getInstance(RuntimeEnvironment.getApplication());
		// A non-empty session id is the sign that the config reply was stored.
		assertFalse("CONFIG gave a session", profile.getSessionid().isEmpty());
		assertEquals(HDCitySelectorActivity.class.getName(), next.getComponent().getClassName());

		HDCitySelectorActivity selector = Robolectric.buildActivity(HDCitySelectorActivity.class, next).setup().get();
		final ListView list = (ListView) selector.findViewById(R.id.listview);
		TestServer.waitFor(() -> list.getAdapter() != null && "杭州".equals(item(list, 1)));
		// Scans from position 2 for "南京", so the test does not rely on where it sits in the list.
		int nanjing = 2;
		while (!"南京".equals(item(list, nanjing))) {
			nanjing++;
		}
		list.performItemClick(null, nanjing, 0);
		// The pick stores city id 201 and province "江苏" in the profile before the main screen
		// starts.
		assertEquals(201, profile.getMyCityId());
		assertEquals("江苏", profile.getMyProvinceName());
		next = TestServer.nextStarted();
		assertEquals(HDMainActivity.class.getName(), next.getComponent().getClassName());

		HDMainActivity main = Robolectric.buildActivity(HDMainActivity.class, next).setup().get();
		// Settles so the main screen's location bar shows the picked city.
		TestServer.settle(200);
		assertEquals("南京", ((TextView) main.findViewById(R.id.loc_status_city)).getText().toString());
		assertEquals("热门推荐", ((TextView) main.findViewById(R.id.fragment_title)).getText().toString());

		// A second launch of the splash with the same profile skips the selector.
		Robolectric.buildActivity(HDSplashActivity.class).setup();
		assertEquals(HDMainActivity.class.getName(), TestServer.nextStarted().getComponent().getClassName());
	}
}
