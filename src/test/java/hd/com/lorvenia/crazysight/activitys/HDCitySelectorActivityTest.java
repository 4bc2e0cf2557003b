/*
 * Runs HDCitySelectorActivity against TestServer with a fixed location and reads the stored choice
 * back through ProfileConstant. Rows are read as ContentAdapter items: row 1 is the GPS row, rows
 * 2 to 9 are the hot cities, and letter headings follow. Because the city list arrives
 * asynchronously, each test waits through TestServer until row 1 is filled before touching the
 * list. setUp resets the profile before starting the server, so no city carries over between
 * tests.
 */
package hd.com.lorvenia.crazysight.activitys;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The city selector: hot cities, then cities under their letters; a pick stores the city and its
 * province and refreshes the home tab; the GPS row and its retry; the retry screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HDCitySelectorActivityTest {
	/**
	 * The GPS row's text when there is no location fix. Tapping that row asks for a fix again.
	 */
	private static final String NO_FIX = "定位失败,请点击重新获取";
	private ProfileConstant mProfile;

	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
		// A fix that the GPS row resolves to 杭州, which the tests wait for in row 1.
		TestServer.setLocation(30.2741, 120.1551);
		mProfile = ProfileConstant.getInstance(RuntimeEnvironment.getApplication());
	}

	private static String row(ListView list, int position) {
		// Each adapter item is a ContentAdapter.Item whose text is the label shown, for letter
		// headings as well as cities.
		return ((ContentAdapter.Item) list.getAdapter().getItem(position)).text;
	}

	private static int find(ListView list, String text) {
		// Searches from the bottom, so a city listed under its letter is found before the same
		// name among the hot cities. A name not present runs the index below zero and fails the
		// test with an exception.
		int i = list.getCount() - 1;
		while (!text.equals(row(list, i))) {
			i--;
		}
		return i;
	}

	@Test
	public void aCityPickedFromTheMainScreenIsStoredAndTheHomeTabReloadsForIt() {
		mProfile.setIsFirstLaunch(false);
		mProfile.setMyCityId(101);
		mProfile.setMyCityName("杭州");
		ActivityController<HDMainActivity> main = Robolectric.buildActivity(HDMainActivity.class).setup();
		main.get().findViewById(R.id.city_rl).performClick();
		// Pausing main stands for leaving it for the selector, so the later resume is where main
		// reloads for the new city.
		main.pause();
		Intent next = TestServer.nextStarted();
		assertEquals(HDCitySelectorActivity.class.getName(), next.getComponent().getClassName());

		HDCitySelectorActivity selector = Robolectric.buildActivity(HDCitySelectorActivity.class, next).setup().get();
		final ListView list = (ListView) selector.findViewById(R.id.listview);
		TestServer.waitFor(() -> list.getAdapter() != null && "杭州".equals(row(list, 1)));
		Set<String> hots = new HashSet<String>();
		// Rows 2 to 9 are compared as a set, so the hot cities may come in any order.
		for (int i = 2; i < 10; i++) {
			hots.add(row(list, i));
		}
		assertEquals(new HashSet<String>(Arrays.asList("杭州", "南京", "苏州", "北京", "成都", "昆明", "丽江", "广州")), hots);
		assertEquals("A", row(list, 10));

		// Picking a lettered city stores the city and its province in the profile and finishes the
		// selector.
		list.performItemClick(null, find(list, "宁波"), 0);
		assertEquals(102, mProfile.getMyCityId());
		assertEquals("宁波", mProfile.getMyCityName());
		assertEquals(1, mProfile.getMyProvinceId());
		assertEquals("浙江", mProfile.getMyProvinceName());
		assertTrue(selector.isFinishing());

		// Idling runs the finish and any posted work before main resumes. The sight is accepted as
		// either of two names, so their order does not matter.
		ShadowLooper.idleMainLooper();
		main.resume();
		final HDMainActivity activity = main.get();
		TestServer.waitFor(() -> {
			TextView name = (TextView) activity.findViewById(R.id.sight_name);
			return name != null && Arrays.asList("天一阁", "溪口雪窦山").contains(name.getText().toString());
		});
		assertEquals("宁波", ((TextView) activity.findViewById(R.id.loc_status_city)).getText().toString());
	}

	@Test
	public void theGpsRowRetriesWithoutAFixAndKeepsTheLocatedCityWhenTheListIsRebuilt() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		ActivityController<HDCitySelectorActivity> controller = Robolectric.buildActivity(HDCitySelectorActivity.class).setup();
		final ListView list = (ListView) controller.get().findViewById(R.id.listview);
		TestServer.waitFor(() -> list.getAdapter() != null && "杭州".equals(row(list, 1)));

		// Resumed with no fix: the list is built again and its GPS row shows the failure.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		// The old adapter is kept so the wait can tell when the resume has built a new one.
		final Object before = list.getAdapter();
		controller.pause().resume();
		TestServer.waitFor(() -> list.getAdapter() != before);
		assertEquals(NO_FIX, row(list, 1));

		// With a Nanjing fix, the first tap on the failure row asks for a location again and row 1
		// becomes 南京. The second tap picks that city like any other row.
		TestServer.setLocation(32.0415, 118.7840);
		list.performItemClick(null, 1, 0);
		TestServer.waitFor(() -> "南京".equals(row(list, 1)));
		list.performItemClick(null, 1, 0);
		assertEquals(201, mProfile.getMyCityId());
		assertEquals("南京", mProfile.getMyCityName());
		assertEquals("江苏", mProfile.getMyProvinceName());
		// This pick also starts HDMainActivity.
		assertEquals(HDMainActivity.class.getName(), TestServer.nextStarted().getComponent().getClassName());
	}

	@Test
	public void aFailedCityListShowsTheRetryScreenWhoseButtonReloads() {
		// The server is stopped before the activity is built, so the first city request fails.
		TestServer.stop();
		HDCitySelectorActivity selector = Robolectric.buildActivity(HDCitySelectorActivity.class).setup().get();
		final ListView list = (ListView) selector.findViewById(R.id.listview);
		final View retry = list.getEmptyView().findViewById(R.id.empty);
		TestServer.waitFor(() -> retry.getVisibility() == View.VISIBLE);
		// The failed load leaves the retry button visible and the progress hidden in the list's
		// empty view.
		assertEquals(View.GONE, list.getEmptyView().findViewById(R.id.progress).getVisibility());

		TestServer.start();
		retry.performClick();
		// The click hides the retry button at once, before the reload returns.
		assertEquals(View.GONE, retry.getVisibility());
		TestServer.waitFor(() -> list.getAdapter() != null && "杭州".equals(row(list, 1)));
		// Once the rows arrive, the whole empty view is gone.
		assertEquals(View.GONE, list.getEmptyView().getVisibility());
	}
}
