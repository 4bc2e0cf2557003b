package com.lorvenia.crazysight.pad.http;

import android.app.Application;

import com.lorvenia.crazysight.pad.TestServer;
import com.lorvenia.crazysight.pad.api.Params;
import com.lorvenia.crazysight.pad.enums.HTTPREQ;
import com.lorvenia.crazysight.pad.model.MyConfig;
import com.lorvenia.crazysight.pad.util.PojoParser;
import com.lorvenia.crazysight.pad.util.ProfileConstant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MBJsonHttpResponseHandlerTest {
	private Application mApp;
	private final List<String> mEvents = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
		mApp = RuntimeEnvironment.getApplication();
	}

	private MBJsonHttpResponseHandler recorder() {
		return new MBJsonHttpResponseHandler(mApp) {
			@Override
			protected void onMBRequestSuccess(JSONObject response) {
				mEvents.add("success");
				MyConfig config = PojoParser.parseMyConfig(response.toString());
				ProfileConstant.getInstance(mApp).setSessionId(config.getSession_id());
			}

			@Override
			protected void onMBRequestFailure(JSONObject response) {
				mEvents.add("failure:" + PojoParser.parseStatus(response.toString()).getMsg());
			}

			@Override
			protected void onMBRequestError() {
				mEvents.add("error");
			}

			@Override
			protected void onMBRequestFinish() {
				mEvents.add("finish");
			}
		};
	}

	private void send(HTTPREQ req, Params params) {
		mEvents.clear();
		req.execute("", params, recorder());
		TestServer.waitFor(() -> mEvents.contains("finish"));
	}

	@Test
	public void configReplyStoresTheSessionAndASecondRequestKeepsIt() {
		send(HTTPREQ.CONFIG, new Params(mApp));
		assertEquals(Arrays.asList("success", "finish"), mEvents);
		String session = ProfileConstant.getInstance(mApp).getSessionid();
		assertFalse(session.isEmpty());

		send(HTTPREQ.CONFIG, new Params(mApp));
		assertEquals(session, ProfileConstant.getInstance(mApp).getSessionid());
	}

	@Test
	public void aStatusOtherThan200IsAFailureWithItsMessage() {
		Params params = new Params(mApp);
		params.put("phone", "13800138000");
		params.put("passwd", "wrong-password");
		params.put("client_id", "3");
		send(HTTPREQ.USER_LOGIN, params);
		assertEquals(Arrays.asList("failure:手机号或密码错误", "finish"), mEvents);
	}

	@Test
	public void anUnreachableServerIsAnError() {
		TestServer.stop();
		try {
			send(HTTPREQ.CONFIG, new Params(mApp));
		} finally {
			TestServer.start();
		}
		assertEquals(Arrays.asList("error", "finish"), mEvents);
	}
}
