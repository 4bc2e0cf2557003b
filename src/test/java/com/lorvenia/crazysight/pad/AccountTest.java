/*
 * Robolectric tests that drive the account screens against TestServer, which setUp resets and
 * starts before each test. The helpers build an activity and fill in its form, then click and wait
 * until it finishes or shows a new toast. The assertions check the stored profile, toasts, a
 * broadcast and the intents that were started. Phone numbers come from a shared counter so each
 * registration in the JVM uses a fresh number. The password-reset test captures System.out to read
 * the SMS codes printed there.
 */
package com.lorvenia.crazysight.pad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.pad.util.ProfileConstant;
import com.lorvenia.crazysight.pad.widget.Form;
import com.tencent.weibo.sdk.android.component.Authorize;

import hd.com.lorvenia.crazysight.activitys.HDRestaurantDetailActivity;
import hd.com.lorvenia.crazysight.activitys.HDSightDetailActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubhost.PicturesProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in, registering, resetting a password, editing the profile and the favourites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class AccountTest {
	/**
	 * The seed is the clock's millis mod 10^8 times 10, so separate runs start from different
	 * numbers.
	 */
	private static final AtomicLong sPhones = new AtomicLong(System.currentTimeMillis() % 100000000L * 10);

	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
	}

	static ProfileConstant profile() {
		return ProfileConstant.getInstance(RuntimeEnvironment.getApplication());
	}

	/** A phone number no test has registered yet in this JVM. */
	static String newPhone() {
		// Builds an 11-digit number from "13" and nine digits. For example, a counter value of
		// 123456781 gives 13123456781.
		return String.format("13%09d", sPhones.incrementAndGet() % 1000000000L);
	}

	private static void submit(Activity activity, int button) {
		// Counts the toasts before the click, so an earlier toast does not end the wait.
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(button).performClick();
		// The wait ends on finishing, which means success, or on any new toast, which means a
		// refusal.
		TestServer.waitFor(() -> activity.isFinishing() || ShadowToast.shownToastCount() > toasts);
	}

	/** Logs in through LoginActivity, which is finished then or shows why not. */
	public static LoginActivity logIn(Intent intent, String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((Form) login.findViewById(R.id.form)).setTel(phone);
		((Form) login.findViewById(R.id.form)).setPassword(password);
		submit(login, R.id.login);
		return login;
	}

	/** Registers through RegisterActivity (which logs the new user in). */
	public static RegisterActivity register(Intent intent, String phone, String password, String repeat) {
		// Phone and password arrive as extras, and only the repeat is typed in.
		intent.setClass(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("tel", phone).putExtra("password", password);
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		((EditText) register.findViewById(R.id.form_repeat_password)).setText(repeat);
		submit(register, R.id.register);
		return register;
	}

	/** A new user, logged in. */
	public static String newUser() {
		String phone = newPhone();
		// The fixed password 123456 is what later log-ins in these tests use.
		assertTrue(register(new Intent(), phone, "123456", "123456").isFinishing());
		return phone;
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void logInChecksTheFormThenStoresTheProfileOrShowsTheServersMessage() {
		// Each bad form stays open with its message: empty phone, 10-digit phone, then wrong
		// password.
		assertFalse(logIn(new Intent(), "", "123456").isFinishing());
		assertEquals("请输入手机号", toast());
		assertFalse(logIn(new Intent(), "1380013800", "123456").isFinishing());
		assertEquals("请输入正确的11位手机号", toast());
		assertFalse(logIn(new Intent(), "13800138000", "654321").isFinishing());
		assertEquals("手机号或密码错误", toast());
		// Failed attempts store no login.
		assertFalse(profile().getIsLogin());

		assertTrue(logIn(new Intent(), "13800138000", "123456").isFinishing());
		assertTrue(profile().getIsLogin());
		// The test expects account 13800138000 with password 123456 to exist on the server with id
		// 1 and this name.
		assertEquals(1, profile().getUserid());
		assertEquals("13800138000", profile().getMobile());
		assertEquals("张晓明", profile().getUsername());
		assertEquals("ACTION_LOGINED", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		// A plain login opens no further screen.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// to_order with a policyId makes the login go on to OrderActivity carrying that policy.
		Intent forTicket = new Intent().putExtra("to_order", true).putExtra("policyId", "100101");
		logIn(forTicket, "13800138000", "123456");
		Intent order = TestServer.nextStarted();
		assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("100101", order.getStringExtra("policyId"));
	}

	@Test
	public void tencentWeiboSignInEndsWithoutATokenAndTheScreenStays() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tx_weibo).performClick();
		Intent authorize = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(Authorize.class.getName(), authorize.getComponent().getClassName());
		Activity web = Robolectric.buildActivity(Authorize.class, authorize).setup().get();
		assertTrue(web.isFinishing());
		// The Authorize screen finishes at once. Its result goes back to the login screen, and the
		// settle lets any follow-up run.
		shadowOf(login).receiveResult(authorize, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		TestServer.settle(300);
		assertFalse(login.isFinishing());
		assertFalse(profile().getIsLogin());
	}

	@Test
	public void registerLogsTheNewUserInAndGoesOnToTheHotelBookingAndAPhoneTakenSaysSo() {
		String phone = newPhone();
		Intent forHotel = new Intent().putExtra("to_order", true).putExtra("hotelOrder", true).putExtra("hotelId", 1L);
		// A mismatched repeat is refused, and the phone stays unregistered for the next call.
		assertFalse(register(forHotel, phone, "123456", "12345").isFinishing());
		assertEquals("两次输入的密码不一致", toast());

		assertTrue(register(forHotel, phone, "123456", "123456").isFinishing());
		assertTrue(profile().getIsLogin());
		assertEquals(phone, profile().getMobile());
		Intent order = TestServer.nextStarted();
		assertEquals(HotelOrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals(1L, order.getLongExtra("hotelId", 0));

		// The same phone cannot register twice.
		assertFalse(register(new Intent(), phone, "123456", "123456").isFinishing());
		assertEquals("这个号码已经被注册过了.请尝试直接登录", toast());
	}

	private static String textedCode(ByteArrayOutputStream out, String phone) {
		// Returns the last matching code in the captured output, so after a resend it is the
		// newest one. It returns null if there is none.
		Matcher m = Pattern.compile("\\[SMS to " + phone + "\\] 验证码 (\\d{6})").matcher(out.toString());
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	@Test
	public void aForgottenPasswordIsResetWithTheTextedCode() {
		String phone = newUser();
		PrintStream stdout = System.out;
		ByteArrayOutputStream sms = new ByteArrayOutputStream();
		// Autoflush makes every printed line reach the buffer at once.
		System.setOut(new PrintStream(sms, true));
		try {
			GetVerificationCodeActivity ask = Robolectric.buildActivity(GetVerificationCodeActivity.class).setup().get();
			((EditText) ask.findViewById(R.id.verification_phone)).setText(phone);
			ask.findViewById(R.id.verification_get_code).performClick();
			Intent next = TestServer.nextStarted();
			assertEquals(phone, next.getStringExtra("phone"));
			String first = textedCode(sms, phone);

			ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, next).setup().get();
			TextView resend = (TextView) modify.findViewById(R.id.modify_password_get_new_code);
			// Resending is disabled right after a code is sent.
			assertFalse(resend.isEnabled());
			((EditText) modify.findViewById(R.id.modify_password_new)).setText("654321");
			((EditText) modify.findViewById(R.id.modify_password_new_2)).setText("654321");
			((EditText) modify.findViewById(R.id.modify_password_code)).setText(first.equals("000000") ? "111111" : "000000");
			modify.findViewById(R.id.modify_password_modify).performClick();
			TestServer.waitFor(() -> "验证码错误".equals(toast()));

			// Advancing the main looper by 61 seconds runs the countdown that enables resending.
			ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
			assertTrue(resend.isEnabled());
			resend.performClick();
			TestServer.waitFor(() -> "短信已发送到您的手机".equals(toast()));
			String second = textedCode(sms, phone);
			((EditText) modify.findViewById(R.id.modify_password_code)).setText(second);
			modify.findViewById(R.id.modify_password_modify).performClick();
			next = TestServer.nextStarted();
			assertEquals("修改密码成功", toast());
			assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		} finally {
			// Restores stdout even when an assertion fails.
			System.setOut(stdout);
		}
		// The old password is refused and the new one works.
		assertFalse(logIn(new Intent(), phone, "123456").isFinishing());
		assertTrue(logIn(new Intent(), phone, "654321").isFinishing());
	}

	@Test
	public void profileEditSendsTheFieldsAndTheGalleryAvatarAndStoresItsAddress() {
		String phone = newUser();
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		config.findViewById(R.id.config_modify_avatar).performClick();
		TestServer.settle(100);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		TestServer.settle(100);
		Intent pick = shadowOf(config).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// Serves the picked file through a content URI.
		PicturesProvider.install();
		String picture = new File("src/main/res/drawable/ic_default_avatar.png").getAbsolutePath();
		shadowOf(config).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PicturesProvider.add(picture)));

		((EditText) config.findViewById(R.id.config_nickname)).setText("新昵称");
		((EditText) config.findViewById(R.id.config_name)).setText("王五");
		config.findViewById(R.id.config_save).performClick();
		// Saving finishes the screen at once, and the upload is confirmed later by the toast.
		assertTrue(config.isFinishing());
		TestServer.waitFor(() -> "保存成功".equals(toast()));
		String avatar = profile().getAvatarUrl();
		// The stored avatar address must start with the API base URL.
		assertTrue(avatar, avatar.startsWith(RuntimeEnvironment.getApplication().getString(R.string.api_url)));

		// Logging in again loads the profile from the server, and the saved fields must come back.
		logIn(new Intent(), phone, "123456");
		assertEquals("新昵称", profile().getNickname());
		assertEquals("王五", profile().getUsername());
		assertEquals(avatar, profile().getAvatarUrl());
	}

	private static void favourite(HTTPREQ req, String key, long id) {
		Params params = new Params(RuntimeEnvironment.getApplication());
		params.put(key, String.valueOf(id));
		params.put("fav", "1");
		// A one-element array lets the anonymous handler set the flag the wait reads.
		final boolean[] done = new boolean[1];
		req.execute("", params, new MBJsonHttpResponseHandler(RuntimeEnvironment.getApplication()) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				done[0] = true;
			}
		});
		TestServer.waitFor(() -> done[0]);
	}

	@Test
	public void favouritesComeAPageAtATimeAndOpenTheirSightOrRestaurant() {
		newUser();
		// Favourites eleven sights, ids 1001 to 1011.
		for (long sight = 1001; sight <= 1011; sight++) {
			favourite(HTTPREQ.USER_FAVORITE_SIGHT, "sight_id", sight);
		}
		favourite(HTTPREQ.USER_FAVORITE_STORE, "restaurant_id", 3);
		FavListActivity favs = Robolectric.buildActivity(FavListActivity.class).setup().get();
		ListView sights = (ListView) favs.findViewById(R.id.fav_sight_container).findViewById(R.id.fav_list);
		ListView stores = (ListView) favs.findViewById(R.id.fav_restaurant_container).findViewById(R.id.fav_list);
		// The adapters' counts include header and footer views, so those are added to the expected
		// totals.
		TestServer.waitFor(() -> sights.getAdapter().getCount() == sights.getHeaderViewsCount() + 11 + sights.getFooterViewsCount()
				&& stores.getAdapter().getCount() == stores.getHeaderViewsCount() + 1 + stores.getFooterViewsCount());

		// Row 10, the last one, must be 1001, the first sight favourited.
		sights.performItemClick(null, sights.getHeaderViewsCount() + 10, 0);
		Intent sight = TestServer.nextStarted();
		assertEquals(HDSightDetailActivity.class.getName(), sight.getComponent().getClassName());
		assertEquals(1001L, sight.getLongExtra("sight_id", 0));
		stores.performItemClick(null, stores.getHeaderViewsCount(), 0);
		Intent store = TestServer.nextStarted();
		assertEquals(HDRestaurantDetailActivity.class.getName(), store.getComponent().getClassName());
		// The restaurant id is passed as an int extra.
		assertEquals(3, store.getIntExtra("restaurant_id", 0));
	}
}
