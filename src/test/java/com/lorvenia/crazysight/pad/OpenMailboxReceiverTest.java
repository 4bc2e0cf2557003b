/*
 * Sends push broadcasts with the action and data extra the receiver handles, idling the main
 * looper so each is processed before the assertions. Two type-6 pushes share one mailbox
 * notification whose text becomes a count on the second. Type 15 posts its own notification that
 * opens its question, with sId and fId mapped to scenery_id and faq_id. Type 3 adds none, so the
 * manager ends with two.
 */
package com.lorvenia.crazysight.pad;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A push: a reply (type 6) shows the mailbox notification, an answer (type 15) one for its question. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class OpenMailboxReceiverTest {
	private ShadowNotificationManager mNotifications;

	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		// Shadow of the real notification service, used to look up notifications by id and count
		// them.
		mNotifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static void push(String json) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.avos.UPDATE_STATUS").putExtra("com.avos.avoscloud.Data", json));
		// Runs the receiver's main-thread work now, so the notification exists when the next line
		// reads it.
		ShadowLooper.idleMainLooper();
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void repliesShareTheMailboxNotificationAndAnAnswerOpensItsQuestion() {
		push("{\"type\":6,\"alert\":\"有人回复了你\"}");
		assertEquals("有人回复了你", text(mNotifications.getNotification(OpenMailboxReceiver.OPEN_MAILBOX_NOTIFY_ID)));
		// A second reply replaces the first under the same id; its text becomes the count, 2, and
		// its intent opens the mailbox.
		push("{\"type\":6,\"alert\":\"又有人回复了你\"}");
		Notification mail = mNotifications.getNotification(OpenMailboxReceiver.OPEN_MAILBOX_NOTIFY_ID);
		assertEquals("你有2条新回复", text(mail));
		assertEquals(MailboxActivity.class.getName(), shadowOf(mail.contentIntent).getSavedIntent().getComponent().getClassName());

		push("{\"type\":15,\"alert\":\"你的提问有了新回答\",\"sId\":1001,\"fId\":1}");
		push("{\"type\":3,\"alert\":\"别的消息\"}");
		// One mailbox notification plus one answer notification; the type-3 push posted nothing.
		assertEquals(2, mNotifications.size());
		Notification answer = mNotifications.getNotification(OpenMailboxReceiver.feedback_id);
		assertEquals("你的提问有了新回答", text(answer));
		Intent question = shadowOf(answer.contentIntent).getSavedIntent();
		assertEquals(FeedbackDetailActivity.class.getName(), question.getComponent().getClassName());
		assertEquals(1001, question.getLongExtra("scenery_id", 0));
		assertEquals(1, question.getLongExtra("faq_id", 0));
	}
}
