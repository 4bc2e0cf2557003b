/*
 * Robolectric tests that drive HDSightDetailActivity for sight 1001 against the local TestServer.
 * Before each test the stored profile is reset and the server started. open() builds the activity
 * from an intent carrying the sight's id, name and summary, and sightRow() waits until the loaded
 * name shows. The tests then read the detail, ticket and notice text, count requests while the
 * server is down, follow the photo grid into the pager, toggle the favourite around a login, and
 * capture the share messages from System.out.
 */
package hd.com.lorvenia.crazysight.activitys;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.FavListActivity;
import com.lorvenia.crazysight.pad.LoginActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.SightPhotoGridActivity;
import com.lorvenia.crazysight.pad.SightPhotoPageActivity;
import com.lorvenia.crazysight.pad.TestServer;
import com.lorvenia.crazysight.pad.http.MBRestClient;
import com.lorvenia.crazysight.pad.model.Sight;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import hd.com.lorvenia.crazysight.adapters.HDSightDetailAdapter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import com.lorvenia.crazysight.pad.AccountTest;

/**
 * A sight's screen: its detail, tickets and notices, photos, favourite and sharing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HDSightDetailActivityTest {
	/**
	 * Source of the shadow that reports the latest popup and the activities each test started.
	 */
	private Application mApp;
	/**
	 * Kept so tests can pause and resume the screen around a login, as when coming back from
	 * another screen.
	 */
	private ActivityController<HDSightDetailActivity> mController;
	private HDSightDetailActivity mActivity;

	@Before
	public void setUp() throws Exception {
		// Resets the profile before the server starts so state saved by an earlier test does not
		// carry into this one.
		TestServer.resetProfile();
		TestServer.start();
		mApp = RuntimeEnvironment.getApplication();
	}

	private void open() {
		// The name and summary come back in the share text, as "西湖门票" followed by a newline and
		// "山水秀美".
		Intent intent = new Intent().putExtra("sight_id", 1001L).putExtra("sight_name", "西湖").putExtra("sight_summary", "山水秀美");
		// Runs the full lifecycle up to resumed, then gives the window focus as a shown screen
		// would have.
		mController = Robolectric.buildActivity(HDSightDetailActivity.class, intent).setup().windowFocusChanged(true);
		mActivity = mController.get();
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits for the sight's row and returns it. */
	private View sightRow() {
		// The name field reading "西湖" is the sign that the detail reply has been bound; settle(20)
		// runs before each look.
		TestServer.waitFor(() -> {
			TestServer.settle(20);
			View name = mActivity.findViewById(R.id.sight_detail_name);
			return name != null && "西湖".equals(((TextView) name).getText().toString());
		});
		// Returns the window's root so every field of the row, and the favourite and share
		// controls, can be found from it.
		return mActivity.findViewById(R.id.sight_detail_name).getRootView();
	}

	private String popupText() {
		PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
		// Gives null when there is no popup or it is hidden, so conditions that compare it with
		// equals stay false instead of throwing.
		return popup != null && popup.isShowing() ? text(popup.getContentView(), R.id.noti_message) : null;
	}

	@Test
	public void detailAndTicketsFillTheSightWithEveryNotice() {
		open();
		View row = sightRow();
		assertEquals("公交直达", text(row, R.id.sight_detail_traffic));
		assertTrue(text(row, R.id.sight_detail_alarm).contains("游玩当天18:00前预订"));
		String notices = text(row, R.id.sight_detail_notice);
		// Each of the three pickup kinds must appear with its "取票地点: " prefix; the whole notice
		// text is the failure message.
		for (String at : new String[]{"凭短信到湖滨码头售票窗口换票", "到湖滨码头售票窗口付款取票", "凭身份证到花港码头检票"}) {
			assertTrue(notices, notices.contains("取票地点: " + at));
		}

		// Tapping the ticket selector opens a popup whose list holds the tickets.
		row.findViewById(R.id.ticket_select).performClick();
		ListView tickets = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.ticket_list_view);
		// Four tickets: the one at position 0 is paid online and the one at position 1 on site.
		assertEquals(4, tickets.getCount());
		View online = tickets.getAdapter().getView(0, null, tickets);
		assertEquals("西湖游船成人票", text(online, R.id.ticket_name));
		// Shows the price as "优惠价: 55元  原价: 70元", with two spaces before the original price.
		assertEquals("优惠价: 55元  原价: 70元", text(online, R.id.ticket_cost));
		assertEquals("在线支付", text(online, R.id.pay_method_text));
		assertEquals("现场支付", text(tickets.getAdapter().getView(1, null, tickets), R.id.pay_method_text));
	}

	@Test
	public void aFailedLoadRetriesWithinItsBudgetThenThePanelLoadsAgain() throws Exception {
		// A concurrent map, since the server's threads count hits by path while the test thread
		// reads them.
		Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
		// Starts a server that fails every request and records how often each path is asked for.
		HttpServer down = TestServer.unavailable(hits);
		try {
			open();
			// Waits for the 15th ticket request, then settles for 1000 ms so any retry beyond the
			// budget would still be counted.
			TestServer.waitFor(() -> hits.getOrDefault("/sight/list/ticket/", 0) == 15);
			TestServer.settle(1000);
		} finally {
			// Runs even when the wait fails: stops the failing server and initialises MBRestClient
			// again with the application.
			down.stop(0);
			MBRestClient.init(mApp);
		}
		// The detail and ticket loads keep separate budgets: 3 detail requests against 15 ticket
		// requests.
		assertEquals(3, (int) hits.get("/sight/common/detail_info/"));
		assertEquals(15, (int) hits.get("/sight/list/ticket/"));
		View error = mActivity.findViewById(R.id.status_ticket).findViewById(R.id.status_network_error);
		assertTrue(error.isShown());

		// An ACTION_UP on the error status is the touch that retries; the row then fills from the
		// running server.
		error.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("公交直达", text(sightRow(), R.id.sight_detail_traffic));
	}

	@Test
	public void thePhotoRowOpensTheGridAndAPictureOpensThePagerThere() {
		open();
		// Tapping the photo area starts the grid screen, which is built here from the intent it
		// was started with.
		sightRow().findViewById(R.id.sight_click_bg).performClick();
		Intent next = TestServer.nextStarted();
		SightPhotoGridActivity grid = Robolectric.buildActivity(SightPhotoGridActivity.class, next).setup().get();
		GridView cells = (GridView) grid.findViewById(R.id.photo_gridview);
		// Six photos; tapping the third cell (position 2) starts the pager on that same picture.
		assertEquals(6, cells.getCount());
		cells.getAdapter().getView(2, null, cells).findViewById(R.id.front_background).performClick();

		SightPhotoPageActivity page = Robolectric.buildActivity(SightPhotoPageActivity.class, TestServer.nextStarted()).setup().get();
		ViewPager pager = (ViewPager) page.findViewById(R.id.sight_photo_pager);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(6, pager.getAdapter().getCount());
		// Moving to position 5, the last of six pages, must land there.
		pager.setCurrentItem(5);
		assertEquals(5, pager.getCurrentItem());
	}

	@Test
	public void favouriteNeedsLoginThenTogglesWithANotificationAndIsListed() {
		open();
		sightRow();
		CheckBox box = (CheckBox) mActivity.findViewById(R.id.store_icon);
		// A tap while logged out leaves the box unchecked and starts LoginActivity.
		mActivity.findViewById(R.id.store_rl).performClick();
		assertFalse(box.isChecked());
		Intent login = TestServer.nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Paused around the login so that resume sees the new state, as on a return from the login
		// screen.
		mController.pause();
		AccountTest.logIn(login, "13800138000", "123456");
		mController.resume();
		TestServer.waitFor(box::isShown);
		// Logging in alone adds no favourite, so the box is still unchecked.
		assertFalse(box.isChecked());

		mActivity.findViewById(R.id.store_rl).performClick();
		TestServer.waitFor(() -> "已加入收藏列表".equals(popupText()));
		assertTrue(box.isChecked());
		// Built with no intent, the favourites screen lists the saved sights; only rows that are
		// Sight objects are compared by name.
		FavListActivity favs = Robolectric.buildActivity(FavListActivity.class).setup().get();
		ListView list = (ListView) favs.findViewById(R.id.fav_sight_container).findViewById(R.id.fav_list);
		TestServer.waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object row = list.getAdapter().getItem(i);
				if (row instanceof Sight && ((Sight) row).sceneryName.equals("西湖")) {
					return true;
				}
			}
			return false;
		});

		TestServer.settle(1200);
		mActivity.findViewById(R.id.store_rl).performClick();
		// The second tap removes the favourite, shown by the removal message, and clears the box.
		TestServer.waitFor(() -> "已移出收藏列表".equals(popupText()));
		assertFalse(box.isChecked());
	}

	/** Logged out elsewhere, a box left checked is cleared on return and opens no login unasked. */
	@Test
	public void aFavouriteLeftCheckedOpensNoLoginWhenTheScreenComesBackLoggedOut() {
		// Logs in before the screen opens, so the first tap adds the favourite without a login.
		AccountTest.logIn(new Intent(), "13800138000", "123456");
		open();
		CheckBox box = (CheckBox) mActivity.findViewById(R.id.store_icon);
		TestServer.waitFor(box::isShown);
		mActivity.findViewById(R.id.store_rl).performClick();
		TestServer.waitFor(() -> "已加入收藏列表".equals(popupText()));
		mController.pause();
		// Logs out directly in the profile while the screen is paused, as if it happened on
		// another screen.
		ProfileConstant.getInstance(mApp).setIsLogin(false);
		// Drains the activities started so far, so the assertNull below sees only those started by
		// resume.
		while (shadowOf(mApp).getNextStartedActivity() != null) {
		}
		mController.resume();
		assertFalse(box.isChecked());
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	/** Tickets set after the detail reach the ticket list of the row built before them. */
	@Test
	public void ticketsThatComeAfterTheDetailAreListedInTheRowBuiltBefore() {
		open();
		// A fresh adapter, separate from the activity's, bound by hand into the activity's content
		// view.
		HDSightDetailAdapter adapter = new HDSightDetailAdapter(mActivity);
		// A detail that holds only the name, with no tickets yet.
		adapter.setDetail(PojoParser.parseSightDetail("{\"status\":200,\"result\":{\"sceneryName\":\"西湖\"}}"));
		ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
		// The row is built before any ticket is set.
		View row = adapter.getView(0, null, content);
		content.addView(row);
		adapter.setTicket(PojoParser.parseSightDetailTicket(
				"{\"status\":200,\"result\":{\"scenery\":{\"policy\":{\"p\":[{\"ticketName\":\"西湖游船成人票\"}]}}}}"));
		// Passing the same row back as the convert view reuses it, so the ticket set afterwards
		// must reach this row's list.
		adapter.getView(0, row, content).findViewById(R.id.ticket_select).performClick();
		PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
		assertTrue(popup != null && popup.isShowing());
		// The one ticket parsed above.
		assertEquals(1, ((ListView) popup.getContentView().findViewById(R.id.ticket_list_view)).getCount());
	}

	@Test
	public void shareSendsTheSightPageToAFriendOrMomentsAndCancelCloses() {
		open();
		sightRow();
		// Share messages go to System.out; an auto-flushing stream catches them and the original
		// is restored in finally.
		PrintStream out = System.out;
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		System.setOut(new PrintStream(sent, true));
		try {
			mActivity.findViewById(R.id.share_rl).performClick();
			shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.share_to_yourfriend).performClick();
			mActivity.findViewById(R.id.share_rl).performClick();
			shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.share_to_friendquan).performClick();
		} finally {
			System.setOut(out);
		}
		// The link carries sight id 1001; "thumb=" follows it on both messages.
		String link = " link=http://share.example/sight/common/detail/sight_id=1001 thumb=";
		// Splits only at newlines followed by "[WeChat]", so the newline inside a title or
		// description stays in its own message.
		String[] lines = sent.toString().split("\n(?=\\[WeChat\\])");
		// To a friend the title is "分享 " plus the name and "门票"; to moments the title is name,
		// "门票" and summary.
		assertTrue(lines[0], lines[0].startsWith("[WeChat] share to friend: title=分享 西湖门票 description=西湖门票\n山水秀美" + link));
		assertTrue(lines[1], lines[1].startsWith("[WeChat] share to moments: title=西湖门票\n山水秀美 description=西湖门票\n山水秀美" + link));
		// The moments message must not carry a thumb of 0.
		assertFalse(lines[1].contains("thumb=0 "));

		mActivity.findViewById(R.id.share_rl).performClick();
		PopupWindow sheet = shadowOf(mApp).getLatestPopupWindow();
		// Cancel dismisses the share sheet.
		sheet.getContentView().findViewById(R.id.share_cancel).performClick();
		assertFalse(sheet.isShowing());
	}
}
