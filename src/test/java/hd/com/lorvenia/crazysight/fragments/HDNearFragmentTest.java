/*
 * Drives the nearby tab of HDMainActivity under Robolectric against TestServer, with the same
 * position given to the server and stored in the profile. openNearTab builds the main screen and
 * clicks the tab. touch sends a down and an up at one point, then lets 700 ms pass; this is how
 * the tab row and the status panels are driven. Each test waits with TestServer.waitFor for a list
 * count or a panel's visibility, and opened checks which screen the next started Intent names.
 */
package hd.com.lorvenia.crazysight.fragments;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.TestServer;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.widget.MBListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import hd.com.lorvenia.crazysight.activitys.HDHotelDetailActivity;
import hd.com.lorvenia.crazysight.activitys.HDMainActivity;
import hd.com.lorvenia.crazysight.activitys.HDRestaurantDetailActivity;
import hd.com.lorvenia.crazysight.activitys.HDSightDetailActivity;

import static org.junit.Assert.assertEquals;

/**
 * The 附近 tab: its tab row switches between the sights, hotels and restaurants near the device,
 * each loaded a page at a time, a row opening its screen, the status panel after a network error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HDNearFragmentTest {
	private HDMainActivity mMain;

	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
		// The server and the profile get the same coordinates, so neither source holds a different
		// position.
		TestServer.setLocation(30.2741, 120.1551);
		ProfileConstant profile = ProfileConstant.getInstance(RuntimeEnvironment.getApplication());
		profile.setLat(30.2741);
		profile.setLng(120.1551);
	}

	private void openNearTab() {
		mMain = Robolectric.buildActivity(HDMainActivity.class).setup().get();
		mMain.findViewById(R.id.near_rl).performClick();
		// Settling 200 ms lets the work queued by the tab click run before a test looks up views.
		TestServer.settle(200);
	}

	/** A finger lifted where it went down, as the tab row and the status panels take it. */
	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// Both events share their down time and point, so the pair reads as a tap and not a drag.
		// The 50 ms between them stays short of a long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// 700 ms lets the pager's move and any request it starts run before the test checks them.
		TestServer.settle(700);
	}

	private MBListView list(int id) {
		return (MBListView) mMain.findViewById(id);
	}

	private static Intent opened(Class<?> screen) {
		// Each call takes the next started Intent, so it must follow the click that started it,
		// one Intent per call.
		Intent intent = TestServer.nextStarted();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void theTabsSwitchBetweenNearbyListsThatPageAndOpenTheirRows() {
		openNearTab();
		ViewPager pager = (ViewPager) mMain.findViewById(R.id.near_content_pager);
		ViewGroup tabs = (ViewGroup) mMain.findViewById(R.id.cw_tabs);
		final MBListView sights = list(R.id.near_by_list);
		// After more than two entries arrive, a 100 ms settle lets the rows be laid out before
		// getChildAt reads them.
		TestServer.waitFor(() -> sights.getCount() > 2);
		TestServer.settle(100);
		// Child 1 is taken as the first sight row.
		View firstSight = sights.getChildAt(1);
		firstSight.findViewById(R.id.sight_click_bg).performClick();
		assertEquals(((TextView) firstSight.findViewById(R.id.sight_name)).getText().toString(),
				opened(HDSightDetailActivity.class).getStringExtra("sight_name"));

		touch(tabs.getChildAt(1));
		assertEquals(1, pager.getCurrentItem());
		int blue = mMain.getResources().getColor(R.color.blue);
		// The selected tab's text turns blue, and the others show 0xff888888 grey.
		assertEquals(blue, ((TextView) tabs.getChildAt(1)).getCurrentTextColor());
		assertEquals(0xff888888, ((TextView) tabs.getChildAt(0)).getCurrentTextColor());
		final MBListView hotels = list(R.id.hotel_list);
		// The hotel list goes from 22 to 24 entries with one load-more. A second load-more adds
		// nothing.
		TestServer.waitFor(() -> hotels.getCount() == 22);
		hotels.tryLoadMore();
		TestServer.waitFor(() -> hotels.getCount() == 24);
		hotels.tryLoadMore();
		TestServer.settle(300);
		assertEquals(24, hotels.getCount());
		// Position 23, the last of 24, is built through the adapter so the no-more footer can be
		// read without a layout.
		View footer = hotels.getAdapter().getView(23, null, hotels);
		assertEquals(View.VISIBLE, footer.findViewById(R.id.loading_footer_no_more).getVisibility());
		// Position 1 holds the first hotel, whose name is sent as the hotelName extra.
		hotels.performItemClick(null, 1, 0);
		assertEquals("断桥青年旅舍", opened(HDHotelDetailActivity.class).getStringExtra("hotelName"));

		touch(tabs.getChildAt(2));
		assertEquals(2, pager.getCurrentItem());
		assertEquals(blue, ((TextView) tabs.getChildAt(2)).getCurrentTextColor());
		final MBListView restaurants = list(R.id.pull_to_refresh_listview);
		TestServer.waitFor(() -> restaurants.getCount() == 22);
		// Restaurants load to 22 entries in the same way, and position 1 sends its name as the
		// name extra.
		restaurants.performItemClick(null, 1, 0);
		assertEquals("山外山菜馆", opened(HDRestaurantDetailActivity.class).getStringExtra("name"));
	}

	/** Hotels and restaurants: a page whose request failed comes with the next load-more. */
	@Test
	public void aPageThatFailedToLoadComesWithTheNextLoadMore() {
		openNearTab();
		ViewGroup tabs = (ViewGroup) mMain.findViewById(R.id.cw_tabs);
		// Only tab 2 is opened, yet the hotel list also reaches 22, so both lists are loaded
		// before their paging is broken.
		touch(tabs.getChildAt(2));
		final MBListView hotels = list(R.id.hotel_list), restaurants = list(R.id.pull_to_refresh_listview);
		TestServer.waitFor(() -> hotels.getCount() == 22 && restaurants.getCount() == 22);
		TestServer.stop();
		hotels.tryLoadMore();
		restaurants.tryLoadMore();
		// Each status panel holds its own status_network_error view, so each is found inside its
		// panel and not by one lookup from the screen.
		final View hotelError = mMain.findViewById(R.id.status_hotel).findViewById(R.id.status_network_error);
		final View restaurantError = mMain.findViewById(R.id.status_restaurant).findViewById(R.id.status_network_error);
		TestServer.waitFor(() -> hotelError.getVisibility() == View.VISIBLE && restaurantError.getVisibility() == View.VISIBLE);
		TestServer.start();
		hotels.tryLoadMore();
		restaurants.tryLoadMore();
		// After the restart, one load-more on each list brings the failed page, taking both lists
		// from 22 to 24.
		TestServer.waitFor(() -> hotels.getCount() == 24 && restaurants.getCount() == 24);
	}

	@Test
	public void aNetworkErrorShowsItsPanelWhoseTouchReloads() {
		// The server is down before the tab opens, so the first nearby sights request fails.
		TestServer.stop();
		openNearTab();
		final View error = mMain.findViewById(R.id.status_near_by).findViewById(R.id.status_network_error);
		TestServer.waitFor(() -> error.getVisibility() == View.VISIBLE);
		TestServer.start();
		// After the panel is tapped, its reload must fill the sights list.
		touch(error);
		final MBListView sights = list(R.id.near_by_list);
		TestServer.waitFor(() -> sights.getCount() > 2);
	}
}
