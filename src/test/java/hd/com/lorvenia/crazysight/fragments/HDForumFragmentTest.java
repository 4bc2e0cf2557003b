/*
 * Robolectric tests for the forum tab of HDMainActivity against the local TestServer. forumTab()
 * opens the main screen, waits for the home tab's loading to end and its gallery to fill, may stop
 * the server, then switches to the forum tab. The tests follow groups and banners into
 * GroupActivity and a topic into HDTopicDetailActivity, empty the server's categories to reach the
 * empty status, and retry from the network error. seed() reaches the server's seed data by
 * reflection so a test can change what it answers.
 */
package hd.com.lorvenia.crazysight.fragments;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorvenia.crazysight.pad.GroupActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import hd.com.lorvenia.crazysight.activitys.HDMainActivity;
import hd.com.lorvenia.crazysight.activitys.HDTopicDetailActivity;

import java.lang.reflect.Field;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The 旅游吧 tab: banners and groups, a group or a banner opens the group, whose topic opens in that group. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HDForumFragmentTest {
	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
	}

	/**
	 * With online false the server stops after the home tab has loaded, so only the forum's own
	 * loads fail.
	 */
	private static HDMainActivity forumTab(boolean online) {
		HDMainActivity main = Robolectric.buildActivity(HDMainActivity.class).setup().get();
		// The home tab's replies come first: one that fails after the tab is left finds no activity.
		View home = main.findViewById(R.id.status_city_hot_sight).findViewById(R.id.status_loading);
		TestServer.waitFor(() -> home.getVisibility() != View.VISIBLE && ((AdapterView<?>) main.findViewById(R.id.hd_gallery)).getCount() > 0);
		TestServer.settle(300);
		if (!online) {
			TestServer.stop();
		}
		main.findViewById(R.id.talk_rl).performClick();
		TestServer.waitFor(() -> main.findViewById(R.id.forum_list) != null);
		return main;
	}

	@Test
	public void groupsAndBannersOpenTheirGroupWhoseTopicsKeepTheGroupId() {
		HDMainActivity main = forumTab(true);
		ListView groups = (ListView) main.findViewById(R.id.forum_list);
		AdapterView<?> banners = (AdapterView<?>) main.findViewById(R.id.hd_gallery);
		// Five group rows and four banners once both replies are bound.
		TestServer.waitFor(() -> groups.getAdapter().getCount() == 5 && banners.getCount() == 4);
		View row = groups.getAdapter().getView(2, null, groups);
		// A group row has two children: the first shows a group's name and note, and tapping the
		// second starts GroupActivity for "旅游攻略".
		assertEquals("自驾游 | 自驾路线、路况与补给经验交流 | ", TestServer.text(((ViewGroup) row).getChildAt(0)));
		((ViewGroup) row).getChildAt(1).performClick();
		Intent group = TestServer.nextStarted();
		assertEquals(GroupActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("旅游攻略", group.getStringExtra("groupName"));

		// The banner at position 1 opens a group whose four topic rows include a "西湖晨雾精华图片" topic
		// at position 1.
		banners.performItemClick(null, 1, 1);
		group = TestServer.nextStarted();
		GroupActivity activity = Robolectric.buildActivity(GroupActivity.class, group).setup().get();
		ListView topics = (ListView) activity.findViewById(R.id.forum_list);
		TestServer.waitFor(() -> topics.getAdapter().getCount() == 4);
		assertTrue(TestServer.text(topics.getAdapter().getView(1, null, topics)).contains("西湖晨雾精华图片"));
		topics.performItemClick(null, 1, topics.getAdapter().getItemId(1));
		Intent topic = TestServer.nextStarted();
		assertEquals(HDTopicDetailActivity.class.getName(), topic.getComponent().getClassName());
		// That topic starts with topic id 34 and the group id 4.
		assertEquals(34, topic.getLongExtra("topic_id", 0));
		assertEquals(4, topic.getLongExtra("group_id", 0));
	}

	/** The replacement server's seed data, which its endpoints answer from. */
	private static JsonObject seed() throws Exception {
		// Follows TestServer's static sServer to the ApiServer's api field and then to its seed,
		// returning that same object, so changes reach the server's replies.
		Field server = TestServer.class.getDeclaredField("sServer");
		server.setAccessible(true);
		Field api = ApiServer.class.getDeclaredField("api");
		api.setAccessible(true);
		Object a = api.get(server.get(null));
		Field seed = a.getClass().getDeclaredField("seed");
		seed.setAccessible(true);
		return (JsonObject) seed.get(a);
	}

	@Test
	public void aReplyWithNoCategoryShowsTheEmptyStatus() throws Exception {
		JsonArray categories = seed().getAsJsonArray("categories");
		// Empties the live array in place and keeps a copy; the finally puts the categories back
		// so later tests see the full seed.
		JsonArray all = categories.deepCopy();
		while (categories.size() > 0) {
			categories.remove(0);
		}
		try {
			HDMainActivity main = forumTab(true);
			View empty = main.findViewById(R.id.status_forum).findViewById(R.id.status_empty);
			// With no categories in the reply, the forum's status shows its empty view.
			TestServer.waitFor(() -> empty.isShown());
		} finally {
			categories.addAll(all);
		}
	}

	@Test
	public void aFailedLoadShowsAStatusThatRetriesWhenTouched() {
		HDMainActivity main = forumTab(false);
		View error = main.findViewById(R.id.status_network_error);
		TestServer.waitFor(() -> error.getVisibility() == View.VISIBLE);
		// Touching the error status after the restart reloads the tab, giving the five groups.
		TestServer.start();
		error.performClick();
		ListView groups = (ListView) main.findViewById(R.id.forum_list);
		TestServer.waitFor(() -> groups.getAdapter().getCount() == 5);
	}
}
