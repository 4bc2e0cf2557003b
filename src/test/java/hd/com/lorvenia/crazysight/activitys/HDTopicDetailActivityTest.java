/*
 * Robolectric tests for HDTopicDetailActivity's comment list, run against the local TestServer
 * with the profile reset. open() starts the activity for a topic and group id and waits for a
 * given row count, which counts every adapter row, the topic's rows and the "没有更多了" footer
 * included. moreAndWait() asks the MBListView for the next page, and send() submits the comment
 * box with the Enter key and waits for the success toast. The tests cover a reply to a comment
 * with a picture, paging under the three filters, a failed load-more and the topic's pictures.
 */
package hd.com.lorvenia.crazysight.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import stubhost.PicturesProvider;
import com.lorvenia.crazysight.pad.AccountTest;

/** A topic: its comments a page at a time under three filters, and replies to it or to a comment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HDTopicDetailActivityTest {
	/**
	 * The activity opened by open() and the comment list found in it, shared by the helpers.
	 */
	private HDTopicDetailActivity mActivity;
	private ListView mList;

	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
	}

	private void open(long topicId, long groupId, int rows) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDTopicDetailActivity.class)
				.putExtra("topic_id", topicId).putExtra("group_id", groupId);
		mActivity = Robolectric.buildActivity(HDTopicDetailActivity.class, intent).setup().get();
		mList = (ListView) mActivity.findViewById(R.id.topic_detail_list);
		// Every test starts from this wait, so the first page has been bound before any row is
		// read.
		waitForRows(rows);
	}

	private void waitForRows(int rows) {
		TestServer.waitFor(() -> mList.getAdapter().getCount() == rows);
	}

	private View row(int position) {
		// A null convert view builds a new row each call, so each read reflects the adapter's
		// current data.
		return mList.getAdapter().getView(position, null, mList);
	}

	/**
	 * The floor label, as "沙发" or "13楼".
	 */
	private String floor(int position) {
		return ((TextView) row(position).findViewById(R.id.forum_detail_floor)).getText().toString();
	}

	private void moreAndWait(int rows) {
		((MBListView) mList).tryLoadMore();
		waitForRows(rows);
	}

	private void send(String text, int rows) {
		EditText comment = (EditText) mActivity.findViewById(R.id.topic_detail_comment);
		comment.setText(text);
		// Counting toasts before Enter lets the wait see only the toast for this send.
		int toasts = ShadowToast.shownToastCount();
		comment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		TestServer.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		// Settles before waiting for the rows the reply adds.
		TestServer.settle(600);
		waitForRows(rows);
	}

	@Test
	public void aReplyToACommentWithAPictureQuotesItsFloorAndTheNextGoesToTheTopic() throws Exception {
		AccountTest.logIn(new Intent(), "13900139000", "123456");
		open(9, 2, 4);
		// The delete control stays hidden on this topic.
		assertEquals(View.GONE, mActivity.findViewById(R.id.delete_rl).getVisibility());
		// Replying to the comment at position 2 puts its author, "@思思爱吃", in the box's hint.
		row(2).findViewById(R.id.forum_detail_reply_icon).performClick();
		assertEquals("@思思爱吃", ((EditText) mActivity.findViewById(R.id.topic_detail_comment)).getHint().toString());

		// An 8 by 6 PNG written to a temp file and registered with PicturesProvider, whose uri
		// comes back as the pick result.
		File picture = File.createTempFile("pick", ".png");
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", picture);
		PicturesProvider.install();
		Uri picked = PicturesProvider.add(picture.getPath());
		mActivity.findViewById(R.id.topic_detail_pick_picture).performClick();
		TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Intent pick = TestServer.nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// Five rows after the reply, up from four.
		send("上岛要带身份证吗？", 5);
		String reply = TestServer.text(row(3));
		// The row's text joins its fields with " | ": author, floor "板凳", reply, the quoted
		// "@思思爱吃" with its floor "沙发" and text "同问", then the reply.
		assertTrue(reply, reply.startsWith("静静看风景 | ") && reply.endsWith(" | 板凳 | 回复 | @思思爱吃 | 沙发 | 同问 | 上岛要带身份证吗？ | "));
		assertEquals(View.VISIBLE, row(3).findViewById(R.id.forum_detail_comment_image).getVisibility());

		// This next send quotes nothing and goes to the topic, landing at floor "地板".
		send("谢谢大家", 6);
		assertTrue(TestServer.text(row(4)).endsWith(" | 地板 | 回复 | 谢谢大家 | "));
	}

	@Test
	public void commentsComeAPageAtATimeUnderEachFilter() {
		// Default order: "沙发" at position 2, and after one more page "13楼" at position 14.
		open(1, 2, 13);
		assertEquals("沙发", floor(2));
		moreAndWait(16);
		assertEquals("13楼", floor(14));
		((MBListView) mList).tryLoadMore();
		// A further load-more past the last page leaves the footer "没有更多了" at position 15.
		TestServer.waitFor(() -> "没有更多了 | ".equals(TestServer.text(row(15))));

		// The host filter keeps only the host's comments, floors 5 and 11, in five rows.
		mActivity.findViewById(R.id.topic_host_parent).performClick();
		waitForRows(5);
		assertEquals("5楼", floor(2));
		assertEquals("11楼", floor(3));

		// The newest filter puts "13楼" first, and after one more page "沙发" comes last at position
		// 14.
		mActivity.findViewById(R.id.topic_new_parent).performClick();
		waitForRows(13);
		assertEquals("13楼", floor(2));
		moreAndWait(16);
		assertEquals("沙发", floor(14));
	}

	/** A load-more that fails leaves its page to the next one, so no comments are skipped. */
	@Test
	public void aFailedLoadMoreIsAskedForAgainByTheNext() {
		open(1, 2, 13);
		// With the server down the load-more fails and the status view shows its network error.
		TestServer.stop();
		((MBListView) mList).tryLoadMore();
		View error = mActivity.findViewById(R.id.status_topic_detail).findViewById(R.id.status_network_error);
		TestServer.waitFor(() -> error.getVisibility() == View.VISIBLE);
		TestServer.start();
		TestServer.settle(200);
		// After the restart the next load-more must fetch the failed page, so "13楼" is again at
		// position 14.
		moreAndWait(16);
		assertEquals("13楼", floor(14));
	}

	/** The topic's row bound to a new view after an earlier bind shows its two pictures there too. */
	@Test
	public void theTopicsPicturesShowInEachViewItsRowIsBoundTo() {
		open(1, 2, 13);
		// Binds the topic's row once, then again into a new view, which must still hold both
		// pictures, the second shown.
		row(1);
		ViewGroup pictures = (ViewGroup) row(1).findViewById(R.id.forum_detail_picture_container);
		assertEquals(2, pictures.getChildCount());
		assertEquals(View.VISIBLE, pictures.getChildAt(1).getVisibility());
	}
}
