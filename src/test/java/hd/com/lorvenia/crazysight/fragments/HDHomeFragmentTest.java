/*
 * Drives the home tab of HDMainActivity under Robolectric against TestServer, with the chosen city
 * set to 101 in setUp before each launch. Each test launches the main screen and polls
 * TestServer.waitFor until the banner gallery, the theme list or the sight list holds data. It
 * then acts on those views: it pages the sight list with tryLoadMore and tryLoadAll, clicks
 * banners, themes and sights and reads the Intent that TestServer.nextStarted returns, stops and
 * restarts the server to raise the error panel, or steps time with Start.frames. rows() counts the
 * adapter wrapped inside the list's HeaderViewListAdapter, so its header and footer views are not
 * counted.
 */
package hd.com.lorvenia.crazysight.fragments;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.GroupActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.Start;
import com.lorvenia.crazysight.pad.TestServer;
import com.lorvenia.crazysight.pad.WebViewActivity;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.widget.MBListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import hd.com.lorvenia.crazysight.activitys.HDMainActivity;
import hd.com.lorvenia.crazysight.activitys.HDSightDetailActivity;
import hd.com.lorvenia.crazysight.activitys.HDThemeActivity;
import hd.com.lorvenia.crazysight.activitys.HDTopicDetailActivity;
import hd.com.lorvenia.crazysight.adapters.HDHomeAdapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home tab for the chosen city: banners in a circular gallery, theme cards (a card lists the
 * theme's sights in the chosen city), and the city's sights a page at a time; banner links and the
 * network error panel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HDHomeFragmentTest {
	/** The first banner of the circular gallery's starting block of five. */
	private static final int BLOCK = (Integer.MAX_VALUE - 1000) / 5 / 2 * 5;
	private HDMainActivity mMain;
	private MBListView mList;

	@Before
	public void setUp() throws Exception {
		// The profile is reset before the server starts, so no stored city or login is carried
		// over from another test. The device position and chosen city are then set before any
		// screen is built.
		TestServer.resetProfile();
		TestServer.start();
		TestServer.setLocation(30.2741, 120.1551);
		ProfileConstant profile = ProfileConstant.getInstance(RuntimeEnvironment.getApplication());
		profile.setMyCityId(101);
		profile.setMyCityName("杭州");
	}

	private void launch() {
		// setup() runs the whole create-to-resume sequence, so the fragments are built and their
		// first requests sent before mList is looked up.
		mMain = Robolectric.buildActivity(HDMainActivity.class).setup().get();
		mList = (MBListView) mMain.findViewById(R.id.main_list);
	}

	/** Rows of two sights. */
	private int rows() {
		return rows(mList);
	}

	private static int rows(ListView list) {
		// The cast assumes the list wraps its adapter in HeaderViewListAdapter, as ListView does
		// once it has header or footer views.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private void waitForRows(final int rows) {
		// The count alone is not enough: getDownMode() must also have left 0 before the wait ends.
		TestServer.waitFor(() -> rows() == rows && mList.getDownMode() != 0);
	}

	@Test
	public void bannersThemesAndTheCitysSightsLoadPageByPage() {
		launch();
		final AdapterView<?> gallery = (AdapterView<?>) mMain.findViewById(R.id.hd_gallery);
		final AdapterView<?> themes = (AdapterView<?>) mMain.findViewById(R.id.hd_theme_list);
		TestServer.waitFor(() -> gallery.getCount() > 0 && themes.getAdapter().getCount() > 0 && rows() > 0);
		// The count is Integer.MAX_VALUE - 1000, not the number of banners, so the gallery can
		// scroll a long way either way. BLOCK works out to 1073741320, a multiple of five near the
		// middle.
		assertEquals("circular", Integer.MAX_VALUE - 1000, gallery.getCount());
		// The gallery starts one past BLOCK, on the block's second banner.
		assertEquals(BLOCK + 1, gallery.getSelectedItemPosition());
		assertEquals(6, themes.getAdapter().getCount());
		// The first page is five rows of two sights.
		assertEquals(5, rows());

		// One load-more takes the list to 10 rows. The next adds only three, for 13. A third adds
		// none and shows the no-more footer.
		mList.tryLoadMore();
		waitForRows(10);
		mList.tryLoadMore();
		waitForRows(13);
		mList.tryLoadMore();
		// Down mode 1 is what the list holds once no page is left, and the count stays at 13.
		TestServer.waitFor(() -> mList.getDownMode() == 1);
		assertEquals(13, rows());
		assertEquals(View.VISIBLE, mList.findViewById(R.id.loading_footer_no_more).getVisibility());

		// tryLoadAll reloads from the first page, so the list drops back to five rows rather than
		// keeping 13.
		mList.tryLoadAll();
		waitForRows(5);
		// findViewById returns the first matching view in the list, which is the first sight's
		// click area. Its name is compared with the extra the detail Intent carries.
		mList.findViewById(R.id.sight_click_bg).performClick();
		Intent detail = TestServer.nextStarted();
		assertEquals(HDSightDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(((TextView) mList.findViewById(R.id.sight_name)).getText().toString(), detail.getStringExtra("sight_name"));
	}

	@Test
	public void eachBannerOfTheCircularGalleryOpensWhatItsLinkNames() {
		launch();
		final AdapterView<?> gallery = (AdapterView<?>) mMain.findViewById(R.id.hd_gallery);
		TestServer.waitFor(() -> gallery.getCount() > 0);

		// Positions BLOCK to BLOCK + 3 cover four link kinds: a sight, a web page titled 春季踏青, a
		// group, and a topic within group 2.
		gallery.performItemClick(null, BLOCK, 0);
		Intent intent = TestServer.nextStarted();
		assertEquals(HDSightDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1001, intent.getLongExtra("sight_id", 0));

		gallery.performItemClick(null, BLOCK + 1, 0);
		intent = TestServer.nextStarted();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("春季踏青", intent.getStringExtra("title"));

		gallery.performItemClick(null, BLOCK + 2, 0);
		intent = TestServer.nextStarted();
		assertEquals(GroupActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getLongExtra("groupId", 0));

		gallery.performItemClick(null, BLOCK + 3, 0);
		intent = TestServer.nextStarted();
		assertEquals(HDTopicDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getLongExtra("topic_id", 0));
		assertEquals(2, intent.getLongExtra("group_id", 0));

		// BLOCK + 9 is four past the next block's start. It checks that positions wrap every five
		// and reach the fifth banner, sight 1004.
		gallery.performItemClick(null, BLOCK + 9, 0);
		intent = TestServer.nextStarted();
		assertEquals(1004, intent.getLongExtra("sight_id", 0));
	}

	@Test
	public void theBannersMoveOnByOneAfterEightSeconds() {
		launch();
		final AdapterView<?> gallery = (AdapterView<?>) mMain.findViewById(R.id.hd_gallery);
		TestServer.waitFor(() -> gallery.getCount() > 0);
		// Frame by frame, as the start lets time pass, so the gallery's fling, which posts itself
		// again, moves on as the clock does.
		Start.frames(8500);
		// 8500 ms passes the eight-second step once but not twice, so the selection moves only
		// from BLOCK + 1 to BLOCK + 2.
		assertEquals(BLOCK + 2, gallery.getSelectedItemPosition());
	}

	/** The banners move on after the screen comes back, and stop (nothing is left to run) once it is destroyed. */
	@Test
	public void theBannersMoveOnAfterAResumeAndStopWithTheScreen() {
		ActivityController<HDMainActivity> controller = Robolectric.buildActivity(HDMainActivity.class).setup();
		final AdapterView<?> gallery = (AdapterView<?>) controller.get().findViewById(R.id.hd_gallery);
		TestServer.waitFor(() -> gallery.getCount() > 0);
		// A full pause, stop, restart and resume cycle runs first, so the step is checked after
		// the banners restart and not just after the first resume.
		controller.pause().stop().restart().start().resume();
		Start.frames(8500);
		assertEquals(BLOCK + 2, gallery.getSelectedItemPosition());
		controller.pause().stop().destroy();
		// Sixty seconds of main-looper time would run any banner step still posted. A next
		// scheduled time of 0 then means nothing is left queued.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
	}

	@Test
	public void aPageThatFailedToLoadComesWithTheNextLoadMore() {
		launch();
		waitForRows(5);
		// With the server stopped, the second page's request fails and the error panel shows.
		// After the restart, one load-more must bring that same page, so the count goes from 5 to
		// 10.
		TestServer.stop();
		mList.tryLoadMore();
		final View error = mMain.findViewById(R.id.status_network_error);
		TestServer.waitFor(() -> error.getVisibility() == View.VISIBLE);
		TestServer.start();
		mList.tryLoadMore();
		waitForRows(10);
	}

	@Test
	public void aTouchOnTheNetworkErrorPanelLoadsAgain() {
		// The server is down before launch, so the very first load fails and the error panel is
		// shown.
		TestServer.stop();
		launch();
		final View error = mMain.findViewById(R.id.status_network_error);
		TestServer.waitFor(() -> error.isShown());

		TestServer.start();
		// Only an ACTION_UP is sent, and that alone must make the panel load again.
		error.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitForRows(5);
		// After the reload succeeds, the city hot-sight status view is hidden.
		assertEquals(View.GONE, mMain.findViewById(R.id.status_city_hot_sight).getVisibility());
	}

	@Test
	public void aThemeCardListsTheThemesSightsInTheChosenCity() {
		ProfileConstant profile = ProfileConstant.getInstance(RuntimeEnvironment.getApplication());
		// The city id (101) and the chosen city id (201) differ, so the test can tell which one
		// the theme card sends. The Intent must carry 201.
		profile.setCityId(101);
		profile.setMyCityId(201);
		profile.setMyCityName("南京");
		launch();
		final AdapterView<?> themes = (AdapterView<?>) mMain.findViewById(R.id.hd_theme_list);
		TestServer.waitFor(() -> themes.getAdapter().getCount() > 0);
		// Two themes here against six for city 101 in the first test: a card is listed only for
		// themes with sights in the chosen city.
		assertEquals(2, themes.getAdapter().getCount());
		themes.performItemClick(null, 0, 0);
		Intent intent = TestServer.nextStarted();
		assertEquals(HDThemeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(201, intent.getLongExtra("city_id", 0));

		// The theme screen is built from the very Intent the card sent, so its title and list come
		// from those extras.
		HDThemeActivity theme = Robolectric.buildActivity(HDThemeActivity.class, intent).setup().get();
		assertEquals(intent.getStringExtra("theme"), ((TextView) theme.findViewById(R.id.title)).getText().toString());
		final ListView list = (ListView) theme.findViewById(R.id.near_by_list);
		TestServer.waitFor(() -> rows(list) > 0);
		// One row, whose first sight is 夫子庙.
		assertEquals(1, rows(list));
		assertEquals("夫子庙", ((TextView) list.findViewById(R.id.sight_name)).getText().toString());
	}

	/** A row built for two sights a row, bound again once rows hold three, shows that row's three. */
	@Test
	public void aRecycledRowFollowsANewNumberOfSightsARow() {
		launch();
		TestServer.waitFor(() -> rows() > 0);
		HDHomeAdapter adapter = (HDHomeAdapter) ((HeaderViewListAdapter) mList.getAdapter()).getWrappedAdapter();
		// The row is built first under the adapter's starting sights-per-row, then passed back as
		// convertView after setDIV(3). Its text must equal that of a row built fresh for three.
		View row = adapter.getView(1, null, mList);
		adapter.setDIV(3);
		adapter.notifyDataSetChanged();
		String recycled = TestServer.text(adapter.getView(1, row, mList));
		assertEquals(TestServer.text(adapter.getView(1, null, mList)), recycled);
	}
}
