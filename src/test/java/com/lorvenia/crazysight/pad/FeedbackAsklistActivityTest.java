/*
 * Drives a sight's question list and a question's detail screen against the test server. The first
 * test asks a question, which sends a logged-out user to login first. It then opens a question,
 * loads its answers in two pages, replies, and reopens the detail to find the reply as a new
 * floor. The second test stops the server so the first load fails, retries through the
 * network-error view, then makes a later page fail and shows that the next scroll-end fetches it.
 */
package com.lorvenia.crazysight.pad;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A sight's questions: asking one, then a question's answers a page at a time and a reply; after a
 * failed load the question and its answers come again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FeedbackAsklistActivityTest {
	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
	}

	/**
	 * Builds a fresh view for the position, with no convert view, and flattens it through
	 * TestServer.text; the assertions match its " | "-separated fields.
	 */
	private static String row(ListView list, int position) {
		return TestServer.text(list.getAdapter().getView(position, null, list));
	}

	/** The answers of a question: the first page, then the rest as the list's end shows. */
	private static ListView answers(FeedbackDetailActivity detail, int rows) {
		ListView answers = (ListView) detail.findViewById(R.id.feedback_detail_list);
		TestServer.waitFor(() -> answers.getAdapter().getCount() == 12);
		detail.onScrollEnded();
		TestServer.waitFor(() -> answers.getAdapter().getCount() == rows);
		return answers;
	}

	@Test
	public void askingThenReadingAndAnsweringAQuestion() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackAsklistActivity.class).putExtra("scenery_id", 1001L);
		FeedbackAsklistActivity asks = Robolectric.buildActivity(FeedbackAsklistActivity.class, intent).setup().get();
		ListView list = (ListView) asks.findViewById(R.id.asklist_list);
		// Six rows before asking; the new question makes seven and shows at position 1.
		TestServer.waitFor(() -> list.getAdapter().getCount() == 6);
		((EditText) asks.findViewById(R.id.asklist_ask_title)).setText("西湖音乐喷泉几点开始");
		((EditText) asks.findViewById(R.id.asklist_ask_content)).setText("周末晚上想去看");
		asks.findViewById(R.id.asklist_ask_submit).performClick();
		// While logged out, the first submit only opens login; the same click after logIn posts
		// the question.
		assertEquals(LoginActivity.class.getName(), TestServer.nextStarted().getComponent().getClassName());
		AccountTest.logIn(new Intent(), "13900139000", "123456");
		asks.findViewById(R.id.asklist_ask_submit).performClick();
		TestServer.waitFor(() -> list.getAdapter().getCount() == 7);
		assertTrue(row(list, 1).startsWith("西湖音乐喷泉几点开始 | 周末晚上想去看 | 静静看风景 | "));

		list.performItemClick(null, 2, 2);
		// The started intent is kept and used to build the detail screen twice, once before and
		// once after the reply.
		Intent question = TestServer.nextStarted();
		FeedbackDetailActivity detail = Robolectric.buildActivity(FeedbackDetailActivity.class, question).setup().get();
		ListView answers = answers(detail, 14);
		assertTrue(row(answers, 0).endsWith(" | 准备周六上午去，现场排队久不久？ | "));
		EditText comment = (EditText) detail.findViewById(R.id.feedback_detail_comment);
		comment.setText("九点前到就好");
		comment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		TestServer.waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
		// A new detail screen from the same intent loads again from the server, so the reply shows
		// as floor 13 at index 13, the 15th row.
		answers = answers(Robolectric.buildActivity(FeedbackDetailActivity.class, question).setup().get(), 15);
		assertTrue(row(answers, 13).startsWith("静静看风景 | 13楼 | 回复 | "));
		assertTrue(row(answers, 13).endsWith(" | 九点前到就好 | "));
	}

	@Test
	public void afterAFailedLoadTheQuestionHeadsItsAnswersAndAFailedPageComesAgain() {
		Intent question = new Intent(RuntimeEnvironment.getApplication(), FeedbackDetailActivity.class)
				.putExtra("scenery_id", 1001L).putExtra("faq_id", 1L);
		// Stopping the server before setup makes the first load fail, which shows the
		// network-error view; clicking it after the restart retries the load.
		TestServer.stop();
		FeedbackDetailActivity detail = Robolectric.buildActivity(FeedbackDetailActivity.class, question).setup().get();
		View error = detail.findViewById(R.id.status_network_error);
		TestServer.waitFor(() -> error.getVisibility() == View.VISIBLE);
		TestServer.start();
		error.performClick();
		ListView answers = (ListView) detail.findViewById(R.id.feedback_detail_list);
		TestServer.waitFor(() -> answers.getAdapter().getCount() == 12);
		assertTrue(row(answers, 0).endsWith(" | 准备周六上午去，现场排队久不久？ | "));
		assertTrue(row(answers, 1).startsWith("背包客老王 | 沙发 | "));

		// With the server down, a scroll-end shows a toast and adds no rows. After the restart the
		// same call loads the page that failed, so index 12 is floor 12 and the count reaches 14.
		TestServer.stop();
		int toasts = ShadowToast.shownToastCount();
		detail.onScrollEnded();
		TestServer.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		TestServer.start();
		detail.onScrollEnded();
		TestServer.waitFor(() -> answers.getAdapter().getCount() == 14);
		assertTrue(row(answers, 12).startsWith("敏敏的相机 | 12楼 | "));
	}
}
