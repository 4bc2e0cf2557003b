/*
 * Drives the where-to-go tab of HDMainActivity under Robolectric against TestServer, with the
 * device placed by TestServer.setLocation and no province chosen after the profile reset. The
 * tab's list shows rows of four sights, counted on the adapter wrapped in HeaderViewListAdapter,
 * and first reads the name of the first sight view found. The paging and error tests wait on row
 * counts and the tab's status panel. The province test runs HDProvinceSelectorActivity from the
 * Intent the tab starts while the main screen is paused, then checks that the pick reaches the
 * profile, the list and the header label. One test drives HDWhereToGoAdapter directly.
 */
package hd.com.lorvenia.crazysight.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.TestServer;
import com.lorvenia.crazysight.pad.model.Sight;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.widget.MBListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import hd.com.lorvenia.crazysight.activitys.HDMainActivity;
import hd.com.lorvenia.crazysight.activitys.HDProvinceSelectorActivity;
import hd.com.lorvenia.crazysight.activitys.HDSightDetailActivity;
import hd.com.lorvenia.crazysight.adapters.HDWhereToGoAdapter;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The 发现 tab: the province's sights 24 a page (by position when none is chosen); the province
 * selector stores a pick and the tab reloads for it; a card opens its sight.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HDWhereToGoFragmentTest {
	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
		TestServer.setLocation(30.2741, 120.1551);
	}

	/** Rows of four sights. */
	private static int rows(ListView list) {
		// The cast assumes the list wraps its adapter in HeaderViewListAdapter, as it does once it
		// has header or footer views.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private static String first(ListView list) {
		// findViewById searches depth first, so this is the name of the first sight in the first
		// row.
		return ((TextView) list.findViewById(R.id.sight_name)).getText().toString();
	}

	@Test
	public void theProvincesSightsPageByPageThenAPickedProvinceReloadsTheTab() {
		ActivityController<HDMainActivity> controller = Robolectric.buildActivity(HDMainActivity.class).setup();
		HDMainActivity main = controller.get();
		main.findViewById(R.id.where_rl).performClick();
		// Idling the main looper runs the work the tab click posted before the list is looked up.
		ShadowLooper.idleMainLooper();
		final MBListView list = (MBListView) main.findViewById(R.id.where_to_go_listview);
		TestServer.waitFor(() -> rows(list) > 0);
		// Six rows of four hold the first page's 24 sights.
		assertEquals("24 sights of 浙江, found by position", 6, rows(list));
		assertEquals("西湖", first(list));
		// One load-more adds two rows, for eight in all. A second adds none and leaves the list in
		// down mode 1.
		list.tryLoadMore();
		TestServer.waitFor(() -> rows(list) == 8);
		list.tryLoadMore();
		TestServer.waitFor(() -> list.getDownMode() == 1);
		assertEquals(8, rows(list));

		main.findViewById(R.id.city_rl).performClick();
		Intent next = TestServer.nextStarted();
		assertEquals(HDProvinceSelectorActivity.class.getName(), next.getComponent().getClassName());
		// The main screen is paused, as it would be under the selector, which is built from the
		// very Intent the tab started.
		controller.pause();
		HDProvinceSelectorActivity selector = Robolectric.buildActivity(HDProvinceSelectorActivity.class, next).setup().get();
		final ListView provinces = (ListView) selector.findViewById(R.id.list);
		TestServer.waitFor(() -> provinces.getCount() == 6);
		assertEquals("江苏", ((TextView) provinces.getChildAt(1)).getText().toString());
		// Position 1 is 江苏. Picking it stores province id 2 and its name, and finishes the
		// selector.
		provinces.performItemClick(null, 1, 0);
		ProfileConstant profile = ProfileConstant.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(2, profile.getMyProvinceId());
		assertEquals("江苏", profile.getMyProvinceName());
		assertTrue(selector.isFinishing());
		// The list reloads from the change alone while the main screen is still paused: two rows,
		// headed by 中山陵.
		TestServer.waitFor(() -> rows(list) == 2);
		assertEquals("the tab reloads on the province change", "中山陵", first(list));

		ShadowLooper.idleMainLooper();
		// After the resume, the header shows the new province, and the list, looked up again,
		// still holds its two rows.
		controller.resume();
		assertEquals("江苏", ((TextView) main.findViewById(R.id.loc_status_city)).getText().toString());
		final ListView reloaded = (ListView) main.findViewById(R.id.where_to_go_listview);
		TestServer.waitFor(() -> rows(reloaded) == 2);
		assertEquals("中山陵", first(reloaded));
		// The first card's click area opens sight 1039.
		reloaded.findViewById(R.id.sight_click_bg).performClick();
		Intent sight = TestServer.nextStarted();
		assertEquals(HDSightDetailActivity.class.getName(), sight.getComponent().getClassName());
		assertEquals(1039, sight.getLongExtra("sight_id", 0));
	}

	/** A cell left empty in a last row and bound again in a full one loads the large picture. */
	@Test
	public void aCellEmptyBeforeLoadsTheLargePictureInAFullRow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HDWhereToGoAdapter adapter = new HDWhereToGoAdapter(activity);
		List<Sight> sights = new ArrayList<Sight>();
		// Each of the eight sights has its own image name, so a cell's picture shows which sight
		// it bound.
		for (int i = 0; i < 8; i++) {
			Sight s = new Sight();
			s.sceneryName = "景点" + i;
			s.imgPath = i + ".jpg";
			sights.add(s);
		}
		// With five sights, row 1 holds sight 4 alone and its other three cells are empty.
		adapter.setSights(new ArrayList<Sight>(sights.subList(0, 5)));
		ViewGroup parent = new ListView(activity);
		View row = adapter.getView(1, null, parent);
		adapter.setSights(sights);
		// Row 1 is recycled after the list grows to eight, so cell 1 now binds sight 5.
		row = adapter.getView(1, row, parent);
		ImageView cell = (ImageView) ((ViewGroup) row).getChildAt(1).findViewById(R.id.sight_pic_large);
		String loading = ImageLoader.getInstance().getLoadingUriForView(cell);
		// The loading URI of the recycled cell's large picture must name 5.jpg under the 740_350
		// size.
		assertTrue(loading, loading.contains("/740_350/5.jpg"));
	}

	@Test
	public void aPageThatFailedToLoadComesWithTheNextLoadMore() {
		HDMainActivity main = Robolectric.buildActivity(HDMainActivity.class).setup().get();
		main.findViewById(R.id.where_rl).performClick();
		ShadowLooper.idleMainLooper();
		final MBListView list = (MBListView) main.findViewById(R.id.where_to_go_listview);
		// The second page fails while the server is stopped. It must arrive on the next load-more,
		// taking the list from six rows to eight.
		TestServer.waitFor(() -> rows(list) == 6);
		TestServer.stop();
		list.tryLoadMore();
		// The error view is looked up inside this tab's status panel, which holds its own
		// status_network_error.
		final View error = main.findViewById(R.id.status_where_to_go).findViewById(R.id.status_network_error);
		TestServer.waitFor(() -> error.getVisibility() == View.VISIBLE);
		TestServer.start();
		list.tryLoadMore();
		TestServer.waitFor(() -> rows(list) == 8);
	}
}
