/*
 * Exercises hotel booking from a hotel's room list through the order form to the hotel order list.
 * Two tests book while logged out: one logs in, fills a card guarantee with a bank chosen in
 * BankListActivity, submits, finds the order by the serial in the success toast and cancels it.
 * The other books directly without an account. The third builds the form straight from an intent
 * with hand-made policy JSON to check which policy the form applies and when it asks for a card.
 * mOrder holds the form and must be set before text or guarantee reads it.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lorvenia.crazysight.pad.model.HotelOrder;
import com.lorvenia.crazysight.pad.model.RoomInfo;
import com.lorvenia.crazysight.pad.util.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import hd.com.lorvenia.crazysight.activitys.HDHotelDetailActivity;
import hd.com.lorvenia.crazysight.activitys.HDSplashActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Booking a room: logged out the login comes first, then the order form with its guarantee card,
 * the order in the hotel orders and its cancel; and the guarantee rules the form applies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HotelOrderActivityTest {
	/**
	 * Set by each test before the helpers below read it; it is null until then.
	 */
	private HotelOrderActivity mOrder;

	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
	}

	private String text(int id) {
		return ((TextView) mOrder.findViewById(id)).getText().toString();
	}

	/** The reason the card is asked for, or "none" when it is not. */
	private String guarantee() {
		// Anything but VISIBLE, whether GONE or INVISIBLE, counts as no guarantee.
		return mOrder.findViewById(R.id.hotel_order_guarantee).getVisibility() == View.VISIBLE ? text(R.id.hotel_order_guarantee_reason) : "none";
	}

	/** Taps 预订 on a room of hotel 1 (logged out) and opens the login it asks for. */
	private static LoginActivity book(int room) {
		// Waits for the four rooms, scrolls the chosen one into view and settles for layout.
		// getChildAt counts only on-screen rows, so the child index is the room minus the first
		// visible position; for example, room 3 with row 1 first visible is child 2.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDHotelDetailActivity.class).putExtra("hotelId", 1L);
		HDHotelDetailActivity hotel = Robolectric.buildActivity(HDHotelDetailActivity.class, intent).setup().get();
		final ListView rooms = (ListView) hotel.findViewById(R.id.hotel_detail_list);
		TestServer.waitFor(() -> rooms.getCount() == 4);
		rooms.setSelection(room);
		TestServer.settle(100);
		rooms.getChildAt(room - rooms.getFirstVisiblePosition()).findViewById(R.id.hotel_detail_book).performClick();
		// Returns the login screen built from the intent the book button started; callers either
		// log in on it or take its direct-order button.
		return Robolectric.buildActivity(LoginActivity.class, TestServer.nextStarted()).setup().get();
	}

	@Test
	public void aLoggedOutGuestLogsInBooksWithACardAndCancelsTheOrder() {
		LoginActivity login = book(3);
		((EditText) login.findViewById(R.id.form_tel)).setText("13800138000");
		((EditText) login.findViewById(R.id.form_password)).setText("123456");
		login.findViewById(R.id.login).performClick();
		Intent booking = TestServer.nextStarted();
		// After login the booking goes on with the policy of the room booked, 1031 for room 3.
		assertEquals(1031L, booking.getLongExtra("policyId", 0));
		mOrder = Robolectric.buildActivity(HotelOrderActivity.class, booking).setup().get();
		assertEquals("该房型需要信用卡担保（担保首晚房费）", guarantee());
		((EditText) mOrder.findViewById(R.id.hotel_order_guest_name)).setText("张晓明");
		((EditText) mOrder.findViewById(R.id.hotel_order_contact_phone)).setText("13800138000");

		mOrder.findViewById(R.id.hotel_order_bank_row).performClick();
		Intent pick = TestServer.nextStarted();
		BankListActivity banks = Robolectric.buildActivity(BankListActivity.class, pick).setup().get();
		final ListView bankList = (ListView) banks.findViewById(R.id.bank_list);
		TestServer.waitFor(() -> bankList.getCount() == 6);
		bankList.performItemClick(null, 5, 5);
		// Hands the bank screen's result back to the form as if that screen had returned.
		shadowOf(mOrder).receiveResult(pick, shadowOf(banks).getResultCode(), shadowOf(banks).getResultIntent());
		assertEquals("招商银行", text(R.id.hotel_order_bank));
		((EditText) mOrder.findViewById(R.id.hotel_order_card_no)).setText("6225880000000000");
		((EditText) mOrder.findViewById(R.id.hotel_order_card_holder)).setText("张晓明");
		// Read before submitting so it can be compared with the price line on the order detail.
		String total = text(R.id.hotel_order_total_price);
		mOrder.findViewById(R.id.hotel_order_submit).performClick();

		HotelOrderListActivity orders = Robolectric.buildActivity(HotelOrderListActivity.class, TestServer.nextStarted()).setup().get();
		// The serial is the success toast text with its prefix removed.
		final String serial = ShadowToast.getTextOfLatestToast().replace("预订成功，订单号：", "");
		final ListView list = (ListView) orders.findViewById(R.id.hotel_order_list);
		TestServer.waitFor(() -> list.getCount() > 2);
		// The scan starts at row 1, the row the other test reads as the newest order.
		int row = 1;
		while (!serial.equals(((HotelOrder) list.getAdapter().getItem(row)).getSerial_id())) {
			row++;
		}
		list.performItemClick(null, row, row);
		final TextView status = (TextView) orders.findViewById(R.id.hotel_order_detail_status);
		TestServer.waitFor(() -> "待确认".equals(status.getText().toString()));
		assertEquals(serial, ((TextView) orders.findViewById(R.id.hotel_order_detail_serial)).getText().toString());
		assertEquals("1晚 × 1间　总价：" + ((TextView) orders.findViewById(R.id.hotel_order_detail_price)).getText(), total);

		orders.findViewById(R.id.hotel_order_detail_cancel).performClick();
		// Confirms the cancel in the app's dialog; the status then turns to cancelled and the
		// cancel button is hidden.
		ShadowDialog.getLatestDialog().findViewById(R.id.mb_dialog_positive).performClick();
		TestServer.waitFor(() -> "已取消".equals(status.getText().toString()));
		assertEquals(View.GONE, orders.findViewById(R.id.hotel_order_detail_cancel).getVisibility());
	}

	@Test
	public void aGuestBooksWithoutAnAccountAndFindsTheOrderInTheHotelOrders() {
		// Runs the splash screen and consumes the intent it starts, so the next nextStarted call
		// returns the login that book opens.
		Robolectric.buildActivity(HDSplashActivity.class).setup();
		TestServer.nextStarted();
		book(1).findViewById(R.id.direct_order).performClick();
		mOrder = Robolectric.buildActivity(HotelOrderActivity.class, TestServer.nextStarted()).setup().get();
		assertEquals("none", guarantee());
		((EditText) mOrder.findViewById(R.id.hotel_order_guest_name)).setText("张晓明");
		((EditText) mOrder.findViewById(R.id.hotel_order_contact_phone)).setText("13800138000");
		mOrder.findViewById(R.id.hotel_order_submit).performClick();

		HotelOrderListActivity orders = Robolectric.buildActivity(HotelOrderListActivity.class, TestServer.nextStarted()).setup().get();
		String serial = ShadowToast.getTextOfLatestToast().replace("预订成功，订单号：", "");
		ListView list = (ListView) orders.findViewById(R.id.hotel_order_list);
		TestServer.waitFor(() -> list.getCount() > 2);
		assertEquals(serial, ((HotelOrder) list.getAdapter().getItem(1)).getSerial_id());
	}

	/** A form for one night from today for a room with these policies (JSON as HOTEL_ROOM_INFO sends them). */
	private void open(String policies) {
		// Arrival today and departure tomorrow make one night. The parsed policies go into an
		// ArrayList so they travel as one intent extra, and the short settle lets the form apply
		// them.
		Date now = DateUtil.getNow();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HotelOrderActivity.class)
				.putExtra("comeDate", now).putExtra("leaveDate", DateUtil.addDays(now, 1))
				.putExtra("policy", new ArrayList<RoomInfo.Policy>(Arrays.asList(new Gson().fromJson(policies, RoomInfo.Policy[].class))));
		mOrder = Robolectric.buildActivity(HotelOrderActivity.class, intent).setup().get();
		TestServer.settle(50);
	}

	/**
	 * window is either empty or a beginDate/endDate pair ending in a comma, and every number is
	 * quoted as a string. description repeats the type, so the policy field on the form shows
	 * which one was chosen; for example, policy("", 0, 0, -1) gives
	 * {"danBaoType":"0","overRooms":"0","overTime":"-1","description":"0"}.
	 */
	private static String policy(String window, int type, int overRooms, int overTime) {
		return "{" + window + "\"danBaoType\":\"" + type + "\",\"overRooms\":\"" + overRooms + "\",\"overTime\":\"" + overTime
				+ "\",\"description\":\"" + type + "\"}";
	}

	@Test
	public void thePolicyOfTheHighestLevelDecidesTheGuarantee() {
		// The window runs from yesterday to the day after tomorrow, so it covers the stay; the
		// fixed window in 2000 does not.
		String around = "\"beginDate\":\"" + DateUtil.getDateString(DateUtil.addDays(DateUtil.getNow(), -1), "yyyy-MM-dd")
				+ "\",\"endDate\":\"" + DateUtil.getDateString(DateUtil.addDays(DateUtil.getNow(), 2), "yyyy-MM-dd") + "\",";
		String later = "\"beginDate\":\"2000-01-01\",\"endDate\":\"2000-02-01\",";
		// The dated type-2 policy that covers the stay is chosen over the undated type 0 and asks
		// for all room charges.
		open("[" + policy("", 0, 0, -1) + "," + policy(around, 2, 0, -1) + "]");
		assertEquals("2", text(R.id.hotel_order_policy));
		assertEquals("该房型需要信用卡担保（担保全部房费）", guarantee());
		// With its window outside the stay, the type-2 policy no longer applies and no card is
		// asked for.
		open("[" + policy("", 0, 0, -1) + "," + policy(later, 2, 0, -1) + "]");
		assertEquals("none", guarantee());

		// Over rooms (digit 0) outranks over time (digit 1).
		open("[" + policy("", 9, 0, 20) + "," + policy("", 21, 2, -1) + "]");
		// At arrival choice 3: two rooms ask nothing, a third goes over the limit of 2 and asks
		// for the first night, and going back to two clears it again.
		assertEquals("21", text(R.id.hotel_order_policy));
		((Spinner) mOrder.findViewById(R.id.hotel_order_arrive_time)).setSelection(3);
		TestServer.settle(50);
		mOrder.findViewById(R.id.hotel_order_rooms_plus).performClick();
		assertEquals("none", guarantee());
		mOrder.findViewById(R.id.hotel_order_rooms_plus).performClick();
		assertEquals("预订超过2间房需要信用卡担保（担保首晚房费）", guarantee());
		mOrder.findViewById(R.id.hotel_order_rooms_minus).performClick();
		assertEquals("none", guarantee());

		// Alone, the over-time policy asks nothing at the default arrival time, but arrival choice
		// 2 asks for all room charges as a late arrival.
		open("[" + policy("", 9, 0, 20) + "]");
		assertEquals("none", guarantee());
		((Spinner) mOrder.findViewById(R.id.hotel_order_arrive_time)).setSelection(2);
		TestServer.settle(50);
		assertEquals("到店时间较晚，需要信用卡担保（担保全部房费）", guarantee());
	}
}
