/*
 * Loads the logged-in user's mailbox to its end and checks where its messages lead and that a
 * failed page is fetched again. loadAll opens the mailbox, waits for at least 22 rows and calls
 * loadToTheEnd, which keeps calling tryLoadMore until the last row reads as the no-more footer.
 * The second test takes the full count first, then in a new mailbox makes a later page fail with
 * the server stopped, restarts it and loads to the end, expecting the same count.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorvenia.crazysight.pad.widget.MBListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import hd.com.lorvenia.crazysight.activitys.HDTopicDetailActivity;

import static org.junit.Assert.assertEquals;

/**
 * The mailbox, a page at a time: a reply opens its topic, an answer its question; a page that
 * failed comes with the next load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MailboxActivityTest {
	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
	}

	/**
	 * Scans from position 1 for the first row whose flattened text ends with the content as its
	 * last field, clicks it with its adapter id and returns the intent it started.
	 */
	private static Intent open(ListView list, String content) {
		int position = 1;
		while (!TestServer.text(list.getAdapter().getView(position, null, list)).endsWith(" | " + content + " | ")) {
			position++;
		}
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		return TestServer.nextStarted();
	}

	/** Opens the mailbox and loads it to its end, returning its list. */
	private static ListView loadAll() {
		MailboxActivity mailbox = Robolectric.buildActivity(MailboxActivity.class).setup().get();
		ListView list = (ListView) mailbox.findViewById(R.id.mailbox_list);
		TestServer.waitFor(() -> list.getAdapter().getCount() >= 22);
		loadToTheEnd(list);
		return list;
	}

	private static void loadToTheEnd(ListView list) {
		// Each round records the count, asks for more, and waits until rows are added or the old
		// last row has become the no-more footer, so a final load that adds nothing still ends the
		// wait.
		while (!TestServer.text(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).equals("没有更多了 | ")) {
			int rows = list.getAdapter().getCount();
			((MBListView) list).tryLoadMore();
			TestServer.waitFor(() -> list.getAdapter().getCount() > rows
					|| TestServer.text(list.getAdapter().getView(rows - 1, null, list)).equals("没有更多了 | "));
		}
	}

	@Test
	public void messagesComeAPageAtATimeAndOpenTheirTopicOrQuestion() {
		AccountTest.logIn(new Intent(), "13800138000", "123456");
		ListView list = loadAll();

		Intent topic = open(list, "路线很实用，收藏了！");
		assertEquals(HDTopicDetailActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(1, topic.getLongExtra("topic_id", 0));
		assertEquals(2, topic.getLongExtra("group_id", 0));
		Intent question = open(list, "1.2米以上要买成人票。");
		assertEquals(FeedbackDetailActivity.class.getName(), question.getComponent().getClassName());
		assertEquals(1, question.getLongExtra("faq_id", 0));
		assertEquals(1001, question.getLongExtra("scenery_id", 0));
	}

	@Test
	public void aLaterPageThatFailedComesWithTheNextLoad() {
		AccountTest.logIn(new Intent(), "13800138000", "123456");
		int all = loadAll().getAdapter().getCount();
		MailboxActivity mailbox = Robolectric.buildActivity(MailboxActivity.class).setup().get();
		ListView list = (ListView) mailbox.findViewById(R.id.mailbox_list);
		TestServer.waitFor(() -> list.getAdapter().getCount() >= 22);
		TestServer.settle(200);
		TestServer.stop();
		((MBListView) list).tryLoadMore();
		TestServer.waitFor(() -> mailbox.findViewById(R.id.status_network_error).getVisibility() == View.VISIBLE);
		TestServer.start();
		AccountTest.logIn(new Intent(), "13800138000", "123456");
		loadToTheEnd(list);
		// An equal count means the page that failed appeared exactly once, neither lost nor
		// doubled.
		assertEquals(all, list.getAdapter().getCount());
	}
}
