/*
 * Robolectric tests for the topic list shown by GroupActivity, run against the local TestServer
 * with the profile reset. topics() opens the screen for a group id and waits for a row count, and
 * row() flattens a row's text with TestServer.text. The tests check the topic marks, comment
 * counts and pinned topics, the "没有更多了" footer, and that a page which failed to load comes with
 * the next load-more.
 */
package hd.com.lorvenia.crazysight.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorvenia.crazysight.pad.GroupActivity;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.TestServer;
import com.lorvenia.crazysight.pad.widget.MBListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A group's topics, a page at a time, with their marks, comment counts and pictures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HDGroupFragmentTest {
	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
	}

	private static ListView topics(int groupId, int rows) {
		// The group id goes in as an int extra under "groupId".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("groupId", groupId);
		ListView list = (ListView) Robolectric.buildActivity(GroupActivity.class, intent).setup().get().findViewById(R.id.forum_list);
		TestServer.waitFor(() -> list.getAdapter().getCount() == rows);
		return list;
	}

	private static String row(ListView list, int position) {
		return TestServer.text(list.getAdapter().getView(position, null, list));
	}

	@Test
	public void topicsComeAPageAtATimeWithTheirMarks() {
		// On the pad qualifiers group 2 reaches 14 rows: topics at positions 1 to 12 and, once
		// everything has loaded, the footer at 13.
		ListView list = topics(2, 14);
		String rows = "";
		for (int i = 1; i <= 12; i++) {
			rows += row(list, i) + "\n";
		}
		// A digest topic with a picture shows its title with "精华图片" and its summary; the Beijing
		// topic shows "2个回复".
		assertTrue(rows.contains(" | 杭州西湖一日游路线分享精华图片 | 断桥、白堤、孤山、苏堤、雷峰塔，一天走完。 | "));
		assertTrue(rows.contains(" | 北京故宫预约攻略图片 | 大家有什么经验？ | 2个回复 | \n"));
		((MBListView) list).tryLoadMore();
		TestServer.waitFor(() -> row(list, 13).equals("没有更多了 | "));
		// A load-more past the last page replaces nothing, so the count stays 14.
		assertEquals(14, list.getAdapter().getCount());
		ListView pinned = topics(1, 4);
		// In group 1 the pinned topic, id 26, sits at position 1 with "置顶" added to its title.
		assertEquals(26, pinned.getAdapter().getItemId(1));
		assertTrue(row(pinned, 1).contains(" | 川藏线自驾经验（置顶）置顶图片 | "));
	}

	/** Not a pad, so the first page does not ask for the second at once. */
	@Test
	@Config(qualifiers = "w640dp-h360dp-normal-land")
	public void aPageThatFailedToLoadComesWithTheNextLoadMore() {
		// On phone qualifiers only the 12 rows of the first page load; the failed load-more shows
		// the error in the list's empty view.
		MBListView list = (MBListView) topics(2, 12);
		TestServer.stop();
		list.tryLoadMore();
		View error = list.getEmptyView().findViewById(R.id.status_network_error);
		TestServer.waitFor(() -> error.getVisibility() == View.VISIBLE);
		TestServer.start();
		list.tryLoadMore();
		// After the restart one load-more brings the page that failed, reaching 14 rows.
		TestServer.waitFor(() -> list.getAdapter().getCount() == 14);
	}
}
