/*
 * Opens the web page activity with a url extra and checks its title, the address loaded into the
 * WebView, and the handling of links and the back key through the shadow WebView and its client.
 * Sight links start the sight screen, other links load in place, and a payment page's back key
 * starts the order list with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.util.URLEncodeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import hd.com.lorvenia.crazysight.activitys.HDSightDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A web page loads the address it is given under its title; a sight link opens the sight, other
 * links load in place, and the back key on a payment page goes to the order list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class WebViewActivityTest {
	private WebViewActivity open(String url, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
		// The address is passed encoded, and the loaded address must equal the decoded one.
		intent.putExtra("url", URLEncodeUtils.encodeURL(url));
		intent.putExtra("title", title);
		intent.putExtra("showBanner", true);
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	@Test
	public void thePageLoadsUnderItsTitleAndASightLinkOpensTheSight() {
		String page = RuntimeEnvironment.getApplication().getString(R.string.api_url) + "/page/1?title=春季踏青";
		WebViewActivity activity = open(page, "春季踏青");
		WebView web = (WebView) activity.findViewById(R.id.webView);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(page, shadow.getLastLoadedUrl());
		assertEquals("春季踏青", ((TextView) activity.findViewById(R.id.title)).getText().toString());

		// true means the client handled the link itself. The percent-encoded second path part
		// becomes sight_name, and the sightId query value becomes sight_id.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "crazysight://PlaceDetailViewController/%E8%A5%BF%E6%B9%96/?sightId=1001"));
		Intent sight = shadowOf(activity).getNextStartedActivity();
		assertEquals(HDSightDetailActivity.class.getName(), sight.getComponent().getClassName());
		assertEquals(1001, sight.getLongExtra("sight_id", 0));
		assertEquals("西湖", sight.getStringExtra("sight_name"));
		// A sight link without a numeric sightId, or with a one-part path, opens nothing.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "crazysight://PlaceDetailViewController/%E8%A5%BF%E6%B9%96/?id=1001"));
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "crazysight://PlaceDetailViewController"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Port 1 is never fetched; the shadow only records what was loaded.
		String other = "http://127.0.0.1:1/other.html";
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, other));
		assertEquals(other, shadow.getLastLoadedUrl());
	}

	@Test
	public void theBackKeyOnAPaymentPageGoesToTheOrderList() {
		// With no title given, the page shows a default title.
		WebViewActivity activity = open("https://mapi.alipay.com/gateway.do?out_trade_no=1", null);
		assertEquals("网页", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		// onKeyDown returns true, so the back key is consumed rather than closing the page.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Intent orders = shadowOf(activity).getNextStartedActivity();
		assertEquals(OrderListActivity.class.getName(), orders.getComponent().getClassName());
		// CLEAR_TOP must be set on the intent that opens the order list.
		assertTrue((orders.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
