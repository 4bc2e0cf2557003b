/*
 * Drives the profile tab of HDMainActivity under Robolectric against TestServer, logging users in
 * through AccountTest and out through the tab's 退出 row. profileTab builds a fresh main screen and
 * returns the tab's ListView. rows reads the text of each attached child, so after a login or
 * logout the list must be laid out again with layOut before rows or getChildAt show the new items.
 * opened clicks one row and names the screen its Intent starts.
 */
package hd.com.lorvenia.crazysight.fragments;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.AccountTest;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.TestServer;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.umeng.fb.ConversationActivity;

import hd.com.lorvenia.crazysight.activitys.HDMainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The 我的信息 tab: its rows before and after login, 消息提醒, 意见反馈 and 退出. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HDProfileFragmentTest {
	private ProfileConstant mProfile;

	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
		// The profile is kept so tests can read notify_power, login state and the session id after
		// each action.
		mProfile = ProfileConstant.getInstance(RuntimeEnvironment.getApplication());
	}

	private static ListView profileTab() {
		HDMainActivity main = Robolectric.buildActivity(HDMainActivity.class).setup().get();
		main.findViewById(R.id.profile_rl).performClick();
		TestServer.settle(200);
		return (ListView) main.findViewById(R.id.list);
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Only attached children are read, so the result is the rows on screen, not the adapter's
		// whole count.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
		}
		return rows;
	}

	private static String opened(ListView list, int row) {
		// The row's view, position and id all come from the row index. The Intent is taken at
		// once, so rows must be clicked one at a time.
		list.performItemClick(list.getChildAt(row), row, row);
		return TestServer.nextStarted().getComponent().getClassName();
	}

	private static void layOut(ListView list) {
		// A measure spec of 0 is UNSPECIFIED for both sides. The 1280 by 800 layout matches the
		// config qualifiers, and it attaches rows again from the adapter's current data.
		list.measure(0, 0);
		list.layout(0, 0, 1280, 800);
	}

	@Test
	public void rowsOpenTheirScreensAndFollowTheLoginAtOnce() {
		ListView list = profileTab();
		assertEquals("[注册/登录, 景点订单, 酒店订单, 修改资料, 意见反馈]", rows(list).toString());
		String[] screens = { "LoginActivity", "OrderListActivity", "HotelOrderListActivity", "ConfigActivity", "ConversationActivity" };
		for (int i = 0; i < screens.length; i++) {
			// Each of the five rows shown before login opens the screen at the same index of
			// screens, matched by class-name suffix.
			assertTrue(opened(list, i).endsWith("." + screens[i]));
		}

		// The login is made outside the tab, and the tab must follow it: only a settle and a new
		// layout are run, with no new tab built.
		AccountTest.logIn(new Intent(), "13800138000", "123456");
		TestServer.settle(100);
		layOut(list);
		assertEquals("[景点订单, 酒店订单, 收藏, 我的信箱, 修改资料, 消息提醒, 意见反馈, 退出]", rows(list).toString());
		// Only the first five of the eight logged-in rows are opened here. 消息提醒, 意见反馈 and 退出 are
		// covered by other tests.
		screens = new String[] { "OrderListActivity", "HotelOrderListActivity", "FavListActivity", "MailboxActivity", "ConfigActivity" };
		for (int i = 0; i < screens.length; i++) {
			assertTrue(opened(list, i).endsWith("." + screens[i]));
		}
	}

	@Test
	public void notifySwitchStoresItsStateAndSendsItToTheServer() {
		// A new user starts with the switch off. Row 5 is 消息提醒 once logged in.
		String phone = AccountTest.newUser();
		AccountTest.logIn(new Intent(), phone, "123456");
		ListView list = profileTab();
		CheckBox check = (CheckBox) list.getChildAt(5).findViewById(R.id.check);
		assertFalse(check.isChecked());

		// A click on the row, not on the CheckBox, toggles it. Checked stores notify_power 2, and
		// unchecked stores 1.
		list.getChildAt(5).performClick();
		assertTrue(check.isChecked());
		assertEquals(2, mProfile.getNotify_power());
		TestServer.settle(500);
		// Logging in again takes the value from the server's reply. A 2 here shows the click was
		// sent to the server and not only stored locally.
		AccountTest.logIn(new Intent(), phone, "123456");
		assertEquals(2, mProfile.getNotify_power());
		assertTrue((((CheckBox) profileTab().getChildAt(5).findViewById(R.id.check))).isChecked());

		list.getChildAt(5).performClick();
		assertEquals(1, mProfile.getNotify_power());
	}

	@Test
	public void anotherUserOnTheSameTabGetsTheirSwitchAndFeedbackContact() {
		AccountTest.logIn(new Intent(), "13800138000", "123456");
		ListView list = profileTab();
		// This user's switch is on, so the second user's off state cannot be left over from it.
		assertTrue(((CheckBox) list.getChildAt(5).findViewById(R.id.check)).isChecked());
		// Row 7 is 退出, and the wait ends on its 退出成功 toast.
		list.performItemClick(list.getChildAt(7), 7, 7);
		TestServer.waitFor(() -> "退出成功".equals(ShadowToast.getTextOfLatestToast()));
		layOut(list);
		AccountTest.logIn(new Intent(), "13900139000", "123456");
		TestServer.settle(100);
		layOut(list);
		// The same tab now shows the second user's switch, which is off.
		assertFalse(((CheckBox) list.getChildAt(5).findViewById(R.id.check)).isChecked());
		// Row 6 is 意见反馈. The feedback screen's text must carry the new user's phone and current
		// session.
		list.performItemClick(list.getChildAt(6), 6, 6);
		Intent feedback = TestServer.nextStarted();
		assertEquals(ConversationActivity.class.getName(), feedback.getComponent().getClassName());
		String text = ((TextView) Robolectric.buildActivity(ConversationActivity.class, feedback).setup().get()
				.findViewById(android.R.id.text1)).getText().toString();
		assertTrue(text, text.contains("tel=13900139000") && text.contains("remark=session:" + mProfile.getSessionid()));
	}

	@Test
	public void logoutUnbindsTheSessionAndTheRowsSwitchBack() {
		AccountTest.logIn(new Intent(), "13800138000", "123456");
		ListView list = profileTab();
		// After logout the same ListView drops to the five logged-out rows once it is laid out.
		list.performItemClick(list.getChildAt(7), 7, 7);
		TestServer.waitFor(() -> "退出成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(mProfile.getIsLogin());
		layOut(list);
		assertEquals(5, rows(list).size());

		// A one-slot array lets the anonymous handler store a result that the lambda passed to
		// waitFor can read.
		final String[] refused = new String[1];
		// A favourite request made after logout must be refused by the server with 请先登录, so the
		// session is ended there too.
		HTTPREQ.FAVORITE_SIGHT.execute("", new Params(RuntimeEnvironment.getApplication()),
				new MBJsonHttpResponseHandler(RuntimeEnvironment.getApplication()) {
					@Override
					protected void onMBRequestFailure(JSONObject response) {
						refused[0] = PojoParser.parseStatus(response.toString()).getMsg();
					}
				});
		TestServer.waitFor(() -> refused[0] != null);
		assertEquals("请先登录", refused[0]);
	}
}
