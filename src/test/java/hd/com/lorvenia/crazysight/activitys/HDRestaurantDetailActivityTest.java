/*
 * Opens HDRestaurantDetailActivity for restaurant 1 against TestServer. The tests follow its dish
 * paging, the dish picture pager, the phone link and the favourite box. Dish pages load when the
 * scroll view is scrolled to the bottom of its content. The favourite path first meets the login,
 * logs in through a real LoginActivity, resumes the restaurant and then toggles twice, checking
 * FavListActivity in between. The second test sends one scroll to a failing server, then restores
 * the REST client with MBRestClient.init.
 */
package hd.com.lorvenia.crazysight.activitys;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.CrazySightApplication;
import com.lorvenia.crazysight.pad.FavListActivity;
import com.lorvenia.crazysight.pad.FoodImagePageActivity;
import com.lorvenia.crazysight.pad.LoginActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.TestServer;
import com.lorvenia.crazysight.pad.http.MBRestClient;
import com.lorvenia.crazysight.pad.location.MBLocationListener;
import com.lorvenia.crazysight.pad.model.Restaurant;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * A restaurant: its detail, the dishes a page at a time as the view scrolls to its end, the dish
 * pictures, the phone, and the favourite box with and without a login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HDRestaurantDetailActivityTest {
	private HDRestaurantDetailActivity mRestaurant;

	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
	}

	private String text(int id) {
		return ((TextView) mRestaurant.findViewById(id)).getText().toString();
	}

	/** Taps the favourite box and returns what the notification says. */
	private String toggleFavourite() {
		final CheckBox box = (CheckBox) mRestaurant.findViewById(R.id.store_icon);
		final boolean was = box.isChecked();
		// The box is waited for until it shows after the detail loads, then given a short settle.
		TestServer.waitFor(() -> box.getVisibility() == View.VISIBLE);
		TestServer.settle(100);
		mRestaurant.findViewById(R.id.store_rl).performClick();
		// The box flips as soon as it is tapped, before any server reply.
		assertEquals(!was, box.isChecked());
		TestServer.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		String said = ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.noti_message)).getText().toString();
		// The long settle waits out the notification before the next step.
		TestServer.settle(1200);
		return said;
	}

	@Test
	public void showsTheRestaurantPagesItsDishesAndKeepsItAsAFavourite() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDRestaurantDetailActivity.class)
				.putExtra("restaurant_id", 1).putExtra("name", "湖畔人家");
		ActivityController<HDRestaurantDetailActivity> controller = Robolectric.buildActivity(HDRestaurantDetailActivity.class, intent)
				.setup().windowFocusChanged(true);
		mRestaurant = controller.get();
		TestServer.waitFor(() -> "湖畔人家".equals(text(R.id.name)));
		assertEquals("北山街10号", text(R.id.location));
		assertEquals("杭帮菜", text(R.id.category));
		// Twelve recommended dishes, matching the 12 dishes across the two pages.
		assertEquals("推荐菜  12", text(R.id.recommend));

		final ViewGroup dishes = (ViewGroup) mRestaurant.findViewById(R.id.food_image_wall);
		TestServer.settle(300);
		// The first page holds ten dishes, and the load-more row shows while pages remain.
		TestServer.waitFor(() -> dishes.getChildCount() == 10);
		assertEquals(View.VISIBLE, mRestaurant.findViewById(R.id.loadmore).getVisibility());
		ScrollView scroll = (ScrollView) mRestaurant.findViewById(R.id.pull_to_refresh_scrollview);
		TestServer.settle(100);
		// Scrolling to the content's full height reaches the end, and the second page adds two
		// dishes for 12 in total.
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		TestServer.waitFor(() -> dishes.getChildCount() == 12);
		// page_total is 2: the second page is the last.
		assertEquals(View.GONE, mRestaurant.findViewById(R.id.loadmore).getVisibility());

		// The dish at index 10 is the first of the second page. It opens the pager at item 10 of
		// all 12, so the pager receives every loaded dish.
		dishes.getChildAt(10).findViewById(R.id.food_img_bg).performClick();
		FoodImagePageActivity photos = Robolectric.buildActivity(FoodImagePageActivity.class, TestServer.nextStarted()).setup().get();
		ViewPager pager = (ViewPager) photos.findViewById(R.id.food_image_pager);
		assertEquals(10, pager.getCurrentItem());
		assertEquals(12, pager.getAdapter().getCount());

		mRestaurant.findViewById(R.id.phone).performClick();
		assertEquals("tel:0571-81000000", TestServer.nextStarted().getDataString());

		// With the profile reset the user is logged out, so the box opens the login and stays
		// unchecked.
		mRestaurant.findViewById(R.id.store_rl).performClick();
		Intent login = TestServer.nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertFalse(((CheckBox) mRestaurant.findViewById(R.id.store_icon)).isChecked());
		LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		((EditText) loginActivity.findViewById(R.id.form_tel)).setText("13800138000");
		((EditText) loginActivity.findViewById(R.id.form_password)).setText("123456");
		loginActivity.findViewById(R.id.login).performClick();
		TestServer.waitFor(loginActivity::isFinishing);
		// Pausing and resuming after the login lets the restaurant see the logged-in state, and
		// window focus is given again.
		controller.pause().resume().windowFocusChanged(true);

		// "已加入收藏列表" means the restaurant was added to favourites.
		assertEquals("已加入收藏列表", toggleFavourite());
		// Standing at the restaurant: the fix the app's lists send (they ask for it on first use).
		TestServer.setLocation(30.206, 120.105);
		// The app's location client starts listening so the new fix is taken up, and a settle
		// gives it time.
		CrazySightApplication.mBaidu.startListening(new MBLocationListener());
		TestServer.settle(50);
		final ListView favourites = (ListView) Robolectric.buildActivity(FavListActivity.class).setup().get()
				.findViewById(R.id.fav_restaurant_container).findViewById(R.id.fav_list);
		TestServer.waitFor(() -> favourites.getCount() > 2);
		boolean listed = false;
		// The rows are scanned for the Restaurant with id 1, because the list also holds other
		// items. Its distance reads 0 metres.
		for (int row = 0; row < favourites.getCount(); row++) {
			Object item = favourites.getAdapter().getItem(row);
			if (item instanceof Restaurant && ((Restaurant) item).restaurant_id == 1) {
				listed = true;
				assertEquals("距离0米", ((TextView) favourites.getAdapter().getView(row, null, favourites).findViewById(R.id.distance)).getText().toString());
			}
		}
		assertEquals(true, listed);
		// The second toggle removes the restaurant: "已移出收藏列表".
		assertEquals("已移出收藏列表", toggleFavourite());
	}

	/** A dish page the server fails is asked for once, and again at the next scroll to the end. */
	@Test
	public void aFailedDishPageComesAtTheNextScrollAndIsNotResentInALoop() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDRestaurantDetailActivity.class).putExtra("restaurant_id", 1);
		mRestaurant = Robolectric.buildActivity(HDRestaurantDetailActivity.class, intent).setup().windowFocusChanged(true).get();
		final ViewGroup dishes = (ViewGroup) mRestaurant.findViewById(R.id.food_image_wall);
		TestServer.settle(300);
		TestServer.waitFor(() -> dishes.getChildCount() == 10);
		TestServer.settle(100);
		ScrollView scroll = (ScrollView) mRestaurant.findViewById(R.id.pull_to_refresh_scrollview);
		// Counts requests per path on the failing server that unavailable returns.
		Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
		HttpServer down = TestServer.unavailable(hits);
		try {
			scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
			TestServer.waitFor(() -> hits.containsKey("/restaurant/list/food/"));
			// After the first request arrives, a second of settle leaves room for any repeat, so a
			// count of 1 shows the page was sent once.
			TestServer.settle(1000);
		} finally {
			down.stop(0);
			// The server stop and client re-init sit in finally, so they run even when a wait
			// fails, and the later scroll needs the client working again.
			MBRestClient.init(RuntimeEnvironment.getApplication());
		}
		assertEquals(1, (int) hits.get("/restaurant/list/food/"));
		// Scrolling to the top and back down is a new scroll to the end, which asks for the page
		// again and brings the 12 dishes.
		scroll.scrollTo(0, 0);
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		TestServer.waitFor(() -> dishes.getChildCount() == 12);
	}
}
