/*
 * Covers writing a topic in group 3 with pictures. The first test is sent to login, then opens the
 * composer. It takes a camera photo by writing a JPEG where the camera intent asked, picks a PNG
 * from the gallery through PicturesProvider, and removes the gallery picture from its preview. It
 * then posts, finds the topic at position 2 of the group with one picture, and deletes it. The
 * second test recreates the composer while the camera is out and checks that the photo still fills
 * the first picture slot.
 */
package com.lorvenia.crazysight.pad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import hd.com.lorvenia.crazysight.activitys.HDTopicDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import stubhost.PicturesProvider;

/**
 * A new topic with pictures from the camera and the gallery, one removed again, heads the group
 * it was written in; its author deletes it and the group no longer lists it. A photo taken while
 * the screen was made again still comes to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class NewTopicActivityTest {
	@Before
	public void setUp() throws Exception {
		TestServer.resetProfile();
		TestServer.start();
	}

	/**
	 * Waits for the picture chooser to show, clicks the given item (1 for the camera and 0 for the
	 * gallery, as these tests use them) and returns the intent it started.
	 */
	private static Intent pick(Activity activity, int choice) {
		TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
		return TestServer.nextStarted();
	}

	private static String title(ListView topics, int position) {
		// The title is the third " | " field of the row's flattened text.
		return TestServer.text(topics.getAdapter().getView(position, null, topics)).split(" \\| ")[2];
	}

	@Test
	public void aNewTopicHeadsItsGroupUntilItsAuthorDeletesIt() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("groupId", 3);
		GroupActivity group = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
		ListView topics = (ListView) group.findViewById(R.id.forum_list);
		TestServer.waitFor(() -> topics.getAdapter().getCount() == 4);
		group.findViewById(R.id.new_topic_rl).performClick();
		assertEquals(LoginActivity.class.getName(), TestServer.nextStarted().getComponent().getClassName());
		AccountTest.logIn(new Intent(), "13800138000", "123456");
		group.findViewById(R.id.new_topic_rl).performClick();
		NewTopicActivity compose = Robolectric.buildActivity(NewTopicActivity.class, TestServer.nextStarted()).setup().get();

		// Installed before any pick, so the gallery pick below resolves through this stub
		// provider.
		PicturesProvider.install();
		compose.findViewById(R.id.new_topic_pick_picture).performClick();
		Intent camera = pick(compose, 1);
		// Stands in for the camera: an 8×6 JPEG is written to the EXTRA_OUTPUT path, and RESULT_OK
		// comes back with no data, so the screen must read the photo from that path.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(compose).receiveResult(camera, Activity.RESULT_OK, null);
		File picture = File.createTempFile("pick", ".png");
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", picture);
		Uri picked = PicturesProvider.add(picture.getPath());
		compose.findViewById(R.id.new_topic_pick_picture).performClick();
		shadowOf(compose).receiveResult(pick(compose, 0), Activity.RESULT_OK, new Intent().setData(picked));
		((ViewGroup) compose.findViewById(R.id.new_topic_picture_row1)).getChildAt(1).performClick();
		Intent show = TestServer.nextStarted();
		assertEquals(picture.getPath(), show.getStringExtra("imagePath"));
		OriginalPictureActivity original = Robolectric.buildActivity(OriginalPictureActivity.class, show).setup().get();
		// The preview's more_rl result, handed back to the composer, removes that picture and
		// leaves only the camera photo.
		original.findViewById(R.id.more_rl).performClick();
		shadowOf(compose).receiveResult(show, shadowOf(original).getResultCode(), shadowOf(original).getResultIntent());

		((EditText) compose.findViewById(R.id.new_topic_title)).setText("灵隐寺素面");
		((EditText) compose.findViewById(R.id.new_topic_content)).setText("推荐一家素面馆");
		compose.findViewById(R.id.send_rl).performClick();
		TestServer.waitFor(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
		// Lets the composer finish after the success toast before isFinishing is checked.
		TestServer.settle(600);
		assertTrue(compose.isFinishing());
		TestServer.waitFor(() -> topics.getAdapter().getCount() == 5);
		assertEquals("灵隐寺素面图片", title(topics, 2));

		topics.performItemClick(null, 2, topics.getAdapter().getItemId(2));
		HDTopicDetailActivity topic = Robolectric.buildActivity(HDTopicDetailActivity.class, TestServer.nextStarted()).setup().get();
		ListView detail = (ListView) topic.findViewById(R.id.topic_detail_list);
		TestServer.waitFor(() -> detail.getAdapter().getCount() == 3);
		TestServer.settle(100);
		// getChildAt counts only on-screen rows, so row 1 is found relative to the first visible
		// position; one picture left proves the removal reached the post.
		ViewGroup pictures = (ViewGroup) detail.getChildAt(1 - detail.getFirstVisiblePosition()).findViewById(R.id.forum_detail_picture_container);
		assertEquals(1, pictures.getChildCount());
		topic.findViewById(R.id.delete_rl).performClick();
		TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(topic.isFinishing());
		TestServer.waitFor(() -> topics.getAdapter().getCount() == 4);
		// With the new topic deleted, position 2 holds topic 31 again and the group is back to
		// four rows.
		assertEquals(31, topics.getAdapter().getItemId(2));
	}

	@Test
	public void aPhotoComesToTheScreenMadeAgainWhileTheCameraWasOpen() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewTopicActivity.class).putExtra("group_id", 3L);
		ActivityController<NewTopicActivity> controller = Robolectric.buildActivity(NewTopicActivity.class, intent).setup();
		PicturesProvider.install();
		controller.get().findViewById(R.id.new_topic_pick_picture).performClick();
		Intent camera = pick(controller.get(), 1);
		// Recreated after the camera intent was sent but before the photo exists, so the new
		// instance must still know the output path; the result goes to controller.get(), which now
		// returns the new activity.
		controller.recreate();
		String path = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
		shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
		// The picture view's tag holds the file path it shows.
		assertEquals(path, ((ViewGroup) controller.get().findViewById(R.id.new_topic_picture_row1)).getChildAt(0).getTag());
	}
}
