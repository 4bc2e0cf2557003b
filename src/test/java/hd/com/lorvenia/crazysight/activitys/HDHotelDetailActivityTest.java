/*
 * Opens HDHotelDetailActivity for hotel 2 against TestServer and drives it as a user would. The
 * tests wait for the two rooms, pick dates in a separately built HotelCalendarActivity whose
 * result is handed back by hand, and follow each started activity through TestServer.nextStarted.
 * In mRooms the header is row 0, so the two rooms are rows 1 and 2. Each test opens its own
 * activity after setUp resets the profile and starts the server; the network-error test stops the
 * server first.
 */
package hd.com.lorvenia.crazysight.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.HotelCalendarActivity;
import com.lorvenia.crazysight.pad.HotelCommentListActivity;
import com.lorvenia.crazysight.pad.LoginActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.TestServer;
import com.lorvenia.crazysight.pad.util.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A hotel: detail, comments, the stay dates picked in the calendar, the rooms for them, booking
 * (logged out: the login first), the phone for long stays, and the refresh after a network error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HDHotelDetailActivityTest {
	private HDHotelDetailActivity mHotel;
	/**
	 * The hotel's list. Its adapter wraps the room adapter in a HeaderViewListAdapter.
	 */
	private ListView mRooms;

	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
	}

	/** Hotel 2 as its row in the hotel list opens it: room 203 is always full, 204 needs 2 nights. */
	private void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDHotelDetailActivity.class)
				.putExtra("hotelId", 2L).putExtra("hotelName", "西子山水宾馆").putExtra("address", "杭州市南山路13号");
		mHotel = Robolectric.buildActivity(HDHotelDetailActivity.class, intent).setup().get();
		mRooms = (ListView) mHotel.findViewById(R.id.hotel_detail_list);
	}

	private void waitForRooms() {
		// The count comes from the wrapped adapter so header and footer rows are left out. The
		// settle lets the rooms be laid out before getChildAt is used on them.
		final ListAdapter rooms = ((HeaderViewListAdapter) mRooms.getAdapter()).getWrappedAdapter();
		TestServer.waitFor(() -> rooms.getCount() == 2);
		TestServer.settle(100);
	}

	private View book(int row) {
		// getChildAt works on visible children, so row 1 is the full room 203 and row 2 is room
		// 204.
		return mRooms.getChildAt(row).findViewById(R.id.hotel_detail_book);
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return text(mHotel.getWindow().getDecorView(), id);
	}

	private static Date day(int fromToday) {
		// Days count from DateUtil.getNow, so every test's dates move with the day it runs.
		return DateUtil.addDays(DateUtil.getNow(), fromToday);
	}

	/** Taps the date button, picks the day in HotelCalendarActivity and hands its result back. */
	private void pick(int button, Date day) {
		mHotel.findViewById(button).performClick();
		Intent open = TestServer.nextStarted();
		HotelCalendarActivity calendar = Robolectric.buildActivity(HotelCalendarActivity.class, open).setup().get();
		ViewGroup months = (ViewGroup) calendar.findViewById(R.id.calendar_view);
		// The calendar is searched by its month title in the form "yyyy年M月" and by the day number
		// as text.
		String month = DateUtil.getDateString(day, "yyyy年M月"), date = DateUtil.getDateString(day, "d");
		for (int m = 0; m < months.getChildCount(); m++) {
			ViewGroup grid = (ViewGroup) months.getChildAt(m);
			// A month grid's first child holds its title. Only a grid whose title matches is
			// scanned, from child 2 on, seven cells to a row.
			for (int w = 2; month.equals(((TextView) grid.getChildAt(0)).getText().toString()) && w < grid.getChildCount(); w++) {
				for (int d = 0; d < 7; d++) {
					TextView cell = (TextView) ((ViewGroup) grid.getChildAt(w)).getChildAt(d);
					if (date.equals(cell.getText().toString())) {
						cell.performClick();
					}
				}
			}
		}
		// The calendar's result code and intent are passed back to the detail activity, and then
		// the rooms for the new dates are awaited.
		shadowOf(mHotel).receiveResult(open, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
		waitForRooms();
	}

	@Test
	public void showsTheHotelAndItsCommentsAndBooksARoomForTheDatesPicked() {
		open();
		waitForRooms();
		// The header reads two comments and a 50% good rating.
		assertEquals("2条评论\n50％好评率", text(R.id.hotel_detail_header_comment));
		assertEquals(2, ((AdapterView<?>) mHotel.findViewById(R.id.hd_gallery)).getCount());

		mHotel.findViewById(R.id.hotel_detail_header_comment).performClick();
		Intent comments = TestServer.nextStarted();
		assertEquals(2L, comments.getLongExtra("hotelId", 0));
		final ListView list = (ListView) Robolectric.buildActivity(HotelCommentListActivity.class, comments).setup().get()
				.findViewById(R.id.hotel_comment_list);
		TestServer.waitFor(() -> list.getCount() == 4);

		assertEquals("满房", text(mRooms.getChildAt(1), R.id.hotel_detail_book));
		assertFalse("one night is below room 204's minimum", book(2).performClick());
		// A row click opens the room's info popup, which is closed with its cancel button before
		// the dates are picked.
		mRooms.performItemClick(mRooms.getChildAt(2), 2, 0);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("行政套房", text(popup, R.id.room_info_popup_type));
		popup.findViewById(R.id.room_info_popup_cancel).performClick();

		// Leaving two days from today makes a two-night stay, enough for room 204. Logged out,
		// booking leads to LoginActivity carrying the order extras.
		pick(R.id.hotel_detail_leave_date, day(2));
		assertEquals(DateUtil.getDateString(day(2), "MM/dd"), text(R.id.hotel_detail_leave_date));
		assertTrue(book(2).performClick());
		Intent login = TestServer.nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.hasExtra("to_order") && login.hasExtra("hotelOrder"));
		assertEquals(2041L, login.getLongExtra("policyId", 0));
		// calDayDiff on the dates carried to the login confirms the two nights.
		assertEquals(2, DateUtil.calDayDiff((Date) login.getSerializableExtra("comeDate"), (Date) login.getSerializableExtra("leaveDate")));
	}

	@Test
	public void leavingMovesToTheDayAfterArrivalAndLongStaysOfferThePhone() {
		open();
		waitForRooms();
		// Arriving on day 3 pushes leaving to day 4. An earlier arrival on day 1 keeps day 4,
		// which is still later. Arriving on day 4 catches up with it and pushes leaving to day 5.
		pick(R.id.hotel_detail_come_date, day(3));
		assertEquals(DateUtil.getDateString(day(4), "MM/dd"), text(R.id.hotel_detail_leave_date));
		pick(R.id.hotel_detail_come_date, day(1));
		assertEquals(DateUtil.getDateString(day(4), "MM/dd"), text(R.id.hotel_detail_leave_date));
		pick(R.id.hotel_detail_come_date, day(4));
		assertEquals(DateUtil.getDateString(day(5), "MM/dd"), text(R.id.hotel_detail_leave_date));

		// From day 4 to day 24 is a twenty-night stay, and booking it shows a dial popup instead
		// of the login.
		pick(R.id.hotel_detail_leave_date, day(24));
		book(2).performClick();
		View dial = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		dial.findViewById(R.id.hotel_detail_dial_popup_dial).performClick();
		Intent call = TestServer.nextStarted();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
	}

	/** The header is not a row: a touch on it outside its buttons opens no room (row 0 would read room -1). */
	@Test
	public void aTouchOnTheHeaderOutsideItsButtonsOpensNoRoom() {
		open();
		waitForRooms();
		View address = mHotel.findViewById(R.id.hotel_detail_header_address);
		int[] at = new int[2];
		// The address is touched at its centre in window coordinates. DOWN and UP go through the
		// root view, so the views decide the target as for a real touch.
		address.getLocationInWindow(at);
		float x = at[0] + address.getWidth() / 2f, y = at[1] + address.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		address.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		TestServer.settle(50);
		address.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		TestServer.settle(300);
		// No popup at all means no room's info opened.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	/** While the rooms of new dates load, a touch on the loading row below them opens no room. */
	@Test
	public void theLoadingRowOfAReloadOpensNoRoom() {
		open();
		waitForRooms();
		mHotel.findViewById(R.id.hotel_detail_leave_date).performClick();
		Intent open = TestServer.nextStarted();
		// A result with a date three days out is handed back without a calendar, so the rooms
		// reload and the loading row is last while the reload runs.
		shadowOf(mHotel).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("date", day(3)));
		int footer = mRooms.getCount() - 1;
		assertTrue("a touch reaches the loading row", mRooms.getAdapter().isEnabled(footer));
		mRooms.performItemClick(null, footer, 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		// Waiting for the rooms lets the reload finish before the test ends.
		waitForRooms();
	}

	@Test
	public void aNetworkErrorShowsTheRefreshViewWhichReloads() {
		// The server is stopped before open, so the first detail request fails.
		TestServer.stop();
		open();
		final View refresh = mHotel.findViewById(R.id.refresh_view);
		TestServer.waitFor(() -> refresh.getVisibility() == View.VISIBLE);
		// The room list is hidden while the refresh view shows.
		assertEquals(View.GONE, mRooms.getVisibility());
		TestServer.start();
		refresh.performClick();
		waitForRooms();
		assertEquals(View.GONE, refresh.getVisibility());
		// The comment header is waited for on its own after the rooms have loaded.
		TestServer.waitFor(() -> "2条评论\n50％好评率".equals(text(R.id.hotel_detail_header_comment)));
		assertEquals(View.VISIBLE, mHotel.findViewById(R.id.hotel_detail_header_comment).getVisibility());
	}
}
