/*
 * Drives the ticket-ordering flow under Robolectric against the local test API server. A sight
 * screen's order button starts either the login screen or the order form. The form hands off to
 * the calendar and the contact picker through started intents, and the test feeds their results
 * back with receiveResult. Submitting starts the success screen or the payment page. Every helper
 * reads the application's queue of started activities through TestServer.nextStarted, so each test
 * has to take the started intents in the order the app issues them; an intent left in the queue
 * would be read as the next screen.
 */
package com.lorvenia.crazysight.pad;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.model.Order;
import com.lorvenia.crazysight.pad.model.SightDetailTicket;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.util.URLEncodeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.function.IntPredicate;

import hd.com.lorvenia.crazysight.activitys.HDSightDetailActivity;
import hd.com.lorvenia.crazysight.activitys.HDSplashActivity;
import stubhost.ContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ordering a sight's tickets (OrderActivity with CalendarActivity and ContactPickerActivity), the
 * orders it makes (OrderSuccessActivity, OrderListActivity, OrderDetailActivity), and the booking
 * rules and form checks they rest on. Sight 1001's policies: 0 online every day (closed today+5,
 * +6), 1 at the sight on weekends (1-3 tickets), 2 online on days 1/8/15/22 (2-10, ID card),
 * 3 at the sight on Fridays and Saturdays from today+2 to +30; booking until 18:00 the same day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class OrderActivityTest {
	/**
	 * The current test's application, used to read started activities, the latest popup window and
	 * resource strings.
	 */
	private Application mApp;

	/**
	 * Clears the profile singleton before anything reads it, so it is built again from this test's
	 * application. TestServer.start only launches a server when none is running, so later setUp
	 * calls reuse it.
	 */
	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
		mApp = RuntimeEnvironment.getApplication();
		// Registers the contacts stub under its authority so the contact picker's query resolves
		// to it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
	}

	/** What a ticket's order button on the sight's screen starts. */
	private Intent orderButton(long sightId, int ticket) {
		// setup runs the activity through create, start and resume, which sends the sight detail
		// request with the given sight_id.
		HDSightDetailActivity sight = Robolectric.buildActivity(HDSightDetailActivity.class,
				new Intent().putExtra("sight_id", sightId)).setup().get();
		// Lets the main looper run 20 ms per pass until the ticket_select view exists, which means
		// the reply has been rendered; waitFor gives up after 15 seconds.
		TestServer.waitFor(() -> {
			TestServer.settle(20);
			return sight.findViewById(R.id.ticket_select) != null;
		});
		sight.findViewById(R.id.ticket_select).performClick();
		// The ticket list is not in the activity's layout but in the popup window the click
		// opened, which is reached through the application shadow.
		ListView tickets = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.ticket_list_view);
		// A null convertView makes the adapter build a fresh row for position ticket, which is
		// that policy's index in the list.
		tickets.getAdapter().getView(ticket, null, tickets).findViewById(R.id.btn_order).performClick();
		// Without a session this is the login screen; with one it is the order form.
		return TestServer.nextStarted();
	}

	/** The days the calendar lets one pick, by yyyyMMdd. */
	private static TreeMap<Integer, View> openDays(CalendarActivity calendar) {
		// Each row of this list is one month.
		ListView months = (ListView) calendar.findViewById(R.id.calendar_view);
		TreeMap<Integer, View> open = new TreeMap<Integer, View>();
		for (int m = 0; m < months.getCount(); m++) {
			ViewGroup month = (ViewGroup) months.getAdapter().getView(m, null, months);
			// Child 0 is the month header; splitting its text on the year and month characters
			// leaves the year in ym[0] and the month in ym[1].
			String[] ym = ((TextView) month.getChildAt(0)).getText().toString().split("[年月]");
			// Week rows start at child 2, and each holds seven day cells.
			for (int w = 2; w < month.getChildCount(); w++) {
				for (int d = 0; d < 7; d++) {
					TextView cell = (TextView) ((ViewGroup) month.getChildAt(w)).getChildAt(d);
					// A cell counts as open only if it has a click listener.
					if (cell.hasOnClickListeners()) {
						// Same key form as key(): year*10000 + month*100 + day, so month 3, day 7
						// gives year*10000 + 307. The TreeMap then sorts the keys by date, and
						// firstKey is the earliest open day.
						open.put(Integer.parseInt(ym[0]) * 10000 + Integer.parseInt(ym[1]) * 100 + Integer.parseInt(cell.getText().toString()), cell);
					}
				}
			}
		}
		return open;
	}

	/**
	 * Calendar.add rolls the month and year over, so one day past the end of a month lands on the
	 * 1st of the next.
	 */
	private static Calendar day(int fromToday) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, fromToday);
		return c;
	}

	private static int key(int fromToday) {
		Calendar c = day(fromToday);
		// Calendar.MONTH is zero-based, hence the +1 to match the keys openDays builds.
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	/** Picks the first day the calendar opens and returns it as the form shows it. */
	private String pickFirstDay(Activity order) {
		order.findViewById(R.id.row_date_picker).performClick();
		// The request is kept so the calendar's result can be delivered against it.
		Intent request = TestServer.nextStarted();
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, request).setup().get();
		int first = openDays(calendar).firstKey();
		openDays(calendar).get(first).performClick();
		// Clicking an open day must finish the calendar with a result.
		assertTrue(calendar.isFinishing());
		// Hands the calendar's result intent back to the order form as the return from that
		// request.
		shadowOf(order).receiveResult(request, Activity.RESULT_OK, shadowOf(calendar).getResultIntent());
		// Splits the key back into year, month and day, padded to two digits, so month 3, day 7
		// ends in "-03-07".
		return String.format("%d-%02d-%02d", first / 10000, first / 100 % 100, first % 100);
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		// Searches the whole window, so the first view with that id in the tree is the one read.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Orders one ticket on the order form and returns what the submit started. */
	private Intent order(Intent form) {
		// Fills only the first holder's name and phone, so this suits forms that open with one
		// ticket.
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, form).setup().get();
		pickFirstDay(order);
		type(order, R.id.name_field, "张晓明");
		type(order, R.id.tel_field, "13800138000");
		order.findViewById(R.id.submit).performClick();
		// For a pay-at-sight ticket this is the success screen; for an online one it is the
		// payment web page.
		return TestServer.nextStarted();
	}

	@Test
	public void orderToPayAtTheSightGoesThroughLoginCalendarAndContactsToItsDetail() throws Exception {
		// Ticket 1 of sight 1001 is paid at the sight; with no session, its button starts the
		// login screen.
		Intent login = orderButton(1001, 1);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		AccountTest.logIn(login, "13800138000", "123456");
		// Logging in continues to the order form the button asked for.
		Intent form = TestServer.nextStarted();
		assertEquals(OrderActivity.class.getName(), form.getComponent().getClassName());
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, form).setup().get();
		assertEquals("西湖游船儿童票（周末）", text(order, R.id.ticket_name));
		assertEquals("现场支付", text(order, R.id.pay_method));
		String date = pickFirstDay(order);
		assertEquals(date, text(order, R.id.date));

		// Two clicks raise the count from 1 to 3, and 3 tickets at 30 each give 90.
		order.findViewById(R.id.ticket_plus).performClick();
		order.findViewById(R.id.ticket_plus).performClick();
		assertEquals("90元", text(order, R.id.order_price));
		ViewGroup holders = (ViewGroup) order.findViewById(R.id.ticket_container);
		// The form keeps one holder row per ticket.
		assertEquals(3, holders.getChildCount());
		holders.getChildAt(2).findViewById(R.id.pick_contact).performClick();
		Intent pick = TestServer.nextStarted();
		ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, pick).setup().get();
		ListView contacts = (ListView) picker.findViewById(R.id.list);
		assertEquals(4, contacts.getCount());
		// Clicks list position 2 with row id 3.
		contacts.performItemClick(null, 2, 3);
		Intent picked = shadowOf(picker).getResultIntent();
		// The picker echoes child_index 2, the holder row that asked, so the form knows which row
		// to fill.
		assertEquals(2, picked.getIntExtra("child_index", -1));
		shadowOf(order).receiveResult(pick, Activity.RESULT_OK, picked);
		assertEquals("陈静", text(holders.getChildAt(2), R.id.name_field));
		// The first holder's name stays empty, because the picked contact fills only row 2.
		assertEquals("", text(order, R.id.name_field));

		String[] names = {"张晓明", "李华", "陈静"}, phones = {"13900139000", "13700137000", "13600136000"};
		for (int i = 0; i < 3; i++) {
			((TextView) holders.getChildAt(i).findViewById(R.id.name_field)).setText(names[i]);
			((TextView) holders.getChildAt(i).findViewById(R.id.tel_field)).setText(phones[i]);
		}
		order.findViewById(R.id.submit).performClick();
		Intent done = TestServer.nextStarted();
		OrderSuccessActivity success = Robolectric.buildActivity(OrderSuccessActivity.class, done).setup().get();
		success.findViewById(R.id.view_order).performClick();
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, TestServer.nextStarted()).setup().get();
		TestServer.waitFor(() -> detail.findViewById(R.id.order_detail_content).isShown());
		assertEquals(done.getStringExtra("serial_id"), text(detail, R.id.order_detail_serial));
		assertEquals("下单成功", text(detail, R.id.order_detail_status));
		assertEquals("西湖游船儿童票（周末）", text(detail, R.id.order_detail_ticket));
		assertEquals(date, text(detail, R.id.order_detail_date));
		assertEquals("3张", text(detail, R.id.order_detail_count));
		assertEquals("90元", text(detail, R.id.order_detail_price));
		assertEquals("现场支付", text(detail, R.id.order_detail_pay_mode));
		// The server keeps the guests in holder order, so index i matches holder i.
		JSONArray guests = keptOrder(done.getStringExtra("serial_id")).getJSONArray("other_guest");
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i] + " " + phones[i], guests.getJSONObject(i).getString("g_name") + " " + guests.getJSONObject(i).getString("g_mobile"));
		}
	}

	/** The sight order as the server keeps it, asked for in the app's session. */
	private JSONObject keptOrder(String serial) throws Exception {
		// Asks the test server for the order under the app's current session id.
		URL url = new URL(mApp.getString(R.string.api_url) + "/order/sight/detail/?serial_id=" + serial
				+ "&session_id=" + ProfileConstant.getInstance(mApp).getSessionid());
		try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole body; the order sits under "result".
			return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("result");
		}
	}

	@Test
	public void aGuestOrdersWithoutAnAccountAndFindsTheOrderInItsSession() {
		// The splash screen runs first, and the activity it starts is taken off the queue so later
		// reads do not pick it up.
		Robolectric.buildActivity(HDSplashActivity.class).setup();
		TestServer.nextStarted();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, orderButton(1001, 3)).setup().get();
		// direct_order carries on to the order form without logging in.
		login.findViewById(R.id.direct_order).performClick();
		Intent done = order(TestServer.nextStarted());
		Robolectric.buildActivity(OrderSuccessActivity.class, done).setup().get().findViewById(R.id.view_order).performClick();
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, TestServer.nextStarted()).setup().get();
		TestServer.waitFor(() -> detail.findViewById(R.id.order_detail_content).isShown());
		assertEquals(done.getStringExtra("serial_id"), text(detail, R.id.order_detail_serial));
	}

	@Test
	public void onlineOrderOpensThePayPageStaysUnpaidInTheListAndCanBePaidOrCancelled() {
		// AccountTest.logIn with a bare intent logs in before any order button is clicked.
		AccountTest.logIn(new Intent(), "13800138000", "123456");
		Intent pay = order(orderButton(1001, 0));
		String url = pay.getStringExtra("url");
		// The payment address points at the test server and ends in the new order's serial, an S
		// followed by digits.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/alipay\\.com/pay/S\\d+"));
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, pay).setup().get();
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		// The back key on the payment page starts the order list instead of closing.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(OrderListActivity.class.getName(), TestServer.nextStarted().getComponent().getClassName());
		String atSight = order(orderButton(1001, 3)).getStringExtra("serial_id");

		OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.order_list);
		// Header rows come before the orders, so positions are offset by their count.
		int top = rows.getHeaderViewsCount();
		// Waits until the list reply has filled the first order row.
		TestServer.waitFor(() -> rows.getAdapter().getItem(top) instanceof Order);
		// The newest order is on top, so the pay-at-sight order comes first and the online one
		// sits below it.
		assertEquals(atSight, ((Order) rows.getAdapter().getItem(top)).getSerial_id());
		assertTrue(url.endsWith("/" + ((Order) rows.getAdapter().getItem(top + 1)).getSerial_id()));
		assertEquals("待支付", ((TextView) rows.getAdapter().getView(top + 1, null, rows).findViewById(R.id.order_status)).getText().toString());

		rows.performItemClick(null, top + 1, 0);
		Intent open = TestServer.nextStarted();
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, open).setup().get();
		// The pay button is shown only once the detail reply has loaded and the order is unpaid.
		TestServer.waitFor(() -> detail.findViewById(R.id.order_detail_pay).isShown());
		detail.findViewById(R.id.order_detail_pay).performClick();
		// The pay button passes the address in encoded form; decoded, it equals the one the order
		// first opened.
		assertEquals(url, URLEncodeUtils.decodeURL(TestServer.nextStarted().getStringExtra("url")));

		detail.findViewById(R.id.order_detail_cancel).performClick();
		// Cancelling asks first, and the dialog's positive button confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.mb_dialog_positive).performClick();
		TestServer.waitFor(() -> "已取消".equals(text(detail, R.id.order_detail_status)));
		// A cancelled order no longer offers payment.
		assertFalse(detail.findViewById(R.id.order_detail_pay).isShown());
		// Passes the detail's result code back to the list, which then reloads and must show the
		// order as cancelled.
		shadowOf(list).receiveResult(open, shadowOf(detail).getResultCode(), null);
		TestServer.waitFor(() -> rows.getAdapter().getItem(top + 1) instanceof Order
				&& "已取消".equals(((TextView) rows.getAdapter().getView(top + 1, null, rows).findViewById(R.id.order_status)).getText().toString()));
	}

	private void assertOpen(Intent ticket, IntPredicate open) {
		// Copies only the ticket's extras into a fresh intent, as the order form would pass them
		// to the calendar.
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, new Intent().putExtras(ticket)).setup().get();
		TreeMap<Integer, View> days = openDays(calendar);
		// Checks every offset from yesterday (-1) to +125, so days before the first and after the
		// last allowed day must be closed too; a failure names the offset.
		for (int k = -1; k <= 125; k++) {
			assertEquals("today+" + k, open.test(k), days.containsKey(key(k)));
		}
	}

	/**
	 * True when the day fromToday days ahead falls on any of the given Calendar weekday constants.
	 */
	private static boolean weekday(int fromToday, int... weekdays) {
		for (int w : weekdays) {
			if (day(fromToday).get(Calendar.DAY_OF_WEEK) == w) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void calendarOpensOnlyThePolicysDaysOutsideItsClosedDatesAfterTheCutOff() {
		// Before 18:00 today can still be booked; from 18:00 on the first day is tomorrow. So
		// 17:59 gives 0, and 18:00 gives 1.
		int first = day(0).get(Calendar.HOUR_OF_DAY) < 18 ? 0 : 1;
		Intent online = orderButton(1001, 0);
		// Ticket 0 opens a 120-day window with today+5 and +6 closed.
		assertOpen(online, k -> k >= first && k <= 120 && k != 5 && k != 6);
		// Closed on today+100, in the next year when the window crosses the new year.
		SightDetailTicket.P p = (SightDetailTicket.P) online.getSerializableExtra("p");
		// closeDate is month and day with no year, so month 3, day 7 gives "3-7".
		p.closeDate = (day(100).get(Calendar.MONTH) + 1) + "-" + day(100).get(Calendar.DAY_OF_MONTH);
		assertOpen(online.putExtra("p", p), k -> k >= first && k <= 120 && k != 100);
		// Ticket 1 opens weekends up to 90 days ahead.
		assertOpen(orderButton(1001, 1), k -> k >= first && k <= 90 && weekday(k, Calendar.SATURDAY, Calendar.SUNDAY));
		// Wrapping the day in slashes keeps 1 from also matching 11 or 21.
		assertOpen(orderButton(1001, 2), k -> k >= first && k <= 90 && "/1/8/15/22/".contains("/" + day(k).get(Calendar.DAY_OF_MONTH) + "/"));
		// Ticket 3 opens from today+2 whatever the hour, so the 18:00 cut-off plays no part.
		assertOpen(orderButton(1001, 3), k -> k >= 2 && k <= 30 && weekday(k, Calendar.FRIDAY, Calendar.SATURDAY));
		// 宋城 books two days ahead until 18:00, and is closed on today+4 and +5.
		assertOpen(orderButton(1004, 0), k -> k >= first + 2 && k <= 120 && k != 4 && k != 5);
	}

	private void assertNotSent(Activity order, String why) {
		// getNextStartedActivity takes the intent off the queue, so a null here means the submit
		// started nothing.
		order.findViewById(R.id.submit).performClick();
		assertEquals(why, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void formKeepsTheCountInItsLimitsAndChecksPhoneNameDateAndIdCardBeforeSending() {
		AccountTest.logIn(new Intent(), "13800138000", "123456");
		// Ticket 2 requires between 2 and 10 tickets and an ID card.
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, orderButton(1001, 2)).setup().get();
		View minus = order.findViewById(R.id.ticket_minus), plus = order.findViewById(R.id.ticket_plus);
		// The form opens at the minimum of 2 tickets at 88 each, so the minus button starts
		// disabled.
		assertEquals("2", text(order, R.id.ticket_count));
		assertEquals("176元", text(order, R.id.order_price));
		assertFalse(minus.isEnabled());
		// Plus disables itself at 10 tickets, which cost 880; one minus then gives 9 × 88 = 792.
		while (plus.isEnabled()) {
			plus.performClick();
		}
		assertEquals("10", text(order, R.id.ticket_count));
		assertEquals("880元", text(order, R.id.order_price));
		minus.performClick();
		assertEquals("792元", text(order, R.id.order_price));
		// Going back down stops at 2, leaving two holder rows.
		while (minus.isEnabled()) {
			minus.performClick();
		}
		ViewGroup holders = (ViewGroup) order.findViewById(R.id.ticket_container);
		assertEquals(2, holders.getChildCount());

		// Each empty or wrong field blocks the submit with its own toast, checked in this order:
		// phone, name, date, ID card.
		assertNotSent(order, "手机号码填写错误");
		type(order, R.id.tel_field, "13800138000");
		assertNotSent(order, "名字不能为空");
		type(order, R.id.name_field, "张晓明");
		assertNotSent(order, "日期不能为空");
		pickFirstDay(order);
		assertNotSent(order, "身份证填写错误");
		// A 16-character ID is rejected.
		type(order, R.id.user_card_field, "3301061990010112");
		assertNotSent(order, "身份证填写错误");
		// An 18-character ID ending in X passes, so the next check to fail is the second holder's
		// empty name.
		type(order, R.id.user_card_field, "33010619900101123X");
		assertNotSent(order, "名字不能为空");
		((TextView) holders.getChildAt(1).findViewById(R.id.name_field)).setText("李华");
		((TextView) holders.getChildAt(1).findViewById(R.id.tel_field)).setText("13700137000");
		order.findViewById(R.id.submit).performClick();
		// Ticket 2 is paid online, so a complete form starts the payment web page.
		assertEquals(WebViewActivity.class.getName(), TestServer.nextStarted().getComponent().getClassName());
	}

	@Test
	public void aRefusedOrderShowsTheServersReason() {
		AccountTest.logIn(new Intent(), "13800138000", "123456");
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, orderButton(1001, 0)).setup().get();
		// A day the calendar had open when it was picked, closed by the time the order is sent.
		order.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("date", day(5).getTimeInMillis()));
		type(order, R.id.name_field, "张晓明");
		type(order, R.id.tel_field, "13800138000");
		order.findViewById(R.id.submit).performClick();
		// The refusal arrives as the server's message in a toast.
		TestServer.waitFor(() -> "所选日期为闭园日".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}
}
